package melvotra.util;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * A predicate that can be saved with the objects that hold it.
 */
public abstract class APredicate<T> implements Predicate<T>, Serializable {
	private static final long serialVersionUID = 1L;

	/** The negation, itself an {@code APredicate} so that it is saved with its holder. */
	@Override
	public Predicate<T> negate() {
		// An anonymous subclass rather than a lambda, so the negation stays Serializable; it holds
		// this predicate, which is saved with it.
		return new APredicate<T>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean test(T t) {
				return !APredicate.this.test(t);
			}
		};
	}
}
