package melvotra.util;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * A predicate that can be saved with the objects that hold it.
 */
public abstract class APredicate<T> implements Predicate<T>, Serializable {
	private static final long serialVersionUID = 1L;
}
