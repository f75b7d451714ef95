/*
 * Implements a set on an ArrayList and tests membership with the hasher's equality by scanning the
 * list. add, contains and remove therefore cost time in proportion to the size, and iteration
 * follows insertion order.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * A small set kept in a list, in insertion order, whose element equality comes from a hasher;
 * lookups are linear.
 */
public class ListSet<E> extends AbstractSet<E> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final IHasher<? super E> d_hasher;
	private final ArrayList<E> d_items;

	@SuppressWarnings("unchecked")
	public ListSet(int capacity) {
		this(JavaHasher.INSTANCE, capacity);
	}

	@SuppressWarnings("unchecked")
	public ListSet(Collection<? extends E> items) {
		this(JavaHasher.INSTANCE, items);
	}

	@SafeVarargs
	@SuppressWarnings("unchecked")
	public ListSet(E... items) {
		this(JavaHasher.INSTANCE, Arrays.asList(items));
	}

	public ListSet(IHasher<? super E> hasher) {
		this(hasher, 4);
	}

	public ListSet(IHasher<? super E> hasher, int capacity) {
		d_hasher = hasher;
		d_items = new ArrayList<>(capacity);
	}

	public ListSet(IHasher<? super E> hasher, Collection<? extends E> items) {
		this(hasher, items.size());
		// Items that are duplicates by the hasher's equality are dropped by add, so the size can
		// end up below the capacity.
		addAll(items);
	}

	private int find(Object o) {
		for (int i = 0; i < d_items.size(); i++) {
			E e = d_items.get(i);
			// null matches only null and is never passed to the hasher.
			if (e == null ? o == null : o != null && d_hasher.equal(e, o))
				return i;
		}
		return -1;
	}

	@Override
	public Iterator<E> iterator() {
		return d_items.iterator();
	}

	@Override
	public int size() {
		return d_items.size();
	}

	@Override
	public boolean contains(Object o) {
		return find(o) >= 0;
	}

	@Override
	public boolean add(E e) {
		if (find(e) >= 0)
			return false;
		return d_items.add(e);
	}

	@Override
	public boolean remove(Object o) {
		int i = find(o);
		if (i < 0)
			return false;
		d_items.remove(i);
		return true;
	}

	@Override
	public void clear() {
		d_items.clear();
	}

	@Override
	public int hashCode() {
		// Sums the hasher's codes with null counting as 0, so element order does not change the
		// result, as Set requires.
		int h = 0;
		for (E e : d_items)
			if (e != null)
				h += d_hasher.hash(e);
		return h;
	}
}
