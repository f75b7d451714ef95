package melvotra.util.stat;

import java.util.Objects;
import java.util.Random;

import melvotra.units.UnitDouble;

/**
 * A curve of a normal variable and its two parameters, truncated to a minimum and a maximum: draws
 * outside the bounds are drawn again (a few times, then clamped).
 */
abstract class ABoundedNormCurve implements ICurve {
	private static final long serialVersionUID = 1L;
	private static final int MAX_TRIES = 100;

	protected final UnitDouble d_min;
	protected final UnitDouble d_max;
	protected final UnitDouble d_mean;
	protected final UnitDouble d_stdDev;

	protected ABoundedNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
		d_min = min;
		d_max = max;
		d_mean = mean;
		d_stdDev = stdDev;
	}

	/** The value of a draw {@code z} of the standard normal, in the unit of the minimum. */
	protected abstract double value(double z, double mean, double stdDev);

	@Override
	public UnitDouble getValue(Random rnd) {
		// Bounds, mean and deviation are all read in the minimum's unit, and the result carries
		// that unit.
		org.jscience.physics.units.Unit u = d_min.getUnit();
		double min = d_min.getValueNoUnit(), max = d_max.getValue(u);
		double mean = d_mean.getValue(u), sd = d_stdDev.getValue(u);
		double v = Double.NaN;
		// Draws up to MAX_TRIES times. If no draw falls in [min, max], the last draw is clamped to
		// the nearer bound.
		for (int i = 0; i < MAX_TRIES; i++) {
			v = value(rnd.nextGaussian(), mean, sd);
			if (v >= min && v <= max)
				return new UnitDouble(v, u);
		}
		return new UnitDouble(Math.max(min, Math.min(max, v)), u);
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
		return d_mean;
	}

	public UnitDouble getStdDev() {
		return d_stdDev;
	}

	@Override
	public boolean equals(Object o) {
		// Only curves of the same class are equal, so a normal and a log-normal curve with the
		// same numbers differ.
		if (o == null || o.getClass() != getClass())
			return false;
		ABoundedNormCurve c = (ABoundedNormCurve)o;
		return d_min.equals(c.d_min) && d_max.equals(c.d_max) && d_mean.equals(c.d_mean) && d_stdDev.equals(c.d_stdDev);
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_min, d_max, d_mean, d_stdDev);
	}
}
