package melvotra.util;

/**
 * A function of three values.
 */
@FunctionalInterface
public interface TriFunction<T1, T2, T3, R> {
	/**
	 * The result of the three arguments, which may be of three distinct types.
	 */
	R apply(T1 t1, T2 t2, T3 t3);
}
