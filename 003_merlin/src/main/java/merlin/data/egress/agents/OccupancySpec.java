/*
 * Holds an occupancy description made of an occupant-count object and an integer spacing mode,
 * uniform or random. The copy constructor and setData copy both fields through the setters. clone
 * makes a field-by-field copy, and equals compares both fields.
 */
package merlin.data.egress.agents;

import melvotra.util.theUtil;

/**
 * Describes occupancy of a simulation.
 */
public class OccupancySpec implements Cloneable {

    public static final Object OCC_COUNT = "OccupancySpec.OCC_COUNT";
    public static final Object OCC_CHAR_DIST = "OccupancySpec.OCC_CHAR_DIST";
    public static final Object OCC_SPACING = "OccupancySpec.OCC_SPACING";

    /** Uniform occupant spacing. */
    public static final int OCCSPAC_UNIFORM = 0;
    /** Random occupant positions. */
    public static final int OCCSPAC_RANDOM = 1;

    private IOccCount d_occType;
    private int d_occSpacing;

    public OccupancySpec() {}

    public OccupancySpec(OccupancySpec occ) {
        setData(occ);
    }

    public void setData(OccupancySpec occ) {
        // The copy is skipped when the specs already compare equal, including when occ is this
        // object. A null occ fails this check and then throws a NullPointerException on the next
        // line.
        if (this.equals(occ)) {
            return;
        }

        // The count object is copied by reference, so after this both specs share one IOccCount
        // instance.
        setOccCount(occ.d_occType);
        setSpacing(occ.d_occSpacing);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof OccupancySpec)) {
            return false;
        }

        OccupancySpec occ = (OccupancySpec) obj;
        return theUtil.equal(d_occType, occ.d_occType)
                && d_occSpacing == occ.d_occSpacing;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies fields as they stand, so the clone shares d_occType with this
            // spec. The catch cannot run because the class implements Cloneable.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            assert false;
            return null;
        }
    }

    public void setOccCount(IOccCount type) {
        this.d_occType = type;
    }

    public IOccCount getOccCount() {
        return d_occType;
    }

    /**
     * Sets the occupant distribution method.
     *
     * @see #OCCSPAC_RANDOM
     * @see #OCCSPAC_UNIFORM
     */
    public void setSpacing(int spacing) {
        // There is no range check, so any int is stored, not just the two OCCSPAC constants.
        d_occSpacing = spacing;
    }

    /**
     * Returns the occupant distribution method.
     *
     * @see #OCCSPAC_RANDOM
     * @see #OCCSPAC_UNIFORM
     */
    public int getSpacing() {
        return d_occSpacing;
    }
}
