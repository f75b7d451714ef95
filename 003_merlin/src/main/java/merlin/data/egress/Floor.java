package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Set;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.Sets;

/**
 * Floor is simple wrapper around an elevation. It is just a marker for making
 * sure there is an entry in the floors list.
 * 
 */
@SuppressWarnings("unused")
public class Floor extends GeomComposite<ICompElement> implements ICompElement, IRestorable {
    static final long serialVersionUID = 1L;

    // Events
    public static final Object WORKING_GROUP_CHANGED = "Floor.WORKING_GROUP_CHANGED";

    /**
     * Used for a filter based on no max/min.
     */
    public static final UnitDouble CURR_FLOOR = new UnitDouble(Double.NaN, SI.METER);
    /**
     * Distinct instance from CURR_FLOOR; both are sentinels compared by reference, so they must
     * never be replaced with equal values.
     */
    public static final UnitDouble NEXT_FLOOR = new UnitDouble(Double.NaN, SI.METER);
    
    // Property keys
    public static final Object WORKING_Z = "Floor.WORKING_Z";
    public static final Object ZMIN_FILTER = "Floor.ZMIN_FILTER";
    public static final Object ZMAX_FILTER = "Floor.ZMAX_FILTER";
    
    public static final Set<Object> PROP_TYPES = Sets.appendLHS(GeomComposite.PROP_TYPES, MerlinData.VISIBILITY,
            WORKING_Z, ZMIN_FILTER, ZMAX_FILTER);

    /**
     * This is the working z position for the floor. It is used for display and
     * ordering.
     */
    private UnitDouble d_defWorkingZ;

    /**
     * Any entities below this will be filtered from display.
     */
    private UnitDouble d_zminFilter;

    /**
     * Any entities above this will be filtered from display.
     */
    private UnitDouble d_zmaxFilter;

    /**
     * The working geometry group. The default is the floor itself.
     */
    private GeomComposite<ICompElement> d_workingNavGroup; 

    public Floor(UnitDouble defWorkingZ) {
        this(null, defWorkingZ);
    }
    
