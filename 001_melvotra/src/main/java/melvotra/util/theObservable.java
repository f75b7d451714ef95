package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.WeakHashMap;

/**
 * An {@link Observable} whose notifications can be paused (they are sent on the last resume), and
 * which can hold observers weakly.
 */
@SuppressWarnings("deprecation")
public class theObservable extends Observable {
	private int d_pauses;
	/**
	 * Maps each weakly held observer to its wrapper, which is what Observable holds. The weak keys
	 * let a collected observer leave the map.
	 */
	private final Map<Observer, WeakObserver> d_weak = new WeakHashMap<>();

	/** Forwards to an observer held weakly, and leaves once it is collected. */
	private final class WeakObserver implements Observer {
		private final WeakReference<Observer> d_ref;

		WeakObserver(Observer o) {
			d_ref = new WeakReference<>(o);
		}

		@Override
		public void update(Observable o, Object arg) {
			Observer obs = d_ref.get();
			// The observer was collected, so the wrapper removes itself.
			if (obs == null)
				theObservable.this.deleteObserver(this);
			else
				obs.update(o, arg);
		}
	}

	/** Adds an observer held weakly. */
	public synchronized void addWeakObserver(Observer o) {
		// Adding the same observer twice has no effect.
		if (!d_weak.containsKey(o)) {
			WeakObserver w = new WeakObserver(o);
			d_weak.put(o, w);
			addObserver(w);
		}
	}

	@Override
	public synchronized void deleteObserver(Observer o) {
		WeakObserver w = d_weak.remove(o);
		// Removes the wrapper of a weakly held observer, or else the observer itself.
		super.deleteObserver(w != null ? w : o);
	}

	public synchronized void pause() {
		d_pauses++;
	}

	/**
	 * Ends one pause; on the last, tells the observers of a change made while paused.
	 * @return true if the observers were told
	 */
	public boolean resume() {
		synchronized (this) {
			// Extra resumes do not drive the count below zero.
			if (d_pauses > 0)
				d_pauses--;
		}
		// Tried after every resume; it sends only once no pause is left and a change is pending.
		return tryFireNotification();
	}

	public synchronized boolean isPaused() {
		return d_pauses > 0;
	}

	protected boolean tryFireNotification() {
		return tryFireNotification(null);
	}

	/**
	 * Tells the observers, with {@code arg}, if there is a change and no pause.
	 * @return true if the observers were told
	 */
	protected boolean tryFireNotification(Object arg) {
		synchronized (this) {
			// A change made while paused stays flagged and is sent once the last pause ends.
			if (d_pauses > 0 || !hasChanged())
				return false;
			setChanged();
		}
		// Notifies after leaving the synchronized block, so observers are not called while this
		// object's lock is held.
		notifyObservers(arg);
		return true;
	}
}
