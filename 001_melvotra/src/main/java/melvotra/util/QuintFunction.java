package melvotra.util;

/**
 * Represents a function that accepts five arguments and produces a result. This is the five-arity specialization of
 * {@link Function} and {@link BiFunction}.
 *
 * <p>This is a functional interface whose functional method is {@link #apply(Object, Object, Object, Object, Object)}.
 *
 *
 * @param <T1>     the type of the first argument to the function
 * @param <T2>     the type of the second argument to the function
 * @param <T3>     the type of the third argument to the function
 * @param <T4>     the type of the fourth argument to the function
 * @param <T5>     the type of the fifth argument to the function
 * @param <ResultT> the type of the result of the function
 *
 */
public interface QuintFunction <T1, T2, T3, T4, T5, ResultT> {

    /**
     * Applies this function to the given arguments.
     *
     * @param t The first function argument
     * @param u The second function argument
     * @param v the third function argument
     * @param w the fourth function argument
     * @param x the fifth function argument
     * @return the function result
     */
    ResultT apply(T1 t, T2 u, T3 v, T4 w, T5 x);
}
