package melvotra.util;

import java.util.Collection;

/**
 * A live view of the elements of another collection that pass a filter.
 */
public interface IFilteredCollection<T> extends Collection<T> {
}
