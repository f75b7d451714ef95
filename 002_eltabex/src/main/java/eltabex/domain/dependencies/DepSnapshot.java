/*
 * Builds a reverse-dependency map by walking an object graph reflectively from a root, then
 * answers "who depends on this?" queries. start hands the root to add, which calls takeSnapshot;
 * takeSnapshot recurses into declared dependencies, composite members, collections, maps, arrays
 * and plain fields through add and checkTypeAndAdd. Each reached object is keyed to the set of
 * parents that reach it, or to null when nothing of interest lies beneath it. findAllDependents
 * and getAncestors then walk those parent sets upward. The map and the field cache persist between
 * calls, so an object already reached is not walked again.
 */
package eltabex.domain.dependencies;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Sets;
import melvotra.util.TypeFilter;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

public class DepSnapshot {

	/**
	 * Keys are compared by identity, in insertion order. A non-null value holds the parents
	 * recorded for that key. A null value means the key was walked and nothing interesting was
	 * found beneath it.
	 */
	private final Map<Object, Set<IParentEntry>> d_map;
	/**
	 * An empty set means any IPyroObject is interesting. A Set argument is used as given, with its
	 * own equality. Any other non-empty collection is copied into an identity set.
	 */
	private final Set<?> d_interestingDepOns;
	/**
	 * Caches each class's filtered declared fields, so reflection runs once per class.
	 */
	private Map<Class,List<Field>> d_fieldCache = new HashMap<>();


	public DepSnapshot() { this(Collections.emptyList()); }

	public DepSnapshot(Collection<?> interestingDepOns) {
		d_map = new LinkedIdentityHashMap<>();

		if(interestingDepOns instanceof Set) {
			d_interestingDepOns = (Set<?>) interestingDepOns;
		} else if(interestingDepOns.isEmpty()) {
			d_interestingDepOns = Collections.EMPTY_SET;
		} else {
			d_interestingDepOns = new IdentityHashSet<>(interestingDepOns);
		}
	}

	/**
	 * The root is only the parent passed to add. takeSnapshot returns false for a PyroMod, so the
	 * root itself is never walked.
	 */
	public void start(PyroMod root, Serialized ser) {
		theTimer timer = new theTimer();
		add(root,ser,DLink.WEAK);
		System.out.println("DepSnapshot: " + timer.curr());
	}


	/**
	 * Records a parent that reached the child through a container or field, not a declared
	 * dependency. Equality and hash use the wrapped object's identity.
	 */
	private static class IndirectEntry implements IParentEntry {
		public final Object obj;
		public IndirectEntry(Object obj) { this.obj = obj; }
		@Override
		public int hashCode() { return System.identityHashCode(obj); }
		@Override
		public boolean equals(Object o) {
			return o == this || o == obj ||
					(o instanceof IndirectEntry && ((IndirectEntry) o).obj == obj);
		}
		@Override
		public Object getSource() { return obj; }
	}

	/**
	 * Equality ignores the link, so a parent set holds at most one direct entry per dependent.
	 */
	private static class DirectEntry implements IParentEntry {
		public final DLink link;
		public final IDirectDependent source;
		public DirectEntry(DLink link, IDirectDependent source) { this.source = source; this.link = link; }
		@Override
		public int hashCode() { return -1826424077+System.identityHashCode(source); }
		@Override
		public boolean equals(Object obj) {
			return obj == this ||
					(obj instanceof DirectEntry && source == ((DirectEntry) obj).source);
		}
		@Override
		public Object getSource() { return source; }
	}

	/**
	 * Walks the child first. The parent is recorded only if the walk says the child matters.
	 */
	private boolean add(Object parent, Object child, DLink link) {
		if(child==null) return false;
		assert parent != null;
		boolean childImportant = takeSnapshot(child);
		if(childImportant) {
			Set<IParentEntry> revDeps = d_map.get(child);
			// A true result from takeSnapshot means the child's map value is a non-null set.
			assert revDeps != null;
			if(parent instanceof IDirectDependent) {
				DirectEntry entry = new DirectEntry(link, (IDirectDependent) parent);
				// LinkedHashSet.add keeps an existing equal entry, so a non-weak link must remove
				// it first. For example, WEAK then another link leaves the other link; the other
				// link then WEAK also leaves the other link.
				if (link != DLink.WEAK) { revDeps.remove(entry); }
				revDeps.add(entry);
			} else {
				revDeps.add(new IndirectEntry(parent));
			}
		}
		return childImportant;
	}


	/**
	 * Only the field's declared type is checked here. An Object-typed field holding a String
	 * passes this filter but is dropped later by checkTypeAndAdd.
	 */
	private static final Predicate<Field> s_fieldFilter = field -> {
		final boolean toReturn =
			!Modifier.isStatic(field.getModifiers())
			&& !isSkippable(field.getType())
			&& !field.isAnnotationPresent(SkipDep.class);
		return toReturn;
	};

