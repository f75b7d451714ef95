/*
 * Names ranges of doubles over ValueRange: UNBOUNDED passes null for both bounds, above passes a
 * null maximum, and between passes both bounds with their inclusion flags.
 */
package melvotra.util;

/**
 * A range of doubles.
 */
public class DoubleVR extends ValueRange<Double> {
	private static final long serialVersionUID = 1L;

	public static final DoubleVR UNBOUNDED = new DoubleVR(null, null, true, true);

	public DoubleVR(Double min, Double max, boolean minIncl, boolean maxIncl) {
		super(min, max, minIncl, maxIncl);
	}

	public static DoubleVR above(double min, boolean incl) {
		return new DoubleVR(min, null, incl, true);
	}

	public static DoubleVR between(double min, double max, boolean minIncl, boolean maxIncl) {
		return new DoubleVR(min, max, minIncl, maxIncl);
	}
}
