package melvotra.util;

import java.util.HashMap;

/**
 * Pools equal objects, so that equal values share one instance.
 */
public class HashPool<T> {
	/**
	 * Each pooled object is both key and value. The pool holds it strongly, so it is never
	 * released.
	 */
	private final HashMap<T, T> d_pool = new HashMap<>();

	/** The pooled instance equal to {@code obj}; {@code obj} itself if it is the first of its value. */
	public synchronized T getExisting(T obj) {
		// Null is passed back and never pooled.
		if (obj == null)
			return null;
		T e = d_pool.putIfAbsent(obj, obj);
		return e == null ? obj : e;
	}

	/** Adds the object unless an equal one is pooled; returns the pooled one, or null if it was added. */
	public synchronized T putIfAbsent(T obj) {
		return d_pool.putIfAbsent(obj, obj);
	}

	public synchronized int size() {
		return d_pool.size();
	}
}
