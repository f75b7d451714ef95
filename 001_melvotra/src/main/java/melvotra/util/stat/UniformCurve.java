/*
 * Draws values evenly from a range between two UnitDouble bounds, working in the minimum's unit.
 * The same bounds also give the curve's min, max and midpoint average, and they decide equality
 * and hash.
 */
package melvotra.util.stat;

import java.util.Objects;
import java.util.Random;

import melvotra.units.UnitDouble;

/**
 * Values spread evenly between a minimum and a maximum.
 */
public class UniformCurve implements ICurve {
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_min;
	private final UnitDouble d_max;

	public UniformCurve(UnitDouble min, UnitDouble max) {
		d_min = min;
		d_max = max;
	}

	@Override
	public UnitDouble getValue(Random rnd) {
		// The maximum is turned into the minimum's unit before subtracting, so bounds given in
		// different units still span the right range. nextDouble is below 1, so a minimum of 2 and
		// a maximum of 6 give values in [2, 6).
		double min = d_min.getValueNoUnit(), max = d_max.getValue(d_min.getUnit());
		return new UnitDouble(min + rnd.nextDouble() * (max - min), d_min.getUnit());
	}

	@Override
	public UnitDouble getMin() {
		return d_min;
	}

	@Override
	public UnitDouble getMax() {
		return d_max;
	}

	@Override
	public UnitDouble getAvg() {
		// Midpoint of the bounds: 2 and 6 give (2 + 6) * 0.5 = 4.
		return d_min.add(d_max).scale(0.5);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UniformCurve))
			return false;
		UniformCurve c = (UniformCurve)o;
		return d_min.equals(c.d_min) && d_max.equals(c.d_max);
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_min, d_max);
	}

	@Override
	public String toString() {
		return "U(" + d_min + ", " + d_max + ")";
	}
}
