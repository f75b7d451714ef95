package inferno.sim;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;

/** Tracks a set of active objects, reporting which were added and removed between updates. */
public class ObjectTracker<T> implements Serializable {
	static final long serialVersionUID = 1L;

	private final Set<T> d_objs;
	private final boolean d_identitySets;
	
	/** Default ctor will use identity sets */
	public ObjectTracker() {
		this(true);
	}
	public ObjectTracker(boolean identitySets) {
		// Identity sets compare objects by reference, so equal but distinct objects are tracked
		// separately.
		d_objs = identitySets ? new LinkedIdentityHashSet() : new LinkedHashSet<>();
		d_identitySets = identitySets;
	}
	
	protected static class DefRemovalFilter<T> implements Predicate<T> {
		//Use effectively immutable Set for lookups because current active objs probably won't be modified and they're probably
		// an identityhashset
		private final Set<T> d_currentActiveObjs;
		public DefRemovalFilter(final Collection<T> currentActiveObjs) {
			this(currentActiveObjs, true);
		}
		public DefRemovalFilter(final Collection<T> currentActiveObjs, boolean identitySets) {
			// A Set argument is used as given rather than copied, so later changes to it affect
			// this filter.
			if(currentActiveObjs instanceof Set) {
				d_currentActiveObjs = (Set<T>) currentActiveObjs;
			} else if(identitySets) {
				d_currentActiveObjs = new IdentityHashSet(currentActiveObjs);
			} else {
				d_currentActiveObjs = new HashSet<>(currentActiveObjs);
			}
		}
		@Override
		public boolean test(T o) {
			return !d_currentActiveObjs.contains(o);
		}
	};
	
	/**
	 * Tracked objects that are missing from currentActiveObjs are reported as removed.
	 */
	public void beginUpdate(Collection<? extends T> currentActiveObjs, Collection<T> added, Collection<T> removed) {
		beginUpdate(currentActiveObjs, added, removed, null, new DefRemovalFilter(currentActiveObjs, d_identitySets), Predicates.alwaysFalse());
	}
	
	protected void beginUpdate(Collection<? extends T> currentActiveObjs, Collection<T> added, Collection<T> removed,
			Collection<T> changed, Predicate<T> removalFilter, Predicate<T> changedFilter) {

		//Removals are collected first, then additions.
		//Deletion criteria are given by removalFilter; objects stay tracked until endUpdate.
		for(T obj : d_objs) {
			if(removalFilter.test(obj))
				removed.add(obj);
		}
		
		for(T obj : currentActiveObjs) {
			if(!d_objs.contains(obj)) {
				added.add(obj);
				d_objs.add(obj);
			}
		}
		
		// Skips the changed pass when the filter is the always-false one, so changed may be null
		// in that case.
		if(!Predicates.alwaysFalse(changedFilter)) {
			for(T obj : d_objs) {
				if(changedFilter.test(obj))
					changed.add(obj);
			}
		}
	}
	
	public void endUpdate(Collection<? extends T> removedObjs) {
		d_objs.removeAll(removedObjs);
	}
	
	public Set<T> getObjs() {
		return d_objs;
	}
}
