/*
 * Defines a behavior action that sends occupants to a point lying on a face of a room, together
 * with an arrival radius around that point. The waypoint keeps the location, the radius, the
 * owning room and that face's normal. Two findRoom searches place a point onto a room face: one
 * projects a point onto nearby faces, and the other intersects a line segment with them. The same
 * fields feed the immutable WaypointGeometry, whose transforms and drag handles return new
 * instances that setGeom copies back. A Destination view reads the same live fields to report the
 * room as the exit and to flag sources that cannot reach it.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;
import melvotra.util.Sets;

/**
 * Behavior action that sends occupants to a waypoint location.
 * <p>
 * The waypoint consists of a location on a room face and an acceptable
 * arrival radius around it.
 */
@SuppressWarnings("serial")
public class GotoWaypoint extends NamedMerlinObj implements IBehaviorAction,
        IEgressObj, IDestinationAction {
	/**
	 * The d_room field is transient, so default serialization skips it; writeTopology and
	 * readTopology carry it instead.
	 */
	static final long serialVersionUID = 1L;


    ///
    // Constants
    ///
    
    public static final Object PROP_LOC = "WaypointGoal.LOC";
    
    /**
     * getProperty and setProperty compare keys with ==, so callers must pass these exact constant
     * objects, not equal strings.
     */
    public static final Object PROP_ARRIVE_RADIUS = "WaypointGoal.ARRIVE_RADIUS";
    
    /**
     * getPropTypes returns this same set for every options value; it holds exactly the four keys
     * that getProperty and setProperty handle.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(MerlinData.VISIBILITY, 
            NamedMerlinObj.NAME, PROP_LOC, PROP_ARRIVE_RADIUS);
    
    /**
     * Used as the face color of the filled arrival area in getDisplayGeom.
     */
    private static final Color BASE_COLOR = Color.RED;
    
    
    ///
    // Fields
    ///
    
    /** Whether the waypoint is visible. */
    private boolean d_visible = true;
    /** The current location. */
    private Point3d d_location;
    /** The acceptable arrival radius. */
    private UnitDouble d_arriveRadius;
    /** The room containing the waypoint. */
    private transient IEgressOccupiable d_room;
    /** The normal of the face in the room. */
    private Vector3d d_normal;
    
    
    ///
    // Constructors
    ///

    public GotoWaypoint(String name, Point3d loc, IEgressOccupiable room,
                Vector3d roomNormal, UnitDouble arriveRad) {
        // The name may be null; getName then builds a label from the location, while getSetName
        // still returns null.
        super(name);
        
        // Nothing here checks that loc lies on a face of room or that roomNormal matches it;
        // updateTopo or setGeom do that placement later.
        d_location = loc;
        d_room = room;
        d_normal = roomNormal;
        d_arriveRadius = arriveRad;
    }
    
    
    ///
    // Simulation Data Functionality
    ///
    
    @Override
    public boolean isTerminal() {
        return false;
    }

    
    ///
    // IMerlinObj Functionality
    ///
    
    @Override
    public String getSetName() {
        // Returns the stored name, possibly null, without the location fallback; restoreFrom
        // copies this value so a generated label never becomes a stored name.
        return super.getName();
    }
    
    @Override
    public String getName() {
        // Only a null stored name triggers the fallback; an empty string is returned as it is.
        String name = super.getName();
        if (name == null) {
            // For example, a location of (1, 2, 3) shown in a display unit equal to the geometry
            // unit gives the text "(1.0, 2.0, 3.0)" plus the unit name, inserted into the
            // localized pattern.
            name = String.format(Intl.intl("Goto %s"), format(d_location));
        }
        return name;
    }
    
    private static String format(Point3d p) {
        Unit su = Geometry.LENGTH_UNIT;
        // Each coordinate is converted from the geometry length unit to the application's current
        // display unit and then printed with one decimal place.
        Unit du = MerlinApp.getApp().getUnitSystem().getLength();
        return String.format("(%.1f, %.1f, %.1f) %s", 
                UnitDouble.convert(p.x, su, du), UnitDouble.convert(p.y, su, du),
                UnitDouble.convert(p.z, su, du), du.toString());
    }
    
    @Override
    public boolean isVisible() {
        return d_visible;
    }
    
    @Override
    public void setVisible(boolean visible) {
        // Fires VISIBILITY only on a real change, so setting the same value twice sends no event.
        if (d_visible != visible) {
            d_visible = visible;
            changedEvt(MerlinData.VISIBILITY);
        }
    }
    
    
    ///
    // IEgressObj Functionality
    ///

    public Point3d astarGetTestPoint() {
        // For A* search the waypoint acts as a single node at its location: these three queries
        // ignore their arguments and return the same point.
        return d_location;
    }

    public Point3d astarProject(IEgressObj obj, Point3d p) {
        return d_location;
    }
    
    public Point3d astarGetSharedPt(IEgressObj adj) {
        return d_location;
    }
    
    public boolean accept(MerlinData md, Composite<?> group) {
        // The waypoint may only be placed inside a Behavior group.
        return group instanceof Behavior;
    }
    
    @Override
    public void writeTopology(ObjectOutputStream oos) throws IOException {
        // Only the room reference is written; readTopology must read exactly one object back in
        // the same order.
        oos.writeObject(d_room);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public void readTopology(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        d_room = (IEgressOccupiable)ois.readObject();
    }

    @Override
    public void connectTo(IEgressObj conn) {
        // A connection request changes nothing; the room link is set only through
        // setLocation(room, ...), updateTopo or restoreFrom.
        if (conn instanceof IEgressOccupiable) {
            // Intentionally ignored.
        }
    }
    
    @Override
    public void disconnectFrom(IEgressObj conn) {
        // Only the current room is detached. The normal falls back to +Z, the same default that
        // WaypointGeometry.transform uses when no room is found, and the location itself is kept.
        if (conn == d_room) {
            d_room = null;
            d_normal = GeomConstants.VEC3D_ZPOS;
            changedEvt();
        }
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends IEgressObj>[] getTopoTypes() {
        return new Class[] {
                IEgressOccupiable.class
        };
    }
    
    @Override
    public Collection<? extends IEgressObj> getConnections() {
        // The list holds zero or one connection, depending on whether a room is set.
        return d_room == null ? Collections.<IEgressOccupiable>emptyList() :
            Arrays.asList(d_room);
    }
    
    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
        // A spot is open only while no room is set, whatever type is asked about.
        return d_room == null;
    }
    
    
    /**
     * The segment spans only 2e-6 around the location, so it finds just a face the point already
     * lies on, such as a floor at the same z.
     */
    @Override
    public boolean updateTopo() {
        // Cast a short vertical segment through the location to snap it onto a room face.
        FindResult room = findRoom((MerlinData)getDomain(), new Point3d(d_location.x, d_location.y, d_location.z+1e-6),
                new Point3d(d_location.x, d_location.y, d_location.z-1e-6), 1);
        // On a miss, the room, normal and location stay as they were and no event fires; the
        // method returns true in both cases.
        if (room != null) {
            d_room = room.room;
            d_normal = room.faceNormal;
            d_location = room.p;
            changedEvt();
        }
        return true;
    }
    
    ///
    // IDestinationAction functionality
    ///
    
    public IDestination getDestination() {
        // Each call builds a new Destination, but equality is based on the waypoint's state, so
        // calls made without changes in between return equal destinations.
        return new Destination();
    }

    /**
     * Immutable result of a room search: the room hit, the normal of the polygon hit, and the
     * point on that polygon.
     */
    public static class FindResult {
        public final IEgressOccupiable room;
        public final Vector3d faceNormal;
        public final Point3d p;
        public FindResult(IEgressOccupiable room, Vector3d faceNormal, Point3d p) {
            this.room = room;
            this.faceNormal = faceNormal;
            this.p = p;
        }
    }

    /**
     * Finds the room face closest to a point and projects the point onto it.
     *
     * @param md the data to search
     * @param loc the test point
     * @param options the locator search options
     * @return the closest point and room found, or null if none
     */
    public static FindResult findRoom(MerlinData md, Point3d loc, int options) {
        FindResult closestResult = null;
        // Running minimum of the squared distance; with the strict < test below, the first of
        // several equally close polygons is kept.
        double closestDistSq = Double.MAX_VALUE;

        // Test against rooms.
        PointGeomFinder<IEgressOccupiable> test = new PointGeomFinder<IEgressOccupiable>(loc,
                1e-6, IEgressOccupiable.class);
        // The options value is passed straight to the locator; updateTopo passes 1 through the
        // segment search, transform passes 1 here, and LocationHandle passes 0.
        md.geomLocation.getLocator().find(test.test, test.result, options);
        for (Map.Entry<IEgressOccupiable,IsectInfo> entry : test.getResults().entrySet()) {
            // Each candidate room is flattened to local geometry and split into faces, and each
            // face is handled as one or more polygons.
            IGeom geom = entry.getKey().getGeom().flatten().getLocalGeom();
            for (IFace face : GeomUtil.explode(geom, IFace.class)) {
                for (IPolygon poly : getPolys(face, 0.)) {
                    Point3d nearp = poly.project(loc);
                    double distsq = nearp.distanceSquared(loc);
                    // A nearer projection counts only if the polygon also classifies it as
                    // positive within 1e-6, so points that project onto the plane outside the
                    // polygon are skipped.
                    if (distsq < closestDistSq && poly.classify(nearp, 1e-6).positive) {
                        closestDistSq = distsq;
                        closestResult = new FindResult(entry.getKey(), poly.getNormal(true), nearp);
                    }
                }
            }
        }

        // The result is null when the locator reports no rooms or no projection passes the
        // classify test.
        return closestResult;
    }

    /**
     * Finds the room face hit by a line segment closest to the segment's start.
     *
     * @param md the data to search
     * @param rayBegin the beginning of the ray
     * @param rayEnd the end of the ray
     * @param options the locator search options
     * @return the closest point and room found, or null if none
     */
    public static FindResult findRoom(MerlinData md, Point3d rayBegin, Point3d rayEnd, int options) {
        FindResult closestResult = null;
        double closestDistSq = Double.MAX_VALUE;

        // The locator is queried with a segment test, so only rooms whose geometry meets the
        // segment become candidates.
        LineSegRTreeTest test = new LineSegRTreeTest(rayBegin, rayEnd);
        CollResult<IDisplayableGeomSrc, IEgressOccupiable> result = new CollResult<>(IEgressOccupiable.class);
        md.geomLocation.getLocator().find((ITest)test, result, options);

        for (IEgressOccupiable room : result.coll) {
            IGeom geom = room.getGeom().flatten().getLocalGeom();
            for (IFace face : GeomUtil.explode(geom, IFace.class)) {
                for (IPolygon poly : getPolys(face, 0.)) {
                    Point3d isect = getIsect(poly, rayBegin, rayEnd);
                    if (isect != null) {
                        // Hits are ranked by squared distance from rayBegin. For example, with a
                        // segment from z+1e-6 down to z-1e-6, a face at z is hit at distance 1e-6
                        // and wins over any hit lower down.
                        double distsq = isect.distanceSquared(rayBegin);
                        if (distsq < closestDistSq) {
                            closestDistSq = distsq;
                            closestResult = new FindResult(room, poly.getNormal(true), isect);
                        }
                    }
                }
            }
        }

        return closestResult;
    }

    /**
     * Faces that are already polygons are used directly; any other face is triangulated with a
     * face error of 0.
     */
    private static Collection<? extends IPolygon> getPolys(IFace face, final double faceError) {
        return (face instanceof IPolygon) ? Arrays.asList((IPolygon)face) : GeomUtil.getTriangles(
                faceError, new IFace[] {face});
    }

    private static Point3d getIsect(IPolygon poly, Point3d p1, Point3d p2) {
        Plane3d plane = poly.getPlane(true);
        // The result is null when the segment does not cross the polygon's plane within its
        // length, using a 1e-6 tolerance.
        Point3d isect = Inter3D.lineSegPlaneIntersection(p1, p2, plane, 1e-6);
        if (isect == null) return null;

        // A plane hit counts only if it also lies on the polygon according to classify.
        return poly.classify(isect, 1e-6).positive ? isect : null;
    }
    
    
    ///
    // IRestorable functionality
    ///
    
    @Override
    @SneakyThrows
    public Object getRestoreObj() {
        // Lombok's SneakyThrows rethrows any checked exception from clone without declaring it;
        // restoreFrom later takes this snapshot back.
        return clone();
    }

    public void restoreFrom(Object obj) {
        // Objects of any other type are ignored without an error.
        if (!(obj instanceof GotoWaypoint)) return;
        GotoWaypoint wg = (GotoWaypoint)obj;
        
        pauseUpdates();
        
        // Copies every field from the snapshot, including the transient room. The room is assigned
        // directly, with none of the connect or disconnect calls that setLocation(room, ...)
        // makes.
        super.setName(wg.getSetName());
        d_arriveRadius = wg.d_arriveRadius;
        d_location = wg.d_location;
        d_room = wg.d_room;
        d_normal = wg.d_normal;
        d_visible = wg.d_visible;
        
        // A TOPOLOGY event follows the general event because the room and location may both have
        // changed.
        changedEvt(MerlinData.TOPOLOGY);
        changedEvt();
        
        resumeUpdates();
    }

    
    ///
    // ICompElement functionality
    ///
    
    @Override
    public Set<Object> getPropTypes(int options) {
        return PROP_TYPES;
    }
    
    @Override
    public Object getProperty(Object property) {
        // Keys are matched by identity, so NOT_SUPPORTED is returned for any key that is not one
        // of these constants.
        if (property == NamedMerlinObj.NAME) {
            return getName();
        } else if (property == MerlinData.VISIBILITY) {
            return isVisible();
        } else if (property == PROP_LOC) {
            return getLocation();
        } else if (property == PROP_ARRIVE_RADIUS) {
            return getArriveRadius();
        }
        return NOT_SUPPORTED;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T> void setProperty(Object property, T value) {
        // The checks are separate ifs rather than else-ifs, and each value is cast to the type
        // expected for its key; a value of the wrong type throws ClassCastException.
        if (property == NamedMerlinObj.NAME) {
            setName((String)value);
        }
        if (property == MerlinData.VISIBILITY) {
            setVisible((Boolean)value);
        }
        if (property == PROP_LOC) {
            setLocation((Point3d)value);
        }
        if (property == PROP_ARRIVE_RADIUS) {
            setArriveRadius((UnitDouble)value);
        }
    }
    
    
    ///
    // GotoWaypoint functionality
    ///
    
    public Point3d getLocation() {
        return d_location;
    }
    
    public void setLocation(Point3d loc) {
        // d_location must be non-null here. Only the point moves: the room and normal are not
        // searched again, yet a TOPOLOGY event is still fired.
        if (!d_location.equals(loc)) {
            pauseUpdates();
            
            d_location = loc;
            
            changedEvt(MerlinData.TOPOLOGY);
            changedEvt();
            
            resumeUpdates();
        }
    }
    
    /**
     * Used by setGeom with a manipulated geometry. The location and normal are always replaced and
     * an event always fires, even when nothing changed.
     */
    protected void setLocation(IEgressOccupiable room, Vector3d roomNorm, Point3d loc) {
        d_location = loc;
        d_normal = roomNorm;
        if (room != d_room) {
            // Connection bookkeeping runs only when the waypoint belongs to a domain. The old room
            // is disconnected in both directions, and the new room is told connectTo(this).
            if (getDomain() != null) {
                if (d_room != null) {
                    d_room.disconnectFrom(this);
                    this.disconnectFrom(d_room);
                }
                
                if (room != null) {
                    room.connectTo(this);
                }
            }
            d_room = room;
            d_normal = roomNorm;
        }
        
        changedEvt();
    }
    
    public IEgressOccupiable getRoom() {
        return d_room;
    }
    
    public Vector3d getRoomNorm() {
        return d_normal;
    }

    public UnitDouble getArriveRadius() {
        return d_arriveRadius;
    }
    
    public void setArriveRadius(UnitDouble arriveRad) {
        // d_arriveRadius must be non-null; an equal radius fires no event.
        if (!d_arriveRadius.equals(arriveRad)) {
            d_arriveRadius = arriveRad;
            changedEvt();
        }
    }
    
    
    ///
    // Geometry functionality
    ///
    
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getWaypointGeom());
    }

    public IGeom getWaypointGeom() {
        // The radius is passed to the geometry as a plain double in the geometry length unit.
        return new WaypointGeometry(d_room, d_normal, d_location,
                d_arriveRadius.getValue(Geometry.LENGTH_UNIT));
    }
    
    public void setGeom(IGeomNode geom) {
        setGeom(geom.flatten().getLocalGeom());
    }
    
    public void setGeom(IGeom geom) {
        // A WaypointGeometry restores the radius, location, room and normal in one paused update.
        // A bare Point only moves the location and keeps the room and normal. Any other geometry
        // is ignored.
        if (geom instanceof WaypointGeometry) {
            WaypointGeometry wgeom = (WaypointGeometry)geom;
            pauseUpdates();
            setArriveRadius(new UnitDouble(wgeom.arriveRadius, Geometry.LENGTH_UNIT));
            setLocation(wgeom.room, wgeom.normal, wgeom.location);
            resumeUpdates();
        } else if (geom instanceof Point) {
            Point p = (Point)geom;
            setLocation(p.loc);
        }
    }
    
    /**
     * The props argument is not used. Edges are drawn black with width 2 and the default stipple,
     * the face uses BASE_COLOR, and vertices are black with size 8.
     */
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        IGeomNode geom = getGeom();
        PropsBuilder gprops = new PropsBuilder();
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2., IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Face(BASE_COLOR, null, 0));
        gprops.add(new IPrimProps.Vertex(Color.BLACK, 8.));
        return new DisplayGeom(geom, gprops);
    }
    
    
    ///
    // Inner class: Waypoint Geometry
    ///
    
    /**
     * Geometry of a waypoint: the arrival circle, its filled area and the
     * location point.
     * <p>
     * The room may be null if the waypoint is not in a room.
     */
    protected static class WaypointGeometry extends GeomGroup {
        /**
         * All fields are final, so a drag or transform always produces a new WaypointGeometry
         * instead of changing this one.
         */
        public final IEgressOccupiable room;
        public final Vector3d normal;
        public final Point3d location;
        public final double arriveRadius;

        public WaypointGeometry(IEgressOccupiable room, Vector3d normal,
                Point3d location, double arriveRadius) {
            // The children are built from the constructor arguments before the fields are
            // assigned, which is why generateGeoms takes parameters rather than reading fields.
            super(generateGeoms(location, arriveRadius, normal));
            this.room = room;
            this.location = location;
            this.normal = normal;
            this.arriveRadius = arriveRadius;
        }

        private static List<IGeom> generateGeoms(Point3d location, double arriveRadius, Vector3d normal) {
            // Circle.
            ShapeGeom cgeom = generateCircle(location, arriveRadius, normal);
            // Area.
            Area area = new Area(cgeom.shape);
            // The filled area reuses the circle's local-to-world transform, so the outline and the
            // fill coincide; the children are ordered circle, area, point.
            ShapeGeom ageom = new ShapeGeom(area, cgeom.lwXform);
            // Point.
            Point pgeom = new Point(location);
            return Arrays.asList(cgeom, ageom, pgeom);
        }
        
        private static ShapeGeom generateCircle(Point3d location, double arriveRadius, Vector3d normal) {
            // The plane passes through the origin, so it only supplies the orientation; the
            // translation to the location is applied separately.
            Plane3d plane = new Plane3d(normal, new Point3d(0, 0, 0));
            Ellipse2D.Double circle = ShapeUtil.newCircle(arriveRadius);
            Matrix4d xform = Util.translateMat(location.x, location.y, location.z);
            // Matrix4d.mul multiplies on the right, so a circle point is first mapped by the
            // plane's local-to-world transform and then translated to the location.
            xform.mul(Util.getLocalToWorldXform(plane));
            return new ShapeGeom(circle, xform);
        }
        
        
        ///
        // WaypointGeometry specific functionality.
        ///
        
        @Override
        public IGeom transform(TransformInfo ti, int options) {
            if (ti.isIdentity()) {
                // An identity transform returns this same instance instead of a copy.
                return this;
            }

            Matrix4d xform = ti.getMatrix();
            // The new radius is the length of the transformed vector (radius, 0, 0). For example,
            // a radius of 1 under a transform that doubles x gives 2; scaling along other axes
            // does not affect the radius.
            Vector3d scaleVec = Util3D.xform(xform, new Vector3d(arriveRadius, 0, 0));
            double newRadius = scaleVec.length();
            Point3d newLoc = Util3D.xform(xform, location);

            // The room is searched again near the moved point in the application's data; the new
            // geometry keeps newLoc itself rather than the projected point. With no room found,
            // the room becomes null and the normal +Z.
            FindResult result = findRoom(MerlinApp.getApp().getData(), newLoc, 1);
            if (result == null) {
                return new WaypointGeometry(null, GeomConstants.VEC3D_ZPOS, newLoc, newRadius);
            }
            return new WaypointGeometry(result.room, result.faceNormal, newLoc, newRadius);
        }
        
        public Collection<? extends IHandle> generateManipHandles() {
            // Two handles are offered: one drags the radius and one drags the location.
            return Arrays.asList(new RadiusHandle(this), new LocationHandle(this));
        }

        
        ///
        // Inner class: Radius Handle
        ///
        
        /**
         * A manipulator which modifies the arrival radius.
         */
        private static class RadiusHandle implements IHandle {
            /** The current state of the object. */
            private WaypointGeometry d_geom;

            public RadiusHandle(WaypointGeometry geom) {
                d_geom = geom;
            }

            @Override
            public boolean equals(Object obj) {
                // Any two RadiusHandles compare equal, whatever geometry they hold.
                return obj == this || obj instanceof RadiusHandle;
            }

            public IGeomNode getGeom() {
                return GeomNodeUtil.newNode(generateCircle(d_geom.location, 
                        d_geom.arriveRadius, d_geom.normal));
            }

            public Pair<SnapMode, IIsectFilter> getPickFilter() {
                return null;
            }

            public ISnapConstraint getConstraint(Point3d handleLoc) {
                // Drags are held to the plane through the location with the face normal, so the
                // radius point stays in the circle's plane.
                return new PlanarConstraint(new Plane3d(d_geom.normal, d_geom.location));
            }

            public void begin(Point3d handleLoc, ISnapConstraint constraint) {
            }

            /**
             * @param newLoc the new location (should be on the plane)
             * @return the geometry with the new radius
             */
            public WaypointGeometry modify(Point3d newLoc) throws ManipException {
                // The radius becomes the distance from the fixed center to the dragged point; for
                // example, center (0,0,0) dragged to (3,4,0) gives 5.
                double newRadius = newLoc.distance(d_geom.location);
                // The latest geometry is kept so that end returns the result of the last modify
                // call.
                d_geom = new WaypointGeometry(d_geom.room, d_geom.normal, d_geom.location, newRadius);
                return d_geom;
            }

            public WaypointGeometry end() {
                return d_geom;
            }
        }


        ///
        // Inner class: Location Handle
        ///

        /**
         * A manipulator which modifies the goal location.
         */
        private static class LocationHandle implements IHandle {
            /** The current state of the object. */
            private WaypointGeometry d_geom;

            public LocationHandle(WaypointGeometry geom) {
                d_geom = geom;
            }

            @Override
            public boolean equals(Object obj) {
                return obj == this || obj instanceof LocationHandle;
            }

            public IGeomNode getGeom() {
                return GeomNodeUtil.newNode(new Point(d_geom.location));
            }

            public Pair<SnapMode, IIsectFilter> getPickFilter() {
                // Snapping is limited to faces of occupiable rooms.
                return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(
                        IEgressOccupiable.class, GeomType.FACE));
            }

            public ISnapConstraint getConstraint(Point3d handleLoc) {
                return null;
            }

            public void begin(Point3d handleLoc, ISnapConstraint constraint) {
            }

            /**
             * @param newLoc the new location
             * @return the new goal
             * @throws ManipException if not on a face of an occupiable
             */
            public WaypointGeometry modify(Point3d newLoc) throws ManipException {
                MerlinData md = MerlinApp.getApp().getData();
                // The data read lock is held during the room search and is released in finally,
                // even when ManipException is thrown.
                md.beginRead();
                try {
                    FindResult result = findRoom(MerlinApp.getApp().getData(), newLoc, 0);
                    if (result == null) {
                        // Off every room face the drag is rejected, and d_geom keeps its last
                        // valid value.
                        throw new ManipException();
                    }
                    // Unlike transform, this uses the point projected onto the face, so the
                    // location lands exactly on the face.
                    d_geom = new WaypointGeometry(result.room, result.faceNormal, result.p, d_geom.arriveRadius);
                    return d_geom;
                } finally {
                    md.endRead();
                }
            }

            public WaypointGeometry end() {
                return d_geom;
            }
        }
    }
    
    
    ///
    // Inner class: Destination
    ///
    
    public class Destination implements IDestination {
        @Override
        public boolean equals(Object obj) {
            // Equality compares the live location, radius, normal and room of the two outer
            // waypoints, so it can change when either waypoint is edited later.
            return obj == this || obj instanceof Destination
                    && ((Destination)obj).getWaypoint().d_location.equals(d_location)
                    && ((Destination)obj).getWaypoint().d_arriveRadius.equals(d_arriveRadius)
                    && ((Destination)obj).getWaypoint().d_normal.equals(d_normal)
                    && Objects.equals(((Destination)obj).getWaypoint().d_room, d_room);
        }

        @Override
        public int hashCode() {
            // The hash uses the same four fields as equals, so equal destinations produce equal
            // hashes.
            return 0xfa9832f ^ (d_location.hashCode() + d_arriveRadius.hashCode() + d_normal.hashCode()
                    + Objects.hashCode(d_room));
        }
        
        protected GotoWaypoint getWaypoint() {
            return GotoWaypoint.this;
        }

        public IUnreachable getUnreachable(IEgressComp source) {
            // A source connected to this waypoint is reachable, so no error object is returned.
            if (MerlinUtil.isConnected(source, GotoWaypoint.this)) {
                return null;
            }
            return new IUnreachable() {
                // The error names the source passed to getError, which may differ from the one
                // given to getUnreachable, and it points to this waypoint as the second object.
                public SimError getError(IMerlinObj source) {
                    String name = MerlinUtil.getName(source);
                    return new SimError(SimError.Level.CRITICAL,
                            String.format(Intl.intl("\"%s\" cannot reach the next waypoint."), name),
                            String.format(Intl.intl("Move \"%s,\" move the next waypoint, or connect their rooms."), name), 
                            source, GotoWaypoint.this);
                }
            };
        }

        public Collection<? extends IEgressComp> getExitComponents() {
            // The waypoint's room is the only exit component; the collection is empty when no room
            // is set.
            return d_room == null ? Collections.<IEgressComp>emptyList() : 
                    Arrays.asList(d_room);
        }
    }
    
}
