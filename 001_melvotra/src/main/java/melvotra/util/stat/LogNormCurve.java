package melvotra.util.stat;

import melvotra.units.UnitDouble;

/**
 * A log-normal distribution, truncated to [min, max]: the values are exp(X) with X normal of mean
 * {@link #getAvg()} (the location, μ) and standard deviation {@link #getStdDev()} (the scale, σ).
 */
public class LogNormCurve extends ABoundedNormCurve {
	private static final long serialVersionUID = 1L;

	public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble logMean, UnitDouble logStdDev) {
		super(min, max, logMean, logStdDev);
	}

	@Override
	protected double value(double z, double mean, double stdDev) {
		// The bounds apply to the result, not the exponent, and mean and stdDev are in log space.
		return Math.exp(mean + z * stdDev);
	}

	@Override
	public String toString() {
		return "LogN(" + d_mean + ", " + d_stdDev + ") [" + d_min + ", " + d_max + "]";
	}
}
