package melvotra.util;

import java.util.Comparator;

/**
 * A comparator that never calls two distinct objects equal: objects equal by the given order are
 * ordered by identity hash (and, failing that, by first comparison), so that sorted maps keep them all.
 */
public class TieBreaker<T> implements Comparator<T> {
	private final Comparator<? super T> d_order;
	private final java.util.Map<Object, Long> d_seen = new java.util.IdentityHashMap<>();
	private long d_next;

	public TieBreaker(Comparator<? super T> order) {
		d_order = order;
	}

	@Override
	public synchronized int compare(T o1, T o2) {
		int c = d_order.compare(o1, o2);
		// The same object must still compare as 0, and a nonzero result of the order is kept as it
		// is.
		if (c != 0 || o1 == o2)
			return c;
		// Identity hashes usually differ, but distinct objects can share one.
		c = Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
		if (c != 0)
			return c;
		return Long.compare(seq(o1), seq(o2));
	}

	private long seq(Object o) {
		// Each object's number is fixed for the comparator's life, and the map keeps every such
		// object reachable.
		return d_seen.computeIfAbsent(o, k -> d_next++);
	}
}
