/*
 * A serializable predicate comparing its argument against a stored right-hand value. `Type` maps
 * the sign of `compareTo` to a boolean: with `LESS` and `rval` 10, testing 7 yields a negative
 * comparison and so true.
 */
package inferno.util;

import java.io.Serializable;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public class ComparePredicate<RType, LType extends Comparable<RType>> implements Predicate<LType>, Serializable
{
    static final long serialVersionUID = 1L;

    public enum Type
    {
        LESS(cmp -> cmp < 0),
        LEQUAL(cmp -> cmp <= 0),
        GREATER(cmp -> cmp > 0),
        GEQUAL(cmp -> cmp >= 0),
        EQUAL(cmp -> cmp == 0);

        public final IntPredicate test;
        Type(IntPredicate test) { this.test = test; }
    }

    public final Type type;
    public final RType rval;

    public ComparePredicate(Type type, RType rval)
    {
        this.type = type;
        this.rval = rval;
    }

    @Override
    public boolean test(LType lval)
    {
        // The tested value is the receiver of `compareTo`, so a null argument throws
        // `NullPointerException`.
        return type.test.test(lval.compareTo(rval));
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj == this || obj instanceof ComparePredicate
                && ((ComparePredicate)obj).type == type && ((ComparePredicate)obj).rval.equals(rval);
    }
    @Override
    public int hashCode()
    {
        // As with `+` before `^` elsewhere, the constant is XORed with the sum of the two hash
        // codes.
        return 0x00aff983 ^ type.hashCode() + rval.hashCode();
    }
}
