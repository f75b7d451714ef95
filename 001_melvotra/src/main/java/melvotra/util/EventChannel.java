package melvotra.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The events of the objects of one class, in one batch.
 */
public class EventChannel<T> extends AEventRec<T> {
	/** The change recorded when an object is changed without naming a change. */
	public static final Object EVT_GENERAL = "EVT_GENERAL";

	private final Class<T> d_type;
	private final Set<T> d_added = new LinkedIdentityHashSet<>();
	private final Set<T> d_removed = new LinkedIdentityHashSet<>();
	private final Map<T, Set<Object>> d_changed = new LinkedIdentityHashMap<>();

	public EventChannel(Class<T> type) {
		d_type = type;
	}

	public Class<T> getObjectType() {
		return d_type;
	}

	@Override
	protected Set<T> added() {
		return d_added;
	}

	@Override
	protected Set<T> removed() {
		return d_removed;
	}

	@Override
	protected Map<T, Set<Object>> changed() {
		return d_changed;
	}

	/** An object added; an object removed and added back in one batch counts as changed. */
	void add(T obj) {
		if (d_removed.remove(obj))
			change(obj, EVT_GENERAL);
		else
			d_added.add(obj);
	}

	/** An object removed; an object added and removed in one batch leaves no trace. */
	void remove(T obj) {
		// Pending changes of a removed object are dropped, since the removal covers them.
		d_changed.remove(obj);
		if (!d_added.remove(obj))
			d_removed.add(obj);
	}

	void change(T obj, Object... changes) {
		// A removed object takes no changes until it is added back.
		if (d_removed.contains(obj))
			return;
		Set<Object> cs = d_changed.computeIfAbsent(obj, k -> new LinkedHashSet<>());
		// With no change named, the general change is recorded, so change(obj) records
		// EVT_GENERAL.
		if (changes.length == 0)
			cs.add(EVT_GENERAL);
		for (Object c : changes)
			cs.add(c);
	}

	@Override
	public String toString() {
		return d_type.getSimpleName() + ": added " + d_added.size() + ", removed " + d_removed.size() + ", changed "
				+ d_changed.size();
	}
}
