package merlin.util;

/**
 * A function of three arguments that returns a double value.
 *
 */
public interface ToDoubleTriFunction<T1, T2, T3> {

	double applyAsDouble(final T1 t1, final T2 t2, final T3 t3);
}
