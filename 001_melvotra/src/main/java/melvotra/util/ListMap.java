/*
 * Keeps keys and values in two lists that stay index-aligned: the value of d_keys[i] is d_vals[i].
 * Every put, remove and clear changes both lists together.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A small map kept in two lists, in insertion order; lookups are linear, so it suits maps of a few
 * entries.
 */
public class ListMap<K, V> extends AbstractMap<K, V> implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList<K> d_keys = new ArrayList<>();
	private ArrayList<V> d_vals = new ArrayList<>();

	public ListMap() {
	}

	public ListMap(Map<? extends K, ? extends V> m) {
		putAll(m);
	}

	/**
	 * Compares with Objects.equals, so a null key is stored and found like any other; -1 means
	 * absent.
	 */
	private int find(Object key) {
		for (int i = 0; i < d_keys.size(); i++)
			if (Objects.equals(d_keys.get(i), key))
				return i;
		return -1;
	}

	@Override
	public int size() {
		return d_keys.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return find(key) >= 0;
	}

	@Override
	public V get(Object key) {
		int i = find(key);
		return i < 0 ? null : d_vals.get(i);
	}

	@Override
	public V put(K key, V value) {
		int i = find(key);
		// An existing key keeps its position, and only its value is replaced.
		if (i >= 0)
			return d_vals.set(i, value);
		d_keys.add(key);
		d_vals.add(value);
		return null;
	}

	@Override
	public V remove(Object key) {
		int i = find(key);
		if (i < 0)
			return null;
		d_keys.remove(i);
		return d_vals.remove(i);
	}

	@Override
	public void clear() {
		d_keys.clear();
		d_vals.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				return new Iterator<Map.Entry<K, V>>() {
					private int d_ix = 0;

					@Override
					public boolean hasNext() {
						return d_ix < d_keys.size();
					}

					@Override
					public Map.Entry<K, V> next() {
						int i = d_ix++;
						// Each entry holds a copy of the key and value, but setValue also writes
						// into d_vals at the entry's index so the change reaches the map.
						return new SimpleEntry<K, V>(d_keys.get(i), d_vals.get(i)) {
							private static final long serialVersionUID = 1L;

							@Override
							public V setValue(V v) {
								super.setValue(v);
								return d_vals.set(i, v);
							}
						};
					}

					@Override
					public void remove() {
						// Steps the cursor back so that the element shifting into the freed slot
						// comes next; e.g. with keys a,b,c, after next returns a the cursor is 1,
						// remove drops index 0, and b, now at index 0, is next.
						d_ix--;
						d_keys.remove(d_ix);
						d_vals.remove(d_ix);
					}
				};
			}

			@Override
			public int size() {
				return d_keys.size();
			}
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	public ListMap<K, V> clone() {
		try {
			ListMap<K, V> m = (ListMap<K, V>)super.clone();
			// The lists are copied so the two maps change independently; the keys and values
			// themselves are shared.
			m.d_keys = (ArrayList<K>)d_keys.clone();
			m.d_vals = (ArrayList<V>)d_vals.clone();
			return m;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
