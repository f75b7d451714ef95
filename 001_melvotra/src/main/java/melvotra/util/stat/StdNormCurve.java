package melvotra.util.stat;

import melvotra.units.UnitDouble;

/**
 * A normal distribution of a mean and a standard deviation, truncated to [min, max].
 */
public class StdNormCurve extends ABoundedNormCurve {
	private static final long serialVersionUID = 1L;

	public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
		super(min, max, mean, stdDev);
	}

	@Override
	protected double value(double z, double mean, double stdDev) {
		// Scales the standard normal draw. For example, mean 10, deviation 2 and z = -1.5 give 7.
		return mean + z * stdDev;
	}

	@Override
	public String toString() {
		return "N(" + d_mean + ", " + d_stdDev + ") [" + d_min + ", " + d_max + "]";
	}
}
