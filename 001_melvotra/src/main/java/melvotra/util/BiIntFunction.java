package melvotra.util;

/**
 * A function of two ints.
 */
@FunctionalInterface
public interface BiIntFunction<R> {
	/**
	 * Primitive parameters, so callers need not box each int.
	 */
	R apply(int i1, int i2);
}
