package melvotra.util;

/**
 * An operation on four values.
 */
@FunctionalInterface
public interface QuadConsumer<T1, T2, T3, T4> {
	/**
	 * The single abstract method, so a lambda with four parameters implements it.
	 */
	void accept(T1 t1, T2 t2, T3 t3, T4 t4);
}
