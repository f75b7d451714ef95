/*
 * Answers questions about the object tree, walked upward through getParent and downward through
 * getMembers. Upward walks give ancestor tests, root-to-object paths, the common ancestor of
 * several objects, the category root below a PyroMod, and a lazy iterator over ancestors of one
 * type. Downward walks back DeepCollection, a lazy view of the input objects and all their
 * descendants that have a given type and pass a filter. DeepIterator visits these depth first
 * using a stack of iterators.
 */
package eltabex.domain;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;

/** Utility for pyromod object hierarchy queries. */
public class Hierarchy {
	/** Iterates over the ancestors of an object that are instances of the given type. */
	public static <T extends IPyroObject> Iterator<T> iterateParents(Class<T> parentType, IPyroObject child) {
		return new ParentIterator<T>(parentType, child);
	}
	
	/** Collects the input objects into an identity set. */
	public static Set<IPyroObject> getParents(Collection<? extends IPyroObject> objs) {
		// Only the given objects are added; getParent is never called here.
		Set<IPyroObject> parents = new LinkedIdentityHashSet<IPyroObject>();
		for(IPyroObject o : objs) {
			parents.add(o);
		}
		return parents;
	}
	
	/** Determines whether 'parent' is 'child' or one of its ancestors. */
	public static boolean isDescendent(IPyroObject parent, IPyroObject child) {
		// The child itself counts, so isDescendent(x, x) is true.
		while(child != null) {
			if(child == parent) {
				return true;
			}
			child = child.getParent();
		}
		return false;
	}
	
	/** Finds the most proximate parent common to all of the input objects. */
	public static IPyroObject getCommonParent(Collection<? extends IPyroObject> objs) {
		if(objs.isEmpty()) {
			return null;
		}
		Iterator<? extends IPyroObject> it = objs.iterator();
		IPyroObject[] path = getPath(it.next());
		// best starts at the first object's parent, since the object itself is the path's last
		// entry, and it only moves toward the root. E.g. path [R, A, B, o1] starts at B, and a
		// second object under A but not under B moves it to A. A single object yields its parent.
		// Null is returned for empty input or when no entry on the path covers every object.
		int best = path.length - 2;
		while(it.hasNext() && best >= 0) {
			IPyroObject node = it.next();
			while(best >= 0 && !isDescendent(path[best], node)) {
				--best;
			}
		}
		return best >= 0 ? path[best] : null;
	}
	
	/** Gets the path from the hierarchy root to a child object. */
	public static IPyroObject[] getPath(IPyroObject child) {
		return getPath(child, null, false);
	}
	
	/** Gets the path to a child.
	 * @param stopParent If not <code>null</code>, then path is computed with respect to this object.
	 * @param includeStopParent Only used if <code>stopParent != null</code>. */
	public static IPyroObject[] getPath(IPyroObject child, IPyroObject stopParent, boolean includeStopParent) {
		List<IPyroObject> path = new ArrayList<IPyroObject>();
		getPath(path, child, stopParent, includeStopParent);
		return path.toArray(new IPyroObject[path.size()]);
	}
	
	private static void getPath(List<IPyroObject> path, IPyroObject child, IPyroObject stopParent, boolean includeStopParent) {
		// Recursing before adding puts the root first. The walk stops at stopParent, which is
		// added only when includeStopParent is set. If stopParent is not on the chain, the path
		// runs all the way to the root.
		if(child != stopParent) {
			IPyroObject parent = child.getParent();
			if(parent != null) {
				getPath(path, parent, stopParent, includeStopParent);
			}
			path.add(child);
		}
		if(child == stopParent && includeStopParent) {
			path.add(child);
		}
	}
	
	/** Gets the root category parent of an object. */
	public static <T extends IPyroObject> IPyroObject getCategoryRoot(T o) {
		IPyroObject obj = o;
		IPyroObject parent = obj.getParent();
		// Returns the ancestor, or o itself, whose parent is a PyroMod; null when no PyroMod is on
		// the chain.
		while(parent != null) {
			if(parent instanceof PyroMod) {
				return obj;
			}
			obj = parent;
			parent = obj.getParent();
		}
		
		return null;
	}
	
	/** Flattens the hierarchies of the input objects, leaving out Composite objects. */
	public static Collection<IPyroObject> flattenComposites(Collection<?> objs) {
		// Composites are left out of the result, but their members are still visited, because the
		// iterator descends into every object whether or not it passes the filter.
		return flatten(objs, IPyroObject.class, CompositeFilter.INSTANCE);
	}
	
