package melvotra.util;

/**
 * An operation on three values.
 */
@FunctionalInterface
public interface TriConsumer<T1, T2, T3> {
	/**
	 * Takes the arguments in the order T1, T2, T3 and returns nothing.
	 */
	void accept(T1 t1, T2 t2, T3 t3);
}
