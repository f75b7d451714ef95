/*
 * A serializable unary `BigDecimal` function that applies a fixed binary operator with a stored
 * right operand. For example, `SUBTRACT` with `rval` 2 applied to 5 gives 3. Equality uses
 * `BigDecimal.equals`, so an `rval` of 2 and one of 2.0 make unequal ops.
 */
package inferno.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

public class BigDecimalOp implements UnaryOperator<BigDecimal>, Serializable
{
    static final long serialVersionUID = 1L;

    public enum Type
    {
        ADD(BigDecimal::add),
        SUBTRACT(BigDecimal::subtract),
        MULTIPLY(BigDecimal::multiply),
        /**
         * `BigDecimal.divide` without a `MathContext` throws `ArithmeticException` when the
         * quotient does not terminate, as with 1 divided by 3.
         */
        DIVIDE(BigDecimal::divide);

        public final BiFunction<BigDecimal,BigDecimal,BigDecimal> op;
        Type(BiFunction<BigDecimal,BigDecimal,BigDecimal> op) { this.op = op; }
    }

    public final Type type;
    public final BigDecimal rval;

    public BigDecimalOp(Type type, BigDecimal rval)
    {
        this.type = type;
        this.rval = rval;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj == this || obj instanceof BigDecimalOp
                && ((BigDecimalOp)obj).type == type && ((BigDecimalOp)obj).rval.equals(rval);
    }
    @Override
    public int hashCode()
    {
        // `^` binds more loosely than `+`, so the constant is XORed with the sum of the two hash
        // codes.
        return 0x01192834 ^ type.hashCode() + rval.hashCode();
    }

    @Override
    public BigDecimal apply(BigDecimal operand)
    {
        return type.op.apply(operand, rval);
    }
}
