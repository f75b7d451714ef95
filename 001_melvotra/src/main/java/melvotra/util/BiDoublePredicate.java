package melvotra.util;

/**
 * A predicate of two doubles.
 */
@FunctionalInterface
public interface BiDoublePredicate {
	/**
	 * Primitive parameters, so callers need not box each double.
	 */
	boolean test(double d1, double d2);
}