	public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type) {
		return new DeepCollection<T>(objs, type, Predicates.<T>alwaysTrue());
	}
	
	public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type, Predicate<? super T> filter) {
		return new DeepCollection<T>(objs, type, filter);
	}
	
	public static class CompositeFilter<T> implements Predicate<T> {
		public static final CompositeFilter INSTANCE = new CompositeFilter();
		@SuppressWarnings("unchecked")
		@Override public boolean test(T o) {
			return !(o instanceof Composite);
		}
	}
	
	public static class DeepCollection<T> extends AbstractCollection<T> {
		private int d_size = -1;
		private final Class<T> d_typeFilter;
		private final Predicate<? super T> d_filter;
		private final Collection<?> d_objs;
		
		public DeepCollection(Object root, Class<T> typeFilter, Predicate<? super T> filter) {
			this(Arrays.asList(root), typeFilter, filter);
		}
		
		public DeepCollection(Collection<?> objs, Class<T> typeFilter, Predicate<? super T> filter) {
			d_typeFilter = typeFilter;
			d_filter = filter;
			d_objs = objs;
		}
		
		@Override public Iterator<T> iterator() {
			return new DeepIterator<T>(d_objs, d_typeFilter, d_filter);
		}

		@Override public int size() {
			// -1 marks a size not yet counted. The full iteration runs once and its count is kept,
			// so later changes to the tree are not reflected in size().
			if(d_size == -1) {
				d_size = 0;
				Iterator it = iterator();
				while(it.hasNext()) {
					++d_size;
					it.next();
				}
			}
			return d_size;
		}

		@Override public boolean isEmpty() {
			return !iterator().hasNext();
		}

		@Override public boolean contains(Object o) {
			// Objects of the wrong type, or rejected by the filter, are never reported as
			// contained even when present in the tree. A Set input gets a quick top-level lookup
			// before the deep search; other inputs are compared by identity.
			if(d_typeFilter.isInstance(o) && d_filter.test((T)o)) {
				if(d_objs instanceof Set) {
					if(d_objs.contains(o)) {
						return true;
					}
					else {
						for(Object obj : d_objs) {
							if(containsDeep(obj, o)) {
								return true;
							}
						}
					}
				}
				else {
					for(Object obj : d_objs) {
						if(obj == o || containsDeep(obj, o)) {
							return true;
						}
					}
				}
				return false;
			}
			else {
				return false;
			}
		}
		
		private static boolean containsDeep(Object parent, Object child) {
			// Composites answer through their own containsDeep; other objects recurse through
			// getMembers, comparing by identity.
			if(!(child instanceof IPyroObject)) {
				return false;
			}
			else if(parent instanceof Composite) {
				return ((Composite)parent).containsDeep((IPyroObject)child);
			}
			else if(parent instanceof IPyroObject) {
				for(IPyroObject pchild : ((IPyroObject)parent).getMembers()) {
					if(pchild == child || containsDeep(pchild, child)) {
						return true;
					}
				}
			}
			return false;
		}

		@Override public boolean containsAll(Collection<?> c) {
			return super.containsAll(c);
		}
	}
	
	private static class DeepIterator<T> implements Iterator<T> {
		private final Class<T> d_typeFilter;
		private final Predicate<? super T> d_filter;
		private final Deque<Iterator<? extends Object>> d_iteratorStack;
		private T d_nextObj;
		
		public DeepIterator(Collection<?> objs, Class<T> typeFilter, Predicate<? super T> filter) {
			d_typeFilter = typeFilter;
			d_filter = filter;
			d_iteratorStack = new ArrayDeque<Iterator<?>>();
			d_iteratorStack.push(objs.iterator());
			prefetchNext();
		}
		
		private void prefetchNext() {
			// Walks in pre-order: each object is tested, then its members' iterator is pushed
			// before returning, so the next call continues inside that object. E.g. [A] with
			// members [B, C] yields A, then B and B's members, then C. An exhausted iterator is
			// popped to resume the level above.
			while(!d_iteratorStack.isEmpty()) {
				Iterator<? extends Object> curIt = d_iteratorStack.peek();
				while(curIt.hasNext()) {
					boolean found = false;
					Object next = curIt.next();
					if(d_typeFilter.isInstance(next) && d_filter.test((T)next)) {
						d_nextObj = (T)next;
						found = true;
					}
					
					Collection<? extends IPyroObject> children = next instanceof IPyroObject ? ((IPyroObject)next).getMembers() : Collections.EMPTY_LIST;
					if(!children.isEmpty()) {
						curIt = children.iterator();
						d_iteratorStack.push(curIt);
					}
					if(found) {
						return;
					}
				}
				
				d_iteratorStack.pop();
			}
		}

		@Override public boolean hasNext() {
			return !d_iteratorStack.isEmpty();
		}

		@Override public T next() {
			T next = d_nextObj;
			prefetchNext();
			return next;
		}

		@Override public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	public static class ParentIterator<T extends IPyroObject> implements Iterator<T> {
		private Class<T> d_parentType;
		private T d_nextParent = null;
		
		public ParentIterator(Class<T> parentType, IPyroObject o) {
			d_parentType = parentType;
			prefetchNext(o);
		}
		
		private void prefetchNext(IPyroObject o) {
			// The search starts at o's parent, so o itself is never returned; next() resumes the
			// search from the ancestor it returns.
			IPyroObject next = o.getParent();
			while(next != null && !d_parentType.isInstance(next)) {
				next = next.getParent();
			}
			if(next == null) {
				d_nextParent = null;
			}
			else {
				d_nextParent = (T)next;
			}
		}

		@Override public boolean hasNext() {
			return d_nextParent != null;
		}

		@Override public T next() {
			T next = d_nextParent;
			prefetchNext(next);
			return next;
		}

		@Override public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
}
