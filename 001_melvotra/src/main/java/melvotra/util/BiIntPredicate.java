package melvotra.util;

/**
 * A predicate of two ints.
 */
@FunctionalInterface
public interface BiIntPredicate {
	/**
	 * Primitive parameters, so callers need not box each int.
	 */
	boolean test(int i1, int i2);
}
