package melvotra.util;

/**
 * A stopwatch of wall-clock time, in seconds. It starts running when made.
 */
public class theTimer {
	private long d_start;
	private long d_accum;
	private boolean d_running;

	public theTimer() {
		reset();
	}

	/** Starts again from zero, running. */
	public void reset() {
		d_accum = 0;
		// nanoTime measures elapsed time and is not moved by changes to the wall clock.
		d_start = System.nanoTime();
		d_running = true;
	}

	/** Runs again after {@link #stop()}, keeping the time so far. */
	public void start() {
		if (!d_running) {
			d_start = System.nanoTime();
			d_running = true;
		}
	}

	public void stop() {
		if (d_running) {
			// Banks the stretch just run, so stop followed by start carries on the count.
			d_accum += System.nanoTime() - d_start;
			d_running = false;
		}
	}

	/** The seconds counted so far. */
	public double curr() {
		long t = d_accum + (d_running ? System.nanoTime() - d_start : 0);
		// Nanoseconds to seconds: 1,500,000,000 ns is 1.5 s.
		return t * 1e-9;
	}

	@Override
	public String toString() {
		return String.format("%.3f s", curr());
	}
}
