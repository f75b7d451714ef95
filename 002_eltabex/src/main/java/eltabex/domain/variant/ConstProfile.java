package eltabex.domain.variant;

import melvotra.units.UnitDouble;

/**
 * The kind "a constant" of a unit type, with the value of a new object (may be null).
 */
public class ConstProfile {
	private final String d_name;
	private final int d_unitType;
	private final UnitDouble d_default;

	public ConstProfile(String name, int unitType, UnitDouble def) {
		d_name = name;
		d_unitType = unitType;
		d_default = def;
	}

	public int getUnitType() {
		return d_unitType;
	}

	public UnitDouble getDefault() {
		// May be null. VariantProfile then makes a constant Variant that holds null.
		return d_default;
	}

	@Override
	public String toString() {
		return d_name;
	}
}
