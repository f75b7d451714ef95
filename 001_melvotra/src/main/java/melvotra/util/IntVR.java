/*
 * Specializes ValueRange to Integer bounds, with factories for common shapes.
 */
package melvotra.util;

/**
 * A range of ints.
 */
public class IntVR extends ValueRange<Integer> {
	private static final long serialVersionUID = 1L;

	public static final IntVR UNBOUNDED = new IntVR(null, null, true, true);

	public IntVR(Integer min, Integer max, boolean minIncl, boolean maxIncl) {
		super(min, max, minIncl, maxIncl);
	}

	/**
	 * Passes null as the upper bound, as UNBOUNDED does on both sides, marked inclusive.
	 */
	public static IntVR above(int min, boolean incl) {
		return new IntVR(min, null, incl, true);
	}

	public static IntVR between(int min, int max, boolean minIncl, boolean maxIncl) {
		return new IntVR(min, max, minIncl, maxIncl);
	}
}
