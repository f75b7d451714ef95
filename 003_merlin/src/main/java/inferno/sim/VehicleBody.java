package inferno.sim;

import common.geom.Intersect;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;

/**
 * Class VehicleBody defines and encapsulates the shape of a vehicle
 * (where "vehicle" = elevator car, bed, wheelchair, escalator, etc...)
 */
public class VehicleBody implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Distance by which each attachment point is pushed away from the body center before the hull
     * is built.
     */
    private static final double PROTECT_ATTACHED_AGENTS_MARGIN = 0.2;       // distance from attachments in meters
    
    public final String name;
    public final Point3d innerPoints[];         // The static body shape of the car
    public final Point3d outerPoints[];         // the static body plus attached agents positions
    
    public final double width;                    // width of car
    public final double length;                   // length of car
    
    public final double outerWidth;                       // width including attached agents
    public final double outerLength;                      // length including attached agents
    
    public final double enclosingRadius;          // radius of circle enclosing car body from car frame
    public final double enclosingOuterRadius;     // same but when agents are attached to it
    
    public final double distToFrontInner;         // distance from pivot to front of unattached car body
    public final double distToFrontOuter;         // distance from pivot to front of attached car body
    
    public final double radiusUnattached;         // radius from car frame if no agents attached to car
    public final double radiusAttached;           // radius from car frame if all attachment points are occupied
    
    // positions where occupants attach to the vehicle
    public final List<Point3d> staticAttachedAgentsPositions;
    
    public final double height;                                                // height of car in all cases
    
    public static enum AnimType {
        NORMAL, WHEELCHAIR, BED
    }
    
    public final AnimType animType;
    public final Point3d occAvatarOffset;                                      // car path to occ path vector offset (for cars that don't hold agents by their feet, like beds or wheelchairs)
    public final String avatar;                                                // file name of the 3D model for this vehicle
    
    public final Point3d origin;                          // static location of vehicle when not needing to be attached to occupant
    public final int maxDistPoint;                                 // index in the inner point array of the point farthest from the pivot
    public final double area;                                                  // square units, area covered by vehicle on the ground, assuming its a simple polygon
    
    public final boolean allowLateral;  // True if vehicle can move sideways
    
    /**
     * @param bodyShapePoints Points on the perimeter of the vehicle, as polygon, in the XZ plane
     * @param height Vertical height of the vehicle element.
     * @param attachments Offsets from the origin of locations where an occupant can attach (i.e., be transported).
     */
    public VehicleBody(String name,
            Point3d origin,                          // static location of vehicle when not needing to be attached to occupant
            Point3d[] bodyShapePoints,                // vehicle planform shape in 2D
            double height, 
            boolean allowLateral,
            List<Point3d> attachments,
            AnimType animType,
            Point3d occAvatarOffset,
            String avatar) {
        
        // All radii and front distances below are measured from the origin of the body's own
        // frame.
        Point3d pivot = GeomConstants.PNT3D_ORIGIN;
        
        this.name = name;
        this.animType = animType;
        this.avatar = avatar;
        this.allowLateral = allowLateral;
        
        // Replace an origin of -0.0 components with +0.0: they compare equal here,
        // but Double.equals distinguishes them.
        Point3d removeNegZero = new Point3d(0, 0, 0);
        // Point3d.equals treats -0.0 and 0.0 as equal, but hashCode differs, so the canonical zero
        // keeps hashing consistent.
        this.origin = origin.equals(removeNegZero) ? removeNegZero : origin;
        this.occAvatarOffset = occAvatarOffset;
        staticAttachedAgentsPositions = attachments;
        
        this.height = height;
        
        innerPoints = bodyShapePoints;
        radiusUnattached = computeRadius(pivot, innerPoints);
        Pair<Double, Integer> radius = calcEnclosingRadius(pivot, innerPoints);
        enclosingRadius = radius.v1;
        maxDistPoint = radius.v2;
        
        //first, figure out where the agents will go and how far they jut out from the chassis (if at all)
        outerPoints = calcOuterPoints(innerPoints, staticAttachedAgentsPositions);
        radiusAttached = computeRadius(pivot, outerPoints);
        enclosingOuterRadius = calcEnclosingRadius(pivot, outerPoints).v1;
        
        AABox bounds = calcBounds(innerPoints);
        // The body lies in the XZ plane: X gives length and Z (the box depth) gives width.
        length = bounds.getWidth();
        width = bounds.getDepth();
        
        AABox outerBounds = calcBounds(outerPoints);
        outerLength = outerBounds.getWidth();
        outerWidth = outerBounds.getDepth();
        
        // Include the pivot in the bounds to get the distance from it to the front
        AABox moved = new AABox(bounds);
        // With the pivot included, the max X is never negative, even if the body lies entirely
        // behind the pivot.
        moved.add(pivot);
        distToFrontInner = moved.getMaxX();                                  // front of car body along the x axis
        
        AABox outer = new AABox(outerBounds);
        outer.add(pivot);
        distToFrontOuter = outer.getMaxX();
        
        area = Util3D.simplePolygonArea(Arrays.asList(bodyShapePoints));
    }
    
    private static AABox calcBounds(Point3d[] points) {
        // **NOTE** device polygons are defined as x-z, NOT x-y or y-z!!!
        AABox innerBounds = new AABox(points);
        return innerBounds;
    }
    
    public static double computeRadius(Point3d pivot, Point3d[] points) {
        double radius = 0;
        for (int i = 0; i < points.length; i++) {
            Point3d p = points[i];
            // Uses only the vertical (Y) offset, unlike calcEnclosingRadius, which uses the full
            // 3D distance.
            double dist = Math.abs(p.y - pivot.y); // we take the y distance between the pivot and the given point
            if (dist > radius) {
                radius = dist;
            }
        }
        return radius;
    }
    
    public int getRequiredAttachedAgentsCount() {
        return staticAttachedAgentsPositions.size();
    }
    
    /**
     * @return radius of the vehicle, with or without attached occupants
     * @param isAttached - true for the radius including the attached occupants
     */
    public double getRadius(boolean isAttached) {
        return isAttached ? radiusAttached : radiusUnattached;
    }
    
    /**
     * @return the static body including the attached agents positions
     */
    public Point3d[] getStaticOuterPoints() {
        return outerPoints;
    }
    
    public Point3d[] getStaticInnerPoints() {
        return innerPoints;
    }
    
    public List<Point3d> getStaticAttachedAgentsPositions() {
        return staticAttachedAgentsPositions;
    }
    
    public static Point3d getCenter(Point3d[] points) {
        // Average of the points
        Point3d center = new Point3d(0, 0, 0);
        for (Point3d p : points) {
            center.add(p);
        }
        // An empty array divides by zero and gives NaN components.
        center.scale(1.0 / points.length);
        return center;
    }
    
    /**
     * @return computed convex hull points around a body with attached agents at the given positions.
     * <br>The given attached agents points can be outside or inside the body, but they will always lie in the convex hull.
     * <br>We do this by extruding the attachment points away from the body's center by a fixed margin
     */
    public static Point3d[] calcOuterPoints(
            Point3d[] innerPoints,
            List<Point3d> staticAttachedAgentsPositions) {
        assert innerPoints != null && staticAttachedAgentsPositions != null;
        
        // Push each attached agent point outward from the body's center by a constant margin
        
        Point3d bodyFrameOrigin = getCenter(innerPoints);
        Point3d[] allPoints = new Point3d[innerPoints.length + staticAttachedAgentsPositions.size()];
        for (int i=0; i<allPoints.length; ++i) {
            if (i < innerPoints.length) {
                allPoints[i] = innerPoints[i];
            }
            else {
                Point3d p = staticAttachedAgentsPositions.get(i - innerPoints.length);
                // An attachment point at the exact center gives a zero vector, and normalizing it
                // yields NaN.
                Vector3d extend = new Vector3d(p);
                extend.sub(bodyFrameOrigin);
                extend.normalize();
                extend.scale(PROTECT_ATTACHED_AGENTS_MARGIN);
                
                Point3d newP = new Point3d(p);
                newP.add(extend);
                allPoints[i] = newP;
            }
        }
        
        // Building the hull makes sure the returned outline encloses both the body and the padded
        // attachments.
        return Intersect.findConvexHull(allPoints);
    }
    
    public static Pair<Double, Integer> calcEnclosingRadius(
            Point3d pivot,
            Point3d[] points) {
        // Largest distance from the pivot to a point, and that point's index
        double radius = 0;
        // Stays -1 when points is empty or every point lies on the pivot, with a radius of 0.
        int ix = -1;
        for (int m = 0; m < points.length; m++) {
            double dist = pivot.distance(points[m]);
            if (dist > radius) {
                radius = dist;
                ix = m;
            }
        }
        return new Pair<>(radius, ix);
    }
    
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof VehicleBody)) {
            return false;
        }
        
        VehicleBody other = (VehicleBody)o;
        // Only height, the body shape and the attachments are compared. Name, origin, avatar and
        // the other fields are ignored, and so is hashCode.
        return this.height == other.height
                && Arrays.equals(this.innerPoints, other.innerPoints)
                && this.staticAttachedAgentsPositions.equals(other.staticAttachedAgentsPositions);
    }
    
    public int hashCode() {
        // Height is rounded to an int, so equal heights always hash the same way.
        return 42 * (int)Math.round(height)
                + Arrays.hashCode(this.innerPoints)
                + this.staticAttachedAgentsPositions.hashCode();
    }
}
