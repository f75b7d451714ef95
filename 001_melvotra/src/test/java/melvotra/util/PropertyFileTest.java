/*
 * Checks TeciProps with typed keys. Values of six types written to XML and read into a fresh set
 * come back with their types and units, and a value set through setIfNotDefault that equals its
 * default is not written. A set built over a defaults set reads missing keys from it, and setting
 * a key shadows the default without changing the defaults set.
 */
package melvotra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import melvotra.units.UnitDouble;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

class PropertyFileTest {
	/**
	 * Gives the test an enum-valued key.
	 */
	private enum Mode { FAST, EXACT }

	/**
	 * NAME is built from a type and has no default value; each other key carries a default, which
	 * also fixes its type.
	 */
	private static final TypedProp<String> NAME = new TypedProp<>("name", String.class);
	private static final TypedProp<Integer> VERSION = new TypedProp<>("version", 0);
	private static final TypedProp<Double> SCALE = new TypedProp<>("scale", 1.0);
	private static final TypedProp<Boolean> SHOWN = new TypedProp<>("shown", false);
	private static final TypedProp<UnitDouble> WIDTH = new TypedProp<>("width", new UnitDouble(1.0, SI.METER));
	private static final TypedProp<Mode> MODE = new TypedProp<>("mode", Mode.FAST);

	@Test
	void valuesWrittenToXmlReadBackTyped() throws IOException {
		TeciProps props = new TeciProps();
		props.set(NAME, "Brick");
		props.set(VERSION, 3);
		props.set(SCALE, 2.5);
		props.setIfNotDefault(SHOWN, false); // the default: not written
		props.set(WIDTH, new UnitDouble(4.5, NonSI.FOOT));
		props.set(MODE, Mode.EXACT);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.storeToXML(out, null);
		TeciProps read = new TeciProps();
		read.loadFromXML(new ByteArrayInputStream(out.toByteArray()));

		assertEquals("Brick", read.getString(NAME));
		assertEquals(3, read.getInt(VERSION));
		assertEquals(2.5, read.getDouble(SCALE));
		// SHOWN was never written, so it is undefined after reading, and getBoolean falls back to
		// its default, false.
		assertFalse(read.isDefined(SHOWN));
		assertFalse(read.getBoolean(SHOWN));
		// The unit survives the round trip as feet: 4.5 ft is 4.5 times 0.3048, 1.3716 m.
		assertEquals(new UnitDouble(4.5, NonSI.FOOT), read.getUnitDouble(WIDTH));
		assertEquals(1.3716, read.getUnitDouble(WIDTH).getValue(SI.METER), 1e-12);
		assertEquals(Mode.EXACT, read.get(MODE));
	}

	@Test
	void defaultsFillMissingKeys() {
		TeciProps defaults = new TeciProps();
		defaults.set(SCALE, 3.0);
		TeciProps props = new TeciProps(defaults);
		// SCALE counts as defined through the defaults set alone.
		assertTrue(props.isDefined(SCALE));
		assertEquals(3.0, props.getDouble(SCALE));
		props.set(SCALE, 4.0);
		assertEquals(4.0, props.getDouble(SCALE));
		// The write on props did not reach the defaults set.
		assertEquals(3.0, defaults.getDouble(SCALE));
	}
}
