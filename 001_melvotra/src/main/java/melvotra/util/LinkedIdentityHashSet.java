/*
 * Wraps a LinkedIdentityHashMap whose values are all Boolean.TRUE, so elements are compared by
 * identity and iterated in insertion order.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * A set that compares its elements by identity and keeps them in insertion order.
 */
public class LinkedIdentityHashSet<E> extends AbstractSet<E> implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private LinkedIdentityHashMap<E, Boolean> d_map;

	public LinkedIdentityHashSet() {
		d_map = new LinkedIdentityHashMap<>();
	}

	public LinkedIdentityHashSet(int capacity) {
		d_map = new LinkedIdentityHashMap<>(capacity);
	}

	public LinkedIdentityHashSet(Collection<? extends E> c) {
		this(c.size() * 2);
		addAll(c);
	}

	@Override
	public Iterator<E> iterator() {
		return d_map.keySet().iterator();
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	@Override
	public boolean add(E e) {
		// Values are never null, so a null previous value means the element was added.
		return d_map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return d_map.remove(o) != null;
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	/**
	 * Removes by identity, one element at a time, rather than letting AbstractSet test membership
	 * with the argument's contains.
	 */
	@Override
	public boolean removeAll(Collection<?> c) {
		boolean modified = false;
		for (Object o : c)
			modified |= remove(o);
		return modified;
	}

	@SuppressWarnings("unchecked")
	@Override
	public LinkedIdentityHashSet<E> clone() {
		try {
			LinkedIdentityHashSet<E> s = (LinkedIdentityHashSet<E>)super.clone();
			// The map's clone builds its own nodes, so the two sets change independently while
			// they share the elements.
			s.d_map = d_map.clone();
			return s;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
