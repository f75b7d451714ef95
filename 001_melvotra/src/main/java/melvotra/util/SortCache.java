package melvotra.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A fixed list of objects (sorted when given a comparator) that also finds the index of each
 * object quickly (by identity).
 */
public class SortCache<T> extends AbstractList<T> {
	private final List<T> d_items;
	/**
	 * Keys are compared by identity, so an equal but distinct object has no index here.
	 */
	private final IdentityHashMap<Object, Integer> d_index = new IdentityHashMap<>();

	public SortCache(Collection<? extends T> items) {
		d_items = new ArrayList<>(items);
		// putIfAbsent keeps the lowest index of an instance listed more than once, so indexOf
		// finds its first occurrence.
		for (int i = 0; i < d_items.size(); i++)
			d_index.putIfAbsent(d_items.get(i), i);
	}

	public SortCache(Collection<? extends T> items, Comparator<? super T> order) {
		// Sorted once here, before the index is built, so the indexes match the sorted order.
		this(sorted(items, order));
	}

	private static <T> List<T> sorted(Collection<? extends T> items, Comparator<? super T> order) {
		List<T> l = new ArrayList<>(items);
		l.sort(order);
		return l;
	}

	@Override
	public T get(int index) {
		return d_items.get(index);
	}

	@Override
	public int size() {
		return d_items.size();
	}

	@Override
	public int indexOf(Object o) {
		Integer i = d_index.get(o);
		return i == null ? -1 : i;
	}

	/**
	 * Binary search of the list (sorted by {@code cmp}) for a key.
	 * @return its index, or (-(insertion point) - 1) if it is not found
	 */
	public int findGeneric(Object key, Comparator<Object> cmp) {
		int lo = 0, hi = d_items.size() - 1;
		while (lo <= hi) {
			// The unsigned shift halves lo + hi even when the sum overflows int.
			int mid = (lo + hi) >>> 1;
			int c = cmp.compare(d_items.get(mid), key);
			if (c < 0)
				lo = mid + 1;
			else if (c > 0)
				hi = mid - 1;
			else
				return mid;
		}
		// lo is the insertion point, e.g. 3 gives -4, so a miss is negative even when the
		// insertion point is 0.
		return -(lo + 1);
	}

	/**
	 * Membership is by identity: an equal but distinct object is not contained.
	 */
	@Override
	public boolean contains(Object o) {
		return d_index.containsKey(o);
	}
}
