/*
 * Declares what an egress component that agents can occupy must provide: its area, occupancy,
 * occupant and waypoint sets, a capacity with a separate on/off flag, its model and geometry node,
 * and a set of string tags. The constants are keys naming its properties. TAGS is a typed property
 * whose default is an immutable empty set, and OCCUPANCY_CHANGED names the event for occupants
 * entering or leaving.
 */
package merlin.data.egress.geom;

import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;

import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;

/** An egress component that occupants can occupy, e.g., a room. */
public interface IEgressOccupiable extends IEgressComp {

    /**
     * These keys are strings prefixed with the interface name, so they compare equal to any string
     * with the same text.
     */
    static final Object AREA = "IEgressOccupiable.AREA";
    static final Object OCC_COUNT = "IEgressOccupiable.OCC_COUNT";
    static final Object SPEED_MODIFIER = "IEgressOccupiable.SPEED_MODIFIER";

    /** Tracks a set of tags associated with this IEgressOccupiable */
    static final IPropertySet.Prop<Set<String>> TAGS = new IPropertySet.Prop<Set<String>>("IEgressOccupiable.Tags",
            Collections.<String>emptySet());

    /** Listen for occupants entering or exiting this element */
    static final Object OCCUPANCY_CHANGED = "IEgressOccupiable.OCCUPANCY_CHANGED";

    public UnitDouble getArea();
    public Occupancy getOccupancy();
    public boolean isWalkable(Point3d localPt);
    public boolean getOccupantsAllowed();
    public Set<EgressAgent> getOccupants();
    public Set<GotoWaypoint> getWaypoints();
    public IOccCount getCapacity();
    public void setCapacity(IOccCount capacity);
    public boolean getCapacityEnabled();
    public void setCapacityEnabled(boolean enabled);
    public Model getModel();
    @Override
    public IGeomNode getGeom();
    public Set<String> getTags();
    public void setTags(Set<String> tags);
}
