package eltabex.unitsystem;

import org.jscience.physics.units.Unit;

import eltabex.Intl;

import melvotra.units.UnitDouble;

/**
 * The SI unit system; model values are kept in these units.
 */
public class SIUS extends UnitSystem {
	private static final SIUS s_instance = new SIUS();

	private SIUS() {
		super(Intl.intl("SI"));
		UnitTypes.fillSI(this);
	}

	public static SIUS getInstance() {
		return s_instance;
	}

	/** The SI unit of a type id. */
	public static Unit unit(int type) {
		// Null for an id outside 0 to NUM_TYPES - 1. Ids without a dimension give Unit.ONE.
		return s_instance.getUnit(type);
	}

	/** A value in the SI unit of a type id. */
	public static UnitDouble newud(double val, int type) {
		return new UnitDouble(val, unit(type));
	}
}
