/*
 * Holds a mutable BigDecimal; apply replaces it with an operator's result under the object's lock
 * and returns the counter for chaining, while test evaluates a predicate on it.
 */
package inferno.data2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public class Counter implements Serializable {
    static final long serialVersionUID = 1L;

    public BigDecimal value;

    public Counter(BigDecimal initValue){ value = initValue; }
    public Counter(double initValue){ this(BigDecimal.valueOf(initValue)); }

    public synchronized Counter apply(UnaryOperator<BigDecimal> op){ value = op.apply(value); return this; }
    public boolean test(Predicate<BigDecimal> pred){ return pred.test(value); }
}
