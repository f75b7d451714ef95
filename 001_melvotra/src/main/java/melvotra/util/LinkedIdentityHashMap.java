/*
 * Pairs an IdentityHashMap from each key to its Node with a doubly linked list of the same nodes
 * from d_head to d_tail. put appends to the list, and remove and clear update both structures.
 * Views and iterators walk the list, so order is insertion order. d_modCount counts structural
 * changes so that iterators fail fast. All state is transient and rebuilt by the custom
 * serialization.
 */
package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map that compares its keys by identity and keeps them in insertion order.
 */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	/** An entry, linked to its neighbours in insertion order. */
	private static final class Node<K, V> implements Map.Entry<K, V> {
		final K key;
		V value;
		/**
		 * Neighbours in insertion order; prev is null at the head and next is null at the tail.
		 */
		Node<K, V> prev, next;

		Node(K key, V value) {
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
		public String toString() {
			return key + "=" + value;
		}
	}

	/**
	 * Maps each key to its node, so a lookup uses the identity hash and a node can be unlinked
	 * without searching the list.
	 */
	private transient IdentityHashMap<K, Node<K, V>> d_map;
	private transient Node<K, V> d_head, d_tail;
	private transient int d_modCount;

	public LinkedIdentityHashMap() {
		d_map = new IdentityHashMap<>();
	}

	public LinkedIdentityHashMap(int capacity) {
		d_map = new IdentityHashMap<>(Math.max(capacity, 4));
	}

	public LinkedIdentityHashMap(Map<? extends K, ? extends V> m) {
		this(m.size());
		putAll(m);
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return d_map.containsKey(key);
	}

	@Override
	public V get(Object key) {
		Node<K, V> n = d_map.get(key);
		return n == null ? null : n.value;
	}

	@Override
	public V put(K key, V value) {
		// Replacing the value of a present key keeps its place in the order and is not a
		// structural change.
		Node<K, V> n = d_map.get(key);
		if (n != null)
			return n.setValue(value);
		n = new Node<>(key, value);
		d_map.put(key, n);
		if (d_tail == null)
			d_head = n;
		else {
			d_tail.next = n;
			n.prev = d_tail;
		}
		d_tail = n;
		d_modCount++;
		return null;
	}

	@Override
	public V remove(Object key) {
		// A null result means either no mapping or a mapping to null.
		Node<K, V> n = d_map.remove(key);
		if (n == null)
			return null;
		unlink(n);
		return n.value;
	}

	/**
	 * Joins the node's neighbours and moves d_head or d_tail when the node was at an end; e.g.
	 * unlinking b from a,b,c sets a.next to c and c.prev to a.
	 */
	private void unlink(Node<K, V> n) {
		if (n.prev == null)
			d_head = n.next;
		else
			n.prev.next = n.next;
		if (n.next == null)
			d_tail = n.prev;
		else
			n.next.prev = n.prev;
		d_modCount++;
	}

	@Override
	public void clear() {
		d_map.clear();
		d_head = d_tail = null;
		d_modCount++;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				return new Iterator<Map.Entry<K, V>>() {
					// The entries handed out are the nodes themselves, so setValue on one writes
					// into the map.
					private Node<K, V> d_next = d_head, d_last;
					private int d_expected = d_modCount;

					@Override
					public boolean hasNext() {
						return d_next != null;
					}

					@Override
					public Map.Entry<K, V> next() {
						// Only next checks the count, so hasNext may still answer after a change,
						// and the next call to next throws.
						if (d_modCount != d_expected)
							throw new ConcurrentModificationException();
						if (d_next == null)
							throw new NoSuchElementException();
						d_last = d_next;
						d_next = d_next.next;
						return d_last;
					}

					@Override
					public void remove() {
						if (d_last == null)
							throw new IllegalStateException();
						// Removing through the map raises d_modCount, so the expected count is
						// resynced to keep this iterator usable; clearing d_last makes a second
						// remove throw.
						LinkedIdentityHashMap.this.remove(d_last.key);
						d_last = null;
						d_expected = d_modCount;
					}
				};
			}

			@Override
			public int size() {
				return d_map.size();
			}

			@Override
			public void clear() {
				LinkedIdentityHashMap.this.clear();
			}
		};
	}

	@Override
	public Set<K> keySet() {
		return new AbstractSet<K>() {
			@Override
			public Iterator<K> iterator() {
				Iterator<Map.Entry<K, V>> it = entrySet().iterator();
				return new Iterator<K>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public K next() {
						return it.next().getKey();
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
			public boolean contains(Object o) {
				return d_map.containsKey(o);
			}

			@Override
			public boolean remove(Object o) {
				// Tests containsKey first because remove also returns null for a key mapped to
				// null.
				if (!d_map.containsKey(o))
					return false;
				LinkedIdentityHashMap.this.remove(o);
				return true;
			}

			@Override
			public void clear() {
				LinkedIdentityHashMap.this.clear();
			}
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	public LinkedIdentityHashMap<K, V> clone() {
		try {
			LinkedIdentityHashMap<K, V> m = (LinkedIdentityHashMap<K, V>)super.clone();
			// super.clone copies the field references, so the clone gets its own map and nodes,
			// rebuilt by put in list order; otherwise both maps would link the same nodes.
			m.d_map = new IdentityHashMap<>(Math.max(size(), 4));
			m.d_head = m.d_tail = null;
			m.d_modCount = 0;
			for (Node<K, V> n = d_head; n != null; n = n.next)
				m.put(n.key, n.value);
			return m;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
		// Writes the count, then the key and value pairs in list order, and readObject reads them
		// back in that order.
		s.writeInt(size());
		for (Node<K, V> n = d_head; n != null; n = n.next) {
			s.writeObject(n.key);
			s.writeObject(n.value);
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		int n = s.readInt();
		// d_head and d_tail are transient and start null here, so putting the pairs again rebuilds
		// the list in the saved order.
		d_map = new IdentityHashMap<>(Math.max(n, 4));
		for (int i = 0; i < n; i++)
			put((K)s.readObject(), (V)s.readObject());
	}
}
