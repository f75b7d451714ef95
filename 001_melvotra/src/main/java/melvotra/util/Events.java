package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the events of model changes (objects added, removed, changed) and tells its observers of
 * them. While paused, events are held and told on the last resume, in one batch.
 * <p>
 * Events raised while a batch is fired but before its observers are told (by the work a subclass does
 * first in {@link #fireNotification()}) join that batch. Events raised while observers are being told
 * go into the next batch, which is told right after.
 */
public class Events {
	/** the batch being collected, one channel per object class */
	private Map<Class<?>, EventChannel<?>> d_pending = new LinkedHashMap<>();
	/** the batch being told, while observers are told */
	private Map<Class<?>, EventChannel<?>> d_current;
	/** true once the observers of the current batch are being told */
	private boolean d_telling;
	/**
	 * Holds observers directly or as WeakReferences; getObservers unwraps them and skips collected
	 * ones.
	 */
	private final List<Object> d_observers = new ArrayList<>();
	/** one entry per pause: whether it still listens */
	private final List<Boolean> d_pauses = new ArrayList<>();

	public Events() {
	}

	// ---- observers ----

	public synchronized void addObserver(IEventObserver o) {
		// Checks against the live observers, so one already added weakly is not added again
		// strongly.
		if (!getObservers().contains(o))
			d_observers.add(o);
	}

	/** @param weakRef if true, the observer is held weakly and dropped once collected */
	public synchronized void addObserver(IEventObserver o, boolean weakRef) {
		if (weakRef) {
			if (!getObservers().contains(o))
				d_observers.add(new WeakReference<>(o));
		} else
			addObserver(o);
	}

	public synchronized void removeObserver(IEventObserver o) {
		// Removes both the strong entry and any weak entry that points at o.
		d_observers.removeIf(x -> x == o || x instanceof WeakReference && ((WeakReference<?>)x).get() == o);
	}

	public synchronized void clearObservers() {
		d_observers.clear();
	}

	/** The observers, in the order they were added. */
	public synchronized List<IEventObserver> getObservers() {
		List<IEventObserver> res = new ArrayList<>();
		for (Object o : d_observers) {
			if (o instanceof WeakReference) {
				Object r = ((WeakReference<?>)o).get();
				if (r != null)
					res.add((IEventObserver)r);
			} else
				res.add((IEventObserver)o);
		}
		return res;
	}

	// ---- pausing ----

	/** Holds the events until {@link #resume()}; the events are still listened to. */
	public void pause() {
		pause(true);
	}

	/**
	 * Holds the events until {@link #resume()}.
	 * @param listenToEvents false if the owner should not respond to changes while paused
	 *        (see {@link #isListening()})
	 */
	public synchronized void pause(boolean listenToEvents) {
		// Pauses nest: each pause adds an entry and each resume removes the last, so two pauses
		// need two resumes.
		d_pauses.add(listenToEvents);
	}

	/**
	 * Ends one pause; on the last one, tells the held events.
	 * @return true if events were told
	 */
	public boolean resume() {
		synchronized (this) {
			// A resume with no pause in force removes nothing.
			if (!d_pauses.isEmpty())
				d_pauses.remove(d_pauses.size() - 1);
			// Checked under the lock, but fire runs outside it, so observers can call back in
			// without holding this monitor.
			if (!willFire())
				return false;
		}
		fire();
		return true;
	}

	public synchronized boolean isPaused() {
		return !d_pauses.isEmpty();
	}

	/** true unless a pause that does not listen is in force */
	public synchronized boolean isListening() {
		return !d_pauses.contains(Boolean.FALSE);
	}

	/** true if the next resume will tell events */
	public synchronized boolean willFireOnResume() {
		// Size 1 because that resume removes this last pause first.
		return d_pauses.size() == 1 && d_current == null && !d_pending.isEmpty();
	}

	private boolean willFire() {
		return d_pauses.isEmpty() && d_current == null && !d_pending.isEmpty();
	}

	/** Drops the events held. */
	public synchronized void resetEvents() {
		// Only the collecting batch is dropped; a batch being told is kept.
		d_pending = new LinkedHashMap<>();
	}

	// ---- raising events ----

	public boolean added(Object obj) {
		return record(obj, 0, null);
	}

	public boolean added(Object... objs) {
		return added(java.util.Arrays.asList(objs));
	}

	public boolean added(Collection<?> objs) {
		return recordAll(objs, 0, null);
	}

	public boolean removed(Object obj) {
		return record(obj, 1, null);
	}

	public boolean removed(Object... objs) {
		return removed(java.util.Arrays.asList(objs));
	}

	public boolean removed(Collection<?> objs) {
		return recordAll(objs, 1, null);
	}

	/**
	 * An object changed.
	 * @param changes what changed (any objects the observers know); none means {@link EventChannel#EVT_GENERAL}
	 */
	public boolean changed(Object obj, Object... changes) {
		return record(obj, 2, changes);
	}

	public boolean changed(Collection<?> objs, Object... changes) {
		return recordAll(objs, 2, changes);
	}

	/**
	 * Kind 0 is added, 1 removed and 2 changed, as put reads them.
	 */
	private boolean record(Object obj, int kind, Object[] changes) {
		synchronized (this) {
			put(obj, kind, changes);
			// When not paused, each event fires at once as its own batch.
			if (!willFire())
				return true;
		}
		fire();
		return true;
	}

	private boolean recordAll(Collection<?> objs, int kind, Object[] changes) {
		// An empty collection records nothing and returns false.
		if (objs.isEmpty())
			return false;
		synchronized (this) {
			for (Object o : objs)
				put(o, kind, changes);
			if (!willFire())
				return true;
		}
		fire();
		return true;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void put(Object obj, int kind, Object[] changes) {
		// Before telling starts, new events join the batch being fired; once observers are being
		// told, they go to pending for the next round.
		Map<Class<?>, EventChannel<?>> batch = d_current != null && !d_telling ? d_current : d_pending;
		// Channels are keyed by exact class, so each subclass has its own; getAffectedChannels
		// gathers them by type.
		EventChannel ch = batch.computeIfAbsent(obj.getClass(), EventChannel::new);
		if (kind == 0)
			ch.add(obj);
		else if (kind == 1)
			ch.remove(obj);
		else
			ch.change(obj, changes);
	}

	private void fire() {
		// Loops so that events raised while observers were told are told right after, until
		// nothing is pending.
		while (true) {
			synchronized (this) {
				if (!willFire())
					return;
				// A fresh map lets new events collect while this batch is told.
				d_current = d_pending;
				d_pending = new LinkedHashMap<>();
			}
			try {
				fireNotification();
			} finally {
				synchronized (this) {
					d_current = null;
					d_telling = false;
				}
			}
		}
	}

	/** Tells the observers of the batch; subclasses may do their work first and then call this. */
	protected void fireNotification() {
		synchronized (this) {
			d_telling = true;
		}
		// getObservers returns a copy, so observers may add or remove observers while being told.
		for (IEventObserver o : getObservers())
			o.update(this);
	}

	// ---- reading the batch being told ----

	private synchronized Map<Class<?>, EventChannel<?>> batch() {
		// Outside a firing, readers see the batch still collecting.
		return d_current != null ? d_current : d_pending;
	}

	/** The channels of the batch, one per object class. */
	@SuppressWarnings("rawtypes")
	public Collection<EventChannel> getChannels() {
		// Copies the values, so the caller's view does not change as events come in.
		return Collections.unmodifiableCollection(new ArrayList<EventChannel>(batch().values()));
	}

	/** The channels of the objects of the given type (and not of the excluded types). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <T> Set<EventChannel<? extends T>> getAffectedChannels(Class<T> type, Class... exclusions) {
		Set<EventChannel<? extends T>> res = new LinkedHashSet<>();
		for (EventChannel ch : getChannels()) {
			if (accepts(ch.getObjectType(), type, exclusions) && ch.isModified())
				res.add(ch);
		}
		return res;
	}

	private static boolean accepts(Class<?> c, Class<?> type, Class<?>[] exclusions) {
		// A channel counts if its class is the type or a subtype, and is neither an excluded type
		// nor one of its subtypes.
		if (!type.isAssignableFrom(c))
			return false;
		for (Class<?> x : exclusions)
			if (x.isAssignableFrom(c))
				return false;
		return true;
	}

	/** true if an object of the given type was added, removed or changed */
	public boolean isAffected(Class<?> type) {
		return !getAffectedChannels(type).isEmpty();
	}

	/** The events of the objects of the given type (and not of the excluded types). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> IEventRecord<T> getEvents(Class<T> type, Class... exclusions) {
		AEventRec.EventRec<T> rec = new AEventRec.EventRec<>();
		for (EventChannel ch : getAffectedChannels(type, exclusions))
			rec.merge(ch, null);
		return rec;
	}

	/** true if the object was changed by any of the given changes */
	public boolean isChanged(Object obj, Object... changes) {
		// Looks up by the object's own class, the key put used.
		EventChannel<?> ch = batch().get(obj.getClass());
		// With no changes given, any change counts.
		return ch != null && (changes.length == 0 ? ch.isChanged(obj) : ch.isChanged(obj, changes));
	}

	/** The objects changed by any of the given changes, of any type. */
	@SuppressWarnings("unchecked")
	public <T> Set<T> getChangedObjs(Object... changes) {
		Set<T> res = new LinkedIdentityHashSet<>();
		for (EventChannel<?> ch : getChannels())
			res.addAll((Set<T>)ch.getChangedObjs(changes));
		return res;
	}
}
