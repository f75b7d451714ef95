package eltabex.domain.variant;

import melvotra.units.UnitDouble;

/**
 * The kind "a base value scaled by a ramp of fractions" over one of the given inputs.
 */
public class FractionalRampProfile {
	private final String d_name;
	private final int d_baseUnitType;
	private final UnitDouble d_baseDefault;
	private final int d_unitType;
	private final DefRampProfile.Input[] d_inputs;

	public FractionalRampProfile(String name, int baseUnitType, UnitDouble baseDefault, int unitType,
			DefRampProfile.Input[] inputs) {
		// There are two unit types. The base unit type and base default are for the value being
		// scaled. The unit type is for the ramp's fractions, and a new ramp uses it.
		d_name = name;
		d_baseUnitType = baseUnitType;
		d_baseDefault = baseDefault;
		d_unitType = unitType;
		d_inputs = inputs;
	}

	/** The unit type of the ramp's values (the fractions). */
	public int getUnitType() {
		return d_unitType;
	}

	public int getBaseUnitType() {
		return d_baseUnitType;
	}

	public UnitDouble getBaseDefault() {
		// The base value of a new object.
		return d_baseDefault;
	}

	public DefRampProfile.Input[] getInputs() {
		return d_inputs;
	}

	@Override
	public String toString() {
		return d_name;
	}
}
