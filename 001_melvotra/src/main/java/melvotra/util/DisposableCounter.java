package melvotra.util;

/**
 * Counts the users of a {@link Disposable} and disposes it on its last release.
 */
public class DisposableCounter {
	private int d_count;

	public synchronized void acquire(Disposable obj) {
		d_count++;
	}

	public void release(Disposable obj) {
		boolean last;
		synchronized (this) {
			d_count--;
			last = d_count == 0;
		}
		// dispose runs outside the lock, so the counter's monitor is not held while freeing.
		if (last)
			obj.dispose();
	}

	public synchronized int getCount() {
		return d_count;
	}
}
