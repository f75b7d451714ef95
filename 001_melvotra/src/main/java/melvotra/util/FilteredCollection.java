package melvotra.util;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * A live view of the elements of a collection that are instances of a type and that a predicate
 * accepts.
 */
public class FilteredCollection<T> extends FilteredCollection2<T> {
	private final Class<T> d_type;
	private final Predicate<? super T> d_pred;

	@SuppressWarnings("unchecked")
	public FilteredCollection(Collection<?> coll, Class<T> type, Predicate<? super T> filter) {
		// The cast is unchecked; accept tests the type first, so the predicate only gets instances
		// of T.
		super((Collection<? extends T>)coll, filter);
		d_type = type;
		d_pred = filter;
	}

	public Predicate<? super T> getFilter() {
		return d_pred;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean accept(Object o) {
		// Elements of other types are left out without calling the filter.
		return d_type.isInstance(o) && d_pred.test((T)o);
	}
}
