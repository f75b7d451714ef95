package merlin.data.value;

import java.io.Serializable;

import melvotra.util.theUtil;

/**
 * Constant immutable fixed value. Equivalent to using the value directly.
 * @param <ValType> Value type.
 * @immutable
 */
public class ConstVariant<ValType> implements IVariant<ValType>, Serializable {
    /** Serial version UID. */
    static final long serialVersionUID = 1;

    /** Constant value. */
    public final ValType value;

    /**
     * The value may be null; equals and hashCode go through theUtil so a null value compares and
     * hashes without a direct call on it.
     */
    public ConstVariant(ValType val) {
        this.value = val;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof ConstVariant &&
            theUtil.equal(((ConstVariant<?>)obj).value, value));
    }

    @SuppressWarnings("boxing")
    @Override
    public int hashCode() {
        return 0xE233FFA3 ^ theUtil.hashCode(value);
    }
}
