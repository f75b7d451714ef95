package melvotra.util;

import java.util.Set;

/**
 * A live view of the elements of another collection that pass a filter.
 */
public interface IFilteredCollection<T> extends Set<T> {
	/** true if every element of the underlying collection passes the filter */
	boolean isExclusive();
}
