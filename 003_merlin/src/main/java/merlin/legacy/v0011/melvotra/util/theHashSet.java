/*
 * Set backed by a map whose keys are the elements and whose values all share one marker object,
 * with hashing delegated to the map's hasher. Every query and update goes straight to that map, so
 * the map is the only state. The map is transient: readObject rebuilds it from the stream, picking
 * a linked map when the object is a theLinkedHashSet so that element order survives. readResolve
 * then swaps in a standard or identity set chosen by the hasher's type, so deserialization never
 * returns an instance of this class.
 */
package merlin.legacy.v0011.melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import melvotra.util.IHasher;
import melvotra.util.IdentityHashSet;
import melvotra.util.PtrHasher;
import melvotra.util.theHashMap;
import melvotra.util.theLinkedHashMap;

public class theHashSet<E> extends AbstractSet<E> implements Set<E>, Cloneable,
		Serializable {

	static final long serialVersionUID = -5024744406713321676L;
	
	private transient theHashMap<E,Object> map;

	private static final Object PRESENT = new Object();

	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public boolean add(E o) {
		// put returns the previous value, which is null only for a new element, so adding an
		// element already present returns false.
		return map.put(o, PRESENT)==null;
	}

	@Override
	public boolean remove(Object o) {
		// Every stored value is PRESENT, so this is true exactly when o was in the set.
		return map.remove(o)==PRESENT;
	}

	@Override
	public void clear() {
		map.clear();
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		// Read in any hidden serialization magic
		s.defaultReadObject();
		// Read in hasher, capacity and load factor and create backing map
		IHasher<E> hasher = (IHasher<E>) s.readObject();
		// Stream order is hasher, capacity, load factor, element count, then the elements; reading
		// in any other order misreads every field.
		int capacity = s.readInt();
		float loadFactor = s.readFloat();
		map = ((this instanceof theLinkedHashSet) ? new theLinkedHashMap<E,Object>(
				capacity, loadFactor, hasher) : new theHashMap<E,Object>(
				capacity, loadFactor, hasher));
		// Read in size
		int size = s.readInt();
		// Read in all elements in the proper order.
		for (int i = 0; i < size; i++) {
			E e = (E) s.readObject();
			// For the linked map, putting elements in stream order keeps the order they were
			// written in.
			map.put(e, PRESENT);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object clone() {
		try {
			theHashSet<E> newSet = (theHashSet<E>) super.clone();
			// super.clone copies only the reference to map, so the clone is given map.clone()
			// instead of sharing the same map object; the catch cannot trigger because the class
			// implements Cloneable.
			newSet.map = (theHashMap<E,Object>) map.clone();
			return newSet;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
	
	@Override
	public boolean removeAll(Collection<?> c) {
		boolean modified = false;
		// Walks the argument, not this set, so a duplicate in c finds nothing the second time and
		// leaves modified unchanged.
		for (Object o: c) {
			modified |= remove(o);
		}
		return modified;
	}
	
	@Override
	public int hashCode() {
		// Sums the hasher's values over non-null elements, so order does not matter; elements
		// hashing to 3 and 5 give 8, and a null adds nothing.
		IHasher<E> hasher = map.getHasher();
		int hash = 0;
		for (E o: this) {
			if(o!=null) {
				hash += hasher.hash(o);
			}
		}
		return hash;
	}
	
	protected IHasher<E> getHasher() {
		return map.getHasher();
	}
	
	/**
	 * A private readResolve applies only to this exact class, which is why each subclass declares
	 * its own.
	 */
	private Object readResolve() throws ObjectStreamException {
		if(getHasher() instanceof PtrHasher) {
			return new IdentityHashSet<E>(this);
		} else {
			return new HashSet<E>(this);
		}
	}
}
