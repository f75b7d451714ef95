/*
 * Answers the queries of an event record from three views a subclass supplies: the added set, the
 * removed set, and a map from each changed object to its changes. The getters wrap these views
 * read-only. The filtering queries walk the change map and match each change with a predicate,
 * often one built by in() from a list of changes. filter copies the accepted objects into an
 * EventRec, a subclass that holds its own collections and fills them through merge.
 */
package melvotra.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The queries of an event record, over its added and removed objects and its changed objects
 * (each with the changes it had).
 */
public abstract class AEventRec<T> implements IEventRecord<T> {
	protected abstract Set<T> added();

	protected abstract Set<T> removed();

	/**
	 * Each value holds the changes of its key; getChanges(T, Collection) and isChanged(Object,
	 * Object...) treat an object with no entry as having no changes.
	 */
	protected abstract Map<T, Set<Object>> changed();

	@Override
	public Set<T> getAddedObjs() {
		return Collections.unmodifiableSet(added());
	}

	@Override
	public Set<T> getRemovedObjs() {
		return Collections.unmodifiableSet(removed());
	}

	@Override
	public Set<T> getChangedObjs() {
		return Collections.unmodifiableSet(changed().keySet());
	}

	@Override
	public Set<T> getChangedObjs(Object... changes) {
		return getChangedObjs(in(changes));
	}

	@Override
	public Set<T> getChangedObjs(Predicate<Object> changeFilter) {
		Set<T> res = new LinkedIdentityHashSet<>();
		// The break stops at an object's first accepted change, so each object is added at most
		// once; with changes {A, B} and a filter accepting only B, the object is added after two
		// tests.
		for (Map.Entry<T, Set<Object>> e : changed().entrySet()) {
			for (Object c : e.getValue()) {
				if (changeFilter.test(c)) {
					res.add(e.getKey());
					break;
				}
			}
		}
		return res;
	}

	@Override
	public Set<T> getChangedNotOfType(Object... changes) {
		// Negating membership keeps the objects with at least one change outside the list, so an
		// object changed by A and C is returned for getChangedNotOfType(A).
		return getChangedObjs(in(changes).negate());
	}

	private static Predicate<Object> in(Object... changes) {
		// Copying the varargs into a HashSet makes each test a hash lookup by equals; an empty
		// list gives a predicate that accepts nothing.
		Set<Object> set = new java.util.HashSet<>(Arrays.asList(changes));
		return set::contains;
	}

	@Override
	public Set<Object> getChanges() {
		// The LinkedHashSet keeps each change once, in the order first met across the objects.
		Set<Object> res = new java.util.LinkedHashSet<>();
		for (Set<Object> cs : changed().values())
			res.addAll(cs);
		return res;
	}

	@Override
	public void getChanges(T obj, java.util.Collection<Object> out) {
		Set<Object> cs = changed().get(obj);
		if (cs != null)
			out.addAll(cs);
	}

	@Override
	public boolean hasAddedObjs() {
		return !added().isEmpty();
	}

	@Override
	public boolean hasRemovedObjs() {
		return !removed().isEmpty();
	}

	@Override
	public boolean hasChangedObjs() {
		return !changed().isEmpty();
	}

	@Override
	public boolean hasChangedObjs(Object... changes) {
		return containsChange(changes);
	}

	@Override
	public boolean containsChange(Object... changes) {
		Predicate<Object> p = in(changes);
		for (Set<Object> cs : changed().values())
			for (Object c : cs)
				if (p.test(c))
					return true;
		return false;
	}

	@Override
	public boolean areChangesExclusiveTo(Object... changes) {
		return areChangesExclusiveTo(in(changes));
	}

	@Override
	public boolean areChangesExclusiveTo(Predicate<Object> changeFilter) {
		for (Set<Object> cs : changed().values())
			for (Object c : cs)
				if (!changeFilter.test(c))
					return false;
		return true;
	}

	@Override
	public boolean areChangesOnly() {
		// Gives false for an empty record, because at least one change is required along with no
		// additions or removals.
		return added().isEmpty() && removed().isEmpty() && !changed().isEmpty();
	}

	@Override
	public boolean isModified() {
		return !isEmpty();
	}

	@Override
	public boolean isEmpty() {
		return added().isEmpty() && removed().isEmpty() && changed().isEmpty();
	}

	@SuppressWarnings("unlikely-arg-type")
	@Override
	public boolean isChanged(Object obj) {
		return added().contains(obj) || removed().contains(obj) || changed().containsKey(obj);
	}

	@Override
	public boolean isChanged(Object obj, Object... changes) {
		Set<Object> cs = changed().get(obj);
		if (cs == null)
			return false;
		// With no changes given the answer is false, unlike isChanged(Object), which also counts
		// added and removed objects.
		for (Object c : changes)
			if (cs.contains(c))
				return true;
		return false;
	}

	@Override
	public IEventRecord<T> filter(Predicate<? super T> filter) {
		// The copy is filled into new collections now, so later changes to this record do not
		// reach it.
		EventRec<T> rec = new EventRec<>();
		rec.merge(this, filter);
		return rec;
	}

	/** A record of its own, filled from others. */
	static class EventRec<T> extends AEventRec<T> {
		final Set<T> d_added = new LinkedIdentityHashSet<>();
		final Set<T> d_removed = new LinkedIdentityHashSet<>();
		final Map<T, Set<Object>> d_changed = new LinkedIdentityHashMap<>();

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

		@SuppressWarnings("unchecked")
		<S> void merge(AEventRec<S> src, Predicate<? super T> filter) {
			for (S o : src.added())
				if (filter == null || filter.test((T)o))
					d_added.add((T)o);
			for (S o : src.removed())
				if (filter == null || filter.test((T)o))
					d_removed.add((T)o);
			for (Map.Entry<S, Set<Object>> e : src.changed().entrySet())
				if (filter == null || filter.test((T)e.getKey()))
					d_changed.computeIfAbsent((T)e.getKey(), k -> new java.util.LinkedHashSet<>()).addAll(e.getValue());
		}
	}
}
