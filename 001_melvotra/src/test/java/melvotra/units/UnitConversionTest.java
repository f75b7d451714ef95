/*
 * Checks unit handling from jscience and UnitDouble: rounding an angle given in one unit to a step
 * given in another, conversions through powers, alternates, offsets and percent, compatibility
 * between units, and that unit symbols parse back to equal units.
 */
package melvotra.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import melvotra.util.theUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

class UnitConversionTest {
	@Test
	void roundAngleConvertsBetweenDegreesAndRadians() {
		// 37 degrees to the nearest 10 degrees, asked in radians
		UnitDouble r = theUtil.roundAngle(new UnitDouble(37, NonSI.DEGREE_ANGLE), new UnitDouble(10, NonSI.DEGREE_ANGLE), SI.RADIAN);
		// 37 degrees rounded to the nearest 10 is 40, and the result is read in radians.
		assertEquals(Math.toRadians(40), r.getValue(SI.RADIAN), 1e-12);
		// a whole turn and more wraps: 370 degrees is 10 degrees
		r = theUtil.roundAngle(new UnitDouble(370, NonSI.DEGREE_ANGLE), new UnitDouble(Math.PI / 18, SI.RADIAN), NonSI.DEGREE_ANGLE);
		// The step of pi/18 radians is 10 degrees; 370 degrees wraps to 10, which already sits on
		// a step.
		assertEquals(10, r.getValue(NonSI.DEGREE_ANGLE), 1e-9);
	}

	@Test
	void derivedAndOffsetUnits() {
		Unit sqFt = NonSI.FOOT.pow(2);
		// 1 ft is 0.3048 m, so 1 square foot is 0.3048 squared, 0.09290304 square metres.
		assertEquals(0.09290304, UnitDouble.convert(1, sqFt, SI.METER.pow(2)), 1e-12);
		Unit persPerSec = Unit.ONE.alternate("pers").divide(SI.SECOND);
		// One per second is 60 per minute.
		assertEquals(60, UnitDouble.convert(1, persPerSec, Unit.ONE.alternate("pers").divide(NonSI.MINUTE)), 1e-9);
		// An offset unit: 20 degrees Celsius plus 273.15 gives kelvin.
		assertEquals(293.15, UnitDouble.convert(20, SI.CELSIUS, SI.KELVIN), 1e-9);
		// 1.5 as a pure number reads as 150 percent.
		assertEquals(150, new UnitDouble(1.5, Unit.ONE).getValue(NonSI.PERCENT), 1e-9);
		assertTrue(UnitDouble.areCompatible(NonSI.INCH, SI.METER));
		assertFalse(UnitDouble.areCompatible(SI.RADIAN, SI.METER));
		// an alternate of ONE (persons) stays dimensionless, so persons per second convert to 1/s
		assertTrue(UnitDouble.areCompatible(persPerSec, Unit.ONE.divide(SI.SECOND)));
		// Asking for a converter between incompatible dimensions throws rather than returning a
		// value.
		assertThrows(IllegalArgumentException.class, () -> SI.METER.getConverterTo(SI.SECOND));
	}

	@Test
	void symbolsReadBack() {
		for (Unit u : new Unit[] { SI.METER, NonSI.FOOT, SI.CENTI(SI.METER), SI.METER.divide(SI.SECOND),
				SI.KILOGRAM.divide(SI.METER.pow(3)), NonSI.DEGREE_ANGLE, NonSI.PERCENT, Unit.ONE }) {
			// Each unit's symbol must parse back to a unit equal to the one it came from.
			Unit back = Unit.valueOf(u.toString());
			assertEquals(u, back, u.toString());
		}
		assertEquals("m/s", SI.METER.divide(SI.SECOND).toString());
		// An unknown symbol throws.
		assertThrows(IllegalArgumentException.class, () -> Unit.valueOf("furlong"));
	}
}