	/**
	 * Each entry covers only the fields declared by that one class; takeSnapshot walks up the
	 * superclass chain itself.
	 */
	private static final Function<Class, List<Field>> s_fieldFunc =
		clazz -> new ArrayList<>(theUtil.filter(
			Arrays.asList(clazz.getDeclaredFields()),s_fieldFilter
		));


	/**
	 * @return true if transitive dependents should be recorded for this object
	 */
	public boolean takeSnapshot(Object obj) {
		// The walk never enters the model root, so it cannot climb back up through it.
		if(obj instanceof PyroMod) { return false; }
		if(d_map.containsKey(obj)) {
			// A revisit returns the stored verdict without walking the children again; this also
			// ends cycles.
			Set<IParentEntry> parents = d_map.get(obj);
			return parents != null; //Don't iterate over children again
		}
		//Insert an empty set to mark that we have started to record dependents of this
		d_map.put(obj, new LinkedHashSet<IParentEntry>());
		// Reads as (no interesting set given and obj is an IPyroObject) or obj is in the
		// interesting set.
		boolean recordDependency = d_interestingDepOns.isEmpty() && obj instanceof IPyroObject
			|| d_interestingDepOns.contains(obj);

		//Record deps if this is an IDirectDependent
		if(obj instanceof IDirectDependent) {
			// The object lists its own dependencies, and each one is recorded with the link type
			// it declared.
			DepList deps = new DepList((IDirectDependent) obj);
			((IDirectDependent) obj).takeDepSnapshot(deps);
			for(Pair<DLink,IPyroObject> dep : deps.getLinks()) {
				recordDependency |= add(obj,dep.v2,dep.v1);
			}
		}

		//Try to recurse down if this is a container
		if(obj instanceof Composite) {
			// Members are walked but not passed to add, so the composite is never recorded as
			// their parent. Only their verdict propagates.
			for(Object child : ((Composite) obj).getMembers()) {
				recordDependency |= takeSnapshot(child);
			}
		} else if(!(obj instanceof IDirectDependent) && obj instanceof Collection) {
			for(Object o : ((Collection<?>) obj)) {
				recordDependency |= checkTypeAndAdd(obj,o);
			}
		} else if(!(obj instanceof IDirectDependent) && obj instanceof Map) {
			Set<Map.Entry> entries = ((Map) obj).entrySet();
			for(Map.Entry entry : entries) {
				recordDependency |= checkTypeAndAdd(obj,entry.getKey());
				recordDependency |= checkTypeAndAdd(obj,entry.getValue());
			}
		} else if(obj.getClass().isArray()) {
			Class<?> compType = obj.getClass().getComponentType();
			// Arrays with a skippable component type, such as int[] or String[], are skipped as a
			// whole.
			if(!isSkippable(compType)) {
				int len = Array.getLength(obj);
				for(int m=0;m<len;m++) {
					recordDependency |= checkTypeAndAdd(obj,Array.get(obj,m));
				}
			}
		} else {
			//This is a POJO: get all of its fields
			try {
				for(Class clazz = obj.getClass();clazz!=null;clazz=clazz.getSuperclass()) {
					for(Field field : d_fieldCache.computeIfAbsent(clazz,s_fieldFunc)) {
						boolean accessible = field.isAccessible();
						// The platform's own classes (e.g. Color) stay closed to reflection since
						// Java 9; they hold no model objects.
						if(!accessible && !field.trySetAccessible()) continue;
						Object member = field.get(obj);
						// Access is reset only for fields that were closed before, so the field's
						// original accessibility is kept.
						if(!accessible) field.setAccessible(false);
						if(member==null) continue;
						recordDependency |= checkTypeAndAdd(obj,member);
					}
				}
			} catch(IllegalAccessException e) {
				e.printStackTrace(); assert false;
			}
		}

		if(!recordDependency) {
			// null replaces the marker set, so later visits return false straight away.
			d_map.put(obj, null); //Mark this as not an important dependency
		}
		return recordDependency;
	}

	private boolean checkTypeAndAdd(Object parent, Object child) {
		// Children found through containers and fields are always recorded as weak links.
		if(!isSkippable(child)) return add(parent,child,DLink.WEAK);
		return false;
	}

	private static boolean isSkippable(Object o) { return o==null || isSkippable(o.getClass()); }
	/**
	 * Matches the listed classes exactly, plus any geometry type by assignability. Objects of
	 * these types are never walked.
	 */
	private static boolean isSkippable(Class clazz) {
		return s_skipClazzes.contains(clazz)
			|| IGeom.class.isAssignableFrom(clazz)
			|| IGeomNode.class.isAssignableFrom(clazz)
			|| IElemSource.class.isAssignableFrom(clazz)
			;
	}
	private static final Set<? extends Class> s_skipClazzes = Sets.fromArrayHS(new Class[]{
		String.class, Boolean.class, Boolean.TYPE, Character.class, Character.TYPE,
		Byte.class, Byte.TYPE, Short.class, Short.TYPE,
		Integer.class, Integer.TYPE, Long.class, Long.TYPE,
		Float.class, Float.TYPE, Double.class, Double.TYPE,
		EltaBex.class
	});


