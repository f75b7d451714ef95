package melvotra.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Shares a {@link TaskProgress} with native code through a direct buffer: the native side writes
 * its progress and maximum (ints at 0 and 4) and reads the cancel flag (int at 8); a daemon thread
 * copies them across until {@link #finished()}.
 */
public class JniTaskProgress {
	private static final int PROGRESS = 0, MAX = 4, CANCEL = 8;

	private final TaskProgress d_progress;
	private final ByteBuffer d_buffer;
	private volatile boolean d_done;

	public JniTaskProgress(TaskProgress progress) {
		d_progress = progress;
		// Three ints take 12 bytes. Native byte order lets the native code read and write the ints
		// in place.
		d_buffer = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder());
		int[] prog = progress.getProgress();
		if (prog != null) {
			// Seeds the current values so the first copy doesn't reset progress to zero.
			d_buffer.putInt(PROGRESS, prog[0]);
			d_buffer.putInt(MAX, prog[1]);
		}
		Thread t = new Thread(this::poll, "JniTaskProgress");
		// Daemon, so a job that never calls finished doesn't keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	public ByteBuffer getBuffer() {
		return d_buffer;
	}

	private void poll() {
		while (!d_done) {
			copy();
			try {
				// Copies every 50 ms, so there are at most about 20 updates a second.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void copy() {
		// The cancel flag is only ever set to 1, never cleared.
		if (d_progress.isCancelled())
			d_buffer.putInt(CANCEL, 1);
		int max = d_buffer.getInt(MAX), cur = d_buffer.getInt(PROGRESS);
		int[] prog = d_progress.getProgress();
		if (prog == null || max != prog[1])
			d_progress.setMax(max);
		if (prog == null || cur != prog[0])
			d_progress.setProgress(cur);
	}

	/** The native job is done: the last values are copied and polling stops. */
	public void finished() {
		d_done = true;
		// A last copy after polling stops, so the final native values reach the TaskProgress.
		copy();
	}
}
