package melvotra.util;

import java.util.Collection;

/**
 * A live view of the elements of a collection that are instances of a type.
 */
public class TypeFilteredCollection<T> extends FilteredCollection<T> {
	@SuppressWarnings("unchecked")
	public TypeFilteredCollection(Collection<?> coll, Class<T> type) {
		// The type does the filtering; the always-true predicate adds no further condition.
		super(coll, type, Predicates.alwaysTrue());
	}
}
