package eltabex.unitsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * Values are kept in SI and shown in the units of the system in use: a value read in the English
 * units of a type id gives the same quantity.
 */
class UnitSystemTest {
	/**
	 * Values are created in SI with SIUS.newud and read back in the English unit of the same type
	 * id.
	 */
	@Test
	void englishUnitsShowTheSameSIValues() {
		UnitSystem en = EnglishUS.getInstance();
		// length (type 0): 3.048 m is 10 ft
		assertEquals(10.0, SIUS.newud(3.048, 0).getValue(en.getLengthUnit()), 1e-9);
		// temperature (type 1): 20 °C is 68 °F
		assertEquals(68.0, SIUS.newud(20.0, 1).getValue(en.getTempUnit()), 1e-9);
		// and back: 68 °F is 20 °C
		assertEquals(20.0, new UnitDouble(68.0, en.getTempUnit()).getValue(SIUS.unit(1)), 1e-9);
		// area (type 68): 1 m² is 10.7639 ft²
		assertEquals(10.7639104, SIUS.newud(1.0, 68).getValue(en.getUnit(68)), 1e-6);
		// opacity (type 84, the appearance dialog): a fraction shown in percent in both systems
		assertEquals(50.0, new UnitDouble(0.5, Unit.ONE).getValue(en.getUnit(84)), 1e-9);
	}

	/**
	 * The undefined type id fails isValidUnit and maps to no unit rather than to a default one.
	 */
	@Test
	void unknownTypeIdsAreNotUnits() {
		assertEquals(false, UnitSystem.isValidUnit(UnitSystem.getUndefinedUnit()));
		assertEquals(null, SIUS.getInstance().getUnit(UnitSystem.getUndefinedUnit()));
	}
}
