/*
 * Maps keys to values, with key equality and hashing taken from an IHasher rather than from the
 * keys' own equals and hashCode. Each lookup wraps its argument in a Key that stores the hasher's
 * hash. The backing HashMap maps that wrapper to an Ent holding the stored key and its value, so
 * entrySet can hand out the Ent objects directly. The backing map is built through newMap by the
 * constructor, clone and readObject, and a subclass overrides newMap to choose the kind of map.
 */
package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A hash map whose key equality and hash come from an {@link IHasher}.
 */
public class theHashMap<K, V> extends AbstractMap<K, V> implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private final IHasher<K> d_hasher;
	/**
	 * Left out of default serialization: writeObject writes the count and then each key and value,
	 * and readObject rebuilds the map, hashing every key again with the restored hasher.
	 */
	private transient HashMap<Key<K>, Ent<K, V>> d_map;

	@SuppressWarnings("unchecked")
	public theHashMap() {
		this(16, 0.75f, JavaHasher.INSTANCE);
	}

	public theHashMap(IHasher<K> hasher) {
		this(16, 0.75f, hasher);
	}

	public theHashMap(int capacity, float loadFactor, IHasher<K> hasher) {
		d_hasher = hasher;
		d_map = newMap(capacity, loadFactor);
	}

	/**
	 * Called from the constructor before any subclass fields are set, so an override must not read
	 * subclass state.
	 */
	protected <X, Y> HashMap<X, Y> newMap(int capacity, float loadFactor) {
		return new HashMap<>(capacity, loadFactor);
	}

	public IHasher<K> getHasher() {
		return d_hasher;
	}

	/** The hashed form of a key. */
	private static final class Key<K> {
		final K key;
		final IHasher<K> hasher;
		final int hash;

		Key(K key, IHasher<K> hasher) {
			this.key = key;
			this.hasher = hasher;
			// A null key gets hash 0 without calling the hasher, and equals settles null before
			// the hasher is asked, so the hasher never sees null.
			this.hash = key == null ? 0 : hasher.hash(key);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object o) {
			// The backing map only ever compares Key objects with each other, which is what makes
			// this cast hold.
			K other = ((Key<K>)o).key;
			if (key == null || other == null)
				return key == other;
			return hasher.equal(key, other);
		}
	}

	private static final class Ent<K, V> implements Map.Entry<K, V> {
		final K key;
		V value;

		Ent(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V v) {
			V old = value;
			value = v;
			return old;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Map.Entry))
				return false;
			Map.Entry<?, ?> e = (Map.Entry<?, ?>)o;
			return Objects.equals(key, e.getKey()) && Objects.equals(value, e.getValue());
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(key) ^ Objects.hashCode(value);
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}

	@SuppressWarnings("unchecked")
	private Key<K> key(Object k) {
		return new Key<>((K)k, d_hasher);
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return d_map.containsKey(key(key));
	}

	@Override
	public V get(Object key) {
		Ent<K, V> e = d_map.get(key(key));
		return e == null ? null : e.value;
	}

	@Override
	public V put(K key, V value) {
		Key<K> k = key(key);
		// If the key is already present, only the value is replaced, so the key object stored
		// first is the one kept.
		Ent<K, V> e = d_map.get(k);
		if (e != null)
			return e.setValue(value);
		d_map.put(k, new Ent<>(key, value));
		return null;
	}

	@Override
	public V remove(Object key) {
		Ent<K, V> e = d_map.remove(key(key));
		return e == null ? null : e.value;
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				Iterator<Ent<K, V>> it = d_map.values().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Map.Entry<K, V> next() {
						// The live Ent is returned, so calling setValue on an entry from iteration
						// writes straight into the map.
						return it.next();
					}

					@Override
					public void remove() {
						it.remove();
					}
				};
			}

			@Override
			public int size() {
				return d_map.size();
			}

			@Override
			public void clear() {
				d_map.clear();
			}
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object clone() {
		try {
			theHashMap<K, V> m = (theHashMap<K, V>)super.clone();
			// super.clone copies the reference to this map's backing table, so a fresh table is
			// made before every entry is put again. Its capacity is twice the size, and at least
			// 16. Keys and values are shared with the original, not copied.
			m.d_map = newMap(Math.max(16, size() * 2), 0.75f);
			for (Ent<K, V> e : d_map.values())
				m.put(e.key, e.value);
			return m;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
		// The count goes first so that readObject knows how many key and value pairs follow.
		s.writeInt(size());
		for (Ent<K, V> e : d_map.values()) {
			s.writeObject(e.key);
			s.writeObject(e.value);
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		int n = s.readInt();
		// defaultReadObject has already restored d_hasher by this point, and put needs it to hash
		// the keys.
		d_map = newMap(Math.max(16, n * 2), 0.75f);
		for (int i = 0; i < n; i++)
			put((K)s.readObject(), (V)s.readObject());
	}
}
