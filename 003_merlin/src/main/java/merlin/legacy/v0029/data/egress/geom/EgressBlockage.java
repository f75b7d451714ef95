/*
 * Rebuilds a blockage from an old stream as the current merlin.data.egress.geom.EgressBlockage.
 * The flat initial state and event timing are turned into a time-varying Boolean through
 * EgressState, and the face id, name, speed factor and texture are carried over.
 */
package merlin.legacy.v0029.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.NamedMerlinObj;
import merlin.data.material.Material;
import merlin.data.value.IVariant;

public class EgressBlockage extends NamedMerlinObj implements Serializable {
    static final long serialVersionUID = 1L;

    private int d_faceId;
    private double d_speedFactor;
    // Indicates initial state of blockage
    private boolean d_initState;
    private EgressScript.TimeBasedEvent[] d_timing;
    private Material d_texture;

    /**
     * Reuses EgressState's conversion by filling a temporary instance and calling its readResolve
     * directly. The result is cast to IVariant<Boolean>, and the new blockage gets null as its
     * first constructor argument.
     */
    private Object readResolve() throws ObjectStreamException {
        merlin.legacy.v0029.data.egress.geom.EgressState legState =
                new merlin.legacy.v0029.data.egress.geom.EgressState();
        legState.initState = d_initState;
        legState.timing = d_timing;
        IVariant<Boolean> state = (IVariant<Boolean>) legState.readResolve();
        merlin.data.egress.geom.EgressBlockage blkg =
                new merlin.data.egress.geom.EgressBlockage(null, getName(), d_faceId);
        blkg.setState(state);
        blkg.setSpeedFactor(d_speedFactor);
        blkg.setTexture(d_texture);
        return blkg;
    }
}
