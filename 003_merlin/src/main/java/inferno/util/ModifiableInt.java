package inferno.util;

import java.io.Serializable;

/**
 * A mutable int holder, for counts kept in maps without re-boxing on every change.
 */
public class ModifiableInt implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * The field is public and mutable so a count held in a map can be changed in place, without a
     * new put.
     */
    public int value;

    public ModifiableInt() {
        this(0);
    }

    public ModifiableInt(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
