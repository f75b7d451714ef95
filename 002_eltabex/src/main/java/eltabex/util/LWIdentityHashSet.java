/*
 * Short set with identity membership, kept in an ArrayList with linear searches. Two equal but
 * distinct objects are both kept, and the iteration order is the order of insertion.
 */
package eltabex.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A small set that compares its members by identity, kept as a list (the sets are short).
 */
public class LWIdentityHashSet<T> extends AbstractSet<T> implements Serializable {
	static final long serialVersionUID = 1L;

	private final ArrayList<T> d_elems = new ArrayList<>(2);

	@Override
	public boolean add(T obj) {
		// The identity check keeps the list free of repeats. Adding the same reference twice
		// returns false.
		if (contains(obj)) return false;
		return d_elems.add(obj);
	}

	@Override
	public boolean contains(Object obj) {
		for (T e : d_elems)
			if (e == obj) return true;
		return false;
	}

	@Override
	public boolean remove(Object obj) {
		for (int m = 0; m < d_elems.size(); m++)
			if (d_elems.get(m) == obj) {
				d_elems.remove(m);
				return true;
			}
		return false;
	}

	@Override
	public Iterator<T> iterator() {
		return d_elems.iterator();
	}

	@Override
	public int size() {
		return d_elems.size();
	}
}
