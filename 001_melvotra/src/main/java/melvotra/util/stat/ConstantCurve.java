/*
 * Presents one fixed value as a distribution whose every draw, minimum, maximum and mean are that
 * same value.
 */
package melvotra.util.stat;

import java.util.Random;

import melvotra.units.UnitDouble;

/**
 * A distribution of one value.
 */
public class ConstantCurve implements ICurve {
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_val;

	public ConstantCurve(UnitDouble val) {
		d_val = val;
	}

	@Override
	public UnitDouble getValue(Random rnd) {
		// The random source is never read, so a null source still works.
		return d_val;
	}

	public UnitDouble getValue() {
		return d_val;
	}

	@Override
	public UnitDouble getMin() {
		return d_val;
	}

	@Override
	public UnitDouble getMax() {
		return d_val;
	}

	@Override
	public UnitDouble getAvg() {
		return d_val;
	}

	@Override
	public boolean equals(Object o) {
		// Equality requires the exact same class, so an instance of a subclass is never equal to
		// an instance of this class.
		return o != null && o.getClass() == getClass() && d_val.equals(((ConstantCurve)o).d_val);
	}

	@Override
	public int hashCode() {
		return d_val.hashCode();
	}

	@Override
	public String toString() {
		return d_val.toString();
	}
}
