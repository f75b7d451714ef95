package melvotra.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Numbers distinct values in the order they are first met (equal values share one index).
 */
public class DataListCache<T> {
	private final HashMap<T, Integer> d_index = new HashMap<>();
	private final List<T> d_values = new ArrayList<>();

	/** The index of the value, given it now if it is new. */
	public Integer get(T val) {
		// A null value can be numbered too, as HashMap allows a null key.
		Integer i = d_index.get(val);
		if (i == null) {
			// The next index is the current count, so the indices run 0, 1, 2 in first-seen order.
			i = d_values.size();
			d_index.put(val, i);
			d_values.add(val);
		}
		return i;
	}

	/** The index of the value, given it now if it is new (as get). */
	public int indexOf(T val) {
		// Unboxing never meets null, since get always returns an index.
		return get(val);
	}

	public int size() {
		return d_values.size();
	}

	/** The distinct values, by index. */
	@SuppressWarnings("unchecked")
	public T[] toArray(Class<T> type) {
		// Array.newInstance makes a real T[] of the exact size, so toArray fills it in place.
		return d_values.toArray((T[])Array.newInstance(type, d_values.size()));
	}
}
