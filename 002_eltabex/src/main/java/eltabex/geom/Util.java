package eltabex.geom;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * Helpers for geometry values.
 */
public class Util {
	/** The values in the given unit. */
	public static double[] convertArray(UnitDouble[] vals, Unit unit) {
		double[] result = new double[vals.length];
		// The result has the same length and order as vals. A null entry throws a
		// NullPointerException.
		for (int m = 0; m < vals.length; m++)
			result[m] = vals[m].getValue(unit);
		return result;
	}
}
