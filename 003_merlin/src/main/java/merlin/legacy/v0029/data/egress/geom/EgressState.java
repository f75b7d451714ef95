/*
 * Turns a legacy initial state plus a list of timed events into a discrete Boolean variant, using
 * VariantUtil.newVariant.
 */
package merlin.legacy.v0029.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.value.DiscreteVariant;
import merlin.data.value.VariantUtil;

public class EgressState implements Serializable {
    static final long serialVersionUID = 1L;

    public boolean initState;
    public EgressScript.TimeBasedEvent[] timing;

    /**
     * Builds one entry per event, in array order. An empty timing array gives an empty entries
     * array, and a null array throws NullPointerException.
     */
    protected Object readResolve() throws ObjectStreamException {
        DiscreteVariant.Entry<Boolean>[] entries =
                new DiscreteVariant.Entry[timing.length];
        for (int i = 0; i < timing.length; i++) {
            EgressScript.TimeBasedEvent te = timing[i];
            // BLOCKAGE_ACTIVATE maps to true and every other type to false. For example, a
            // DEACTIVATE event at 30 s becomes the entry (30 s, false).
            Boolean val = te.type == EgressScript.EventType.BLOCKAGE_ACTIVATE;
            entries[i] = new DiscreteVariant.Entry<Boolean>(te.time, val);
        }
        return VariantUtil.newVariant(initState, entries);
    }

}
