package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.FocusEvent;
import java.util.Locale;

import javax.swing.SwingUtilities;

import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ValueFieldsTest {
	private static Locale s_locale;

	@BeforeAll
	static void useDotDecimals() {
		s_locale = Locale.getDefault();
		// The default locale is global to the JVM. It is set so "2.5" parses and shows with a dot,
		// and it is put back once all tests have run.
		Locale.setDefault(Locale.US);
	}

	@AfterAll
	static void restoreLocale() {
		Locale.setDefault(s_locale);
	}

	@Test
	void unitFieldReadsAndConvertsUnitsAndKeepsItsRange() {
		ValueField<UnitDouble> fld = ValueFields.udFld(new ConstantUnitSrc(SI.METER),
			UnitDoubleVR.above(0, SI.METER, false));

		// a number alone is in the field's unit, and is shown with the unit symbol
		fld.setText("2.5");
		assertTrue(fld.validateData(false, true));
		assertEquals(2.5, fld.getValue().getValue(SI.METER), 1e-12);
		assertEquals("2.5 m", fld.getText());

		// a value typed in another length unit is converted to metres
		fld.setText("3 ft");
		assertTrue(fld.validateData(false, true));
		// 3 ft = 3 × 0.3048 m = 0.9144 m.
		assertEquals(0.9144, fld.getValue().getValue(SI.METER), 1e-12);

		// an incompatible unit, text, or a value outside the range is refused and the value stays
		for (String bad : new String[] {"3 s", "abc", "-1", "0", ""}) {
			fld.setText(bad);
			assertFalse(fld.validateData(false, true), bad);
			// Each refusal keeps the last accepted value.
			assertEquals(0.9144, fld.getValue().getValue(SI.METER), 1e-12);
		}
	}

	@Test
	void displayUnitFollowsTheUnitSource() {
		ValueField<UnitDouble> fld = ValueFields.udFld(new UnitDouble(1, SI.METER), new ConstantUnitSrc(SI.METER));
		ValueFields.setUnitSource(fld, new ConstantUnitSrc(NonSI.FOOT));
		// Changing the unit source changes only the display; the stored value stays 1 m.
		assertEquals(1.0, fld.getValue().getValue(SI.METER), 1e-12);
		assertTrue(fld.getText().endsWith(" ft"), fld.getText());
		// a plain number now means feet
		fld.setText("10");
		assertTrue(fld.validateData(false, true));
		// 10 × 0.3048 m = 3.048 m.
		assertEquals(3.048, fld.getValue().getValue(SI.METER), 1e-12);
		// a setpoint field following its quantity into another kind of unit keeps the number
		ValueFields.setUnitSource(fld, new ConstantUnitSrc(SI.SECOND));
		assertEquals(10.0, fld.getValue().getValue(SI.SECOND), 1e-12);
	}

	@Test
	void aliasStandsForNull() {
		ValueField<UnitDouble> fld = ValueFields.udFld(new ConstantUnitSrc(SI.METER));
		// Null is shown as TMPA, and empty text reads back as null. Without the alias it is
		// refused, as in the first test.
		ValueFields.getFormat(fld).alias(null, "", "TMPA");
		fld.setValue(null);
		assertEquals("TMPA", fld.getText());
		fld.setText("");
		assertTrue(fld.validateData(false, true));
		assertNull(fld.getValue());
	}

	@Test
	void intFieldTakesOnlyWholeNumbersInRange() {
		// Both ends are included, so 1 and 10 pass and 11 does not.
		ValueField<Integer> fld = ValueFields.intFld(5, IntVR.between(1, 10, true, true));
		fld.setText("7");
		assertTrue(fld.validateData(false, true));
		assertEquals(7, fld.getValue());
		fld.setText("7.5");
		assertFalse(fld.validateData(false, true));
		fld.setText("11");
		assertFalse(fld.validateData(false, true));
		assertEquals(7, fld.getValue());
	}

	/**
	 * Leaving a field (as a mouse click on OK does) takes in a good entry and keeps a wrong one
	 * for OK's check to report; an untouched field stays as it is.
	 */
	@Test
	void wrongEntryIsKeptWhenTheFocusLeaves() throws Exception {
		// The focus events are handled on the event thread. invokeAndWait rethrows a failed
		// assertion, wrapped, so the test still fails.
		SwingUtilities.invokeAndWait(() -> {
			// a soot yield, 0 to 1
			var fld = new ValueField<Double>(ValueFields.doubleFld().getFormat(),
				DoubleVR.between(0, 1.0, true, true), 0.01) {
				void focusLeaves() {
					// processFocusEvent is protected; this subclass reaches it.
					processFocusEvent(new FocusEvent(this, FocusEvent.FOCUS_LOST));
				}
			};
			String shown = fld.getText();
			fld.focusLeaves();
			assertEquals(shown, fld.getText());
			assertTrue(fld.validateData(false, true));
			// Leaving without an edit does not mark the field modified.
			assertFalse(fld.isModified());

			fld.setText("ten");
			fld.focusLeaves();
			assertEquals("ten", fld.getText());
			assertFalse(fld.validateData(false, true));
			// The wrong text stays on show while the value stays at 0.01.
			assertEquals(0.01, fld.getValue());

			fld.setText("0.05");
			fld.focusLeaves();
			assertEquals(0.05, fld.getValue());
			assertTrue(fld.isModified());
		});
	}
}
