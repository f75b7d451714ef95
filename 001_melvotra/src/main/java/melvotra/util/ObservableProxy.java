package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The observer list of an object, which tells the observers in its owner's name (or in its own,
 * if the owner is not an {@link IObservable}).
 */
public class ObservableProxy implements IObservable {
	private final IObservable d_owner;
	private final List<Object> d_observers = new ArrayList<>();

	public ObservableProxy(Object owner) {
		// Observers are given the owner only if it is an IObservable; otherwise they get this
		// proxy.
		d_owner = owner instanceof IObservable ? (IObservable)owner : this;
	}

	@Override
	public synchronized void addObserver(IObserver observer, boolean weakRef) {
		d_observers.add(weakRef ? new WeakReference<>(observer) : observer);
	}

	@Override
	public synchronized void deleteObserver(IObserver observer) {
		// A weakly held observer is matched by its referent, so deleting works for both kinds of
		// registration.
		d_observers.removeIf(o -> o == observer || o instanceof WeakReference && ((WeakReference<?>)o).get() == observer);
	}

	/** Tells the observers of a change, with {@code arg}. */
	public void setChanged(Object arg) {
		// The observers are copied under the lock and called outside it, so an observer may add or
		// delete observers during its update.
		List<IObserver> obs = new ArrayList<>();
		synchronized (this) {
			d_observers.removeIf(o -> o instanceof WeakReference && ((WeakReference<?>)o).get() == null);
			for (Object o : d_observers)
				obs.add((IObserver)(o instanceof WeakReference ? ((WeakReference<?>)o).get() : o));
		}
		for (IObserver o : obs)
			if (o != null)
				o.update(d_owner, arg);
	}
}
