/*
 * Converts a legacy speed modifier into the current class, keeping its type and wrapping the
 * single value as a constant variant.
 */
package merlin.legacy.v0029.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.value.ConstVariant;

import melvotra.units.UnitDouble;

public class SpeedModifier implements Serializable {
    static final long serialVersionUID = 9023722890099195129L;

    public merlin.data.egress.geom.SpeedModifier.Type type;
    public UnitDouble value;
    /**
     * The stored UnitDouble becomes a ConstVariant, so the new modifier yields the same value at
     * every time.
     */
    private Object readResolve() throws ObjectStreamException {
        return new merlin.data.egress.geom.SpeedModifier(type, new ConstVariant<UnitDouble>(value));
    }
}
