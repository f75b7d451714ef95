/*
 * Models an egress corridor as a four-point boundary between two door edges, where corners 0-1
 * form door 1's edge, corners 2-3 form door 2's edge, and 1-2 and 0-3 are the sides. Each end is a
 * DoorInfo holding the neighbouring room's edge, an optional width, a state, a flowrate and the
 * connected occupiable. setGeom copies a CorridorGeom's edges, widths, direction vector and
 * boundary into the corridor and its DoorInfos, and getCorrGeom rebuilds a CorridorGeom from them
 * for display, picking and manipulation. updateTopo searches the domain for rooms touching the
 * door edges, then recomputes overlap conflicts. Manipulation handles return new CorridorGeom
 * values and leave the corridor unchanged.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.CorridorUtil;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.StrutUtil;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.units.UnitDouble;
import melvotra.util.CancelledException;
import melvotra.util.Filters;
import melvotra.util.IFilteredCollection;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Sets;
import melvotra.util.theUtil;

/**
 * A corridor allows movement of egress objects through it.  However, unlike a portal it has length and width.
 *
 */
public class EgressCorridor extends AEgressComp implements Serializable, IEgressOccupiable
	{
	static final long serialVersionUID = 1L;
	
	/** Property associated with the door's width.  Value is of type UnitDouble. */ 
	public static final Object WIDTH = "Corridor.WIDTH";
	
	/** Property associated with the corridor's first door info.  Value is of type DoorInfo. */
	public static final Object DOOR1 = "Corridor.DOOR1";
	/**
	 * Property associated with the corridor's second door info.  Value is of type DoorInfo.
	 */
	public static final Object DOOR2 = "Corridor.DOOR2";
	
	/** Property associated with the corridor's current top door info.  Value is of type DoorInfo. */
	public static final Object TOP_DOOR = "Corridor.TOP_DOOR";
	/** Property associated with the corridor's current bottom door info.  Value is of type DoorInfo. */
	public static final Object BOTTOM_DOOR = "Corridor.BOTTOM_DOOR";
	
	/** Property associated with the corridor's length.  Value is of type UnitDouble.  This property is read-only. */
	public static final Object LENGTH = "Corridor.LENGTH";
	
	/** Property associated with the corridor's slope.  Value is of type Double.  This property is read-only. */
	public static final Object SLOPE = "Corridor.SLOPE";
	
	/**
	 * Property keys this corridor answers to, appended to the base component's keys; getPropTypes
	 * returns this same set whatever options are passed.
	 */
	public static final Set<Object> PROP_TYPES;
	static
		{
		PROP_TYPES = Sets.appendLHS(AEgressComp.PROP_TYPES,
			new Object[]{WIDTH, LENGTH, SLOPE, DOOR1, DOOR2, TOP_DOOR, BOTTOM_DOOR, IEgressConnector.TRAVEL_DIR, SPEED_MODIFIER, TAGS});
		}
	
	
	/**
	 * Sentinel width in meters with a NaN value, returned by DoorInfo.getWidth when a door has no
	 * explicit width. DoorInfo.setWidth compares by identity, so only this exact instance clears a
	 * width back to null; an equal NaN width built elsewhere is stored as given.
	 */
	public static final UnitDouble DOOR_STAIR_WIDTH = new UnitDouble(Double.NaN, SI.METER); 
	
	/**
	 * Wraps a door edge's endpoints in a LineSeg3D, the form EgressDoor takes for its attached
	 * edges in convertToDoor.
	 */
	private static LineSeg3D convert(LineSeg ls)
		{
		return new LineSeg3D(ls.p1, ls.p2);
		}
	
	/**
	 * Door 1 is paired with boundary corners 0 and 1, and door 2 with corners 2 and 3, in every
	 * method below that indexes the boundary.
	 */
	private DoorInfo d_door1;
	private DoorInfo d_door2;
	
	/**
	 * Boundary of the corridor.  Points should go along one side first then come back for the other side.
	 */
	private Point3d[] d_boundary;
	
	/**
	 * One-way travel direction in plan; null means two-way, which is what setDirection stores for
	 * EgressDoorDir.ALL. getDirection maps it back to an EgressDoorDir.
	 */
	private Vector2d d_dirVec;
	
	private SpeedModifier d_speedModifier;
	
	/**
	 * Never null once constructed or restored: it starts as the immutable empty set and setTags
	 * swaps the reference rather than changing the set.
	 */
	private Set<String> d_tags;
	
	/**
	 * Maximum number of egress objects allowed in this corridor at one time.
	 */
	private IOccCount d_capacity = new ConstOccCount(50);
	
	/**
	 * Capacity defaults to a constant 50 and is disabled; readObject resets both before
	 * defaultReadObject, because field initializers do not run when a Serializable object is read
	 * back, and a stream without these fields would otherwise leave them at zero or null.
	 */
	private boolean d_capacityEnabled = false;
	
	/**
	 * Contains all egress objects within the corridor.
	 */
	private transient Set<IEgressObj> d_containedObjs;
	
	/**
	 * Component overlap conflicts.
	 */
	private transient Collection<Pair<IEgressComp, ConflictType>> d_conflicts;
	
	/**
	 * Builds a corridor from explicit door edges and boundary; both doors start open (a constant
	 * true state) with no width, so getActualWidth uses the full boundary edge, and no flowrate.
	 * The direction vector stays null, so the corridor starts two-way.
	 */
	public EgressCorridor(String name, IEgressOccupiable conn1, IEgressOccupiable conn2, LineSeg attachedEdge1, LineSeg attachedEdge2, Point3d[] boundary)
		{
		super(name);
		
		d_door1 = new DoorInfo(this, attachedEdge1, null, new ConstVariant<Boolean>(true), null, conn1);
		d_door2 = new DoorInfo(this, attachedEdge2, null, new ConstVariant<Boolean>(true), null, conn2);
		d_containedObjs = new LinkedIdentityHashSet();
		d_conflicts = Collections.emptyList();
		d_speedModifier = SpeedModifier.DEFAULT;
		d_tags = Collections.emptySet();
		
		d_boundary = boundary;
		}
	
	/**
	 * Builds a corridor from a CorridorGeom; setGeom (without marking topology dirty) fills in
	 * both door edges, door widths, the direction vector and the boundary before the remaining
	 * state is set.
	 */
	public EgressCorridor(String name, IEgressOccupiable conn1, IEgressOccupiable conn2, CorridorGeom geom)
		{
		super(name);
		
		d_door1 = new DoorInfo(this, null, null, new ConstVariant<Boolean>(true), null, conn1);
		d_door2 = new DoorInfo(this, null, null, new ConstVariant<Boolean>(true), null, conn2);
		setGeom(geom, false);
		
		d_containedObjs = new LinkedIdentityHashSet();
		d_conflicts = Collections.emptyList();
		d_speedModifier = SpeedModifier.DEFAULT;
		d_tags = Collections.emptySet();
		
		// Same array setGeom has just stored.
		d_boundary = geom.boundary;
		}
	
	/**
	 * Doors compare only by attached edge (see DoorInfo.equals) and the boundary compares point by
	 * point; capacity and speed modifier take no part in the comparison.
	 */
	@Override
	public boolean propEquals(Object obj)
		{
		if(obj == this)
			return true;
		else if(!(obj instanceof EgressCorridor))
			return false;
		
		EgressCorridor corr = (EgressCorridor)obj;
		return super.propEquals(corr) &&
				d_door1.equals(corr.d_door1) &&
				d_door2.equals(corr.d_door2) &&
				Arrays.equals(d_boundary, corr.d_boundary) &&
				theUtil.equal(d_dirVec, corr.d_dirVec) &&
				d_containedObjs.equals(corr.d_containedObjs) &&
				d_tags.equals(corr.d_tags);
		}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
		{
		d_capacity = new ConstOccCount(50);
		d_capacityEnabled = false;
		in.defaultReadObject();
		
		// Transient state is not in the stream, so it is rebuilt empty here; readTopology restores
		// the contained objects and the door connections later.
		d_containedObjs = new LinkedIdentityHashSet();
		d_conflicts = Collections.emptyList();
		}
	
	/**
	 * Restores geometry, tags and capacity from another corridor. The contained objects and the
	 * door connections stay as they are, and the tag set becomes shared with the source by
	 * reference.
	 */
	@Override
	public void restoreFrom(Object obj)
		{
		pauseUpdates();
		super.restoreFrom(obj);
		
		EgressCorridor coor = (EgressCorridor)obj;
		setGeom(coor.getGeom());
		d_tags = coor.d_tags;
		// Not restoring contained objects
		
		setCapacity(coor.getCapacity());
		setCapacityEnabled(coor.getCapacityEnabled());
		
		resumeUpdates();
		}
	
	/**
	 * Writes the contained set and then both door connections; readTopology reads them back in
	 * exactly this order, so the two must be changed together.
	 */
	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException
		{
		oos.writeObject(d_containedObjs);
		oos.writeObject(d_door1.conn);
		oos.writeObject(d_door2.conn);
		}
	
	/**
	 * Reads back in the order writeTopology wrote, overwriting the contained set and both door
	 * connections.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
		{
		d_containedObjs = (Set<IEgressObj>)ois.readObject();
		d_door1.conn = (IEgressOccupiable)ois.readObject();
		d_door2.conn = (IEgressOccupiable)ois.readObject();
		}
	
	/**
	 * Returns the empty set only if this element isn't tagged.  It's safe to check for an empty set every time (e.g. if tags is empty then use
	 * the default tags).
	 * @return
	 */
	public Set<String> getTags()
		{
		return d_tags;
		}
	
	/**
	 * tags must not be null, since equals is called on it; an equal set causes no TAGS event.
	 */
	public void setTags(Set<String> tags)
		{
		if(tags.equals(d_tags))
			return;
		
		d_tags = tags;
		
		changedEvt(TAGS);
		}

	/**
	 * True only when a direction other than ALL is set and the speed modifier is of type CONSTANT
	 * but differs from a constant modifier built from SIUS.newud(0, 5). Any non-constant modifier,
	 * or a two-way corridor, returns false.
	 */
	public boolean isMovingWalkway() {

			if(getDirection() == EgressDoorDir.ALL){
				return false;
			}else{
	
				SpeedModifier.Type speedModifierType = getSpeedModifier().type;
				if(speedModifierType != SpeedModifier.Type.CONSTANT){
					return false;
				}else{
					SpeedModifier speedModifier = getSpeedModifier();
					SpeedModifier compare;
					// Reference modifier; the check relies on SpeedModifier.equals, so any
					// constant value other than this one counts as a walkway.
					compare = new SpeedModifier(SpeedModifier.Type.CONSTANT, new ConstVariant<>(SIUS.newud(0, 5)));
					if(!speedModifier.equals(compare)){
						return true;
					}else{
						return false;
					}
				}
			}
	}
	/**
	 * Tells whether travel in the one-way direction climbs. mid1First records whether door 1's
	 * midpoint comes first along the direction, and the rise is then measured from the earlier
	 * midpoint to the later one. For example, with EAST, mid1 at (0,0,0) and mid2 at (5,0,2),
	 * mid1.x < mid2.x gives mid1First true and 2 - 0 > 0 gives true. Directions outside the four
	 * compass cases keep mid1First true.
	 */
	public boolean isOrientedUp(){
		if( getDirection().equals(EgressDoorDir.ALL) || getDirection().equals(EgressDoorDir.NONE)){
			return false;
		}
		
		// Midpoints of the rooms' attached edges, not of the boundary door edges.
		final Point3d mid1 = Util3D.getMidPoint(d_door1.getEdge().p1, d_door1.getEdge().p2);
		final Point3d mid2 = Util3D.getMidPoint(d_door2.getEdge().p1, d_door2.getEdge().p2);
		
		boolean mid1First = true;
		switch(getDirection()){
			case WEST:
				mid1First = mid1.x > mid2.x;
				break;
			case NORTH:
				mid1First = mid1.y < mid2.y;
				break;
			case EAST:
				mid1First = mid1.x < mid2.x;
				break;
			case SOUTH:
				mid1First = mid1.y > mid2.y;
				break;
		}
		
		if(mid1First){
			return mid2.z - mid1.z > 0;
		}else{
			return mid1.z - mid2.z > 0;
		}
		
	}

	
	/**
	 * Mirror of isOrientedUp with the sign of the rise reversed; a level corridor, where both
	 * midpoints share z, returns false from both.
	 */
	public boolean isOrientedDown(){
		if(getDirection().equals(EgressDoorDir.ALL) || getDirection().equals(EgressDoorDir.NONE)){
			return false;
		}
		
		final Point3d mid1 = Util3D.getMidPoint(d_door1.getEdge().p1, d_door1.getEdge().p2);
		final Point3d mid2 = Util3D.getMidPoint(d_door2.getEdge().p1, d_door2.getEdge().p2);
		
		boolean mid1First = true;
		switch(getDirection()){
			case WEST:
				mid1First = mid1.x > mid2.x;
				break;
			case NORTH:
				mid1First = mid1.y < mid2.y;
				break;
			case EAST:
				mid1First = mid1.x < mid2.x;
				break;
			case SOUTH:
				mid1First = mid1.y > mid2.y;
				break;
		}
		
		if(mid1First){
			return mid2.z - mid1.z < 0;
		}else{
			return mid1.z - mid2.z < 0;
		}
	}
	/**
	 * Sets the exit direction from this corridor.
	 * @param dir
	 */
	public void setDirection(EgressDoorDir dir)
		{
		Vector2d vec = null;
		if(dir != EgressDoorDir.ALL)
			{
			Point3d[] boundary = getBoundary();
			LineSeg doorDir = new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]), Util3D.getMidPoint(boundary[1], boundary[2]));
			vec = dir.adjustForDoor(doorDir);
			}
		if(theUtil.equal(vec, d_dirVec))
			return;
		
		d_dirVec = vec;
		changedEvt();
		}
	
	/**
	 * Gets the exit direction from this door.
	 * @return
	 */
	public EgressDoorDir getDirection()
		{
		return EgressDoorDir.toDir(d_dirVec);
		}
	
	public Vector2d getDirectionVec()
		{
		return d_dirVec;
		}
	
	/**
	 * Stores the vector as given, unlike setDirection, which first adjusts it against the
	 * corridor's geometry.
	 */
	public void setDirectionVec(Vector2d vec)
		{
		if(theUtil.equal(vec, d_dirVec))
			return;
		
		d_dirVec = vec;
		changedEvt();
		}
	
	/**
	 * Averages the boundary corners; for corners (0,0,0), (2,0,0), (2,2,0) and (0,2,0) the test
	 * point is (1,1,0).
	 */
	@Override
	public Point3d astarGetTestPoint()
		{
		Point3d[] boundary = getBoundary();
		Point3d p = new Point3d();
		for(Point3d bp : boundary)
			p.add(bp);
		p.scale(1/(double)boundary.length);
		return p;
		}
	
	/**
	 * Objects inside the corridor project to their shared point. Any other point goes to the
	 * nearest point on either boundary door edge; for example, p=(1,5,0) with door edges at y=0
	 * and y=4 lands on the y=4 edge. The test point is a fallback used only when no distance
	 * compares below infinity.
	 */
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p)
		{
		if(d_containedObjs.contains(obj))
			return astarGetSharedPt(obj);
		
		Point3d[] boundary = getBoundary();
		
		LineSeg[] doors = {new LineSeg(boundary[0], boundary[1]), new LineSeg(boundary[2], boundary[3])};
		Point3d nearestPt = null;
		double minDistSq = Double.POSITIVE_INFINITY;
		for(LineSeg di : doors)
			{
			Point3d np = Inter3D.nearestPointOnLineSeg(di.p1, di.p2, p);
			double distsq = np.distanceSquared(p);
			if(distsq < minDistSq)
				{
				minDistSq = distsq;
				nearestPt = np;
				}
			}
		return nearestPt == null ? astarGetTestPoint() : nearestPt;
		}
	
	/**
	 * Non-occupiables compute the shared point from their own side. For occupiables, door 1's
	 * connection gets the midpoint of corners 0-1, and every other occupiable, connected or not,
	 * gets the midpoint of corners 2-3.
	 */
	@Override
	public Point3d astarGetSharedPt(IEgressObj adj)
		{
		if(!(adj instanceof IEgressOccupiable))
			return adj.astarGetSharedPt(this);
		
		Point3d[] boundary = getBoundary();
		if(adj == d_door1.conn)
			return Util3D.getMidPoint(boundary[0], boundary[1]);
		else
			return Util3D.getMidPoint(boundary[2], boundary[3]);
		}
	
	@Override
	public boolean getOccupantsAllowed()
		{
		return true;
		}
	
	/**
	 * Returns the speed modifier for this corridor.  The speed modifier determines how this object factors into slowing or speeding up entities inside
	 * of it.
	 * @return
	 */
	public SpeedModifier getSpeedModifier() {
		return d_speedModifier;
	}
	
	/**
	 * Sets the speed modifier for this corridor.  The speed modifier determines how this object factors into slowing or speeding up entities inside of it.
	 * @param mod
	 */
	public void setSpeedModifier(SpeedModifier mod) {
		if(theUtil.equal(d_speedModifier, mod))
			return;
		
		d_speedModifier = mod;
		changedEvt(false);
	}
	
	/**
	 * Returns no edges for a room on neither door. A room connected at both doors gets both edges,
	 * door 1's first.
	 */
	public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable room)
		{
		if(room != d_door1.conn && room != d_door2.conn)
			return Collections.emptyList();
			
		Point3d[] boundary = getBoundary();
		
		List<LineSeg3D> edges = new ArrayList<LineSeg3D>(2);
		if(room == d_door1.conn)
			edges.add(new LineSeg3D(boundary[0], boundary[1]));
			
		if(room == d_door2.conn)
			edges.add(new LineSeg3D(boundary[2], boundary[3]));
		
		return edges;
		}
	
	/**
	 * Components link through the door connections, not this set, so they are skipped; agents and
	 * waypoints are kept in an identity-based set, so adding the same object twice has no extra
	 * effect.
	 */
	@Override
	public void connectTo(IEgressObj obj)
		{
		if(obj instanceof IEgressComp)
			return;
		
		d_containedObjs.add(obj);
		
		changedEvt(MerlinData.CONNECTION);
		}
	
	/**
	 * When a conflict with obj is dropped, conflicts are recomputed with the edge flag off and
	 * appended to the list.
	 */
	@Override
	public void disconnectFrom(IEgressObj obj)
		{
		if(EgressGeomUtil.removeConflict(d_conflicts, obj))
			d_conflicts.addAll(computeConflicts(false, true));
		
		// An occupiable neighbour clears whichever door points at it and marks topology dirty; any
		// other object is removed from the contained set.
		if(obj instanceof IEgressOccupiable)
			{
			IEgressOccupiable conn = (IEgressOccupiable)obj;
			if(conn == d_door1.conn)
				d_door1.conn = null;
			else if(conn == d_door2.conn)
				d_door2.conn = null;
			
			markTopoDirty();
			changedEvt();
			}
		else
			{
			d_containedObjs.remove(obj);
			changedEvt(MerlinData.CONNECTION);
			}
		}
	
	/**
	 * Always true; the capacity fields are not consulted here.
	 */
	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type)
		{
		return true;
		}
	
	@Override
	public Collection<Pair<IEgressComp, ConflictType>> getConflicts()
		{
		return d_conflicts;
		}
	
	public DoorInfo getDoor1()
		{
		return d_door1;
		}
	
	/**
	 * Copies edge, width, state and flowrate into the existing DoorInfo, keeping its owner and
	 * connection; the passed object itself is not kept.
	 */
	public void setDoor1(DoorInfo di)
		{
		d_door1.restoreFrom(di);
		}
	
	public DoorInfo getDoor2()
		{
		return d_door2;
		}
	
	public void setDoor2(DoorInfo di)
		{
		d_door2.restoreFrom(di);
		}
	
	/**
	 * The top door is the one whose attached edge's first point is higher. Equal heights make door
	 * 1 the bottom, so door 2 is then the top.
	 */
	public DoorInfo getTopDoor()
		{
		return isDoor1Bottom() ? d_door2 : d_door1;
		}
	
	/**
	 * Routes the copy into whichever DoorInfo getTopDoor would return.
	 */
	public void setTopDoor(DoorInfo di)
		{
		if(isDoor1Bottom())
			setDoor2(di);
		else
			setDoor1(di);
		}
	
	public DoorInfo getBottomDoor()
		{
		return isDoor1Bottom() ? d_door1 : d_door2;
		}
	
	/**
	 * Routes the copy into whichever DoorInfo getBottomDoor would return.
	 */
	public void setBottomDoor(DoorInfo di)
		{
		if(isDoor1Bottom())
			setDoor1(di);
		else
			setDoor2(di);
		}
	
	/**
	 * Compares only the first endpoint of each attached edge, so a tilted edge is judged by that
	 * one point.
	 */
	protected boolean isDoor1Bottom()
		{
		return isDoor1Bottom(d_door1.attachedEdge.p1, d_door2.attachedEdge.p1);
		}
	
	private static boolean isDoor1Bottom(Point3d p1Door1, Point3d p1Door2)
		{
		return p1Door1.z <= p1Door2.z;
		}
	
	/**
	 * Returns all egress agents currently in this room.
	 * @return
	 */
	@Override
	public Set<EgressAgent> getOccupants()
		{
		// Agents are the EgressAgent members of the contained set; waypoints are kept in the same
		// set and filtered out here.
		return MerlinUtil.filter(d_containedObjs, EgressAgent.class);
		}
	
	/**
	 * Gets the occupancy of this corridor.
	 * @return
	 */
	@Override
	public Occupancy getOccupancy()
		{
		// A new Occupancy is built on each call.
		return new Occupancy(this);
		}
	
	/**
	 * Returns all egress agents waypoints in this room.
	 * @return
	 */
	@Override
	public Set<GotoWaypoint> getWaypoints()
		{
		return MerlinUtil.filter(d_containedObjs, GotoWaypoint.class);
		}
	
	/**
	 * Adds the doors associated with this corridor to the given collection.
	 * @param connectors
	 */
	@Override
	public void getConnectors(Collection<? super IEgressConnector> connectors)
		{
		// Builds fresh EgressDoor objects on every call, named through Intl with this corridor's
		// name, so the doors carry the current geometry and state but are not kept by the
		// corridor.
		String name1 = String.format(Intl.intl("%s door 1"), getName());
		String name2 = String.format(Intl.intl("%s door 2"), getName());
		
		connectors.add(d_door1.convertToDoor(this, name1));
		connectors.add(d_door2.convertToDoor(this, name2));
		}
	
	public Point3d[] getBoundary()
		{
		// Returns the stored array itself, so changing its points changes the corridor.
		return d_boundary;
		}
	
	/**
	 * After the base copy, the clone gets an empty contained set, its own DoorInfos owned by the
	 * clone with no connections, and no conflicts, so it stays unlinked until topology is rebuilt.
	 */
	@SneakyThrows
	@Override
	public Object clone()
		{
		EgressCorridor clone = (EgressCorridor) super.clone();
		clone.d_containedObjs = new LinkedIdentityHashSet();
		clone.d_door1 = this.d_door1.clone(clone);
		clone.d_door2 = this.d_door2.clone(clone);
		clone.d_conflicts = Collections.emptyList();
		
		return clone;
		}
	
	protected void markTopoDirty()
		{
		changedEvt(MerlinData.TOPOLOGY);
		}
	
	/**
	 * tloc is the parameter on door 1's attached edge at the midpoint of corners 0-1. The sloped
	 * generator gets the slope from a plane through that point, normal to edge 1, intersected with
	 * edge 2's line (see the static getSlope).
	 */
	protected CorridorUtil.IBoundaryGen getBoundaryGen()
		{
		final double tloc = Util3D.tOnLineSeg(d_door1.attachedEdge.p1, d_door1.attachedEdge.p2,
			Util3D.getMidPoint(d_boundary[0], d_boundary[1]));
		return new CorridorUtil.SlopedBoundaryGen(getSlope(d_door1.attachedEdge, tloc, d_door2.attachedEdge));
		}
	
	/**
	 * Tries to rebuild the corridor from the current boundary, accepting only results with a
	 * four-point boundary. It searches first with all four corners, then from door 1's edge toward
	 * corner 2 or 3, then from door 2's edge toward corner 0 or 1, and returns the first match or
	 * null.
	 */
	private CorridorUtil.SearchResult refindCorr() {
		final Point3d[] points = d_boundary;
		final double maxAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE.get(SI.RADIAN);
		final Predicate<CorridorUtil.SearchResult> corrTest = r -> {
	    	return (r.geom.boundary.length == 4);
		};
		CorridorUtil.SearchResult corr = CorridorUtil.findCorr((MerlinData)getDomain(), 
				points[0], points[1], points[2], points[3], maxAngle, 1e-06, 3, corrTest);
		if(corr != null) {
			return corr;
		}
		for(int m=0; m<2; m++) {
			corr = CorridorUtil.findCorr((MerlinData)getDomain(),
					points[0], points[1], points[m+2], maxAngle, 1e-06, false, 3, corrTest);
			if(corr != null) {
				return corr;				
			}
		}
		for(int m=0; m<2; m++) {
			corr = CorridorUtil.findCorr((MerlinData)getDomain(),
					points[2], points[3], points[m], maxAngle, 1e-06, false, 1, corrTest);
			if(corr != null) {
				return corr;				
			}
		}
		return null;
	}
	
	/**
	 * Always returns true. A full corridor replaces both connections and the geometry; finding
	 * only one end keeps that end's room and clears the other connection; finding neither leaves
	 * the connections untouched. The finally block recomputes conflicts and resumes updates on
	 * every path, including an exception.
	 */
	@Override
	public boolean updateTopo() {
		pauseUpdates();
		try {
			final Point3d[] points = d_boundary;
			
			/* Attempt to find a whole corridor */
			CorridorUtil.SearchResult corr = refindCorr();
			if(corr != null) {
				// Restore the widths.  These get clobbered by setGeom.
				final UnitDouble d1 = d_door1.width;
				final UnitDouble d2 = d_door2.width;
				d_door1.conn = corr.room1;
				d_door2.conn = corr.room2;
				CorridorGeom geom = corr.geom;
				// The found geometry has its own direction, so the current vector is re-fitted to
				// it before being stored.
				geom = geom.setDirection(d_dirVec);
				setGeom(geom, false);
				d_door1.width = d1;
				d_door2.width = d2;
				return true;
			}
			
			/* Attempt to find half of a corridor */
			Collection<CorridorUtil.EdgeSeg> startSegs = CorridorUtil.getValidStartingSegs((MerlinData)getDomain(), 
					points[0], points[1], 1e-06, 3);
			// Only the first valid room edge at door 1's end is used.
			if(!startSegs.isEmpty()) {
				d_door1.conn = startSegs.iterator().next().room;
				d_door2.conn = null;
				changedEvt();
				return true;
			}
			
			startSegs = CorridorUtil.getValidStartingSegs((MerlinData)getDomain(), 
					points[2], points[3], 1e-06, 3);
			if(startSegs.isEmpty()) {
				return true;				
			}
			
			
			d_door1.conn = null;
			d_door2.conn = startSegs.iterator().next().room;
			changedEvt();
			return true;
		}
		finally {
			d_conflicts = computeConflicts(true, true);
			resumeUpdates();
		}
	}
	
	/**
	 * Returns no conflicts while the corridor has no domain or boundary; otherwise both boundary
	 * door edges are tested against the domain with this corridor filtered out.
	 */
	private Collection<Pair<IEgressComp, ConflictType>> computeConflicts(boolean edge, boolean manifold)
		{
		MerlinData md = (MerlinData)getDomain();
		if(md == null)
			return Collections.emptyList();
		
		Point3d[] boundary = getBoundary();
		if(boundary == null)
			return Collections.emptyList();
		
		return EgressGeomUtil.computeConflicts(md, Filters.reject(this), edge, manifold, 1, new LineSeg(boundary[0], boundary[1]),
			new LineSeg(boundary[2], boundary[3]));
		}
	
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes()
		{
		return new Class[]{EgressAgent.class, GotoWaypoint.class, IEgressOccupiable.class, EgressDoor.class};
		}
	
	/**
	 * Lists door 1's room, door 2's room, then contained objects, then each conflicting component.
	 * Nothing is de-duplicated, so an object can appear more than once.
	 */
	@Override
	public Collection<? extends IEgressObj> getConnections()
		{
		List<IEgressObj> objs = new ArrayList<IEgressObj>(d_containedObjs.size() + 2);
		if(d_door1.conn != null)
			objs.add(d_door1.conn);
		if(d_door2.conn != null)
			objs.add(d_door2.conn);
		objs.addAll(d_containedObjs);
		
		for(Pair<IEgressComp, ConflictType> overlap : d_conflicts)
			objs.add(overlap.v1);
		
		return objs;
		}
	
	/**
	 *	Returns all objects connected to this corridor that would be enabled/disenabled in the event this corridor is enabled/disenabled.  Includes
	 *	all agents and all scripting object path references to this corridor.
	 * @param md
	 * @return
	 */
	@Override
	public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData md)
		{
		Collection<AMerlinObj> connObjects = new ArrayList<>();
		connObjects.addAll(getOccupants());
		
		Collection<AMerlinObj> allReferences = new ArrayList<>();
		Dependencies.getObjReferences(md, (o) -> o == this, (source, target) -> allReferences.add((AMerlinObj)source));
		
		IFilteredCollection<OccSourceObj> occSources = theUtil.filter(allReferences, OccSourceObj.class);
		connObjects.addAll(occSources);
		
		return connObjects;
		}
	
	@Override
	public Set<Object> getPropTypes(int options)
		{
		return PROP_TYPES;
		}
	
	/**
	 * Keys match by identity, so callers must pass the constant objects themselves. LENGTH and
	 * SLOPE have no setter branch here and fall through to the base class.
	 */
	@Override
	public <T> void setProperty(Object property, T value)
		{
		if(property == WIDTH)
			setWidth((UnitDouble)value);
		else if(property == DOOR1)
			setDoor1((DoorInfo)value);
		else if(property == DOOR2)
			setDoor2((DoorInfo)value);
		else if(property == TOP_DOOR)
			setTopDoor((DoorInfo)value);
		else if(property == BOTTOM_DOOR)
			setBottomDoor((DoorInfo)value);
		else if(property == IEgressConnector.TRAVEL_DIR)
			setDirection((EgressDoorDir)value);
		else if(property == SPEED_MODIFIER)
			setSpeedModifier((SpeedModifier)value);
		else if(property == TAGS)
			setTags((Set<String>)value);
		else if(property == PROP_CAPACITY)
			setCapacity((IOccCount)value);
		else if(property == PROP_CAPACITY_ENABLED)
			setCapacityEnabled((Boolean)value);
		else
			super.setProperty(property, value);
		}
	
	/**
	 * Door properties come back as detached clones with no owner and no connection, so editing
	 * them fires nothing until they are handed back through setProperty, which copies their fields
	 * in.
	 */
	@Override
	public Object getProperty(Object property)
		{
		if(property == WIDTH)
			return getWidth();
		else if(property == DOOR1)
			return getDoor1().clone();
		else if(property == DOOR2)
			return getDoor2().clone();
		else if(property == TOP_DOOR)
			return getTopDoor().clone();
		else if(property == BOTTOM_DOOR)
			return getBottomDoor().clone();
		else if(property == LENGTH)
			return getLength();
		else if(property == SLOPE)
			return getSlope();
		else if(property == AREA)
			return getArea();
		else if(property == OCC_COUNT)
			return getOccupants().size();
		else if(property == IEgressConnector.TRAVEL_DIR)
			return getDirection();
		else if(property == SPEED_MODIFIER)
			return getSpeedModifier();
		else if(property == TAGS)
			return getTags();
		else if(property == PROP_CAPACITY)
			return getCapacity();
		else if(property == PROP_CAPACITY_ENABLED)
			return getCapacityEnabled();
		else
			return super.getProperty(property);
		}
	
	@Override
	public IOccCount getCapacity()
		{
		return d_capacity;
		}
	
	/**
	 * Compares by reference, so an equal but distinct IOccCount still replaces the old one and
	 * fires a change.
	 */
	@Override
	public void setCapacity(IOccCount capacity)
		{
		if(d_capacity != capacity)
			{
			d_capacity = capacity;
			changedEvt();
			}
		}
	
	@Override
	public boolean getCapacityEnabled()
		{
		return d_capacityEnabled;
		}
	
	@Override
	public void setCapacityEnabled(boolean capacityEnabled)
		{
		if(d_capacityEnabled != capacityEnabled)
			{
			d_capacityEnabled = capacityEnabled;
			changedEvt();
			}
		}
	
	/**
	 * Computes the length of this corridor from its area and its width.
	 * @return
	 */
	public UnitDouble getLength()
		{
		UnitDouble area = getArea();
		UnitDouble wid = getWidth();
		Unit widsq = wid.getUnit().pow(2);
		double len = area.getValue(widsq) / wid.getValue(wid.getUnit());
		return new UnitDouble(len, wid.getUnit());
		}
	
	/**
	 * Returns the slope (rise over run) of the corridor between the midpoints of its two door edges.
	 * @return
	 */
	public double getSlope()
		{
		Point3d[] points = getBoundary();
		if(points == null)
			return Double.NaN;
		
		Point3d mid1 = Util3D.getMidPoint(points[0], points[1]);
		Point3d mid2 = Util3D.getMidPoint(points[2], points[3]);
		
		Vector3d dir = Util3D.vector(mid1, mid2);
		double rise = dir.z;
		double run = Math.sqrt(dir.x*dir.x + dir.y*dir.y);
		
		return rise/run;
		}
	
	/**
	 * Widths within 1e-6 of the current one, or not positive, are ignored. Each door keeps its
	 * current centre on its attached edge and spans the new width around it; on an edge of length
	 * 10, a width of 2 with centre t=0.5 gives 0.4 to 0.6. If StrutUtil cannot build a boundary,
	 * the corridor is left unchanged and no event fires.
	 */
	public void setWidth(UnitDouble width)
		{
		if(getWidth().epsilonEquals(width, 1e-06) || width.getValueNoUnit() <= 0.0)
			return;
		
			{
			Function<DoorInfo, double[]> adjustPoints = (di) ->
				{
				// Width as a fraction of the attached edge length
				double twidth = width.getValue(Geometry.LENGTH_UNIT) / di.attachedEdge.length();
				
				// Picks the boundary door edge that belongs to di: corners 0-1 for door 1, corners
				// 2-3 for door 2.
				int i = di == d_door1 ? 0 : 2;
				double midt = Util3D.tOnLineSeg(di.attachedEdge.p1, di.attachedEdge.p2,
					Util3D.getMidPoint(d_boundary[i], d_boundary[i+1]));
				double loc1 = midt - twidth*0.5;
				double loc2 = midt + twidth*0.5;
				return new double[]{loc1, loc2};
				};
			
			double[] adjusted1 = adjustPoints.apply(d_door1);
			double[] adjusted2 = adjustPoints.apply(d_door2);
			
			Point3d[] newBoundary = StrutUtil.calcStrutBoundaryFull(d_door1.attachedEdge, d_door2.attachedEdge, adjusted1[0], adjusted1[1],
				adjusted2[0], adjusted2[1]);
			if(newBoundary != null)
				{
				d_boundary = newBoundary;
				markTopoDirty();
				changedEvt(WIDTH);
				}
			}
		}
	
	/**
	 * Returns the larger of the two door widths.
	 * @return
	 */
	public UnitDouble getWidth()
		{
		// Longer of the two boundary door edges, in meters; edges of 2 m and 3 m give 3 m.
		// setWidth's no-change check compares against this value.
		double width = Math.max(d_boundary[0].distance(d_boundary[1]), d_boundary[2].distance(d_boundary[3]));
		return new UnitDouble(width, SI.METER);
		}
	
	@Override
	public boolean isWalkable(Point3d p)
		{
		return false;
		}
	
	// XXX: Need to implement these
	
	public Collection<IEgressComp> split(Point3d l1, Point3d l2)
		{
		return new ArrayList<IEgressComp>(0);
		}
	
	public boolean add(IEgressComp comp2)
		{
		return false;
		}
	
	public boolean sub(IEgressComp comp2)
		{
		return false;
		}
	
	/**
	 * Adds each face and then each curve of the corridor geometry to a new Model.
	 */
	@Override
	public Model getModel()
		{
		Model model = new Model();
		
		IGeom geom = getCorrGeom();
		for(IFace face : GeomUtil.explode(geom, IFace.class))
			merlin.geom.GeomUtil.addFaceToModel(face, model, 0, 0.0, 0.0);
		
		for(ICurve curve : GeomUtil.explode(geom, ICurve.class))
			merlin.geom.GeomUtil.addCurveToModel(curve, model, 1, 0);
		
		return model;
		}
	
	/**
	 * Bit value 2 of the corridor draw options turns on the direction arrow. Children of the built
	 * group are faces at index 0, border at 1 and the arrow at 2 when present, matching
	 * constructGeom. Props are added in that same order, each sized by its child's primitive
	 * count, so the two lists line up.
	 */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dprops)
		{
		if(!(dprops instanceof IMerlinDispProps))
			return DisplayGeom.EMPTY;
		
		IMerlinDispProps props = (IMerlinDispProps)dprops;
		
		int drawOptions = props.getCorridorDrawOptions();
		final DispCorridorGeom cgeom = new DispCorridorGeom(getCorrGeom(),
			(drawOptions & 2) != 0);
		IGeom geom = cgeom;
		IGeom baseGeom = cgeom.getGeom(false);
		if(GeomUtil.isEmpty(baseGeom))
			return DisplayGeom.EMPTY;
		
		// Safe to cast after the empty check, since constructGeom returns a GeomGroup whenever a
		// boundary exists.
		GeomGroup ggroup = (GeomGroup)cgeom.getGeom(false);
		assert(ggroup.children.size() >= 2);
		
		PropsBuilder psrc = new PropsBuilder();
		
		IGeom faces = ggroup.children.get(0);
		IGeom border = ggroup.children.get(1);
		
		IPrimProps fprops = props.getFaceProps(this, IMerlinDispProps.EgressType.CORRIDOR, getColor(), getOpacity());
		IPrimProps bprops = props.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, null, getOpacity());
		
		psrc.add(fprops, faces.getNumPrims(1));
		psrc.add(bprops, border.getNumPrims(2));
		
		int dispIx = 2;
		IPrimProps eprops = props.getEdgeProps(this, IMerlinDispProps.EgressType.CORRIDOR, null, getOpacity());
		if(cgeom.dirArrow)
			{
			IGeom arrow = ggroup.children.get(dispIx++);
			IPrimProps aprops = new IPrimProps.GenericProps(eprops.getColor(), null, 2, IPrimProps.DEF_STIPPLE, 1, 0);
			psrc.add(aprops, arrow.getNumPrims(7));
			}
		
		// One-way geometry goes last, after the corridor's own children, so its props follow
		// theirs.
		geom = appendOnewayGeom(props, geom, psrc, cgeom);
		
		return new DisplayGeom(GeomNodeUtil.newNode(geom), psrc.finalizeProps());
		}
	
	/**
	 * Appends the one-way direction geometry to the display geometry and its properties to the props builder.  Subclasses
	 * may override this to alter the behavior.
	 * @param props
	 * @param geom
	 * @param propsBuilder
	 * @param cgeom
	 * @return
	 */
	protected IGeom appendOnewayGeom(IMerlinDispProps props, IGeom geom, PropsBuilder propsBuilder, CorridorGeom cgeom)
		{
		if(getDirectionVec() != null)
			{
			Point3d[] boundary = cgeom.getBoundary();
			// Append the one way geometry/properties to the propsBuilder
			IGeom dirGeom = EgressDoorDir.generateDisplayGeom(this, props, getDirectionVec(),
				boundary, getDoor1().getRoom(), getDoor2().getRoom(), propsBuilder);
			
			if(dirGeom != null)
				geom = GeomUtil.group(geom, dirGeom);
			}
		
		return geom;
		}
	
	/**
	 * Faces become one quad when the corners are coplanar within 1e-6, otherwise two triangles
	 * split along the 0-2 diagonal, and are tagged STAIR. A closed polyline gives the boundary,
	 * then each converted door adds its own geometry.
	 */
	@Override
	public void getInfernoGeom(List<InfernoGeom> igeoms)
		{
		Point3d[] boundary = d_boundary;
		assert(boundary != null);
		
		List<IGeom> faces = new ArrayList<IGeom>(3);
		if(Util3D.areCoplanar(1e-06, boundary))
			faces.add(new Quad(boundary[0], boundary[1], boundary[2], boundary[3]));
		else
			{
			faces.add(new Triangle(boundary[0], boundary[1], boundary[2]));
			faces.add(new Triangle(boundary[0], boundary[2], boundary[3]));
			}
		IGeom fgeom = GeomUtil.group(faces);
		igeoms.add(new InfernoGeom(this, InfernoType.STAIR, fgeom));
		
		IGeom line = new PolyLine(new Point3d[]{boundary[0], boundary[1], boundary[2], boundary[3], boundary[0]});
		igeoms.add(new InfernoGeom(this, InfernoType.BOUNDARY, line));
		
		List<IEgressConnector> connectors = new ArrayList<IEgressConnector>();
		getConnectors(connectors);
		for(IEgressConnector connector : connectors)
			connector.getInfernoGeom(igeoms);
		}
	
	@Override
	public IGeomNode getGeom()
		{
		return GeomNodeUtil.newNode(getCorrGeom());
		}
	
	/**
	 * Missing door widths pass through as null; the stored boundary array is handed over, not
	 * copied.
	 */
	public CorridorGeom getCorrGeom()
		{
		return new CorridorGeom(d_door1.attachedEdge, d_door2.attachedEdge, d_door1.width != null ?
			d_door1.width.getValue(Geometry.LENGTH_UNIT) : null, d_door2.width != null ?
			d_door2.width.getValue(Geometry.LENGTH_UNIT) : null, d_dirVec, d_boundary);
		}
	
	/**
	 * Any node whose flattened local geometry is not a CorridorGeom is silently ignored.
	 */
	@Override
	public void setGeom(IGeomNode node)
		{
		IGeom geom = node.flatten().getLocalGeom();
		if(!(geom instanceof CorridorGeom))
			return;
		
		setGeom((CorridorGeom)geom, true);
		}
	
	/**
	 * A null width in the geometry clears the door's width; the direction vector is replaced as
	 * given, including with null.
	 */
	public void setGeom(CorridorGeom geom, boolean markTopoDirty)
		{
		d_door1.attachedEdge = geom.edge1;
		d_door2.attachedEdge = geom.edge2;
		d_door1.width = newLenVal(d_door1.width, geom.door1Width);
		d_door2.width = newLenVal(d_door2.width, geom.door2Width);
		d_dirVec = geom.dirVec;
		d_boundary = geom.boundary;
		if(markTopoDirty)
			markTopoDirty();
		changedEvt();
		}
	
	/**
	 * The new value is in Geometry.LENGTH_UNIT; when an old width exists, the result is expressed
	 * in the old width's unit, so a door set in other units keeps them.
	 */
	private static UnitDouble newLenVal(UnitDouble oldVal, Double newVal)
		{
		if(newVal == null)
			return null;
		
		if(oldVal == null)
			return new UnitDouble(newVal, Geometry.LENGTH_UNIT);
		else
			return UnitDouble.from(newVal, Geometry.LENGTH_UNIT, oldVal.getUnit());
		}
	
	public Collection<IEgressComp> separate()
		{
		return Collections.emptyList();
		}
	
	public Collection<? extends IEgressComp> addBoundary(Point3d p1, Point3d p2, double tol)
		{
		return Arrays.asList(this);
		}
	
	/**
	 * Polygon area of the boundary corners, or zero with no boundary.
	 */
	@Override
	public UnitDouble getArea()
		{
		Point3d[] boundary = getBoundary();
		double area = boundary == null ? 0 : Util3D.simplePolygonArea(Arrays.asList(boundary));
		return new UnitDouble(area, Geometry.AREA_UNIT);
		}
	
	/**
	 * Corridor geometry used for display, optionally including the direction arrow.
	 */
	public static class DispCorridorGeom extends CorridorGeom
		{
		/**
		 * Read by includeDirArrow, so constructGeom adds the arrow child only when this is true.
		 */
		public final boolean dirArrow;
		
		public DispCorridorGeom(CorridorGeom sg, boolean dirArrow)
			{
			super(sg.edge1, sg.edge2, sg.door1Width, sg.door2Width, sg.dirVec, sg.boundary);
			this.dirArrow = dirArrow;
			}
		
		@Override
		protected boolean includeDirArrow()
			{
			return dirArrow;
			}
		}
	
	/**
	 * Container class to hold information about a door to the corridor.
	 */
	public static class DoorInfo extends NamedMerlinObj implements Serializable, ICompElement, Cloneable
		{
		static final long serialVersionUID = 1L;
		
		/**
		 * Property associated with the door's width.  Value is of type UnitDouble. 
		 */
		public static final Object WIDTH = "DoorInfo.WIDTH";
		/**
		 * EgressDoor.WIDTH is readable through getProperty as the clamped actual width, but
		 * setProperty has no branch for it.
		 */
		public static final Set<Object> PROP_TYPES;
		static
			{
			PROP_TYPES = Sets.fromArrayLHS(new Object[]{EgressDoor.WIDTH, WIDTH, IEgressConnector.STATE, IEgressConnector.FLOWRATE});
			}
		
		/**
		 * Owning corridor.
		 */
		private EgressCorridor corridor;
		
		/**
		 * Sub-edge of the corridor included in the corridor planar piece.
		 */
		private LineSeg attachedEdge;
		
		/**
		 * Width of the door.  Null means maximum possible for the geometry.
		 */
		private UnitDouble width;
		
		/**
		 * State of the door. 
		 */
		private IVariant<Boolean> state;
		
		/**
		 * Flowrate of entities through this door, if applicable (null if not).
		 */
		private IEgressFlowrate flowrate;
		
		/**
		 * Room on the other side of this door; null when disconnected, and always null in clones.
		 */
		private IEgressOccupiable conn;
		
		public DoorInfo(EgressCorridor corridor, LineSeg attachedEdge, UnitDouble width, IVariant<Boolean> state, IEgressFlowrate flowrate,
			IEgressOccupiable conn)
			{
			this.corridor = corridor;
			this.attachedEdge = attachedEdge;
			this.width = width;
			this.state = state;
			this.flowrate = flowrate;
			this.conn = conn;
			}
		
		/**
		 * Equality looks only at the attached edge, so doors differing in width, state or
		 * connection still compare equal.
		 */
		@Override
		public boolean equals(Object obj)
			{
			return obj instanceof DoorInfo && ((DoorInfo)obj).attachedEdge.equals(attachedEdge);
			}
		
		/**
		 * Events go through the owning corridor; detached clones with no corridor report false and
		 * notify nothing.
		 */
		@Override
		public boolean changedEvt(Object... changes)
			{
			return corridor != null ? corridor.changedEvt(changes) : false;
			}
		
		/**
		 * Owner and connection are kept; only edge, width, state and flowrate are copied.
		 */
		public void restoreFrom(DoorInfo di)
			{
			this.attachedEdge = di.attachedEdge;
			this.width = di.width;
			this.state = di.state;
			this.flowrate = di.flowrate;
			changedEvt();
			}

		@Override
		public DoorInfo clone()
			{
			return clone(null);
			}
		
		/**
		 * The clone belongs to parent (null for a detached copy) and has no connection, so it
		 * never links to the original's room.
		 */
		@SneakyThrows
		public DoorInfo clone(EgressCorridor parent)
			{
			DoorInfo clone = (DoorInfo)super.clone();
			clone.corridor = parent;
			clone.conn = null;
			return clone;
			}
		
		@Override
		public Set<Object> getPropTypes(int options)
			{
			return PROP_TYPES;
			}
		
		public UnitDouble getWidth()
			{
			return width == null ? DOOR_STAIR_WIDTH : width;
			}
		
		/**
		 * Fires a change even when the width is unchanged.
		 */
		public void setWidth(UnitDouble width)
			{
			this.width = width == DOOR_STAIR_WIDTH ? null : width;
			changedEvt();
			}
		
		/**
		 * state must not be null, since equals is called on it.
		 */
		public void setState(IVariant<Boolean> state)
			{
			if(state.equals(this.state))
				return;
			
			this.state = state;
			changedEvt();
			}
		
		public IVariant<Boolean> getState()
			{
			return state;
			}
		
		public LineSeg getEdge()
			{
			return attachedEdge;
			}
		
		public IEgressFlowrate getFlowrate()
			{
			return flowrate;
			}
		
		public void setFlowrate(IEgressFlowrate flowrate)
			{
			if(theUtil.equal(flowrate, this.flowrate))
				return;
			
			this.flowrate = flowrate;
			changedEvt();
			}
		
		public IEgressOccupiable getRoom()
			{
			return conn;
			}
		
		/**
		 * Converts this door info into a normal door for use in connections.
		 * @param corridor
		 * @param name
		 * @return
		 */
		public EgressDoor convertToDoor(final EgressCorridor corridor, String name)
			{
			final LineSeg edge;
			if(this == corridor.d_door1)
				edge = new LineSeg(corridor.d_boundary[0], corridor.d_boundary[1]);
			else
				edge = new LineSeg(corridor.d_boundary[2], corridor.d_boundary[3]);
			
			UnitDouble width = getActualWidth(corridor);
			
			Point3d[] boundary = StrutUtil.calcStrutBoundary(edge,
				new StrutUtil.StrutParam(0.5, width.get(Geometry.LENGTH_UNIT)));
			EgressDoor door = new EgressDoor(name, false, conn, corridor, convert(edge), convert(edge), boundary);
			door.setRawState(EgressDoor.convertState(state, null));
			Vector2d dirVec = corridor.getDirectionVec();
			dirVec = EgressDoorDir.adjustForDoor(dirVec, edge);
			applyDirVec(door, dirVec);
			door.setFlowrate(flowrate);
			return door;
			}
		
		/**
		 * Applies one-way info
		 * @param door
		 * @param dirVec
		 */
		private void applyDirVec(EgressDoor door, Vector2d dirVec)
			{
			if(dirVec == null)
				return;

			List<DiscreteVariant.Entry<EgressConnectorState>> values = VariantUtil.getDiscreteValues(door.getRawState(), true);
			List<DiscreteVariant.Entry<EgressConnectorState>> newValues = new ArrayList<>(values.size());
			for(DiscreteVariant.Entry<EgressConnectorState> entry : values)
				{
				DiscreteVariant.Entry<EgressConnectorState> newEntry;
				if(entry.val == EgressConnectorState.CONNECTOR_OPEN)
					newEntry = new DiscreteVariant.Entry<>(entry.t, new EgressConnectorState(false, false, dirVec));
				else
					newEntry = entry;
				newValues.add(newEntry);
				}
			door.setRawState(VariantUtil.newVariant(newValues));
			}
		
		public UnitDouble getActualWidth()
			{
			return getActualWidth(corridor);
			}
		
		/**
		 * Corridor passed in because the corridor might not yet have been initialized.
		 * @param corridor
		 * @return
		 */
		public UnitDouble getActualWidth(EgressCorridor corridor)
			{
			final double maxWidth;
			if(this == corridor.d_door1)
				maxWidth = corridor.d_boundary[0].distance(corridor.d_boundary[1]);
			else
				maxWidth = corridor.d_boundary[2].distance(corridor.d_boundary[3]);
			
			UnitDouble maxWidthU = new UnitDouble(maxWidth, Geometry.LENGTH_UNIT);
			if(width == null)
				return maxWidthU;
			else
				return UnitDouble.min(maxWidthU, width);
			}
		
		/**
		 * Unknown keys, including EgressDoor.WIDTH, are ignored without error.
		 */
		@Override
		public <T> void setProperty(Object property, T value)
			{
			if(property == WIDTH)
				setWidth((UnitDouble)value);
			else if(property == IEgressConnector.STATE)
				setState((IVariant<Boolean>)value);
			else if(property == IEgressConnector.FLOWRATE)
				setFlowrate((IEgressFlowrate)value);
			}
		
		/**
		 * WIDTH gives the configured width (the NaN sentinel if none); EgressDoor.WIDTH gives the
		 * width actually used, clamped to the boundary edge.
		 */
		@Override
		public Object getProperty(Object property)
			{
			if(property == WIDTH)
				return getWidth();
			else if(property == EgressDoor.WIDTH)
				return getActualWidth();
			else if(property == IEgressConnector.STATE)
				return state;
			else if(property == IEgressConnector.FLOWRATE)
				return getFlowrate();
			else
				return NOT_SUPPORTED;
			}
		}
	
	
	/**
	 * An immutable corridor shape: every change produces a new instance. Derived geometry is
	 * cached behind soft references and rebuilt when collected; being transient, the caches start
	 * empty after deserialization, and getGeom handles that.
	 */
	public static class CorridorGeom implements IGeom, Serializable, IManipulatable
		{
		static final long serialVersionUID = 1L;
		
		public final LineSeg edge1;
		public final LineSeg edge2;
		public final Double door1Width;
		public final Double door2Width;
		public final Vector2d dirVec;
		/** Points of the corridor boundary. */
		public final Point3d[] boundary;
		/**
		 * Cache for display geometry; d_selectableGeom holds the picking variant, whose border is
		 * a closed loop.
		 */
		private transient SoftReference<IGeom> d_geom;
		private transient SoftReference<IGeom> d_selectableGeom;
		
		public static final double ARROW_LENGTH = 0.5;
		public static final double ARROW_WIDTH = 0.2;
		
		public CorridorGeom(LineSeg edge1, LineSeg edge2, Double door1Width, Double door2Width, Vector2d dirVec, Point3d[] boundary)
			{
			this.edge1 = edge1;
			this.edge2 = edge2;
			this.door1Width = door1Width; 
			this.door2Width = door2Width;
			this.dirVec = dirVec;
			this.boundary = boundary;
			this.d_geom = null;
			this.d_selectableGeom = null;
			}
		
		public boolean isValid()
			{
			return getBoundary() != null;
			}
		
		/**
		 * Swaps in points the optimizer already holds; returns this when both edges come back as
		 * the same objects and the boundary points compare equal.
		 */
		@Override
		public CorridorGeom optimize(IPointOptimizer pointOptimizer)
			{
			LineSeg e1 = edge1.optimize(pointOptimizer);
			LineSeg e2 = edge2.optimize(pointOptimizer);
			
			Point3d[] newBoundary = new Point3d[boundary.length];
			for(int m=0; m<boundary.length; m++)
				newBoundary[m] = (Point3d)pointOptimizer.getExisting(boundary[m]);
			
			if(e1 == edge1 && e2 == edge2 && Arrays.equals(boundary, newBoundary))
				return this;
			else
				return new CorridorGeom(e1, e2, door1Width, door2Width, dirVec, newBoundary);
			}
		
		/**
		 * Adjusts the direction vec to match the geometry.
		 * @param dirVec
		 * @return
		 */
		public CorridorGeom setDirection(Vector2d dirVec)
			{
			Vector2d vec = null;
			if(dirVec != null)
				{
				Point3d[] boundary = getBoundary();
				LineSeg doorDir = boundary.length == 2 ? new LineSeg(boundary[0], boundary[1]) :
					new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]), Util3D.getMidPoint(boundary[1], boundary[2]));
				vec = EgressDoorDir.adjustForDoor(dirVec, doorDir);
				}
			
			if(theUtil.equal(vec, this.dirVec))
				return this;
			else
				return new CorridorGeom(edge1, edge2, door1Width, door2Width, vec, boundary);
			}

	        /**
	         * Bounds, primitive counts and explode all use the non-selectable cached geometry.
	         */
	        @Override
		public AABox getBoundingBox(AABox aabb)
	            {
	    		return getGeom(false).getBoundingBox(aabb);
	            }

		public boolean isAxisAlignedBlock(TransformInfo parentXform)
			{
			return false;
			}
		
		@Override
		public boolean isShell()
			{
			return true;
			}
		
		@Override
		public int getNumPrims(int types)
			{
			return getGeom(false).getNumPrims(types);
			}
		
		public boolean canExplode()
			{
			return true;
			}
		
		/**
		 * Adds the whole cached group as one element rather than its parts.
		 */
		public Collection<IGeom> explode(Collection<IGeom> prims)
			{
			prims.add(getGeom(false));
			return prims;
			}
		
		public IDOF getDOF()
			{
			return IDOF.INVERTIBLE;
			}
		
		public IDOF getRetainingDOF()
			{
			return IDOF.INVERTIBLE;
			}
		
		/**
		 * Scales each door width by the ratio of transformed to original edge length: a width of 2
		 * on an edge of 10 is 0.2 of it, so a transformed edge of 20 gives 4. When the boundary's
		 * normal (taken before transforming) points below the horizontal by more than 1e-6, both
		 * edges are flipped. The direction vector is lifted to 3D, transformed and projected back
		 * to 2D.
		 */
		@Override
		public IGeom transform(TransformInfo ti, int options)
			{
			// If ti is no-op then return this
			if(ti.isIdentity()) {	
				return this;
			}

			Matrix4d xform= ti.getMatrix();

			Double newDoor1Width = door1Width;
			Double newDoor2Width = door2Width;
			final double edge1Length = edge1.p1.distance(edge1.p2);
			LineSeg e1 = new LineSeg(Util3D.xform(xform, edge1.p1), Util3D.xform(xform, edge1.p2));
			LineSeg e2 = new LineSeg(Util3D.xform(xform, edge2.p1), Util3D.xform(xform, edge2.p2));
			final double e1Length = e1.p1.distance(e1.p2);

			Point3d[] newBoundary = new Point3d[boundary.length];
			for(int m=0; m<boundary.length; m++)
				newBoundary[m] = Util3D.xform(xform, boundary[m]);
			
			// Get the outward facing normal (for reverse check)
			Vector3d v1 = Util3D.vector(boundary[0], boundary[1]);
			Vector3d v2 = Util3D.vector(boundary[0], boundary[2]);
			Vector3d normal = Util3D.cross(v1, v2);
			normal.normalize();
			
			double zdot = normal.dot(GeomConstants.VEC3D_ZPOS);
			if(theUtil.lt0(zdot, 1e-06))
				{
				// Reverse the edges so the corridor is not reversed
				e1 = new LineSeg(e1.p2, e1.p1);
				e2 = new LineSeg(e2.p2, e2.p1);
				}
			
			if(door1Width != null)
				{
				double tdw1 = door1Width / edge1Length;
				newDoor1Width = tdw1 * e1Length;
				}
			if(door2Width != null) {
				double tdw2 = door2Width / edge2.p1.distance(edge2.p2);
				newDoor2Width = tdw2 * e2.p1.distance(e2.p2);
			}
			
			// Maintains it's 2d vector through transformation and projection into z direction (as necessary)
			Vector2d newOWVec = dirVec != null ? merlin.geom.GeomUtil.to2d(Util3D.xform(xform, merlin.geom.GeomUtil.to3d(dirVec, false)), true) : null;
			
			return new CorridorGeom(e1, e2, newDoor1Width, newDoor2Width, newOWVec, newBoundary);
			}
		
		/**
		 * Picking and searching use the selectable geometry, whose border includes the door edges.
		 */
		@Override
		public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelledException
			{
			getGeom(true).pickBox(source, filter, region, isects);
			}
		
		@Override
		public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Point3d rayEnd,
			Vector3d rayDirN, ITest<AABox> tester)
			{
			getGeom(true).pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
			}
		
		@Override
		public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
			{
			getGeom(true).find(test, result);
			}
		
		@Override
		public void getAll(IResult<? super IPrimitive> result)
			{
			getGeom(true).getAll(result);
			}
		
		public Point3d[] getBoundary()
			{
			return boundary;
			}
		
		/**
		 * Keeps one cached geometry per variant and rebuilds it on first use or after the soft
		 * reference has been cleared.
		 */
		public IGeom getGeom(boolean selectable)
			{
			if(!selectable)
				{
				IGeom geom = d_geom != null ? d_geom.get() : null;
				if(geom == null)
					{
					geom = constructGeom(selectable);
					d_geom = new SoftReference<IGeom>(geom);
					}
				return geom;
				}
			else
				{
				IGeom geom = d_selectableGeom != null ? d_selectableGeom.get() : null;
				if(geom == null)
					{
					geom = constructGeom(selectable);
					d_selectableGeom = new SoftReference<IGeom>(geom);
					}
				return geom;
				}
			}
		
		/**
		 * Hooks for subclasses; DispCorridorGeom overrides the arrow flag.
		 */
		protected boolean includeDirArrow()
			{
			return false;
			}
		
		protected boolean includeFaces()
			{
			return true;
			}

		protected boolean includeBorder()
			{
			return true;
			}

		/**
		 * Children are added in the order faces, border, arrow, which getDisplayGeom relies on for
		 * its child indices. Non-coplanar corners split into two triangles along the 0-2 diagonal.
		 */
		protected IGeom constructGeom(boolean selectable)
			{
			boolean faces = includeFaces();
			boolean border = includeBorder();
			boolean dirArrow = includeDirArrow();
			
			final Point3d[] corrPoints = getBoundary();
			if(corrPoints == null)
				return EmptyGeom.INSTANCE;
			
			ArrayList<IGeom> geoms = new ArrayList<IGeom>(3);
			if(faces) {
				if(Util3D.areCoplanar(1e-06, corrPoints))
					geoms.add(new Quad(corrPoints[0], corrPoints[1], corrPoints[2], corrPoints[3]));
				else
					{
					geoms.add(new GeomGroup(Arrays.<Triangle>asList(new Triangle(corrPoints[0], corrPoints[1], corrPoints[2]),
						new Triangle(corrPoints[0], corrPoints[2], corrPoints[3]))));
					}
			}
			
			if(border) {
				// The selectable border is a closed loop over all four corners; the display border
				// draws only the two sides, leaving the door edges out.
				if(selectable)
					{
					geoms.add(new PolyLine(new Point3d[]{corrPoints[0], corrPoints[1], corrPoints[2], corrPoints[3], corrPoints[0]}));
					}
				else
					{
					// Only the two side edges of the corridor
					geoms.add(new GeomGroup(Arrays.asList(new LineSeg(corrPoints[1], corrPoints[2]), new LineSeg(corrPoints[0], corrPoints[3]))));
					}
			}
			
			if(dirArrow) {
				geoms.add(generateArrow(edge1, edge2, corrPoints));
			}
			
			geoms.trimToSize();
			IGeom geom = new GeomGroup(geoms);
			
			return geom;
			}
		
		/**
		 * Returns empty when a side collapses (corner 0 meets 3 or 1 meets 2 within 1e-6). The
		 * arrow runs from the lower door's midpoint to the higher one's, judged by the attached
		 * edges rather than the direction vector. Its tip sits at the higher midpoint with a base
		 * 0.5 back and 0.2 wide; for midpoints (0,0,0) and (0,4,0), the base centre is (0,3.5,0).
		 */
		protected static IGeom generateArrow(LineSeg edge1, LineSeg edge2, Point3d[] border)
			{
			if(border[0].epsilonEquals(border[3], 1e-06) || border[1].epsilonEquals(border[2], 1e-06))
				return EmptyGeom.INSTANCE;
			
			Point3d midBottom = Util3D.getMidPoint(border[0], border[1]);
			Point3d midTop = Util3D.getMidPoint(border[2], border[3]);
			
			if(!isDoor1Bottom(edge1.p1, edge2.p1))
				{
				Point3d temp = midBottom;
				midBottom = midTop;
				midTop = temp;
				}
			
			LineSeg line = new LineSeg(midBottom, midTop);
			
			Vector3d ldir = line.getTangent(0, ICurve.Orient.POSITIVE, true);
			ldir.scale(ARROW_LENGTH);
			Point3d lp = Util3D.sub(midTop, ldir);
			
			// Base direction follows door edge 3 to 2, so the arrowhead's base lies across the
			// corridor.
			Vector3d crossDir = Util3D.vectorN(border[3], border[2]);
			crossDir.scale(ARROW_WIDTH*0.5);
			Point3d c1 = Util3D.sub(lp, crossDir);
			Point3d c2 = Util3D.add(lp, crossDir);
			
			IGeom arrow = new Triangle(c1, c2, midTop);
			// Move it out of the same plane as the face
			final double ARROW_DIST = .01;
			TransformInfo xform = TransformUtil.translate(0, 0, ARROW_DIST).getInfo();
			arrow = arrow.transform(xform, 0);
			line = (LineSeg)line.transform(xform, 0);
			return new GeomGroup(Arrays.asList(arrow, line));
			}
		
		/**
		 * Rebuilds the same corridor with edge2 as the starting edge, using the parameters of
		 * corners 2-3 on edge2 and 0-1 on edge1. It holds the app data's read lock throughout,
		 * released in finally. It returns null when no corridor is found or only a two-point one,
		 * and re-fits the direction vector on success.
		 */
		protected CorridorGeom reverse() {
		    MerlinData md = MerlinApp.getApp().getData();
		    md.beginRead();
		    try {
		        CorridorGeom corr = this;
	                final Point3d[] points = corr.getBoundary();
	                
	                // Find parameteric locations on points
	                LineSeg edge = corr.edge2;
	                double t1e1 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[2]);
	                double t2e1 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[3]);
	                
	                edge = corr.edge1;
	                double t1e2 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[0]);
	                double t2e2 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[1]);
	                
	                CorridorGeom geom = CorridorUtil.findBoundaryCorr(null,
	                        corr.edge2, t1e1, t2e1, null, corr.edge1, t1e2, t2e2, corr.door1Width, corr.door2Width, Double.MAX_VALUE, false);
	                if(geom == null || geom.boundary.length == 2)
	                    return null;
	                
	                // Restore the direction vector
	                geom = geom.setDirection(dirVec);
	                
	                return geom;
		    }
		    finally {
		        md.endRead();
		    }
		}
		
		/**
		 * Two room handles, one per fixed end, and four edge-location handles, one per boundary
		 * corner.
		 */
		public Collection<? extends IHandle> generateManipHandles()
			{
			return Arrays.asList(new RoomHandle(this, true), new RoomHandle(this, false), new EdgeLocHandle(this, true, true),
				new EdgeLocHandle(this, true, false), new EdgeLocHandle(this, false, true), new EdgeLocHandle(this, false, false));
			}
		
		/**
		 * Slides one corner along its room edge; d_geom is replaced on each successful modify, so
		 * later drags start from the last accepted shape and end returns it.
		 */
		protected class EdgeLocHandle implements IHandle
			{
			/** The owning corridor geom */
			private CorridorGeom d_geom;
			private final boolean d_edge1;
			private final boolean d_point1;
			
			/**
			 * @param geom
			 * 	The corridor geom to create the handle for
			 * @param edge1
			 * 	True for the handle on the first edge, false for the second edge
			 * @param point1
			 * 	True for the handle on the first point of the edge, false for the second point
			 */
			public EdgeLocHandle(CorridorGeom geom, boolean edge1, boolean point1)
				{
				d_geom = geom;
				d_edge1 = edge1;
				d_point1 = point1;
				}
			
			/**
			 * Equality uses only the edge and corner flags, not the geometry.
			 */
			@Override
			public boolean equals(Object obj)
				{
				return obj == this ||
					obj instanceof EgressCorridor.CorridorGeom.EdgeLocHandle &&
						  ((EgressCorridor.CorridorGeom.EdgeLocHandle)obj).d_edge1 == d_edge1 &&
						  ((EgressCorridor.CorridorGeom.EdgeLocHandle)obj).d_point1 == d_point1;
				}
			
			@Override
			public IGeomNode getGeom()
				{
				return GeomNodeUtil.newNode(new Point(getLocation()));
				}
			
			protected Point3d getLocation()
				{
				Point3d[] points = d_geom.getBoundary();
				if(d_edge1)
					return d_point1 ? points[0] : points[1];
				else
					return d_point1 ? points[2] : points[3];
				}
			
			/**
			 * Constrains the drag to the line of the attached room edge.
			 */
			public ISnapConstraint getConstraint(Point3d handleLoc)
				{
				if(d_edge1)
					return new LineConstraint(d_geom.edge1.p1, d_geom.edge1.getTangent(0, ICurve.Orient.POSITIVE, true));
				else
					return new LineConstraint(d_geom.edge2.p1, d_geom.edge2.getTangent(0, ICurve.Orient.POSITIVE, true));
				}
			
			public Pair<SnapMode, IIsectFilter> getPickFilter()
				{
				return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS,
					new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE));
				}
			
			public void begin(Point3d handleLoc, ISnapConstraint constraint)
				{
				// do nothing
				}
			
			/**
			 * The dragged end's edge and width are swapped into the first slot, the cursor is
			 * projected onto that edge's line, and the far corner is placed one door width away,
			 * before for the first point, after for the second. On an edge of 10 with width 2,
			 * dragging the first point to t=0.6 gives t2=0.4. Any failure throws ManipException;
			 * handles on edge 2 are reversed back at the end.
			 */
			@Override
			public Object modify(Point3d newLoc) throws ManipException
				{
				MerlinData md = MerlinApp.getApp().getData();
			        md.beginRead();
			        try {
    				// Project the mouse movements of the changing edge onto the fixed edge and re-find a corridor for it
    				LineSeg edge1 = d_geom.edge1;
    				LineSeg edge2 = d_geom.edge2;
    				double width1 = d_geom.boundary[0].distance(d_geom.boundary[1]);
    				double width2 = d_geom.boundary[2].distance(d_geom.boundary[3]);
    				if(!d_edge1)
    					{
    					LineSeg temp = edge1;
    					edge1 = edge2;
    					edge2 = temp;

    					double twidth = width1;
    					width1 = width2;
    					width2 = twidth;
    					}

    				newLoc = Inter3D.nearestPointOnLine(edge1.p1, edge1.getTangent(0, ICurve.Orient.POSITIVE, false), newLoc);

    				Vector3d e1dir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false);
    				double t1 = Util3D.tOnLine(edge1.p1, e1dir, newLoc);
    				double widthMult = d_point1 ? -1 : 1;
    				double t2 = t1 + width1 / edge1.length() * widthMult;

    				// Mirror the points if necessary
    				double[] e1Ts = Geometry.getEdgeSegment(edge1, t1, t2, 0, 1, 0, true);
    				if(e1Ts == null)
    					throw new ManipException();

    				double t1e1 = e1Ts[0];
    				double t2e1 = e1Ts[1];

    				// Find a corridor
    				CorridorGeom corr = CorridorUtil.findBoundaryCorr(null, edge1, t1e1, t2e1, null, edge2, d_geom.door1Width, d_geom.door2Width,
    					width1, width2, Double.MAX_VALUE, true);
    				if(corr == null || corr.boundary.length != 4)
    					throw new ManipException();

    				if(!d_edge1)
    					{
    					// Swap the door points if necessary
    					corr = corr.reverse();
    					if(corr == null)
    						throw new ManipException();
    					}

    				// Restore the direction vector
    				corr = corr.setDirection(dirVec);

    				d_geom = corr;
    				return d_geom;
			        }
			        finally {
			            md.endRead();
			        }
				}
			
			@Override
			public Object end()
				{
				return d_geom;
				}
			}
		
		/**
		 * Moves the free end of the corridor to another room edge under the cursor while the fixed
		 * end's door segment stays put.
		 */
		protected class RoomHandle implements IHandle
			{
			/** The owning corridor geom */
			private CorridorGeom d_geom;
			private final boolean d_edge1Fixed;
			
			public RoomHandle(CorridorGeom geom, boolean edge1Fixed)
				{
				d_geom = geom;
				d_edge1Fixed = edge1Fixed;
				}
			
			@Override
			public boolean equals(Object obj)
				{
				return obj == this ||
					obj instanceof EgressCorridor.CorridorGeom.RoomHandle && ((EgressCorridor.CorridorGeom.RoomHandle)obj).d_edge1Fixed == d_edge1Fixed;
				}
			
			@Override
			public IGeomNode getGeom()
				{
				return GeomNodeUtil.newNode(new Point(getLocation()));
				}
			
			/**
			 * The handle sits at the midpoint of the free end, opposite the fixed edge.
			 */
			protected Point3d getLocation()
				{
				Point3d[] boundary = d_geom.getBoundary();
				if(d_edge1Fixed)
					return Util3D.getMidPoint(boundary[2], boundary[3]);
				else
					return Util3D.getMidPoint(boundary[0], boundary[1]);
				}
			
			public ISnapConstraint getConstraint(Point3d handleLoc)
				{
				// Handled in modify instead
				return null;
				}
			
			public Pair<SnapMode, IIsectFilter> getPickFilter()
				{
				return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS,
					new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE));
				}
			
			public void begin(Point3d handleLoc, ISnapConstraint constraint)
				{}
			
			/**
			 * The fixed segment's parameters come from its boundary corners projected onto the
			 * fixed edge. Candidate room edges near the snapped position are tried in order, and
			 * the first yielding a four-point corridor wins, limited to the current longer door
			 * width. No match, or a failed reverse for the edge-2 case, throws ManipException.
			 */
			@SuppressWarnings("unchecked")
			@Override
			public Object modify(Point3d snappedPos) throws ManipException
				{
				MerlinData md = MerlinApp.getApp().getData();
			        md.beginRead();
			        try {
    		                Point3d[] boundary = d_geom.getBoundary();
    				LineSeg fixedEdge = d_edge1Fixed ? d_geom.edge1 : d_geom.edge2;
    				int p1ix = d_edge1Fixed ? 0 : 2;
    				Point3d fixedEdgeP1 = boundary[p1ix];
    				Point3d fixedEdgeP2 = boundary[(p1ix+1)%4];
    				double fixedEdgeT1 = Inter3D.nearestTOnLineSeg(fixedEdge.p1, fixedEdge.p2, fixedEdgeP1);
    				double fixedEdgeT2 = Inter3D.nearestTOnLineSeg(fixedEdge.p1, fixedEdge.p2, fixedEdgeP2);

    				// Find corridors close to the snapped position
    				CorridorGeom corridor = null;
    				
    				final double maxAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
    				Collection<CorridorUtil.EdgeLoc> edgeLocs = CorridorUtil.getPotentialEdgeLocs(MerlinApp.getApp().getData(),
    					snappedPos, 1e-06, CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), 0);
    				if(!edgeLocs.isEmpty())
    					{
    					// Iterate over the edges and choose a valid corridor geom
    					for(CorridorUtil.EdgeLoc edgeLoc2 : edgeLocs)
    						{
    						CorridorGeom cgeom = CorridorUtil.findBoundaryCorr(null, fixedEdge, fixedEdgeT1, fixedEdgeT2, edgeLoc2.room,
    							edgeLoc2.edge, d_geom.door1Width, d_geom.door2Width, EgressCorridor.getMaxWidth(d_geom.boundary), maxAngle, false);
    						if(cgeom != null && cgeom.boundary.length == 4) {
    							corridor = cgeom;
    							break;
    							}
    						}
    					}

    				if(corridor == null)
    					throw new ManipException();

    				if(!d_edge1Fixed)
    					{
    					// Swap the door points if necessary
    					corridor = corridor.reverse();
    					if(corridor == null)
    						throw new ManipException();
    					}

    				// Restore the direction vector
    				corridor = corridor.setDirection(dirVec);

    				d_geom = corridor;
    				return d_geom;
			        }
			        finally {
			            md.endRead();
			        }
				}
			
			@Override
			public Object end()
				{
				return d_geom;
				}
			}
		}
	
	/**
	 * A plane through the point at edgeT on edge1, with edge1's direction as normal, is
	 * intersected with edge2's line, and rise over run is taken between the two points. With edge1
	 * from (0,0,0) to (4,0,0) and the point at (2,0,0), edge2 along y=5 at z=2 meets the plane at
	 * (2,5,2), giving 2/5 = 0.4. It returns 0 when edge2 does not meet the plane.
	 */
	public static double getSlope(LineSeg edge1, double edgeT, LineSeg edge2)
		{
		// Intersect edge 2 with the plane going through edge t.  The slope is computed based on the difference between the two points.
		Vector3d planeNormal = Util3D.vectorN(edge1.p1, edge1.p2);
		Point3d pe1 = edge1.evaluate(edgeT);
		Plane3d plane = new Plane3d(planeNormal, pe1);
		
		Vector3d dir2 = edge2.getTangent(0, ICurve.Orient.POSITIVE, false);
		Point3d pe2 = Inter3D.linePlaneIntersection(edge2.p1, dir2, plane, 1e-06);
		if(pe2 == null)
			return 0;
		
		Vector3d dir = Util3D.vector(pe1, pe2);
		double rise = dir.z;
		double run = Math.sqrt(dir.x*dir.x + dir.y*dir.y);
		return rise/run;
		}
	
	/**
	 * The longer door edge; a two-point boundary has only one edge to measure.
	 */
	private static double getMaxWidth(Point3d[] boundary)
		{
		double maxWidth = boundary[0].distance(boundary[1]);
		
		if(boundary.length > 2)
			maxWidth = Math.max(maxWidth, boundary[2].distance(boundary[3]));
		
		return maxWidth;
		}
	}
