package melvotra.util;

import java.util.Collection;

/**
 * Counts of the kinds of objects in a collection.
 */
public class CollectionMetrics<T> {
	private final Collection<? extends T> d_coll;

	public CollectionMetrics(Collection<? extends T> coll) {
		d_coll = coll;
	}

	/** The number of objects of the type. */
	public int getNum(Class<?> type) {
		int n = 0;
		// isInstance counts subclasses as well and never counts null elements.
		for (T t : d_coll)
			if (type.isInstance(t))
				n++;
		return n;
	}
}
