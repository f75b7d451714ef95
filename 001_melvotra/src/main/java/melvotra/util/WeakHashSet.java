package melvotra.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * A set that holds its elements weakly: an element is dropped once it is collected.
 */
public class WeakHashSet<E> extends AbstractSet<E> {
	/**
	 * Only the keys matter and every value is TRUE; elements are compared by equals, not identity.
	 */
	private final WeakHashMap<E, Boolean> d_map = new WeakHashMap<>();

	@Override
	public Iterator<E> iterator() {
		return d_map.keySet().iterator();
	}

	@Override
	public int size() {
		// The size can shrink between calls as elements are collected, so it may differ from a
		// later iteration.
		return d_map.size();
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	@Override
	public boolean add(E e) {
		// put returns null only for a key not already present, so true means added.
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
}