    public Floor(String name, UnitDouble defWorkingZ) {
        super(name);
        d_defWorkingZ = defWorkingZ;
        // By default the floor is its own working group.
        d_workingNavGroup = this;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        if (in instanceof MerlinOIS) {
            // Stream layouts differ by version: VER_0009 up to VER_0012 held topology for the
            // working group's members only, later ones for all deep members. The read order must
            // match writeObject.
            if (MerlinOIS.isBetween(in, MerlinIO.Version.VER_0009, MerlinIO.Version.VER_0012)) {
                // These versions stored the topology of the working nav group only.
                for (IEgressObj obj : d_workingNavGroup.getDeepMembers(IEgressObj.class)) {
                    obj.readTopology(in);
                }
            } else if (MerlinOIS.isSameOrLater(in, MerlinIO.Version.VER_0012)) {
                // No longer uses the working nav group.
                for (IEgressObj obj : getDeepMembers(IEgressObj.class)) {
                    obj.readTopology(in);
                }
            }
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        // Topology is written after the default fields and in getDeepMembers order; readObject
        // depends on the same order.
        for (IEgressObj obj : getDeepMembers(IEgressObj.class)) {
            obj.writeTopology(out);
        }
    }


    // ///////////////////////////////////////////////////////
    // Accessors
    @Override
    public String getName() {
        String name = super.getName();
        // With no stored name, one is generated from the working z in the domain length unit, or
        // meters when detached from a domain.
        if (name == null) {
            final MerlinData md = (MerlinData) getDomain();
            final Unit lu = (md != null ? md.getUnitSystem().getLength() : SI.METER);
            name = String.format(Intl.intl("Floor %s"), Global.format(d_defWorkingZ.convert(lu)));
        }

        return name;
    }

    /** Returns the name without the generated default. */
    public String getBaseName() {
        return super.getName();
    }

    /** This method sets the working geometry navigation group for the floor. */
    public void setWorkingGeomGroup(GeomComposite<ICompElement> group) {
        if (d_workingNavGroup == group) {
            return;
        }

        // Events for the old group, the floor and the new group are batched into one update.
        pauseUpdates();

        if (d_workingNavGroup != null) {
            d_workingNavGroup.changedEvt(WORKING_GROUP_CHANGED);
        }

        d_workingNavGroup = group;
        changedEvt(WORKING_GROUP_CHANGED);

        if (d_workingNavGroup != null) {
            d_workingNavGroup.changedEvt(WORKING_GROUP_CHANGED);
        }

        resumeUpdates();
    }

    public GeomComposite<ICompElement> getWorkingGeomGroup() {
        return d_workingNavGroup;
    }

    /** Gets the working z height. */
    public UnitDouble getWorkingZ() {
        return d_defWorkingZ;
    }

    /** Sets the working z height. */
    public void setWorkingZ(UnitDouble workingZ) {
        d_defWorkingZ = workingZ;
        invalidateClippingRegion();
        changedEvt();
    }

    /**
     * Gets the z filters for the floor. The value CURR_FLOOR is returned if
     * there is no minimum height filter. The value NEXT_FLOOR is returned if
     * there is no maximum height filter.
     */
    public UnitDouble[] getZFilter() {
        final UnitDouble min = (d_zminFilter == null ? CURR_FLOOR : d_zminFilter);
        final UnitDouble max = (d_zmaxFilter == null ? NEXT_FLOOR : d_zmaxFilter);
        return new UnitDouble[] { min, max };
    }

    /**
     * Sets the z filters to be used to remove contents from the display. The
     * current floor should be CURR_FLOOR and NEXT_FLOOR.
     */
    public void setZFilter(UnitDouble zMin, UnitDouble zMax) {
        // The sentinels are stored as null so getZFilter can hand back the same instances, which
        // callers compare by reference.
        d_zminFilter = (zMin == CURR_FLOOR ? null : zMin);
        d_zmaxFilter = (zMax == NEXT_FLOOR ? null : zMax);
        invalidateClippingRegion();
        changedEvt();
    }

    /** This forces the clipping region to be regenerated when needed. */
    private void invalidateClippingRegion() {
        if (getDomain() != null) {
            ((MerlinData) getDomain()).floors.invalidateClippingRegions();
        }
    }

    /** Restores the floor settings from the given floor. */
    @Override
    public void restoreFrom(Object nn) {
        pauseUpdates();
        // Updates stay paused so the base restore and the setters below raise a single batch of
        // events.
        super.restoreFrom(nn);

        Floor floor = ((Floor) nn);
        setWorkingGeomGroup(floor.getWorkingGeomGroup());
        setWorkingZ(floor.d_defWorkingZ);
        UnitDouble[] filter = floor.getZFilter();
        setZFilter(filter[0], filter[1]);

        resumeUpdates();
    }

    // ///////////////////////////////////////////////////////////////
    // IPropertied Interface

    @Override
    public Set<Object> getPropTypes(int options) {
        // Option bit 1 selects this class's property keys including the floor-specific ones.
        if (MerlinUtil.test(options, 1)) {
            return PROP_TYPES;
        }
        return super.getPropTypes(options);
    }

    @Override
    public Object getProperty(Object property) {
        // Property keys are compared by identity, so only these constant instances match.
        if (property == WORKING_Z) {
            return getWorkingZ();
        } else if (property == ZMIN_FILTER) {
            return getZFilter()[0];
        } else if (property == ZMAX_FILTER) {
            return getZFilter()[1];
        }
        return super.getProperty(property);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void setProperty(Object property, T value) {
        if (property == WORKING_Z) {
            setWorkingZ((UnitDouble) value);
        } else if (property == ZMIN_FILTER) {
            setZFilter((UnitDouble) value, getZFilter()[1]);
        } else if (property == ZMAX_FILTER) {
            setZFilter(getZFilter()[0], (UnitDouble) value);
        } else {
            super.setProperty(property, value);
        }
    }

    // ///////////////////////////////////////////////////////////////
    // Repair

    /**
     * This goes through all the floors, finds floors that are in the wrong
     * place, and removes them to the top level floor node for correction.
     * 
     * @param topFloorNode
     *            The top level floor node
     */
    public void repairBrokenFloors(FloorComposite topFloorNode) {
        // Copied first because floors are moved out of the subtree while iterating.
        final Collection<Floor> brokenFloors = new ArrayDeque<Floor>(getDeepMembers(Floor.class));
        for (Floor f : brokenFloors) {
            System.out.println("Moving floor to Floors node: " + f.toString());
            @SuppressWarnings({ "rawtypes", "unchecked" })
            Composite<ICompElement> parent = Composite.findParent((Composite) this, (ICompElement) f);
            if (parent != null) {
                parent.remove(f);
                // Each nested floor found is moved under the top floor node; failing to find its
                // parent aborts the repair.
                topFloorNode.add(f);
            } else {
                throw new RuntimeException("Unable to repair floor grouping error.");
            }
        }
    }

    @Override
    public String toString() {
        return String.format("Floor[name=\"%s\", z=%s]", getName(), d_defWorkingZ.toString());
    }
}
