/*
 * Backs the set with an IdentityHashMap whose keys are the elements and whose values are all
 * Boolean.TRUE, so adding, finding and removing use == and identity hashes, not equals.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * A set that compares its elements by identity.
 */
public class IdentityHashSet<E> extends AbstractSet<E> implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private IdentityHashMap<E, Boolean> d_map;

	public IdentityHashSet() {
		d_map = new IdentityHashMap<>();
	}

	public IdentityHashSet(int capacity) {
		d_map = new IdentityHashMap<>(capacity);
	}

	public IdentityHashSet(Collection<? extends E> c) {
		d_map = new IdentityHashMap<>(Math.max(c.size(), 4));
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
		// The map never holds null values, so a null previous value means the element was new.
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
	 * Removes each element of the argument by identity; AbstractSet's version may ask the
	 * argument's contains instead, which would use equals.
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
	public IdentityHashSet<E> clone() {
		try {
			IdentityHashSet<E> s = (IdentityHashSet<E>)super.clone();
			// super.clone copies only the field reference, so the map is cloned too, or both sets
			// would share storage.
			s.d_map = (IdentityHashMap<E, Boolean>)d_map.clone();
			return s;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
