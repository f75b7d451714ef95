package eltabex.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Reuses objects while importing: an object whose key equals that of an existing or earlier added
 * object is given back as that object; new ones are kept and listed.
 */
public class NewObjCache<K, V> {
	private final Function<V, K> d_keyFunc;
	private final Map<K, V> d_objs = new HashMap<>();
	/**
	 * Kept in insertion order, so getAddedObjects lists the new objects in the order they were
	 * added.
	 */
	private final Set<V> d_added = new LinkedHashSet<>();

	/**
	 * Among existing objects sharing a key, the first one met is the one later handed back.
	 */
	public NewObjCache(Collection<? extends V> existing, Function<V, K> keyFunc) {
		d_keyFunc = keyFunc;
		for (V obj : existing)
			d_objs.putIfAbsent(keyFunc.apply(obj), obj);
	}

	/** The cached object equal to obj, or obj itself when it is new. */
	public V add(V obj) {
		K key = d_keyFunc.apply(obj);
		V existing = d_objs.get(key);
		// Objects that are handed back from the cache are not listed as added.
		if (existing != null) return existing;
		d_objs.put(key, obj);
		d_added.add(obj);
		return obj;
	}

	/** The objects added that were new. */
	public Set<V> getAddedObjects() {
		// The live set, not a copy: later adds show in it.
		return d_added;
	}
}
