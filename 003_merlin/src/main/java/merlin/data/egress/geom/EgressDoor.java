/*
 * Models a door joining up to two egress spaces as two attached wall edges plus a boundary that is
 * either two points (thin door) or four points (thick door), with points 0-1 on the first space's
 * side and 2-3 on the second's. Static searches score room edges near given points in a MerlinData
 * model and build candidate doors from them. updateTopo reruns these searches from the current
 * boundary and copies the winning door's geometry and spaces into this one through
 * imprintGeometry. The travel state lives in an IVariant of EgressConnectorState whose initial
 * value also carries the one-way direction. The nested DoorGeom is the value form used for
 * display, picking, transforms and drag handles.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.builders.CorridorUtil;
import merlin.data.AMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.IEgressObj;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.PointGeomFinder;
import merlin.geom.StrutUtil;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.util.Dependencies;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.nmt.Face;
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
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.Rectifier;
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
import melvotra.util.Predicates;
import melvotra.util.QuadConsumer;
import melvotra.util.Sets;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.theUtil;

public class EgressDoor extends AEgressComp implements 
        IEgressConnector, Serializable {

    static final long serialVersionUID                          = 1L;
    
    /**
     * Largest angle allowed between a candidate room edge and the door plane, or between the two
     * attached edges, during door searches; the search code reads it in radians.
     */
    public static final UnitDouble DEF_MAX_EDGE_ANGLE           = new UnitDouble(45, NonSI.DEGREE_ANGLE);

    /**
     * Property key for the door width; setProperty and getProperty match it by identity, so
     * callers must pass this same object.
     */
    public static final Object WIDTH                            = "EgressDoor.WIDTH";
    /**
     * Parent keys plus the door-specific ones; getPropTypes returns this same set whatever options
     * it is given.
     */
    public static final Set<Object> PROP_TYPES                  = Sets.appendLHS(AEgressComp.PROP_TYPES, 
                                                                            WIDTH, WAIT_TIME, TRAVEL_DIR, FLOWRATE,
                                                                            STATE);
    
    /**
     * When true, the edge-based findDoor skips the search for a second room, and the flag is
     * passed on to every door that findDoor builds from this one.
     */
    private boolean d_forceAsExit;
    private LineSeg3D d_attachedEdge1;
    private LineSeg3D d_attachedEdge2; //if edge2 not part of comp2, this is same as edge1
    /**
     * Two points for a thin door, or four for a thick one ordered 0-1 on the first space's side
     * and 2-3 on the second's; getWidth, astarGetSharedPt, getSharedEdges and the display code all
     * rely on this order.
     */
    private Point3d[] d_boundary;
    @Deprecated
    private Vector2d d_dirVec; //replaced by d_state
    /**
     * A null side means nothing is attached there, and isExit reports true when either side is
     * null; internal doors from findInternalDoor hold the same room on both sides.
     */
    private IEgressOccupiable d_comp1;
    private IEgressOccupiable d_comp2;
    /**
     * Only the initial value of this variant feeds getDirectionVec and getDirection; a null
     * openDir in that value means travel in both directions.
     */
    private IVariant<EgressConnectorState> d_state;
    private IEgressFlowrate d_flowrate;
    private IDistributedVal<UnitDouble> d_waitTime;
    
    /**
     * Transient, so readObject resets it; the shared immutable empty list stands in until
     * computeConflicts supplies a real list.
     */
    private transient Collection<Pair<IEgressComp, ConflictType>> d_conflicts;
    
    /**
     * The z = 0 plane with a +z normal; edge tilt tests, the side test in findInternalDoor and the
     * sideways search in findTouchingRooms all measure against it.
     */
    private static final Plane3d s_doorPlane    = new Plane3d(0, 0, 1, 0);
    private static final Matrix4d s_doorPlaneWLXform = Geometry.getWorldToLocalXform(s_doorPlane);
    private static final Matrix4d s_doorPlaneLWXform = Geometry.getLocalToWorldXform(s_doorPlane);
    /**
     * Unit axes used by DoorDist to decide whether an edge points in the positive direction, and
     * by DoorGeom.transform to check which way the quad faces.
     */
    private static final Vector3d s_xDir = new Vector3d(1, 0, 0);
    private static final Vector3d s_yDir = new Vector3d(0, 1, 0);
    private static final Vector3d s_zDir = new Vector3d(0, 0, 1);
    
    /**
     * Keeps the given edges and boundary array as references without copying them. It starts the
     * door open in both directions with a constant zero wait time and no flow rate.
     */
    public EgressDoor(String name, boolean forceAsExit, IEgressOccupiable comp1, IEgressOccupiable comp2, LineSeg3D attachedEdge1, LineSeg3D attachedEdge2, Point3d[] boundary) {
        super(name);
        d_forceAsExit = forceAsExit;
        d_comp1 = comp1;
        d_comp2 = comp2;
        d_attachedEdge1 = attachedEdge1;
        d_attachedEdge2 = attachedEdge2;
        d_boundary = boundary;
        d_conflicts = Collections.EMPTY_LIST;
        d_state = new ConstVariant<EgressConnectorState>(EgressConnectorState.CONNECTOR_OPEN);
        d_waitTime = new ConstantCurve(new UnitDouble(0, SI.SECOND));
    }
    
    /**
     * The state and wait time are set before setGeom because setGeom calls setDirectionVec, which
     * reads the current state to decide whether anything changed. Passing false keeps construction
     * from marking the topology dirty.
     */
    public EgressDoor(String name, boolean forceAsExit, IEgressOccupiable comp1, IEgressOccupiable comp2, DoorGeom dg) {
        super(name);
        d_forceAsExit = forceAsExit;
        d_comp1 = comp1;
        d_comp2 = comp2;
        d_conflicts = Collections.EMPTY_LIST;
        d_state = new ConstVariant<EgressConnectorState>(EgressConnectorState.CONNECTOR_OPEN);
        d_waitTime = new ConstantCurve(new UnitDouble(0, SI.SECOND));
        setGeom(dg, false);
    }
    
    /**
     * The state is copied before setGeom so that setGeom's direction check compares against the
     * restored state, and setGeom then marks the topology dirty. The assignments run between
     * pauseUpdates and resumeUpdates. Connected rooms, conflicts and wait time are not copied
     * here.
     */
    @Override
    public void restoreFrom(Object obj) {
        pauseUpdates();
        super.restoreFrom(obj);
        EgressDoor door = (EgressDoor)obj;
        d_forceAsExit = door.d_forceAsExit;
        d_state = door.d_state;
        d_flowrate = door.d_flowrate;
        setGeom(door.getDoorGeom(), true);
        resumeUpdates();
    }
    
    /**
     * Returns null for ALL, which the state stores as open both ways. Otherwise the reference line
     * is the segment itself for a thin door, or for a quad the line joining the midpoints of 0-3
     * and 1-2, which runs along the door. EgressDoorDir then turns the chosen direction into a
     * vector against that line.
     */
    public Vector2d adjustForDoor(EgressDoorDir dir) {
        Vector2d vec = null;
        if (dir != EgressDoorDir.ALL) {
            Point3d[] boundary = getDoorGeom().getBoundary();
            LineSeg doorDir = boundary.length == 2 ? new LineSeg(boundary[0], boundary[1])
                                                   : new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]), 
                                                                 Util3D.getMidPoint(boundary[1], boundary[2]));
            vec = dir.adjustForDoor(doorDir);
        }
        return vec;
    }
    
    public void setDirection(EgressDoorDir dir) {
        Vector2d vec = adjustForDoor(dir);
        setDirectionVec(vec);
    }
    
    /**
     * Returns early when the vector equals the current one, so no change event fires. A null
     * vector gives an open state and a non-null one a one-way state along it; only the variant's
     * initial value is replaced.
     */
    public void setDirectionVec(Vector2d vec) {
    	if (theUtil.equal(vec, getDirectionVec())) {
    		return;
    	}
    	
        boolean open = vec == null;
        d_state = VariantUtil.setInitialValue(d_state, new EgressConnectorState(open, false, vec));
        changedEvt();
    }
    
    public EgressDoorDir getDirection() {
    	return VariantUtil.getInitialValue(d_state).toDoorDir();
    }
    
    public Vector2d getDirectionVec() {
    	return VariantUtil.getInitialValue(d_state).openDir;
    }
    
    /**
     * Averages the boundary points, so for a thin door from (0,0,0) to (2,0,0) the test point is
     * (1,0,0); a quad gives the mean of its four corners.
     */
    @Override
    public Point3d astarGetTestPoint() {
        Point3d[] boundary = getDoorGeom().getBoundary();
        Point3d p = new Point3d();
        for (Point3d bp : boundary) {
            p.add(bp);
        }

        p.scale(1d/boundary.length);
        return p;
    }

    /**
     * A neighbour that is neither attached room gets the door's centre; an attached room gets the
     * midpoint of its own side from astarGetSharedPt.
     */
    @Override
    public Point3d astarProject(IEgressObj obj, Point3d p) {
        if (d_comp1 != obj && d_comp2 != obj) { 
            return astarGetTestPoint();
        }
        
        return astarGetSharedPt(obj);
    }
    
    /**
     * A thin door, or the first room, gets the midpoint of points 0-1; any other object gets the
     * midpoint of 2-3. When both sides hold the same room, side 0-1 is the one returned.
     */
    @Override
    public Point3d astarGetSharedPt(IEgressObj adj) {
        Point3d[] boundary = getDoorGeom().getBoundary();
        if (boundary.length == 2 || adj == d_comp1) {
            return Util3D.getMidPoint(boundary[0], boundary[1]);
        }
        else {
            return Util3D.getMidPoint(boundary[2], boundary[3]);
        }
    }

    public IEgressOccupiable getRoom1() {
        return d_comp1;
    }

    public IEgressOccupiable getRoom2() {
        return d_comp2;
    }
    
    public LineSeg3D getEdge1() {
    	return d_attachedEdge1;
    }
    
    public LineSeg3D getEdge2() {
    	return d_attachedEdge2;
    }
    
    public Point3d[] getBoundary() {
        return d_boundary;
    }
    
    @Override
    public IEgressFlowrate getFlowrate() {
        return d_flowrate;
    }
    
    @Override
    public void setFlowrate(IEgressFlowrate flowrate) {
        d_flowrate = flowrate;
        changedEvt();
    }

    @Override
    public void writeTopology(ObjectOutputStream oos) throws IOException {
    }
    
    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    }
    
    /**
     * Makes the second edge the same object as the first, as if the door touched only one wall
     * edge.
     */
    public void makeGeomValid() {
        d_attachedEdge2 = d_attachedEdge1;
    }
    
    /**
     * Rooms not attached get an empty list. A thin door gives its one segment. A quad gives side
     * 0-1 to the first room and 2-3 to the second, and both sides when one room fills both slots.
     */
    @Override
    public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable room) {
        if (room != d_comp1 && room != d_comp2) {
            return Collections.EMPTY_LIST;
        }
        
        Point3d[] boundary = getDoorGeom().getBoundary();
        if (boundary.length == 2) {
            return Arrays.asList(new LineSeg3D(boundary[0], boundary[1]));
        }
        else {
            List<LineSeg3D> edges = new ArrayList<LineSeg3D>(2);
            if (room == d_comp1) {
                edges.add(new LineSeg3D(boundary[0], boundary[1]));
            }
            if (room == d_comp2) {
                edges.add(new LineSeg3D(boundary[2], boundary[3]));
            }
            
            return edges;
        }
    }

    @Override
    public void connectTo(IEgressObj obj) {
    }
    
    /**
     * If removing the object took a conflict off the list, the conflicts are recomputed with edge
     * false and manifold true and appended. Only an occupiable object clears the matching sides
     * and fires a change event; a room held on both sides clears both.
     */
    @Override
    public void disconnectFrom(IEgressObj obj) {
        if (EgressGeomUtil.removeConflict(d_conflicts, obj)) {
            d_conflicts.addAll(computeConflicts(false, true));
        }
        if (obj instanceof IEgressOccupiable) {
            IEgressOccupiable conn = (IEgressOccupiable)obj;
            if (conn == d_comp1) {
                d_comp1 = null;
            }
            if (conn == d_comp2) {
                d_comp2 = null;
            }
            changedEvt();
        }
    }
    
    /**
     * Compares the parent's properties, both attached edges, boundary points, flow rate and state;
     * connected rooms, forceAsExit and wait time are not part of the comparison.
     */
    @Override
    public boolean propEquals(Object obj) {
        if (obj == this) {
            return true;
        }
        
        if (!(obj instanceof EgressDoor)) {
            return false;
        }
        
        EgressDoor door = (EgressDoor)obj;
        return super.propEquals(obj) &&
               d_attachedEdge1.equals(door.d_attachedEdge1) &&
               d_attachedEdge2.equals(door.d_attachedEdge2) &&
               Arrays.equals(d_boundary, door.d_boundary) &&
               theUtil.equal(d_flowrate, door.d_flowrate) &&
               d_state.equals(door.d_state);
    }
    
    /**
     * Edges are cloned, while the boundary array is not reassigned here. Rooms and conflicts are
     * cleared so that a copy starts unattached, and rethrow passes any error on without wrapping
     * it.
     */
    @Override
    public Object clone() {
        try {
            EgressDoor clone = (EgressDoor)super.clone();
            clone.d_attachedEdge1 = (LineSeg3D)d_attachedEdge1.clone();
            clone.d_attachedEdge2 = (LineSeg3D)d_attachedEdge2.clone();
            clone.d_comp2 = null;
            clone.d_comp1 = null;
            clone.d_conflicts = Collections.EMPTY_LIST;
            return clone;
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    /**
     * Copies a freshly found door's geometry and state into this door. Rooms are copied only when
     * hasOpenSpots allows them, which this class returns true for. A non-empty conflict list is
     * copied into a new list, while an empty one keeps the shared constant. Cloned edges keep
     * later edits to door2 from reaching this door, though the boundary array is shared.
     */
    private void imprintGeometry(EgressDoor door2) {
    	d_forceAsExit = door2.d_forceAsExit;
        d_attachedEdge1 = (LineSeg3D)door2.d_attachedEdge1.clone();
        d_attachedEdge2 = (LineSeg3D)door2.d_attachedEdge2.clone();
        d_boundary = door2.d_boundary;
        pauseUpdates();
        d_comp2 = null;
        d_comp1 = null;
        if (door2.d_comp1 != null &&
            hasOpenSpots(door2.d_comp1.getClass())) {
            
            d_comp1 = door2.d_comp1;
        }
        if (door2.d_comp2 != null &&
            hasOpenSpots(door2.d_comp2.getClass())) {
            
            d_comp2 = door2.d_comp2;
        }
        d_conflicts = door2.d_conflicts.isEmpty() ? Collections.EMPTY_LIST : new ArrayList<Pair<IEgressComp, ConflictType>>(door2.d_conflicts);
        d_state = door2.d_state;
        changedEvt();
        resumeUpdates();
    }
    
	/**
	 * Each travel direction in the given variant is turned into a connector state, with
	 * adjustForDoor mapping the direction onto this door's geometry.
	 */
	public void setState(IVariant<EgressDoorDir> state) {
		d_state = EgressConnectorState.getConnectorStateVariant(state, this::adjustForDoor);
		changedEvt();
	}
	
	/**
	 * Builds the direction-valued view from the stored connector states, the reverse of setState.
	 */
	public IVariant<EgressDoorDir> getState() {
		return EgressConnectorState.getDoorDirStateVariant(d_state);
	}

    /**
     * Stores the connector-state variant as given, with no mapping of directions onto the door.
     */
    public void setRawState(IVariant<EgressConnectorState> state) {
    	d_state = state;
    	changedEvt();
    }

    public IVariant<EgressConnectorState> getRawState() {
        return d_state;
    }

    @Override
    public Collection<Pair<IEgressComp, ConflictType>> getConflicts() {
        return d_conflicts;
    }
    /**
     * Returns an empty list when the door has no domain or no boundary. A thin door is tested as
     * one segment, with only itself excluded. A thick door tests each attached side on its own and
     * adds the results. Each side's filter drops this door and the room on the far side, so a room
     * is not counted as a conflict on the side it does not touch.
     */
    protected Collection<Pair<IEgressComp, ConflictType>> computeConflicts(boolean edge, boolean manifold) {
        if (getDomain() == null) {
            return Collections.EMPTY_LIST;
        }
        Point3d[] boundary = getDoorGeom().getBoundary();
        if (boundary == null) {
            return Collections.EMPTY_LIST;
        }
        if (boundary.length == 2) {
        	return EgressGeomUtil.computeConflicts((MerlinData)getDomain(), Filters.reject(this), edge, manifold, 2, new LineSeg(boundary[0], boundary[1]));
        }
        
        //thick door
        LineSeg[] edges = new LineSeg[] { 
        	new LineSeg(boundary[0], boundary[1]), //room1
        	new LineSeg(boundary[2], boundary[3]) //room2
        };
        
        @SuppressWarnings("unchecked")
        Predicate<IEgressComp>[] filters = new Predicate[] {
            Filters.reject(new IEgressComp[] { this, d_comp2 }),
            Filters.reject(new IEgressComp[] { this, d_comp1 })
        };
        
        List<Pair<IEgressComp, ConflictType>> conflicts = new ArrayList<Pair<IEgressComp,ConflictType>>(2);
        for (int m = 0; m < 2; ++m) {
        	conflicts.addAll(EgressGeomUtil.computeConflicts((MerlinData)getDomain(), filters[m], edge, manifold, 1, edges[m]));
        }
        return conflicts;
    }
    
    /**
     * Fires a change event tagged TOPOLOGY, which setWidth, setGeom and setForceAsExit use when
     * the door's links may need recomputing.
     */
    private void markTopoDirty() {
    	changedEvt(MerlinData.TOPOLOGY);
    }

    private static LineSeg3D toLineSeg3D(LineSeg ls) {
        return new LineSeg3D(ls.p1, ls.p2);
    }
    
    /**
     * Scores a pair of room-edge locations against this door's current rooms, edges and the four
     * given points. Lower scores sort first.
     */
    private Comparator<Pair<DoorLoc, DoorLoc>> getDoorLocComparator(final Point3d[] boundary) {
        return new Comparator<Pair<DoorLoc, DoorLoc>>() {

            // Cost is 0 when the location lies on the wanted edge of the wanted room, and 1 on the
            // wanted edge of another room. Otherwise it is 3 minus the overlap span between the
            // location's edge and the side l1-l2, so an overlap from 0.2 to 0.7 costs 2.5. No
            // overlap at all costs Double.MAX_VALUE.
            private double getCost(DoorLoc o, IEgressOccupiable desiredRoom, LineSeg3D desiredEdge, Point3d l1, Point3d l2) {
                if (toLineSeg3D(o.edge).equals(desiredEdge)) {
                    if (o.room == desiredRoom) {
                        return 0;
                    }
                    return 1;
                }
                double offset = 2;
                double[] overlap = Inter3D.lineSeglineSegOverlap(l1, l2, o.edge.p1, o.edge.p2, 1e-9, 1e-12);
                if (overlap == null) {
                    return Double.MAX_VALUE;
                }

                return offset + 1 - (overlap[1] - overlap[0]);
            }
            
            // Either location may match either side, so both assignments are scored and the
            // cheaper one is used.
            private double getCost(Pair<DoorLoc, DoorLoc> o) {
                //either pairing of the locations with the current rooms/edges may fit
                double costa = getCost(o.v1, d_comp1, d_attachedEdge1, boundary[0], boundary[1])
                                    + getCost(o.v2, d_comp2, d_attachedEdge2, boundary[2], boundary[3]);
                double costb = getCost(o.v1, d_comp2, d_attachedEdge2, boundary[2], boundary[3])
                                    + getCost(o.v2, d_comp1, d_attachedEdge1, boundary[0], boundary[1]);
                
                return Math.min(costa, costb);
            }
            
            @Override
            public int compare(Pair<DoorLoc, DoorLoc> o1, Pair<DoorLoc, DoorLoc> o2) {
                
                double cost1 = getCost(o1);
                double cost2 = getCost(o2);                

                // The sign of the difference gives the order. When both pairs sum two MAX_VALUE
                // costs, both are infinite, the difference is NaN, and the cast yields 0, so such
                // pairs compare equal.
                return (int)Math.signum(cost1-cost2);
            }
        };
    }
    
    /**
     * Searches the model for the door that best fits the current boundary. A thin boundary is
     * widened into a flat quad b0,b1,b1,b0 so the corridor search gets four points. A tight
     * corridor search is tried first. A thick door then tries a looser corridor search and
     * side-edge pairings and keeps the result nearest the original quad. As a last resort each
     * side is searched as a thin door, taking the first result that is not internal. Returns null
     * when nothing fits.
     */
    private EgressDoor findDoor() {
        Point3d[] boundary = getBoundary();
        double maxAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
        Point3d[] tboundary = boundary;
        if (boundary.length == 2) {
            tboundary = new Point3d[] { 
                 boundary[0], boundary[1], boundary[1], boundary[0] 
            };
        }
        // The locator options are 1 for an enabled door and 3 otherwise; they go unchanged into
        // the first two corridor searches.
        int findDoorOptions = isEnabled() ? 1 : 3;
        DoorSearchResult bresult = findDoor((MerlinData)getDomain(), tboundary[0], tboundary[1], tboundary[2], tboundary[3], maxAngle, 1e-6, findDoorOptions);
        if (bresult != null) {
            return bresult.toDoor(getName(), d_forceAsExit);
        }
        
        // The current width caps the size of any door that trySideEdge builds.
        double maxWidth = getWidth();
        List<Point3d[]> thinSearches = new ArrayList<Point3d[]>();
        
        if (boundary.length > 2) {
            List<DoorSearchResult> thickSearches = new ArrayList<DoorSearchResult>();
            bresult = findDoor((MerlinData)getDomain(), tboundary[0], tboundary[1], tboundary[2], tboundary[3], maxAngle, 0.01, findDoorOptions);
            if (bresult != null) {
                thickSearches.add(bresult);
            }
            //room1/room2 unknown
            QuadConsumer<Point3d, Point3d, Point3d, Point3d> trySideEdge = (e1p1,e1p2,e2p1,e2p2) -> {
                //pair edges found at e1p2 with edges found at e2p1 and take the first pair forming a door
                Collection<DoorLoc> doorLocs1a = findDoorLocs((MerlinData)getDomain(), e1p2, 1e-6, 1, maxAngle);
                Collection<DoorLoc> doorLocs2b = findDoorLocs((MerlinData)getDomain(), e2p1, 1e-6, 1, maxAngle); 
                if (!doorLocs1a.isEmpty() && !doorLocs2b.isEmpty()) {
                    List<Pair<DoorLoc, DoorLoc>> pairs = new ArrayList<Pair<DoorLoc, DoorLoc>>();
                    for (DoorLoc doorLoc1a : doorLocs1a) {
                        for (DoorLoc doorLoc2b : doorLocs2b) {
                            pairs.add(new Pair(doorLoc1a, doorLoc2b));
                        }
                    }
                    Collections.sort(pairs, getDoorLocComparator(new Point3d[]{e1p1,e1p2,e2p1,e2p2}));
                    for (Pair<DoorLoc, DoorLoc> pair : pairs) {
                        DoorLoc doorLoc1a = pair.v1;
                        DoorLoc doorLoc2b = pair.v2;
                        LineSeg edge1 = doorLoc1a.edge;
                        double t1e1 = doorLoc1a.edget;
                        double t2e1 = Inter3D.nearestTOnLineSeg(edge1.p1, edge1.p2, e1p1);

                        DoorSearchResult result = findBoundaryDoor(doorLoc1a.room, edge1, t1e1, t2e1, doorLoc2b.room, doorLoc2b.edge, maxWidth, maxAngle);
                        if (result != null) {
                            thickSearches.add(result);
                            break;
                        }
                    }
                }                  
            };
            // Trying both orientations lets either attached side serve as the first side of the
            // search, since which room sits on which side is not known here.
            trySideEdge.accept(boundary[0],boundary[1],boundary[2],boundary[3]);
            trySideEdge.accept(boundary[2],boundary[3],boundary[0],boundary[1]);
            if (!thickSearches.isEmpty()) {
                DoorSearchResult result = thickSearches.stream().min(new ThickDoorBoundaryComparator(boundary)).get();
                return result.toDoor(getName(), d_forceAsExit);
            }
            
            //no thick door, try to find a thin door at either side
            thinSearches.add(new Point3d[]{ boundary[1], boundary[0] });
            thinSearches.add(new Point3d[]{ boundary[3], boundary[2] });
        }
        else {
            thinSearches.add(new Point3d[]{ boundary[1], boundary[0] });
        }
        
        EgressDoor foundDoor = null;
        for (Point3d[] search : thinSearches) {
            SearchResult result = findDoor((MerlinData)getDomain(), search[0], search[1], getName(), d_forceAsExit, maxAngle, 1e-6, 1);
            if (result != null && !result.internal) {
                foundDoor = result.door;
                break;
            }
        }
        
        return foundDoor;
    }
    
    /**
     * When no door is found, a door with no rooms but the current geometry is used, which isExit
     * treats as an exit. The state goes through setState(getState()) first because imprintGeometry
     * copies the found door's state. That state otherwise starts open, and the round trip also
     * maps the directions onto the new geometry. Conflicts are then recomputed with edge and
     * manifold both true.
     */
    @Override
    public boolean updateTopo() {
        pauseUpdates();
        EgressDoor foundDoor = findDoor();
        if (foundDoor == null) {
            foundDoor = new EgressDoor(getName(), d_forceAsExit, null, null, d_attachedEdge1, d_attachedEdge2, d_boundary);
        }
        foundDoor.setState(getState());
        imprintGeometry(foundDoor);
        d_conflicts = computeConflicts(true, true);
        resumeUpdates();
        return true;
    }

    /**
     * Returns true whatever the type, so imprintGeometry keeps every room it is offered.
     */
    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
        return true; //always unlimited open spots
    }
    
    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        return new Class[] { IEgressOccupiable.class, EgressDoor.class };
    }

    /**
     * Lists the attached rooms that are not null, then the component of each conflict; a component
     * may appear more than once.
     */
    @Override
    public Collection<? extends IEgressObj> getConnections() {
        List<IEgressObj> conns = new ArrayList<IEgressObj>();
        if (d_comp1 != null) conns.add(d_comp1);
        if (d_comp2 != null) conns.add(d_comp2);
        for (Pair<IEgressComp, ConflictType> overlap : d_conflicts) {
            conns.add(overlap.v1);
        }
        return conns;
    }

    /**
     * Returns a fixed two-element array whose entries can be null for unattached sides.
     */
    @Override
    public IEgressOccupiable[] getConnectedComps() {
        return new IEgressOccupiable[] {
            d_comp1, d_comp2
        };
    }

    /**
     * True when at least one side has no room attached.
     */
    @Override
    public boolean isExit() {
        return d_comp2 == null || d_comp1 == null;
    }
    
    public boolean isThin() {
        return getBoundary().length == 2;
    }
  
    /**
     * Does nothing when the flag is unchanged. When both sides are attached, the second side takes
     * over the first side's edge and room. Either way the topology is marked dirty so the next
     * topology update searches again under the new flag.
     */
    public void setForceAsExit(boolean force) {
    	if (force == d_forceAsExit) {
    		return;
    	}
        d_forceAsExit = force;
        if (d_comp1 != null &&
            d_comp2 != null) {
            //isn't exit. now will be.
            d_attachedEdge2 = d_attachedEdge1;
            d_comp2 = d_comp1;
        }
        
        markTopoDirty();
        changedEvt();
    }
    
    @Override
    public void getConnectors(Collection<? super IEgressConnector> connectors) {
    	connectors.add(this);
    }
    
    /**
     * Wraps getWidth in metres.
     */
    @Override
    public UnitDouble getUDWidth() {
        return new UnitDouble(getWidth(), SI.METER);
    }
    
    /**
     * For a quad the wider of the two attached sides is reported, so sides of 0.9 and 1.1 give
     * 1.1.
     */
    public double getWidth() {
        if (d_boundary.length == 2) {
            return d_boundary[0].distance(d_boundary[1]);
        }

        //door is quad.
        assert d_boundary.length == 4;
        return Math.max(d_boundary[0].distance(d_boundary[1]),
                        d_boundary[2].distance(d_boundary[3]));
    }
	
	/**
	 * Ignores a width equal to the current one or not above zero. Each side is re-spanned about
	 * its current midpoint on its attached edge, and the strut routine rebuilds the boundary from
	 * the four parameters. If that routine returns null, the old boundary stays and no event
	 * fires.
	 */
	public void setWidth(double width) {
		if (getWidth() == width || width <= 0) {
			return;
		}
		
        // Converts the width into a parameter span on the edge and centres it on the projected
        // midpoint of the given points. With an edge of length 4 and a width of 1, the span is
        // 0.25, so a midpoint at t = 0.5 gives 0.375 and 0.625.
        BiFunction<LineSeg3D, Point3d[], double[]> adjustPoints = (edge, points) -> {
            double twidth = width / edge.length();

            //adjust based on midpoint
            double midt = Util3D.tOnLineSeg(edge.p1, edge.p2,
                    Util3D.getMidPoint(points[0], points[1]));
            double loc1 = midt - (twidth * 0.5);
            double loc2 = midt + (twidth * 0.5);

            return new double[] { loc1, loc2 };
        };

        Point3d[] newBoundary = null;

        double[] adjusted1 = adjustPoints.apply(d_attachedEdge1,
                new Point3d[] { d_boundary[0], d_boundary[1] });

        double[] adjusted2;
        // A thin door has only points 0-1, so both edges are re-spanned about that same midpoint.
        if (d_boundary.length == 2) {
        	adjusted2 = adjustPoints.apply(d_attachedEdge2,
        			new Point3d[] { d_boundary[0], d_boundary[1] });
        }
        else {
        	adjusted2 = adjustPoints.apply(d_attachedEdge2,
        			new Point3d[] { d_boundary[2], d_boundary[3] });
        }
        
        newBoundary = StrutUtil.calcStrutBoundaryFull(convert(d_attachedEdge1), //strut util only in lineseg
                                                      convert(d_attachedEdge2),
                                                      adjusted1[0], adjusted1[1],
                                                      adjusted2[0], adjusted2[1]);
        if (newBoundary != null) {
            d_boundary = newBoundary;
            markTopoDirty();
            changedEvt(WIDTH);
        }
    }
    
    public void setWaitTime(IDistributedVal<UnitDouble> waitTime) {
        d_waitTime = waitTime;
    }
    
    @Override
    public IDistributedVal<UnitDouble> getWaitTime() {
    	return d_waitTime;
    }
    
    /**
     * Streams older than VER_0125 held a Boolean on/off variant in d_state and the direction in
     * d_dirVec; they are converted into connector states and the old field cleared. Conflicts are
     * reset because they are transient, and a missing state or wait time gets the same defaults
     * the constructors use.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        
        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0125) && d_state != null) {
            d_state = convertState((IVariant<Boolean>)(IVariant)d_state, d_dirVec);
            d_dirVec = null;
        }
        d_conflicts = Collections.EMPTY_LIST;
        
        if (d_state == null) {
            d_state = new ConstVariant<EgressConnectorState>(EgressConnectorState.CONNECTOR_OPEN);
        }
        if (d_waitTime == null) {
            d_waitTime = new ConstantCurve(new UnitDouble(0, SI.SECOND));
        }
    }
    
    /**
     * A null variant becomes constant open. A true value becomes one-way along dirVec when one was
     * stored, otherwise open, and a false value becomes closed. Each discrete entry keeps its key
     * and only its value is mapped. So an initial true with a stored direction (1,0) and a later
     * false entry become one-way along (1,0) and then closed.
     */
    public static IVariant<EgressConnectorState> convertState(IVariant<Boolean> state, Vector2d dirVec) {
        if (state == null) {
            return new ConstVariant<EgressConnectorState>(EgressConnectorState.CONNECTOR_OPEN);
        }
        
        BiFunction<Boolean, EgressConnectorState, EgressConnectorState> processVal = (value, onewayDir) -> {
            if (value) {
                return onewayDir != null ? onewayDir : EgressConnectorState.CONNECTOR_OPEN;
            }
            else {
                return EgressConnectorState.CONNECTOR_CLOSED;
            }
        };
        EgressConnectorState initDir = dirVec != null ? new EgressConnectorState(false, false, dirVec) : null;
        List<DiscreteVariant.Entry<Boolean>> values = VariantUtil.getDiscreteValues(state, false);
        List<DiscreteVariant.Entry<EgressConnectorState>> newValues = new ArrayList<DiscreteVariant.Entry<EgressConnectorState>>();
        EgressConnectorState initVal = processVal.apply(VariantUtil.getInitialValue(state), initDir);
        for (DiscreteVariant.Entry<Boolean> entry : values) {
            newValues.add(new DiscreteVariant.Entry<EgressConnectorState>(entry.t, processVal.apply(entry.val, initDir)));
        }
        
        return VariantUtil.newVariant(initVal, newValues);
    }
    
    public boolean isWalkable(Point3d p) {
        return false;
    }
    
    /**
     * Collects rooms within searchDist of the point through the locator, then keeps each room edge
     * that getPotentialDoorLocs accepts, in that method's sorted order, dropping the distances.
     */
    private static Collection<DoorLoc> findDoorLocs(MerlinData md, Point3d loc1, double searchDist, int options, double maxEdgeAngle) {
        PointGeomFinder<EgressRoom> finder1 = new PointGeomFinder<EgressRoom>(loc1, searchDist, EgressRoom.class);
        md.geomLocation.getLocator().find(finder1.test, finder1.result, options);

        return theUtil.map(getPotentialDoorLocs(finder1.getResults().keySet(), loc1, searchDist, maxEdgeAngle), entry -> entry.v2);
    }
    
    /**
     * Builds a door from two located points. When both lie on the same edge of the same room, the
     * second room is dropped so the door becomes an exit. The result is never marked internal.
     */
    private static SearchResult doorSearch(DoorLoc doorLoc1, DoorLoc doorLoc2, String name, boolean forceAsExit, double maxEdgeAngle) {
        DoorSearchResult dg = findBoundaryDoor(doorLoc1.room, doorLoc1.edge, doorLoc1.edget, doorLoc2.room, doorLoc2.edge, doorLoc2.edget, maxEdgeAngle);
        if (dg == null) {
            return null;
        }
        IEgressOccupiable room2 = dg.isExit ? null : doorLoc2.room;
        EgressDoor door= new EgressDoor(name, forceAsExit, doorLoc1.room, room2, dg.dg);
        return new SearchResult(false, door);
    }
    
    /**
     * Runs the corridor search over the four points and wraps its geometry as a DoorGeom with no
     * direction and handles enabled. Returns null when no corridor fits.
     */
    public static DoorSearchResult findDoor(MerlinData md, Point3d e1p1, Point3d e1p2, Point3d e2p1, Point3d e2p2, double maxEdgeAngle, double searchTolerance, int options) {
        CorridorUtil.SearchResult result = CorridorUtil.findCorr(md, e1p1, e1p2, e2p1, e2p2, maxEdgeAngle, searchTolerance, options, Predicates.alwaysTrue());
        if (result == null) {
            return null;
        }
        boolean isExit = isExit(result.room1, result.geom.edge1, result.room2, result.geom.edge2);
        DoorGeom dg = new DoorGeom(result.room1, result.room2, result.geom.edge1, result.geom.edge2, result.geom.boundary, null, true);
        return new DoorSearchResult(dg, isExit);
    }
    
    /**
     * A door is an exit only when both sides sit on the same room and the two edges are equal
     * under the equals overload given true.
     */
    private static boolean isExit(IEgressOccupiable room1, LineSeg edge1, IEgressOccupiable room2, LineSeg edge2) {
        return (room1 == room2 && edge1.equals(edge2, true));
    }
    
    public static class DoorSearchResult {
        public final DoorGeom dg;
        public final boolean isExit;

        public DoorSearchResult(DoorGeom dg, boolean isExit) {
            this.dg = dg;
            this.isExit = isExit;
        }
        
        public EgressDoor toDoor(String name, boolean forceAsExit) {
            IEgressOccupiable comp2 = isExit ? null : dg.d_room2;
            return new EgressDoor(name, forceAsExit, dg.d_room1, comp2, dg);
        }
    }
    
    /**
     * Finds edges at each point, tries every pairing with doorSearch, and sorts the thin and thick
     * results separately with the same comparator. Then it compares the best of each. Thick wins
     * only when strictly better, so a tie goes to the thin door. Returns null when either point
     * touches no room edge or no pairing forms a door.
     */
    public static SearchResult findDoor(MerlinData md, Point3d loc1, Point3d loc2, String name, boolean forceAsExit, double maxEdgeAngle, double searchTolerance, int options) {
        double searchDist = searchTolerance; 
        Collection<DoorLoc> doorLocs1 = findDoorLocs(md, loc1, searchDist, options, maxEdgeAngle);
        if (doorLocs1.isEmpty()) {
            return null;
        }
        
        Collection<DoorLoc> doorLocs2 = findDoorLocs(md, loc2, searchDist, options, maxEdgeAngle);
        if (doorLocs2.isEmpty()) {
            return null;
        }

        List<SearchResult> possibleThin = new ArrayList<SearchResult>(doorLocs1.size()*doorLocs2.size());
        List<SearchResult> possibleThick = new ArrayList<SearchResult>(doorLocs1.size()*doorLocs2.size());

        for (DoorLoc doorLoc1 : doorLocs1) {
            for (DoorLoc doorLoc2 : doorLocs2) {
                SearchResult doorSearch = doorSearch(doorLoc1, doorLoc2, name, forceAsExit, maxEdgeAngle);
                if (doorSearch != null && 
                    doorSearch.door.isThin()) {
                    possibleThin.add(doorSearch);
                }
                else if (doorSearch != null &&
                         !doorSearch.door.isThin()) {
                    possibleThick.add(doorSearch);
                }
            }
        }
        
        Collections.sort(possibleThin, getDoorLocComparator(loc1, loc2));      
        Collections.sort(possibleThick, getDoorLocComparator(loc1, loc2));        
        SearchResult bestDoor = null;
        if (!possibleThick.isEmpty() && 
            !possibleThin.isEmpty()) {
            
            int comp = getDoorLocComparator(loc1, loc2).compare(possibleThick.get(0), possibleThin.get(0));
            if (comp < 0) { //thick better
                bestDoor = possibleThick.get(0);
            }
            else {
                bestDoor = possibleThin.get(0);
            }
        }
        if (possibleThick.isEmpty() && !possibleThin.isEmpty()) {
            bestDoor = possibleThin.get(0);
        }
        if (!possibleThick.isEmpty() && possibleThin.isEmpty()) {
            bestDoor = possibleThick.get(0);
        }

        return bestDoor;
    }
    
    /**
     * Ranks door candidates against the two search points. Two thick doors go to compareThick,
     * mixed pairs go to compareThickThin, and for the thin-first case the call is made with the
     * arguments swapped and the result negated. Two thin doors are ordered by cost.
     */
    private static Comparator<SearchResult> getDoorLocComparator(final Point3d loc1, final Point3d loc2) { 
        return new Comparator<SearchResult>() {
            private final String EXIT = "EXIT";
            private final String THIN = "THIN";
            private final String THICK = "THICK";
            
            @Override
            public int compare(SearchResult o1, SearchResult o2) {
                if (!o1.door.isThin() && 
                    !o2.door.isThin()) {
                    
                    return compareThick(o1, o2);
                }
                else if (!o1.door.isThin() &&
                         o2.door.isThin()) {
                    
                    return compareThickThin(o1,o2);
                }
                else if (o1.door.isThin() && 
                         !o2.door.isThin()) {
                    
                    return -1 * compareThickThin(o2, o1);
                }
                
                Pair<Double, String> cost1 = getCost(o1);
                Pair<Double, String> cost2 = getCost(o2);
                
                return compare(cost1, cost2);
            }
            
            // Costs within 1e-6 count as equal. Then an exit ranks after a plain thin door, and a
            // thick door ranks after anything that is not thick. Only after that are the raw costs
            // compared exactly.
            private int compare(Pair<Double, String> cost1, Pair<Double, String> cost2) {
                int comp = theUtil.compare(cost1.v1, cost2.v1, 1e-6);
                if (comp != 0) return comp;
                
                if (cost1.v2.equals(EXIT) && cost2.v2.equals(THIN)) return 1;
                if (cost2.v2.equals(EXIT) && cost1.v2.equals(THIN)) return -1;
                
                if (cost1.v2.equals(THICK) && !cost2.v2.equals(THICK)) return 1;
                if (cost2.v2.equals(THICK) && !cost1.v2.equals(THICK)) return -1;
                
                return Double.compare(cost1.v1, cost2.v1);
            }
            
            private Pair<Double, String> getCost(SearchResult search) {
                EgressDoor door = search.door;
                if (door.isThin()) {
                    return getThinCost(door);
                }
                return getThickCost(door);
            }
            
            // Doubles the endpoint-matching distance and tags the door as exit or thin, so an exit
            // ties with a thin door of equal cost and then loses on the tag.
            private Pair<Double, String> getThinCost(EgressDoor door) {
                return new Pair<Double, String>(2 * getCost(door.d_attachedEdge1, door.d_boundary[0], door.d_boundary[1]),
                                                door.isExit() ? EXIT : THIN);
            }
            
            // Works from squared distances of each search point to each attached edge. When both
            // points lie on edge 1, the cost is 1 plus their squared distances to edge 2, times
            // 10, and the same holds with the edges swapped. Otherwise the endpoint cost is used
            // with a factor of 20 when neither point touches either edge, and 0.5 otherwise. The
            // factor drops to 2 when the points are more than 1.5 times side one's width apart or
            // closer than a quarter of side two's, so points 2.0 apart with width1 1.0 give a
            // factor of 2.
            private Pair<Double, String> getThickCost(EgressDoor door) {
                double cost = 0;
                double multFactor = .5;
                
                double p1e1 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge1.p1, door.d_attachedEdge1.p2, loc1);
                double p1e2 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge2.p1, door.d_attachedEdge2.p2, loc1);

                double p2e1 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge1.p1, door.d_attachedEdge1.p2, loc2);
                double p2e2 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge2.p1, door.d_attachedEdge2.p2, loc2);
                if (p1e1 + p2e1 < 1e-6) {
                    multFactor = 10;
                    cost = 1 + p1e2 + p2e2;
                }
                else if (p1e2 + p2e2 < 1e-6) {
                    multFactor = 10;
                    cost = 1  + p1e1 + p2e1;
                }
                else if (p1e1 > 1e-6 &&
                         p2e1 > 1e-6 &&
                         p1e2 > 1e-6 &&
                         p2e2 > 1e-6) {
                    
                    multFactor = 20;
                }
                // Only the branches that set no cost reach here, since those that do set it to at
                // least 1.
                if (cost == 0) {
                    double width1 = door.d_boundary[0].distance(door.d_boundary[1]);
                    double width2 = door.d_boundary[2].distance(door.d_boundary[3]);
                    cost = getCost(door.d_attachedEdge1, door.d_boundary[0], door.d_boundary[1])
                           + getCost(door.d_attachedEdge2, door.d_boundary[2], door.d_boundary[3]);
                    if (loc1.distance(loc2) > width1 * 1.5 || loc1.distance(loc2) < width2 * .25) multFactor = 2;
                }
                cost *= multFactor;
                return new Pair<Double, String>(cost, THICK);
            }
            
            // Sums the distances from the search points to the door's two ends, trying both
            // pairings and keeping the smaller sum.
            private double getCost(LineSeg3D edge, Point3d p1, Point3d p2) {
                return Math.min(getDist(loc1, p1) + getDist(loc2, p2), getDist(loc2, p1) + getDist(loc1, p2));
            }
            
            private double getDist(Point3d p1, Point3d p2) {
                return p1.distance(p2);
            }
            
            // A door with more search points lying on its edges ranks first, which is why the
            // count comparison is negated; equal counts fall back to cost.
            public int compareThickThin(SearchResult thick, SearchResult thin) { 
                int comp = -1 * Integer.compare(countPointsThick(thick.door), countPointsThin(thin.door));
                if (comp != 0) {
                    return comp;
                }
                return compare(getCost(thick), getCost(thin));
            }
            
            // A thick door with both search points on its edges outranks one without; otherwise
            // cost decides.
            public int compareThick(SearchResult d1, SearchResult d2) {
                int pointsD1 = countPointsThick(d1.door);
                int pointsD2 = countPointsThick(d2.door);
                
                if (pointsD1 == 2 && pointsD2 != 2) return -1;
                if (pointsD1 != 2 && pointsD2 == 2) return 1;
                return compare(getCost(d1), getCost(d2));
            }
            
            private int countPointsThin(EgressDoor door) {
                return sharedPoint(door.d_attachedEdge1, loc1) + sharedPoint(door.d_attachedEdge1, loc2);
            }
            
            // If loc1 lies on edge 1, only loc2 on edge 2 can add a point. Otherwise loc2 on edge
            // 1 counts, and then loc1 on edge 2. So points on opposite edges score 2, while both
            // points on edge 1 score 1.
            private int countPointsThick(EgressDoor door) {
                int pointsOnD1 = 0;
                pointsOnD1 += sharedPoint(door.d_attachedEdge1, loc1);
                if (pointsOnD1 == 1) {
                    pointsOnD1 += sharedPoint(door.d_attachedEdge2, loc2);
                }
                else {
                    pointsOnD1 += sharedPoint(door.d_attachedEdge1, loc2);
                    if (pointsOnD1 == 1) {
                        pointsOnD1 += sharedPoint(door.d_attachedEdge2, loc1);
                    }
                }
                return pointsOnD1;
            }
            
            // A squared distance under 1e-12 means the point is within 1e-6 of the segment.
            private int sharedPoint(LineSeg3D seg, Point3d pt) {
                if (Inter3D.distSqToNearestPtOnLineSeg(seg.p1, seg.p2, pt) < 1e-12) {
                    return 1;
                }
                return 0;
            }
        };
    }

    /**
     * Finds a door for one picked location. The radius is half the largest depth plus a small
     * margin, so a maxDepth of 0.3 searches 0.150001. Boundary doors from edges touching the
     * location are tried first; the list is sorted by distance, so the loop can stop at the first
     * farther edge. Then internal doors inside each nearby room, returned as internal. Then
     * boundary doors from the remaining edges.
     */
    public static SearchResult findDoor(MerlinData md, Point3d location, String name, boolean forceAsExit, double minWidth, double maxWidth, double minDepth, double maxDepth, double maxEdgeAngle, int options) {
        double searchDist = maxDepth * 0.5 + 1e-6; //lowest depth should be incl
        //find all rooms near the location

        PointGeomFinder<EgressRoom> finder = new PointGeomFinder<EgressRoom>(location, searchDist, EgressRoom.class);
        md.geomLocation.getLocator().find(finder.test, finder.result, options);

        if (finder.getResults().isEmpty()) {
            return null;
        }

        List<Pair<DoorDist, DoorLoc>> doorLocs = getPotentialDoorLocs(finder.getResults().keySet(), location, searchDist, maxEdgeAngle);

        //first attempt boundary doors
        for (Pair<DoorDist, DoorLoc> entry : doorLocs) {
            if (entry.v1.d_dist > 1e-6) {
                break; //only edges touching the location
            }
            DoorLoc doorLoc = entry.v2;

            SearchResult result = findDoor(md, doorLoc.room, doorLoc.edge, doorLoc.edget, name, forceAsExit, minWidth, maxWidth, minDepth, maxDepth, maxEdgeAngle, options);
            if (result != null) {
                return result;
            }
        }

        //then local
        for (EgressRoom room : finder.getResults().keySet()) {
            EgressDoor door = findInternalDoor(name, room, location, minWidth, maxWidth, minDepth, maxDepth);
            if (door != null) {
                return new SearchResult(true, door);
            }
        }

        //finally all
        for (Pair<DoorDist, DoorLoc> entry : doorLocs) {
            if (entry.v1.d_dist <= 1e-6) {
                continue; //checked at first attempt
            }
            DoorLoc doorLoc = entry.v2;

            SearchResult result = findDoor(md, doorLoc.room, doorLoc.edge, doorLoc.edget, name, forceAsExit, minWidth, maxWidth, minDepth, maxDepth, maxEdgeAngle, options);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Unless forceAsExit is set, a door joining this edge to a second room is tried first. Failing
     * that, and only when no depth is required, a thin exit door is cut from the edge starting at
     * edgeT and spanning maxWidth. For an edge of length 5 and a maxWidth of 1, that span is 0.2
     * in parameter, and getEdgeSegment enforces minWidth.
     */
    public static SearchResult findDoor(MerlinData md, IEgressOccupiable room, LineSeg edge, double edgeT, String name, boolean forceAsExit, double minWidth, double maxWidth, double minDepth, double maxDepth, double maxEdgeAngle, int options) {
        EgressDoor door = null;
        if (!forceAsExit) {
            door = findBoundaryDoor(md, name, room, edge, edgeT, minWidth, maxWidth, minDepth, maxDepth, maxEdgeAngle, options);
        }

        if (door == null && minDepth == 0) { //simple thin door
            double widtht = maxWidth / edge.length();
            StrutUtil.StrutParam doorParams = StrutUtil.toStrutParam(edge, Geometry.getEdgeSegment(edge, edgeT, edgeT + widtht,
                    0, 1.0, minWidth, true));

            if (doorParams != null) {
                // The same LineSeg3D serves as both attached edges, as a one-sided door needs.
                LineSeg3D ls = convert(edge);
                Point3d[] boundary = StrutUtil.calcStrutBoundary(convert(ls), doorParams);
                door = new EgressDoor(name, forceAsExit, room, null, ls, ls, boundary);
            }
        }

        return door != null ? new SearchResult(false, door) : null;
    }

    /**
     * Returns the nearest accepted edge and its parameter as a two-element array, or null when the
     * room has no edge within distTol.
     */
    public static Object[] getPotentialDoorLoc(IEgressOccupiable room, Point3d loc, double distTol, double maxEdgeAngle) {
        Collection<DoorLoc> doorLocs = theUtil.map(getPotentialDoorLocs(Arrays.asList(room), loc, distTol, maxEdgeAngle), entry -> entry.v2);
        if (doorLocs.isEmpty()) {
            return null;
        }
        DoorLoc doorLoc = doorLocs.iterator().next();
        return new Object[]{ doorLoc.edge, doorLoc.edget };
    }

    /**
     * Returns every edge of the given rooms near loc, paired with its distance, nearest first.
     * Degenerate edges are skipped, as are edges tilted from the z = 0 plane by more than
     * maxAngle. The point is projected onto each edge's line, and a parameter that falls outside
     * the edge beyond the tolerance comes back as NaN, which rejects the edge.
     */
    public static List<Pair<DoorDist, DoorLoc>> getPotentialDoorLocs(Collection<? extends IEgressOccupiable> rooms, Point3d loc, double distTol, double maxAngle) {
        List<Pair<DoorDist, DoorLoc>> locs = new ArrayList<Pair<DoorDist, DoorLoc>>();

        for (IEgressOccupiable room : rooms) {
            IGeom geom = room.getGeom().flatten().getLocalGeom();

            for (LineSeg edge1 : GeomUtil.convertToLineSegs(0, geom)) {
                if (edge1.p1.epsilonEquals(edge1.p2, 1e-6)) {
                    continue;
                }
                Vector3d edgeDir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false);
                double zplaneAngle = Util3D.angleWithPlane(s_doorPlane, edgeDir, 1e-6); //cast edge onto plane
                if (theUtil.gt(zplaneAngle, maxAngle, 1e-6)) {
                    continue;
                }

                double t = Inter3D.nearestTOnLine(edge1.p1, edgeDir, loc);
                t = Util.clampTIfValid(t, 0d, 1d, 1e-6);
                if (Double.isNaN(t)) {
                    continue;
                }
                double dist = Util3D.linePoint(edge1.p1, edgeDir, t).distance(loc);
                if (dist < distTol) {
                    locs.add(new Pair<DoorDist, DoorLoc>(new DoorDist(dist, edge1), new DoorLoc(room, edge1, t)));
                }
            }
        }
        
        // DoorDist ordering puts touching edges first; the first pass in the location-based
        // findDoor relies on this order to stop early.
        Collections.sort(locs, (o1, o2) -> o1.v1.compareTo(o2.v1));


        return locs;
    }
    
    /**
     * Looks inside one room for two parallel walls the location sits between and spans them with a
     * door. Width is the gap between the walls and depth is how far they overlap along the first
     * wall. Both must fall within the given ranges. The door holds the same room on both sides,
     * and its attached edges are the two cross segments.
     */
    public static EgressDoor findInternalDoor(String name, IEgressOccupiable room, Point3d location, double minWidth, double maxWidth, double minDepth, double maxDepth) {
        // Squared radius, so a maxDepth of 0.5 and a maxWidth of 2 give 4.25 and only edges within
        // about 2.06 of the location are paired.
        double searchRadiusSq = maxDepth * maxDepth + maxWidth * maxWidth;

        if (!room.isWalkable(location)) {
            return null;
        }

        IGeom rgeom = room.getGeom().flatten().getLocalGeom();
        List<LineSeg> edges = GeomUtil.convertToLineSegs(0, rgeom);

        for (int m = 0; m < edges.size(); ++m) {
            LineSeg edge1 = edges.get(m);

            double dist = Inter3D.nearestPointOnLineSeg(edge1.p1, edge1.p2, location).distanceSquared(location);
            if (theUtil.gt(dist, searchRadiusSq, 1e-6)) {
                continue; //not within radius 
            }

            Vector3d edge1Dir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false);
            Vector3d edge1DirN = Util3D.normalize(edge1Dir);
            // Starting at m + 1 visits each unordered pair of edges once.
            for (int n = m + 1; n < edges.size(); ++n) {
                LineSeg edge2 = edges.get(n);
                double dist2 = Inter3D.nearestPointOnLineSeg(edge2.p1, edge2.p2, location).distanceSquared(location);
                if (theUtil.gt(dist2, searchRadiusSq, 1e-6)) {
                    continue; //not within radius 
                }

                Vector3d edge2Dir = edge2.getTangent(0, ICurve.Orient.POSITIVE, false);
                if (!Util3D.testParallel(edge1Dir, edge2Dir, 1e-6)) {
                    continue;
                }
                // Crossing the unit vector between the edges' start points with edge 1's
                // direction, then requiring the result to point along +z, accepts only one of the
                // two orderings of a pair. This keeps the quad's winding consistent.
                Vector3d sideVec = Util3D.vectorN(edge2.p1, edge1.p1);
                sideVec.cross(sideVec, edge1DirN);

                if (!Util3D.testSameDir(sideVec, s_doorPlane.getNormal(), 1e-6)) {
                    continue;
                }
                double width = Inter3D.nearestPointOnLine(edge1.p1, edge1Dir, edge2.p1).distance(edge2.p1);
                if (!Util.checkRange(minWidth, maxWidth, width, 1e-6)) {
                    continue;
                }

                //locate edge2 points on edge1
                double t1 = Inter3D.nearestTOnLineSeg(edge1.p1, edge1.p2, edge2.p1);
                double t2 = Inter3D.nearestTOnLineSeg(edge1.p1, edge1.p2, edge2.p2);

                // The two projected parameters are put in order so that t[0] is the low end of
                // edge 2's shadow on edge 1.
                double[] t = Util.rectify(new double[]{t1, t2});
                // A shadow starting at or beyond 1, or ending at or before 0, misses edge 1, so
                // the walls do not face each other.
                if (theUtil.ge(t[0], 1d, 1e-6) ||
                    theUtil.le0(t[1], 1e-6)) {

                    continue; //edges do not overlap
                }

                Point3d p1 = edge1.evaluate(t[0]);
                Point3d p2 = edge1.evaluate(t[1]);

                // Projecting the overlap's ends onto edge 2 gives the far corners, making the quad
                // p1, p1a, p2a, p2.
                Point3d p1a = Inter3D.nearestPointOnLineSeg(edge2.p1, edge2.p2, p1);
                Point3d p2a = Inter3D.nearestPointOnLineSeg(edge2.p1, edge2.p2, p2);

                double depth = p1.distance(p2);
                if (!Util.checkRange(minDepth, maxDepth, depth, 1e-6)) {
                    continue;
                }
                if (!Inter3D.pointInPoly(1e-6, location, new Point3d[]{p1, p1a, p2a, p2})) {
                    continue;
                }

                // Rejects spans whose cross segments would cut through other walls of the room.
                if (linesIntersectBoundary(room, p1, p1a, p2, p2a, edge1, edge2)) {
                    continue;
                }

                LineSeg3D newEdge1 = new LineSeg3D(p1, p1a);
                LineSeg3D newEdge2 = new LineSeg3D(p2, p2a);
                Point3d[] boundary = new Point3d[]{p1, p1a, p2a, p2};

                return new EgressDoor(name, false, room, room, newEdge1, newEdge2, boundary);
            }
        }
        return null;
    }

    /**
     * Reports whether either cross segment crosses a room edge. A crossing counts only when it
     * lies strictly inside both the room edge and the cross segment, so meeting at an endpoint is
     * allowed.
     */
    private static boolean linesIntersectBoundary(IEgressOccupiable comp, Point3d l1a, Point3d l1b, Point3d l2a, Point3d l2b, LineSeg... exclusions) {
        for (LineSeg parm : GeomUtil.convertToLineSegs(0, comp.getGeom().flatten().getLocalGeom())) {
            for (LineSeg excl : exclusions) {
                if (parm.equals(excl, false)) {
                }
            }
            double[] isect = Inter3D.getLineSegLineSegIntersection(parm.p1, parm.p2, l1a, l1b, 1e-6, 1e-6);
            if (isect != null && !theUtil.eq0(isect[0], 1e-6) && !theUtil.eq(isect[0], 1d, 1e-6)) {
                //only crossings in the interior of the line count
                if (isect[1] > 1e-6 && isect[1] < 0.999999) {
                    return true;
                }
            }

            isect = Inter3D.getLineSegLineSegIntersection(parm.p1, parm.p2, l2a, l2b, 1e-6, 1e-6);
            if (isect != null && !theUtil.eq0(isect[0], 1e-6) && !theUtil.eq(isect[0], 1, 1e-6)) {
                if (isect[1] > 1e-6 && isect[1] < 0.999999) {
                    return true;
                }
            }
        }
        return false;
    }
    

    /**
     * internal is true only for doors that findInternalDoor built inside a single room.
     */
    public static class SearchResult {
        public final boolean internal;
        public final EgressDoor door;

        public SearchResult(boolean internal, EgressDoor door) {
            this.internal = internal;
            this.door = door;
        }
    }
    
    /**
     * Finds a door from a point on a room edge to a facing edge in a room touching it, which may
     * be the same room. Each candidate edge is checked for angle, strut fit, minimum widths and,
     * for a quad, depth, where depth is the larger perpendicular distance of the far corners from
     * edge 1's line. Returns null when md is null or no span fits.
     */
    public static EgressDoor findBoundaryDoor(MerlinData md, String name, IEgressOccupiable room, LineSeg edge1, double loct, double minWidth, double maxWidth, double minDepth, double maxDepth, double maxEdgeAngle, int options) {
        if (md == null) {
            return null;
        }
        Vector3d edgeDirN = edge1.getTangent(0, ICurve.Orient.POSITIVE, true);
        Point3d loc = Util3D.linesegPoint(edge1.p1, edge1.p2, loct);
        Collection<? extends IEgressOccupiable> potentialRooms = findTouchingRooms(md, loc, edge1, maxDepth, options);

        List<Pair<Double, DoorGeom>> doors = new ArrayList<Pair<Double, DoorGeom>>();

        // The maximum width becomes a parameter span on edge 1 starting at loct, and
        // getEdgeSegment trims it to the edge while holding minWidth; the boundary is then centred
        // on that span's midpoint.
        double loct2 = loct + maxWidth / edge1.length();
        double[] seg1 = Geometry.getEdgeSegment(edge1, loct, loct2, 0.0, 1.0, minWidth, true); 
        if (seg1 == null) {
            return null;
        }
        double midt1 = (seg1[0] + seg1[1]) * 0.5;
        Vector3d e1dir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false);

        for (IEgressOccupiable room2 : potentialRooms) {
            IGeom geom = room2.getGeom().flatten().getLocalGeom();

            for (LineSeg edge2 : GeomUtil.convertToLineSegs(0, geom)) {
                // Skips the starting edge itself and zero-length edges.
                if ((room == room2 && edge1.equals(edge2, true)) ||
                    theUtil.eq0(edge2.lengthSq(), 1e-9)) { 
                    continue;
                }
                
                double angle = Util3D.lineAngle(edgeDirN, edge2.getTangent(0d, ICurve.Orient.POSITIVE, true));
                if (angle > maxEdgeAngle) {
                    continue;
                }

                // Only whether this returns null is used, as a test that the two edges can carry a
                // door.
                StrutUtil.StrutParam doorParams = StrutUtil.calcStrutParam(edge1, edge2, loct, loct2, minWidth, true);

                if (doorParams == null) {
                    //couldn't find door.
                    continue;
                }

                Point3d[] doorBound = StrutUtil.calcStrutBoundary(edge1, edge2, midt1, maxWidth);
                if (doorBound == null) {
                    continue;
                }

                double width1 = doorBound[0].distance(doorBound[1]);
                if (theUtil.lt(width1, minWidth, 1e-6)) {
                    continue;
                }

                double edgeDist = 0;

                if (doorBound.length == 4) {
                    double width2 = doorBound[2].distance(doorBound[3]);
                    if (theUtil.lt(width2, minWidth, 1e-6)) {
                        continue;
                    }

                    edgeDist = Math.max(Inter3D.distSqToNearestPtOnLine(edge1.p1, e1dir, doorBound[2]), Inter3D.distSqToNearestPtOnLine(edge1.p1, e1dir, doorBound[3]));
                    edgeDist = Math.sqrt(edgeDist);

                    if (!Util.checkRange(minDepth, maxDepth, edgeDist, 1e-6)) {
                        continue;
                    }
                }

                DoorGeom dg = new DoorGeom(room, room2, edge1, edge2, doorBound, null, false);
                doors.add(new Pair<Double, DoorGeom>(edgeDist, dg));
            }
        }
        
        // Doors that contain the starting point come first, and within each group smaller depth
        // comes first, with thin doors at 0.
        Collections.sort(doors, (o1, o2) -> {
            boolean inDoor1 = pointInDoor(loc, o1.v2);
            boolean inDoor2 = pointInDoor(loc, o2.v2);

            // if one is in and other not, return in first
            if (inDoor1 && !inDoor2) {
                return -1;
            }
            if (!inDoor1 && inDoor2) {
                return 1;
            }
            return o1.v1.compareTo(o2.v1);
        });


        //prefer doors that do not overlap their rooms
        Optional<EgressDoor> result = doors.stream().map(pair -> pair.v2).filter((door)-> {
            return !doorOverlapsRooms(door, door.d_room1, door.d_room2);
        }).findFirst().map((dg) -> new EgressDoor(name, false, dg.d_room1, dg.d_room2, dg));
        
        if (result.isPresent()) {
            return result.get();
        }
        
        if (!doors.isEmpty()) {
            DoorGeom door = doors.iterator().next().v2;
            return new EgressDoor(name, false, door.d_room1, door.d_room2, door);
        }
        return null;
    }
    
    /**
     * A thin door checks that the point projects between its ends along edge 1. A quad is split
     * into triangles 0-1-2 and 0-2-3, each tested in x-y only, so height is ignored.
     */
    private static boolean pointInDoor(Point3d p, DoorGeom dg) {
        if (dg.d_boundary.length == 2) { //thin door
            return isBetweenEndpoints(dg.d_attachedEdge1, dg.d_boundary[0], dg.d_boundary[1], p);
        }

        ToDoubleFunction<Point3d> x = (p3d) -> p3d.x;
        ToDoubleFunction<Point3d> y = (p3d) -> p3d.y;
        return Inter2D.pointInConvexPoly(1e-6, x, y, p.x, p.y, new Point3d[]{dg.d_boundary[0], dg.d_boundary[1], dg.d_boundary[2]})
                || Inter2D.pointInConvexPoly(1e-6, x, y, p.x, p.y, new Point3d[]{dg.d_boundary[0], dg.d_boundary[2], dg.d_boundary[3]});
    }
    
    /**
     * Distance from the line is not checked, only where the point projects. The projection must
     * fall within the edge, then between the parameters of p1e and p2e, which are swapped into
     * ascending order first.
     */
    private static boolean isBetweenEndpoints(LineSeg edge, Point3d p1e, Point3d p2e, Point3d p) {
        Vector3d edir = edge.getTangent(0, ICurve.Orient.POSITIVE, false);
        double neart = Inter3D.nearestTOnLine(edge.p1, edir, p);
        if (Double.isNaN(Util.clampTIfValid(neart, 0, 1, 1e-6))) {
            return false;
        }

        //now the point is on the lineseg, check if between p1e and p2e
        double t1e = Util3D.tOnLine(edge.p1, edir, p1e);
        double t2e = Util3D.tOnLine(edge.p1, edir, p2e);
        if (t2e < t1e) {
            double t = t2e;
            t2e = t1e;
            t1e = t;
        }
        return !Double.isNaN(Util.clampTIfValid(neart, t1e, t2e, 1e-6));
    }

    private static String format(LineSeg ls) {
        return String.format("LineSeg: %s -> %s", ls.p1, ls.p2);
    }

    /**
     * Orders candidate edges nearest first, then longer first, then positive-pointing first.
     * Distances within 1e-6 count as equal.
     */
    private static class DoorDist implements Comparable<DoorDist> {
        private final double d_dist;
        private final LineSeg d_edge;
        private final boolean d_dirPos; 

        public DoorDist(double dist, LineSeg edge) {
            d_dist = dist;
            d_edge = edge;
            // The first nonzero of the direction's x, y and z components decides the sign, so a
            // direction (0,-1,0) counts as negative.
            Vector3d dir = d_edge.getTangent(0, ICurve.Orient.POSITIVE, false);
            double dot = dir.dot(s_xDir);
            if (dot == 0) {
                dot = dir.dot(s_yDir);
                if (dot == 0) {
                    dot = dir.dot(s_zDir);
                }
            }
            
            d_dirPos = dot > 0;
        }

        @Override
        public int compareTo(DoorDist o) {
            int comp = theUtil.compare(d_dist, o.d_dist, 1e-6);
            if (comp != 0) {
                return comp;
            }

            //reverse so wider edges are first
            comp = Double.compare(o.d_edge.lengthSq(), d_edge.lengthSq());
            if (comp != 0) {
                return comp;
            }

            if (d_dirPos != o.d_dirPos) {
                return d_dirPos ? -1 : 1; //positive direction first
            }

            return 0;
        }
    }
    
    /**
     * A room, one of its edges, and the parameter on that edge nearest the searched point.
     */
    private static class DoorLoc {
        public final IEgressOccupiable room;
        public final LineSeg edge;
        public final double edget;
        
        public DoorLoc(IEgressOccupiable room, LineSeg edge, double edget) {
            this.room = room;
            this.edge = edge;
            this.edget = edget;
        }
    }
    
    /**
     * Maps each located point onto the other edge, so both sides get two parameters; a point with
     * no counterpart returns null. After clamping to [0,1], the wider span is trimmed at one end
     * to match the narrower. With width1 = 1, width2 = 1.5 and an edge 2 of length 5, t1e2 moves
     * up by 0.1.
     */
    private static DoorSearchResult findBoundaryDoor(IEgressOccupiable room1, LineSeg edge1, double t1e1, IEgressOccupiable room2, LineSeg edge2, double t2e2, double maxEdgeAngle) {
        Point3d p2e2 = edge2.evaluate(t2e2);
        double t2e1 = StrutUtil.getCorrespondingT(edge2, edge1, p2e2);
        if (Double.isNaN(t2e1)) {
            return null;
        }

        Point3d p1e1 = edge1.evaluate(t1e1);
        double t1e2 = StrutUtil.getCorrespondingT(edge1, edge2, p1e1);
        if (Double.isNaN(t1e2)) {
            return null;
        }
        
        t1e1 = Util.clampT(t1e1, 0, 1);
        t2e1 = Util.clampT(t2e1, 0, 1);
        t1e2 = Util.clampT(t1e2, 0, 1);
        t2e2 = Util.clampT(t2e2, 0, 1);
        
        double width1 = (t2e1-t1e1) * edge1.length();
        double width2 = (t2e2-t1e2) * edge2.length();
        if (Math.abs(width1) <= Math.abs(width2)) {
            double diff = Math.signum(width2) * (Math.abs(width2) - Math.abs(width1));
            t1e2 = t1e2 + diff / edge2.length();
        }
        else {
            double diff = Math.signum(width1) * (Math.abs(width1) - Math.abs(width2)); 
            t2e1 = t2e1 - diff / edge1.length();
        }
        
        
        return findBoundaryDoor(room1, edge1, t1e1, t2e1, room2, edge2, t1e2, t2e2, maxEdgeAngle);
    }

    /**
     * Lets the corridor search build the boundary between the given span on edge 1 and edge 2,
     * limited by maxWidth, and flags the result as an exit when both sides are the same edge of
     * the same room.
     */
    private static DoorSearchResult findBoundaryDoor(IEgressOccupiable room1, LineSeg edge1, double t1e1, double t2e1, IEgressOccupiable room2, LineSeg edge2, double maxWidth, double maxEdgeAngle) {
        EgressCorridor.CorridorGeom cg = CorridorUtil.findBoundaryCorr(room1, edge1, t1e1, t2e1, room2, edge2, null, null, maxWidth, maxEdgeAngle, true);
        if (cg == null) {
            return null;
        }
        
        Point3d[] doorBound = cg.boundary;

        boolean isExit = isExit(room1, edge1, room2, edge2);
        DoorGeom door = new DoorGeom(room1, room2, edge1, edge2, doorBound, null, false);
        return new DoorSearchResult(door, isExit);
    }

    /**
     * Rejects edges more than maxEdgeAngle apart, then builds the boundary from all four
     * parameters; the strut routine returns null when they cannot form a door.
     */
    private static DoorSearchResult findBoundaryDoor(IEgressOccupiable room1, LineSeg edge1, double t1e1, double t2e1, IEgressOccupiable room2, LineSeg edge2, double t1e2, double t2e2, double maxEdgeAngle) {
        Vector3d edgeDirN1 = edge1.getTangent(0, ICurve.Orient.POSITIVE, true);
        Vector3d edgeDirN2 = edge2.getTangent(0, ICurve.Orient.POSITIVE, true);
        double angle = Util3D.lineAngle(edgeDirN1, edgeDirN2);
        if (angle > maxEdgeAngle) {
            return null;
        }
        Point3d[] doorBound = StrutUtil.calcStrutBoundaryFull(edge1, edge2, t1e1, t2e1, t1e2, t2e2);
        if (doorBound == null) {
            return null;
        }

        boolean isExit = isExit(room1, edge1, room2, edge2);
        DoorGeom door = new DoorGeom(room1, room2, edge1, edge2, doorBound, null, false);
        return new DoorSearchResult(door, isExit);
    }
    
    /**
     * The second room is tested only when it differs from the first.
     */
    private static boolean doorOverlapsRooms(DoorGeom door, IEgressOccupiable room1, IEgressOccupiable room2) {
        if (doorOverlapsRoom(door, room1)) {
            return true;
        }
        if (room2 != room1 && doorOverlapsRoom(door, room2)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Tags the door's faces with group Integer.MAX_VALUE and merges them into a clone of the
     * room's model. Any merged face that carries that tag and some other group marks an overlap.
     * Working on clones leaves the room's model as it was.
     */
    private static boolean doorOverlapsRoom(DoorGeom door, IEgressOccupiable room) {
        if (room == null) {
            return false;
        }
        Model shape = door.asModel();

        if (shape.getFaces().isEmpty()) {
            return false;
        }

        shape = (Model)shape.clone();
        int[] id = new int[]{Integer.MAX_VALUE};
        for (Face face : shape.getFaces()) {
            face.groups = id;
        }

        Model roomGeom = (Model)room.getModel().clone();
        roomGeom.merge(shape);
        for (Face face : roomGeom.getFaces()) {
            if (face.partOfGroup(Integer.MAX_VALUE)) {
                if (face.groups.length > 1) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Builds a thin box across the edge through searchLoc, reaching searchDist plus 1e-6 to each
     * side in x-y, and collects every room it touches; the identity set lists each room once. For
     * searchLoc at the origin, an edge along +x and a searchDist of 0.5, the box spans y from
     * about -0.501 to 0.501 and 0.001 either way in x and z.
     */
    private static Collection<? extends IEgressOccupiable> findTouchingRooms(MerlinData md, Point3d searchLoc, LineSeg edge, double searchDist, int options) {
        //look for any room touching, including internal
        Set<EgressRoom> potentialRooms = new LinkedIdentityHashSet();
        Vector3d edgeDirN = edge.getTangent(0, ICurve.Orient.POSITIVE, true);
        Vector3d searchTan = Util3D.cross(edgeDirN, s_doorPlane.getNormal());
        searchTan.normalize();
        Vector3d searchAdder = Util3D.scale(searchTan, searchDist+1e-6);
        Point3d searchL1 = Util3D.sub(searchLoc, searchAdder);
        Point3d searchL2 = Util3D.add(searchLoc, searchAdder);
        Rectifier.rectify(searchL1, searchL2);
        // Padding every axis keeps the box from having zero size in any direction.
        searchL1.x -= .001;
        searchL2.x += .001;
        searchL1.y -= .001;
        searchL2.y += .001;
        searchL1.z -= .001;
        searchL2.z += .001;
        AABox searchBox = new AABox(searchL1, searchL2);
        Box3d box = new Box3d(searchBox);
        md.geomLocation.getLocator().find(box, new CollResult(potentialRooms, EgressRoom.class), options);
        return potentialRooms;
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getDoorGeom());
    }

    /**
     * Builds a fresh DoorGeom on each call, sharing the boundary array and carrying the current
     * rooms and the direction from the state's initial value.
     */
    public DoorGeom getDoorGeom() {
        return new DoorGeom(d_comp1, d_comp2, convert(d_attachedEdge1), convert(d_attachedEdge2), d_boundary,
                            getDirectionVec(), getModificationsAllowed());
    }

    @Override
    public void setGeom(IGeomNode node) {
        IGeom geom = node.flatten().getLocalGeom();
        if (!(geom instanceof DoorGeom)) {
            return;
        }
        setGeom((DoorGeom)geom, true);
    }

    /**
     * Takes edges, boundary and direction from the geometry but not its rooms; setDirectionVec may
     * fire its own change event before the one at the end.
     */
    public void setGeom(DoorGeom geom, boolean markTopoDirty) {
        d_attachedEdge1 = convert(geom.d_attachedEdge1);
        d_attachedEdge2 = convert(geom.d_attachedEdge2);
        d_boundary = geom.d_boundary;
        setDirectionVec(geom.d_dirVec);
        if (markTopoDirty) {
            markTopoDirty();
        }
        changedEvt();
    }

    /**
     * Returns empty geometry for display props that are not Merlin props, and for a door with no
     * primitives. The door is lifted 0.001 in z so it draws above the floor. Each propsSrc.add
     * call styles a count of primitives, added in the same order as the geometry is grouped. A
     * thin door is one line. A quad gets faces, its free sides, its two attached sides styled as
     * thin doors, and, for a one-way door, a direction marker.
     */
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps dprops) {
        if (!(dprops instanceof IMerlinDispProps)) {
            return DisplayGeom.EMPTY;
        }
        IMerlinDispProps props = (IMerlinDispProps)dprops;
        DoorGeom dgeom = getDoorGeom();
        IGeom geom = dgeom;
        if (geom.getNumPrims(7) == 0) {
            return DisplayGeom.EMPTY;
        }

        //lift slightly so the door draws above the floor
        ITransform xform = TransformUtil.translate(0, 0, 0.001);
        TransformInfo ti = xform.getInfo();
        geom = geom.transform(ti, 0);
        List<IGeom> geoms = new ArrayList<IGeom>();
        geoms.add(geom);
        if (geom.equals(EmptyGeom.INSTANCE)) {
            return DisplayGeom.EMPTY;
        }

        int numFaces = geom.getNumPrims(1);
        int numCurves = geom.getNumPrims(2);
        PropsBuilder propsSrc = new PropsBuilder();
        if (numFaces == 0) {
            assert numCurves == 1;
            IMerlinDispProps.EgressType type = isExit() ? IMerlinDispProps.EgressType.EXIT_DOOR
                                                        : IMerlinDispProps.EgressType.THIN_DOOR;
            IPrimProps eprops = props.getEdgeProps(this, type, getColor(), getOpacity());
            propsSrc.add(eprops, 1);
        }
        else {
            IMerlinDispProps.EgressType type = isExit() ? IMerlinDispProps.EgressType.EXIT_DOOR
                                                        : IMerlinDispProps.EgressType.THICK_DOOR;
            IPrimProps fprops = props.getFaceProps(this, type, getColor(), getOpacity());
            IPrimProps beprops = props.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, getColor(), getOpacity());
            propsSrc.add(fprops, numFaces);
            propsSrc.add(beprops, numCurves);

            //attached sides drawn as thin doors
            IMerlinDispProps.EgressType thinType = isExit() ? IMerlinDispProps.EgressType.EXIT_DOOR
                                                            : IMerlinDispProps.EgressType.THIN_DOOR;
            Point3d[] boundary = dgeom.getBoundary();
            IPrimProps deprops = props.getEdgeProps(this, thinType, getColor(), getOpacity());
            geoms.add(new LineSeg(boundary[0], boundary[1]).transform(ti, 0));
            geoms.add(new LineSeg(boundary[2], boundary[3]).transform(ti, 0));
            propsSrc.add(deprops, 2);
        }

        Vector2d dirVec = getDirectionVec();
        if (dirVec != null) {
            IGeom dirGeom = EgressDoorDir.generateDisplayGeom(this, props, dirVec, dgeom.getBoundary(), d_comp1, d_comp2, propsSrc);
            if (dirGeom != null) {
                geoms.add(dirGeom);
            }
        }

        geom = GeomUtil.group(geoms);
        return new DisplayGeom(GeomNodeUtil.newNode(geom), propsSrc.finalizeProps());
    }

    /**
     * A quad between two different rooms becomes the side facing whichever room yields no extra
     * geometry. Otherwise it becomes the line between the midpoints of sides 1-2 and 3-0, which
     * runs from one attached side to the other through the middle of the door.
     */
    private Point3d[] getInfernoDoorVerts() {
        Point3d[] boundary = getDoorGeom().getBoundary();
        if (boundary.length == 4) {
            if (d_comp1 != null && d_comp2 != null && d_comp1 != d_comp2) {
                EgressRoom extraGeom1 = getExtraGeom(d_comp1);
                EgressRoom extraGeom2 = getExtraGeom(d_comp2);
                if (extraGeom1 == null) {
                    return new Point3d[] { boundary[0], boundary[1] };
                }
                if (extraGeom2 == null) {
                    return new Point3d[] { boundary[2], boundary[3] };
                }
            }

            //line through the middle of the thick door
            Point3d mid1 = Util3D.getMidPoint(boundary[1], boundary[2]);
            Point3d mid2 = Util3D.getMidPoint(boundary[3], boundary[0]);
            boundary = new Point3d[] { mid1, mid2 };
        }
        return boundary;
    }

    @Override
    public void getInfernoGeom(List<InfernoGeom> geoms) {
        Point3d[] boundary = getInfernoDoorVerts();
        LineSeg ls = new LineSeg(boundary[0], boundary[1]);
        InfernoType type = isExit() ? InfernoType.EXIT_DOOR : InfernoType.INTERNAL_DOOR;
        geoms.add(new InfernoGeom(this, type, ls));
    }

    /**
     * For a quad, builds a temporary room covering the part of the door on the given room's side.
     * The quad is split across its middle, or used whole when both sides hold the same room. For
     * the first room the whole quad is tried after its half. Faces are turned to face +z, and the
     * first attempt that yields faces is returned. A thin door, or one with no faces, gives null.
     */
    @Override
    public EgressRoom getExtraGeom(IEgressOccupiable connectedObj) {
        Point3d[] boundary = getDoorGeom().getBoundary();
        if (boundary.length == 2) {
            return null;
        }
        assert connectedObj == d_comp1 || connectedObj == d_comp2;

        List<Point3d[]> boundaryAttempts = new ArrayList<Point3d[]>();
        if (d_comp1 != d_comp2) {
            //half of the door belongs to each room
            Point3d mid1 = Util3D.getMidPoint(boundary[1], boundary[2]);
            Point3d mid2 = Util3D.getMidPoint(boundary[3], boundary[0]);
            if (connectedObj == d_comp1) {
                boundaryAttempts.add(new Point3d[] { boundary[0], boundary[1], mid1, mid2 });
            }
            else {
                boundaryAttempts.add(new Point3d[] { mid2, mid1, boundary[2], boundary[3] });
            }
            if (connectedObj == d_comp1) {
                boundaryAttempts.add(boundary);
            }
        }
        else {
            boundaryAttempts.add(boundary);
        }

        for (Point3d[] bnd : boundaryAttempts) {
            IGeom extraGeom = DoorGeom.getGeom(bnd, false);
            Model model = new Model();
            for (IFace face : GeomUtil.explode(extraGeom, IFace.class)) {
                merlin.geom.GeomUtil.addFaceToModel(face, model, 0, 0, 0);
            }
            for (ICurve curve : GeomUtil.explode(extraGeom, ICurve.class)) {
                merlin.geom.GeomUtil.addCurveToModel(curve, model, 1, 0);
            }
            for (Face face : model.getFaces()) {
                Vector3d normal = face.plane.getNormal();
                if (normal.z < 0) {
                    face.flipOrient();
                }
            }
            EgressRoom room = new EgressRoom("", model);
            if (!room.getModel().getFaces().isEmpty()) {
                return room;
            }
        }
        return null;
    }

    /**
     * Every property is also handed to the parent after any door-specific setter runs.
     */
    @Override
    public <T> void setProperty(Object prop, T val) {
        if (prop == WIDTH) {
            setWidth((Double)val);
        }
        else if (prop == TRAVEL_DIR) {
            setDirection((EgressDoorDir)val);
        }
        else if (prop == FLOWRATE) {
            setFlowrate((IEgressFlowrate)val);
        }
        else if (prop == STATE) {
            setState((IVariant)val);
        }
        else if (prop == WAIT_TIME) {
            setWaitTime((IDistributedVal)val);
        }
        super.setProperty(prop, val);
    }

    @Override
    public Object getProperty(Object prop) {
        if (prop == WIDTH) {
            return getWidth();
        }
        if (prop == TRAVEL_DIR) {
            return getDirection();
        }
        if (prop == FLOWRATE) {
            return getFlowrate();
        }
        if (prop == STATE) {
            return getState();
        }
        if (prop == WAIT_TIME) {
            return getWaitTime();
        }
        return super.getProperty(prop);
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        return PROP_TYPES;
    }

    public boolean getModificationsAllowed() {
        return true;
    }

    private static LineSeg3D convert(LineSeg ls) {
        return new LineSeg3D(ls.p1, ls.p2);
    }

    private static LineSeg convert(LineSeg3D ls) {
        return new LineSeg(ls.p1, ls.p2);
    }

    /**
     * Gathers every object in the model that refers to this door and keeps those that are occupant
     * sources, de-duplicated in the order found.
     */
    @Override
    public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData md) {
        Collection<AMerlinObj> allReferences = new ArrayList<AMerlinObj>();
        Dependencies.getObjReferences(md, o -> o == this, (source, target) -> allReferences.add((AMerlinObj)source));
        IFilteredCollection<OccSourceObj> occSources = theUtil.filter(allReferences, OccSourceObj.class);
        return new LinkedHashSet<AMerlinObj>(occSources);
    }

    //throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    /**
     * Value form of a door's geometry, with fields that are fixed after construction. The built
     * primitives are made lazily and cached, once in display form and once in selectable form.
     */
    public static class DoorGeom implements IGeom, IManipulatable { 

        public final IEgressOccupiable d_room1;
        public final IEgressOccupiable d_room2;
        public final LineSeg d_attachedEdge1;
        public final LineSeg d_attachedEdge2;
        public final boolean d_allowManip;
        public final Vector2d d_dirVec;
        public final Point3d[] d_boundary;
        
        /**
         * Built on first use by getGeom; it stays valid because the fields it is built from never
         * change.
         */
        private IGeom d_geom;
        private IGeom d_selectableGeom;
        
        public DoorGeom(IEgressOccupiable room1, IEgressOccupiable room2, LineSeg edge1, LineSeg edge2, Point3d[] boundary, Vector2d dirVec, boolean allowManip) {
            d_room1 = room1;
            d_room2 = room2;
            d_attachedEdge1 = edge1;
            d_attachedEdge2 = edge2;
            d_boundary = boundary;
            d_dirVec = dirVec;
            d_allowManip = allowManip;
        }
        
        /**
         * Aligns the direction against the door line the same way as adjustForDoor, and returns
         * this same object when the aligned vector equals the current one.
         */
        public DoorGeom setDirection(Vector2d dirVec) {
            Vector2d vec = null;
            if (dirVec != null) {
                Point3d[] boundary = getBoundary();
                LineSeg doorDir = boundary.length == 2 ? new LineSeg(boundary[0], boundary[1])
                                                       : new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]), 
                                                                     Util3D.getMidPoint(boundary[1], boundary[2]));
                vec = EgressDoorDir.adjustForDoor(dirVec, doorDir);
            }
            if (theUtil.equal(vec, d_dirVec)) {
                return this;
            }
            return new DoorGeom(d_room1, d_room2, d_attachedEdge1, d_attachedEdge2, d_boundary, vec, d_allowManip);
        }
        
        public boolean isValid() {
            return getBoundary() != null;
        }
        
        public boolean isThin() {
            return getBoundary().length == 2;
        }
        
        public boolean isAxisAlignedBlock(TransformInfo parentXform) {
            return false; //doors can be rotated
        }

        @Override
        public boolean isShell() {
            return true;
        }

        /**
         * Replaces points with shared instances from the optimizer. Returns this when nothing
         * changed, and keeps the original array whenever the new points are equal to it.
         */
        @Override
        public IGeom optimize(IPointOptimizer pointOptimizer) {
            LineSeg e1 = d_attachedEdge1.optimize(pointOptimizer);
            LineSeg e2 = d_attachedEdge2.optimize(pointOptimizer);
            Point3d[] boundary = new Point3d[d_boundary.length];
            for (int m = 0; m < d_boundary.length; ++m) {
                boundary[m] = (Point3d)pointOptimizer.getExisting(d_boundary[m]);
            }
            
            boolean bEquals = Arrays.equals(boundary, d_boundary);
            if (bEquals) {
                boundary = d_boundary;
            }
            if (e1 == d_attachedEdge1 &&
                e2 == d_attachedEdge2 &&
                bEquals) {
                return this;
            }
            
            return new DoorGeom(d_room1, d_room2, e1, e2, boundary, d_dirVec, d_allowManip);
        }

        @Override
        public int getNumPrims(int types) {
            return getGeom(false).getNumPrims(types);
        }

        public boolean canExplode() {
            return true;
        }
        
        public Collection<IGeom> explode(Collection<IGeom> prims) {
            prims.add(getGeom(false));
            return prims;
        }

        @Override
        public AABox getBoundingBox(AABox aabb) {
            return getGeom(false).getBoundingBox(aabb);
        }

        public IDOF getDOF() {
            return IDOF.INVERTIBLE;
        }

        public IDOF getRetainingDOF() {
            return IDOF.INVERTIBLE;
        }

        /**
         * Transforms the edges, direction and boundary points, then rebuilds the boundary from the
         * points' parameters on the transformed edges so it stays consistent with them. A thin
         * door uses both points on both edges. An impossible rebuild gives EmptyGeom. The result
         * carries no rooms.
         */
        @Override
        public IGeom transform(TransformInfo ti, int options) {
            if (ti.isIdentity()) {
                return this;
            }
            
            Matrix4d xform = ti.getMatrix();
            LineSeg e1 = new LineSeg(Util3D.xform(xform, d_attachedEdge1.p1), Util3D.xform(xform, d_attachedEdge1.p2));
            LineSeg e2 = new LineSeg(Util3D.xform(xform, d_attachedEdge2.p1), Util3D.xform(xform, d_attachedEdge2.p2));
            Vector2d newOWVec = d_dirVec != null ? merlin.geom.GeomUtil.to2d(Util3D.xform(xform, merlin.geom.GeomUtil.to3d(d_dirVec, false)), true) : null;
            Point3d[] boundary = new Point3d[d_boundary.length];
            for (int m = 0; m < d_boundary.length; ++m) {
                boundary[m] = Util3D.xform(xform, d_boundary[m]);
            }
            
            LineSeg fe1 = e1;
            LineSeg fe2 = e2;
            ToDoubleFunction<Point3d> e1t = (p) -> Util3D.tOnLineSeg(fe1.p1, fe1.p2, p);
            ToDoubleFunction<Point3d> e2t = (p) -> Util3D.tOnLineSeg(fe2.p1, fe2.p2, p);

            if (boundary.length == 2) {
                boundary = StrutUtil.calcStrutBoundaryFull(e1, e2, 
                        e1t.applyAsDouble(boundary[0]), e1t.applyAsDouble(boundary[1]),
                        e2t.applyAsDouble(boundary[0]), e2t.applyAsDouble(boundary[1]));
            }
            else {
                boundary = StrutUtil.calcStrutBoundaryFull(e1, e2, e1t.applyAsDouble(boundary[0]), e1t.applyAsDouble(boundary[1]),
                                                           e2t.applyAsDouble(boundary[2]), e2t.applyAsDouble(boundary[3]));
            }
            
            if (boundary == null) {
                return EmptyGeom.INSTANCE;
            }
            
            // When the quad's normal points below the plane, as after a mirroring transform, both
            // edges and the boundary order are reversed so the quad faces +z again.
            if (boundary.length > 2) {
                Vector3d v1 = Util3D.vector(boundary[0], boundary[1]);
                Vector3d v2 = Util3D.vector(boundary[0], boundary[2]);
                Vector3d normal = Util3D.cross(v1 ,v2);
                normal.normalize();
                
                double zdot = normal.dot(s_zDir);
                if (theUtil.lt0(zdot, 1e-6)) { //keep the boundary facing +z
                    e1 = new LineSeg(e1.p2, e1.p1);
                    e2 = new LineSeg(e2.p2, e2.p1);
                    theUtil.reverse(boundary);
                }
            }
            
            return new DoorGeom(null, null, e1, e2, boundary, newOWVec, d_allowManip);
        }

        /**
         * Picking and searching use the selectable form, whose outline is one closed polyline.
         */
        @Override
        public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelledException {
            getGeom(true).pickBox(source, filter, region, isects);
        }

        @Override
        public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
            getGeom(true).pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
        }

        @Override
        public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
            getGeom(true).find(test, result);
        }

        @Override
        public void getAll(IResult<? super IPrimitive> result) {
            getGeom(true).getAll(result);
        }
        
        /**
         * Each form is built once per DoorGeom and then reused.
         */
        private IGeom getGeom(boolean selectable) {
            if (selectable) {
                if (d_selectableGeom == null) {
                    d_selectableGeom = getGeomUncached(true);
                }
                return d_selectableGeom;
            }
            else {
                if (d_geom == null) {
                    d_geom = getGeomUncached(false);
                }
                return d_geom;
            }
        }
        
        private IGeom getGeomUncached(boolean selectable) {
            return getGeom(getBoundary(), selectable);
        }
        
        /**
         * A null boundary prints an error and yields EmptyGeom, and a thin boundary yields one
         * segment. A quad is added as is when its points are coplanar, or triangulated otherwise.
         * The display form adds only the free sides 1-2 and 3-0, while the selectable form adds a
         * closed outline through all four corners.
         */
        public static IGeom getGeom(Point3d[] boundary, boolean selectable) {
            if (boundary == null) {
                System.err.println("[EgressDoor.getDisplayGeom()] getBoundary() is null");
                return EmptyGeom.INSTANCE;
            }
            if (boundary.length == 2) {
                return new LineSeg(boundary[0], boundary[1]);
            }

            ArrayList<IGeom> geom = new ArrayList<IGeom>(3);
            Quad q = new Quad(boundary[0], boundary[1], boundary[2], boundary[3]);
            if (Util3D.areCoplanar(1e-12, boundary)) {
                geom.add(q);
            }
            else {
                geom.add(q.triangulate(0.0));
            }

            if (!selectable) {
                geom.add(new LineSeg(boundary[1], boundary[2]));
                geom.add(new LineSeg(boundary[3], boundary[0]));
            }
            else {
                geom.add(new PolyLine(new Point3d[]{boundary[0],boundary[1],boundary[2],boundary[3],boundary[0]}));
            }
            
            return new GeomGroup(geom);
        }
        
        public Point3d[] getBoundary() {
            return d_boundary;
        }
        
        /**
         * Copies the display form's faces and curves into a new Model, as used by the overlap
         * test.
         */
        public Model asModel() {
            IGeom geom = getGeom(false);
            Model model = new Model();
            
            for (IFace face : GeomUtil.explode(geom, IFace.class)) {
                merlin.geom.GeomUtil.addFaceToModel(face, model, 0, 0, 0);
            }
            
            for (ICurve curve : GeomUtil.explode(geom, ICurve.class)) {
                merlin.geom.GeomUtil.addCurveToModel(curve, model, 1, 0);
            }
            
            return model;
        }
        
        /**
         * Copies the array but shares the point objects.
         */
        private Point3d[] copyBoundary() {
            Point3d[] boundary = new Point3d[d_boundary.length];
            for (int m = 0; m < boundary.length; ++m) {
                boundary[m] = d_boundary[m];
            }
            return boundary;
        }
        
        /**
         * Swaps the two attached sides: points 2-3 become 0-1 and the reverse, with rooms and
         * edges swapped to match. A thin door is returned unchanged and a missing boundary gives
         * null.
         */
        protected DoorGeom reverseDoor() {
            DoorGeom door = this;
            Point3d[] doorPoints = door.getBoundary();

            if (doorPoints == null) {
                return null;
            }

            if (doorPoints.length == 2) {
                return door;
            }

            // quad case. swap the two attached sides.
            Point3d[] boundary = new Point3d[d_boundary.length];
            
            boundary[0] = d_boundary[2];
            boundary[1] = d_boundary[3];
            
            boundary[2] = d_boundary[0];
            boundary[3] = d_boundary[1];

            return new DoorGeom(door.d_room2, door.d_room1, door.d_attachedEdge2, door.d_attachedEdge1, boundary, door.d_dirVec, door.d_allowManip);
        }
        
        /**
         * Returns no handles when manipulation is not allowed. Otherwise one room handle and two
         * endpoint handles go on the first side, and a thick door gets the same three on its
         * second side.
         */
        public Collection<? extends IHandle> generateManipHandles() {
            if (!d_allowManip) {
                return Collections.EMPTY_LIST;
            }
            ArrayList<IHandle> handles = new ArrayList<IHandle>(6);
            handles.add(new RoomHandle(this, true));
            handles.add(new EdgeLocHandle(this, true, true));
            handles.add(new EdgeLocHandle(this, true, false));
            if (!isThin()) {
                handles.add(new RoomHandle(this, false));
                handles.add(new EdgeLocHandle(this, false, true));
                handles.add(new EdgeLocHandle(this, false, false));
            }
            return handles;
        }
        
        /**
         * Drags one side of the door onto an edge picked in another room, keeping the other side
         * fixed.
         */
        protected static class RoomHandle implements  IHandle {

            private final boolean d_edge1;
            private final DoorGeom d_origGeom;

            private DoorGeom d_geom;
            
            public RoomHandle(DoorGeom geom, boolean edge1) {
                d_geom = geom;
                d_origGeom = geom;
                d_edge1 = edge1;
            }
            
            /**
             * Handles of a thin and a thick door compare equal whatever their side; otherwise
             * handles match only when they drive the same side.
             */
            @Override
            public boolean equals(Object obj) {
                if (obj == this) {
                    return true;
                }
                if (!(obj instanceof RoomHandle)) {
                    return false;
                }
                RoomHandle rh = (RoomHandle)obj;
                return rh.d_origGeom.isThin() != d_origGeom.isThin() ? true : d_edge1 == rh.d_edge1;
            }
            
            public Pair<SnapMode, IIsectFilter> getPickFilter() {
                return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS, 
                                                        new DefaultFilter(EgressRoom.class, GeomType.FACE_EDGE));
            }
            
            @Override
            public IGeomNode getGeom() {
                return GeomNodeUtil.newNode(new Point(getLocation()));
            }
                
            protected Point3d getLocation() {
                Point3d[] boundary = d_geom.getBoundary();
                // A thin door has only points 0-1, so both sides place the handle there.
                if (d_edge1 || boundary.length == 2) { //close side unless already thin
                    return Util3D.getMidPoint(boundary[0], boundary[1]);
                }
                else { //far side
                    assert boundary.length >= 4;
                    return Util3D.getMidPoint(boundary[2], boundary[3]);
                }
            }

            public ISnapConstraint getConstraint(Point3d handleLoc) {
                return null;
            }

            public void begin(Point3d handleLoc, ISnapConstraint constraint) {
            }

            /**
             * The other side stays fixed. Its points are read with indices taken modulo the
             * boundary length, so a thin door's 0,1,2,3 become 0,1,0,1. The model is held for
             * reading while edges at the new location are searched, and released in finally. Each
             * candidate edge is tried as the new second side, limited by the door's wider side.
             * The first door found is kept with the original direction; if none fits,
             * ManipException is thrown.
             */
            @Override
            public Object modify(Point3d newLoc) throws ManipException {
                Point3d[] doorPoints = d_origGeom.getBoundary();
                LineSeg edge2;
                IEgressOccupiable conn2;
                if (d_edge1) {
                    edge2 = d_origGeom.d_attachedEdge2;
                    conn2 = d_origGeom.d_room2;
                }
                else {
                    edge2 = d_origGeom.d_attachedEdge1;
                    conn2 = d_origGeom.d_room1;
                }
                int p1ix = d_edge1 ? 0 : 2;
                Point3d e1p1 = doorPoints[(p1ix+0)%doorPoints.length];
                Point3d e1p2 = doorPoints[(p1ix+1)%doorPoints.length];
                Point3d e2p1 = doorPoints[(p1ix+2)%doorPoints.length];
                Point3d e2p2 = doorPoints[(p1ix+3)%doorPoints.length];
                double maxEdgeAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);

                
                MerlinData md = (MerlinData)MerlinApp.getApp().getData();
                md.beginRead();

                try {

                    Collection<DoorLoc> doorLocs = findDoorLocs(MerlinApp.getApp().getData(), newLoc, 1e-6, 0, maxEdgeAngle);
                    if (doorLocs.isEmpty()) {
                        throw new ManipException();
                    }

                    //just get original door width instead
                    double maxWidth = Math.max(e1p1.distance(e1p2), e2p1.distance(e2p2));

                    //find pos on edge2
                    Vector3d e2dir = edge2.getTangent(0.0, ICurve.Orient.POSITIVE, false);
                    // Parameters of the fixed side's corners on its own edge, passed as the span
                    // the corridor search must keep.
                    double t1e2 = Inter3D.nearestTOnLine(edge2.p1, e2dir, e2p1);
                    double t2e2 = Inter3D.nearestTOnLine(edge2.p1, e2dir, e2p2);

                    for (DoorLoc doorLoc : doorLocs) {
                        DoorSearchResult door = findBoundaryDoor(conn2, edge2, t1e2, t2e2, doorLoc.room, doorLoc.edge, maxWidth, maxEdgeAngle);
                        if (door != null) {
                            DoorGeom dg = door.dg;

                            // The search puts the fixed side first. When side one is being
                            // dragged, reversing puts the new side back at points 0-1.
                            if (d_edge1) {
                                dg = dg.reverseDoor();
                            }

                            if (dg == null || dg.getBoundary() == null) {
                                throw new ManipException();
                            }

                            dg = dg.setDirection(d_origGeom.d_dirVec);
                            d_geom = dg;
                            return d_geom;
                        }
                    }
                    throw new ManipException();
                }
                finally {
                    md.endRead();
                }
            }

            @Override
            public Object end() {
                return d_geom;
            }
        }

        /**
         * Slides one end of one side along that side's edge; the door's width stays as it was.
         */
        private class EdgeLocHandle implements  IHandle {

            private final boolean d_edge1;
            private final boolean d_point1;

            private DoorGeom d_geom;
            
            public EdgeLocHandle(DoorGeom geom1, boolean edge1, boolean point1) {
                d_geom = geom1;
                d_edge1 = edge1;
                d_point1 = point1;
            }

            @Override
            public boolean equals(Object obj) {
                return obj == this || (obj instanceof EdgeLocHandle && ((EdgeLocHandle)obj).d_edge1 == d_edge1 && ((EdgeLocHandle)obj).d_point1 == d_point1);
            }
            
            @Override
            public IGeomNode getGeom() {
                return GeomNodeUtil.newNode(new Point(getLocation()));
            }
                
            protected Point3d getLocation() {
                Point3d[] points = d_geom.getBoundary();
                if (d_edge1 || points.length == 2) { //close side unless already thin
                    return d_point1 ? points[0] : points[1];
                }
                else { //far side
                    assert points.length >= 4;
                    return d_point1 ? points[2]:points[3];
                }
            }
            
            /**
             * Keeps the drag on the line through the handle's side.
             */
            public ISnapConstraint getConstraint(Point3d handleLoc) {
                Point3d[] boundary = d_geom.getBoundary();
                if (d_edge1 || boundary.length == 2) { //close side unless already thin
                    return new LineConstraint(boundary[0], Util3D.vectorN(boundary[0], boundary[1]));
                }
                else { //far side
                    assert boundary.length >= 4;
                    return new LineConstraint(boundary[2], Util3D.vectorN(boundary[2], boundary[3]));
                }
            }

            public Pair<SnapMode, IIsectFilter> getPickFilter() {
                return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS, 
                                                        new DefaultFilter(EgressRoom.class, GeomType.FACE_EDGE));
            }

            public void begin(Point3d handleLoc, ISnapConstraint constraint) {
            }

            /**
             * Projects the dragged point onto the side's edge line. A thin door rebuilds its
             * segment from that point across its current width, on an edge widened to cover both
             * attached edges, and that edge becomes both attached edges. A quad re-centres both
             * sides on the new span with their original widths. When side two is dragged, the door
             * is reversed so side one stays at points 0-1. ManipException is thrown when no
             * boundary fits.
             */
            @Override
            public Object modify(Point3d snappedPos) throws ManipException {
                Point3d[] doorPoints = d_geom.getBoundary();

                LineSeg edge1, edge2;
                int ix1;
                if (d_edge1) {
                    edge1 = d_geom.d_attachedEdge1;
                    edge2 = d_geom.d_attachedEdge2;
                    ix1 = 0;
                }
                else {
                    edge1 = d_geom.d_attachedEdge2;
                    edge2 = d_geom.d_attachedEdge1;
                    ix1 = 2;
                }

                double width1 = doorPoints[ix1 % doorPoints.length].distance(doorPoints[(ix1 + 1) % doorPoints.length]);
                double width2 = doorPoints[(ix1 + 2) % doorPoints.length].distance(doorPoints[(ix1 + 3) % doorPoints.length]);

                snappedPos = Inter3D.nearestPointOnLine(edge1.p1, edge1.getTangent(0, ICurve.Orient.POSITIVE, false), snappedPos); //project onto the edge line

                // The parameter range starts at 0 to 1 and widens to include edge 2's ends, so
                // ends at -0.2 and 1.0 give the range -0.2 to 1.
                if (doorPoints.length == 2) { //is thin. recalc edge etc.
                    double minEdgeT = 0;
                    double maxEdgeT = 1;
                    double[] ts = {Util3D.tOnLineSeg(edge1.p1, edge1.p2, edge2.p1),
                        Util3D.tOnLineSeg(edge1.p1, edge1.p2, edge2.p2)};
                    for (double t : ts) {
                        if (t > maxEdgeT) {
                            maxEdgeT = t;
                        }
                        else {
                            if (t < minEdgeT) {
                                minEdgeT = t;
                            }
                        }
                    }

                    LineSeg edge = new LineSeg(edge1.evaluate(minEdgeT), edge1.evaluate(maxEdgeT));

                    double t1 = Inter3D.nearestTOnLine(edge.p1, edge.getTangent(0, ICurve.Orient.POSITIVE, false), snappedPos);
                    
                    // The first endpoint extends forward along the edge and the second backward,
                    // so the width goes away from the dragged end.
                    double widthMult = d_point1 ? 1 : -1;
                    double t2 = t1 + (width1 / edge.length()) * widthMult;

                    double[] e1Ts = Geometry.getEdgeSegment(edge, t1, t2, 0, 1.0, 0.0, true);
                    if (e1Ts == null) {
                        throw new ManipException();
                    }

                    StrutUtil.StrutParam doorParams = StrutUtil.toStrutParam(edge, e1Ts);

                    doorPoints = StrutUtil.calcStrutBoundary(edge, doorParams);
                    DoorGeom door = new DoorGeom(d_geom.d_room1, d_geom.d_room2, edge, edge, doorPoints, d_geom.d_dirVec, d_geom.d_allowManip);
                    if (door.getBoundary() == null) {
                        throw new ManipException();
                    }
                    d_geom = door;
                }
                else {
                    //just limit on edge1, edge2 will follow
                    Vector3d e1dir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false);
                    double t1 = Util3D.tOnLine(edge1.p1, e1dir, snappedPos);

                    double widthMult = d_point1 ? -1 : 1;
                    double t2 = t1 + (width1 / edge1.length()) * widthMult;
                    // The trimmed segment serves only as a check here; the boundary is rebuilt
                    // about the midpoint of t1 and t2.
                    double[] e1Ts = Geometry.getEdgeSegment(edge1, t1, t2, 0, 1.0, 0.0, true);
                    if (e1Ts == null) {
                        throw new ManipException();
                    }

                    doorPoints = StrutUtil.calcStrutBoundary(edge1, edge2, (t1 + t2) * 0.5, width1, width2);

                    if (doorPoints == null) {
                        throw new ManipException();
                    }
                    DoorGeom door = new DoorGeom(d_geom.d_room1, d_geom.d_room2, edge1, edge2, doorPoints, d_geom.d_dirVec, d_geom.d_allowManip);
                    if (!d_edge1) {
                        door = door.reverseDoor();
                    }

                    if (door == null || door.getBoundary() == null) {
                        throw new ManipException();
                    }
                    d_geom = door;
                }
                
                return d_geom;
            }

            @Override
            public Object end() {
                return d_geom;
            }
        }
    }
    
    /**
     * Prefers results whose thin or thick form matches the original boundary, then the one whose
     * points lie closest to it.
     */
    private static class ThickDoorBoundaryComparator implements Comparator<DoorSearchResult> {
        public final Point3d[] originalBoundary;
        
        public ThickDoorBoundaryComparator(Point3d[] originalBoundary) {
            this.originalBoundary = originalBoundary;
        }
        
        @Override
        public int compare(DoorSearchResult o1, DoorSearchResult o2) {
            //closer to original boundary better.
            boolean originalThin = originalBoundary.length == 2;
            boolean o1MatchThin = originalThin == o1.dg.isThin();
            boolean o2MatchThin = originalThin == o2.dg.isThin();
            if (o1MatchThin != o2MatchThin) {
                return o1MatchThin ? -1 : 1;
            }
            
            return Double.compare(getError(o1), getError(o2));
        }
        
        /**
         * Sums point-to-point distances to the original, trying the direct match and the one with
         * the ends or sides swapped, and keeps the smaller. For a quad, error2 pairs point m with
         * original point (m+2)%4.
         */
        private double getError(DoorSearchResult result) {
            Point3d[] boundary = result.dg.d_boundary;
            assert originalBoundary.length == boundary.length;
            
            if (result.dg.isThin()) {
                return Math.min(boundary[0].distance(originalBoundary[0]) + boundary[1].distance(originalBoundary[1]),
                                boundary[1].distance(originalBoundary[0]) + boundary[0].distance(originalBoundary[1]));
            }
            
            double error1 = 0;
            for (int m = 0; m < 4; ++m) {
                error1 += boundary[m].distance(originalBoundary[m]);
            }
            
            double error2 = 0;
            for (int m = 0; m < 4; ++m) {
                error2 += boundary[m].distance(originalBoundary[(m+2)%4]);
            }
            
            return Math.min(error1, error2);
        }
    }
}
