package melvotra.util;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The progress of a long job, shared by the job (which sets it and checks for cancel) and a monitor
 * (which shows it and may cancel it). Thread-safe.
 */
public class TaskProgress {
	private int d_progress;
	private int d_max = 100;
	private String d_message = "";
	private BiIntFunction<String> d_messageGen;
	private boolean d_indeterminate;
	/**
	 * Volatile and not guarded by the lock, so the job can poll these through check() and
	 * isRunning() without blocking.
	 */
	private volatile boolean d_cancelled;
	private volatile boolean d_finished;
	private final List<ChangeListener> d_listeners = new CopyOnWriteArrayList<>();

	public TaskProgress() {
	}

	/** Starts again at zero, running. */
	public synchronized void reset() {
		d_progress = 0;
		// This reset clears a cancel; reset(int) keeps it.
		d_cancelled = false;
		d_finished = false;
		fire();
	}

	/** Starts counting again at zero of the given maximum (e.g. for the next step); a cancel stays. */
	public synchronized void reset(int max) {
		d_max = max;
		d_progress = 0;
		fire();
	}

	public synchronized void setMax(int max) {
		d_max = max;
		fire();
	}

	public synchronized int getMax() {
		return d_max;
	}

	public synchronized void setProgress(int progress) {
		d_progress = progress;
		fire();
	}

	/** The progress as {current, max}, or null while indeterminate. */
	public synchronized int[] getProgress() {
		return d_indeterminate ? null : new int[] { d_progress, d_max };
	}

	public synchronized void increment() {
		increment(1);
	}

	public synchronized void increment(int n) {
		// There is no bound: progress may pass the maximum.
		d_progress += n;
		fire();
	}

	public synchronized void setMessage(String msg) {
		d_message = msg;
		fire();
	}

	/** The message: the one set, or the one the message generator makes of (progress, max). */
	public synchronized String getMessage() {
		// A generator takes precedence over a set message, and setMessage does not remove it.
		return d_messageGen != null ? d_messageGen.apply(d_progress, d_max) : d_message;
	}

	/** Makes the message from (progress, max) each time it is read. */
	public synchronized void setMessageGenerator(BiIntFunction<String> gen) {
		d_messageGen = gen;
		fire();
	}

	public synchronized void setIndeterminate(boolean indeterminate) {
		d_indeterminate = indeterminate;
		fire();
	}

	public synchronized boolean isIndeterminate() {
		return d_indeterminate;
	}

	/** Asks the job to stop. */
	public void cancel() {
		// Takes no lock, so cancelling is not held up while the job is in a synchronized call.
		d_cancelled = true;
		fire();
	}

	public boolean isCancelled() {
		return d_cancelled;
	}

	/** The job is done. */
	public void finished() {
		d_finished = true;
		// notifyAll needs the monitor; it wakes waitFor at once rather than at its next poll.
		synchronized (this) {
			notifyAll();
		}
		fire();
	}

	/** true until the job is cancelled or finished */
	public boolean isRunning() {
		return !d_cancelled && !d_finished;
	}

	/**
	 * For the job: stops it if it was cancelled.
	 * @throws CancellationException if cancelled
	 */
	public void check() {
		if (d_cancelled)
			throw new CancellationException();
	}

	/** Waits until the job is finished or cancelled. */
	public synchronized void waitFor() throws InterruptedException {
		// Also polls every 100 ms, because cancel() does not notify waiting threads.
		while (isRunning())
			wait(100);
	}

	/** Told of each change, on the thread that makes it. */
	public void addChangeListener(ChangeListener l) {
		d_listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		d_listeners.remove(l);
	}

	private void fire() {
		// No event is made when no one listens.
		if (d_listeners.isEmpty())
			return;
		ChangeEvent e = new ChangeEvent(this);
		// Listeners run on the caller's thread, inside the lock for the synchronized setters; the
		// copy-on-write list lets a listener remove itself while being told.
		for (ChangeListener l : d_listeners)
			l.stateChanged(e);
	}
}
