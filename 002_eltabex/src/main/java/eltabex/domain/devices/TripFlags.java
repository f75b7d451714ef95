package eltabex.domain.devices;

/**
 * The trip options of a device alarm, as bits: 1 the alarm latches (stays on once tripped; the
 * FDS default), 2 the output is on before the trip (FDS INITIAL_STATE).
 */
public class TripFlags {
	public static final int LATCH = 1;
	/**
	 * Bits combine by OR: LATCH | INITIALLY_ON is 3, a latching alarm that is on before its trip.
	 */
	public static final int INITIALLY_ON = 2;

	public static boolean latch(int flags) {
		return (flags & LATCH) != 0;
	}

	public static boolean initiallyOn(int flags) {
		return (flags & INITIALLY_ON) != 0;
	}

	private TripFlags() {}
}