	/**
	 * Collects only dependents of the given type; the object passed in is never collected itself.
	 */
	public <T> Set<T> findAllDependents(Class<T> dependentType, Object dependedOn) {
		Set<T> deps = new LinkedIdentityHashSet<>();
		TypeFilter<Object> filter = new TypeFilter<>(dependentType);
		findAllDependents(filter,dependedOn,deps);
		return deps;
	}

	public Set<Object> findAllDependents(Predicate<Object> filter, Object dependedOn) {
		Set<Object> deps = new LinkedIdentityHashSet<>();
		findAllDependents(filter,dependedOn,deps);
		return deps;
	}
	/**
	 * A source that passes the filter is collected, and the walk does not continue above it. Other
	 * sources are queued once, tracked in closed. Keys that are absent or null end a path. For
	 * example, if P is held in list L, and L is a field of control C, the map holds P->{L} and
	 * L->{C}. findAllDependents(AControl.class, P) then queues L and collects C. Results are added
	 * to deps, which may already hold entries.
	 */
	public void findAllDependents(Predicate<Object> filter, Object dependedOn, Set deps) {
		//Process is basically a depth first search
		Set<Object> closed = new LinkedIdentityHashSet<>();
		Deque<Object> open = new ArrayDeque<>();
		open.addLast(dependedOn);
		closed.add(dependedOn);
		while(!open.isEmpty()) {
			Object child = open.removeLast();
			Set<IParentEntry> parents = d_map.get(child);
			if(parents==null) continue;

			for(IParentEntry parentEntry : parents) {
				Object source = parentEntry.getSource();
				if(filter.test(source)) { deps.add(source); continue; }
				if(closed.add(source)) open.addLast(source); //Only process it if we haven't seen it before
			}
		}
	}

	/** Whether the snapshot reached the object (by identity), as a model's reaches every object the model holds. */
	public boolean reached(Object obj) { return d_map.containsKey(obj); }

	/**
	 * Returns IPyroObject keys that have at least one recorded parent.
	 */
	public Set<IPyroObject> getAllDependedOn() {
		Predicate<IPyroObject> filter = new Predicate<IPyroObject>() {
		@Override
		public boolean test(IPyroObject o) {
			Set<?> parents = d_map.get(o);
			return parents!=null && !parents.isEmpty();
		}
	};
		return theUtil.filter(d_map.keySet(),IPyroObject.class,filter);
	}


	/**
	 * Returns all direct dependents (no indirect ones)
	 */
	public Set<Dependency> getDependents(IPyroObject o) {
		Set<IParentEntry> deps = d_map.get(o);
		// Keys that are missing, marked uninteresting, or have no recorded parents all give an
		// empty set.
		if(deps==null || deps.isEmpty()) return Collections.EMPTY_SET;
		Function<DirectEntry,Dependency> transformer = new Function<DirectEntry, Dependency>() {
			@Override public Dependency apply(DirectEntry obj) { return new Dependency(obj.link,obj.source); }
		};
		Function<Dependency,DirectEntry> invTransformer = new Function<Dependency, DirectEntry>() {
			@Override public DirectEntry apply(Dependency obj) { return new DirectEntry(obj.link,obj.source); }
		};
		// Indirect parents are dropped. theUtil.map is given both conversion directions between
		// DirectEntry and Dependency.
		Set<DirectEntry> directParents = theUtil.filter(deps,DirectEntry.class);
		return theUtil.map(directParents,transformer,invTransformer,Dependency.class);
	}

	/**
	 * Get all transitive dependents on an object that are a particular type
	 */
	public <T> Set<T> getAncestors(Class<T> clazz, Object dependedOn) {
		// Same upward walk as findAllDependents, but it tests the class directly and pushes and
		// pops on the deque's head. Both walks process the most recently found source first.
		Set<T> ancestors = new LinkedIdentityHashSet<>();
		Deque<Object> depOnQueue = new ArrayDeque<>();
		Set<Object> visited = new LinkedIdentityHashSet<>();
		visited.add(dependedOn);
		depOnQueue.push(dependedOn);
		while(!depOnQueue.isEmpty()) {
			Object currDepOn = depOnQueue.pop();
			Set<IParentEntry> parents = d_map.get(currDepOn);
			if(parents==null) continue;
			for(IParentEntry parentEntry : parents) {
				Object source = parentEntry.getSource();
				if(clazz.isInstance(source)) { ancestors.add(clazz.cast(source)); continue; }
				if(visited.add(source)) depOnQueue.push(source);
			}
		}
		return ancestors;
	}

	/**
	 * Removes the given objects from the map so that no stale dependencies are grabbed for them.
	 */
	public void removeMappings(Collection<?> objs) {
		// Only the keys are removed. Removed objects can still appear as sources in other keys'
		// parent sets, and a later takeSnapshot walks them afresh.
		d_map.keySet().removeAll(objs);
	}



	private interface IParentEntry { Object getSource(); };
}
