package merlin.geom;

import java.awt.geom.Path2D;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.delaunay.Mesh;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.objs.LineSeg;

/**
 * Holds various utilities for working with solid modeling geometry objects.
 */
public class Geometry {

    public static final Unit LENGTH_UNIT = SI.METER;
    public static final Unit ANGLE_UNIT = SI.RADIAN;
    public static final Unit AREA_UNIT = SI.METER.pow(2);
    public static final Unit ACCEL_UNIT = SI.METER.divide(SI.SECOND.pow(2));
    public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);

    // this margin of error allows accounting for tiny errors in the
    // vector comparisons that come out of unit vector arithmetic
    public static final double SHORTEST_ARC_EPSILON = 1e-5;

    /** Creates a java.awt.geom.Path2D.Double whose points are the given given points of the collection. */
    public static Path2D.Double pointsToPath(Collection<Point2d> points) {
        Path2D.Double path = new Path2D.Double();
        pointsToPath(path, points);
        return path;
    }

    /** Fills the given java.awt.geom.Path2D.Double with the points of the given collection. */
    public static void pointsToPath(Path2D.Double path, Collection<Point2d> points) {
        path.reset();
        if (points.isEmpty()) return;
        Iterator<Point2d> it = points.iterator();
        Point2d firstPoint = it.next();
        path.moveTo(firstPoint.x, firstPoint.y);
        while (it.hasNext()) {
            Point2d next = it.next();
            path.lineTo(next.x, next.y);
        }
    }

    /** Adds a point and returns its index in the output data structure.
    * The actual meaning depends on the Mesh class or output.
    * The code checks whether the point already exists: if it does, its previous
    * index is returned; if not, its new index is returned, and the point is
    * added to the data structure. */
    private static int addPoint(Point2d p, Map<Point2d,Integer> pointLookup, Mesh dmesh, double eqtol) {
        // Points are rounded to eqtol before lookup, so nearby points share a single mesh index.
        // The new index equals the current map size, so indices run 0,1,2,... in insertion order,
        // matching each dmesh.addPoint call.
        p = Util2D.round(p, eqtol);
        Integer result = pointLookup.get(p);
        if (result == null) {
            result = pointLookup.size();
            dmesh.addPoint(p.x, p.y);
            pointLookup.put(p, result);
        }
        return result;
    }

    public static double triArea(Point2d p1, Point2d p2, Point2d p3) {
        // Example: (0,0),(1,0),(0,1) gives |cross| = 1, so the area is 0.5.
        double area = 0.5 * Math.abs(cross(p1, p2, p3)) ;
        return area;
    }

    /** Returns twice the signed triangle area, i.e. the negated cross product of (p1 - origin) and (p2 - origin). */
    public static double cross(Point2d origin, Point2d p1, Point2d p2) {
        double area =  (p1.x*origin.y - origin.x*p1.y +
                p2.x*p1.y - p1.x*p2.y +
                origin.x*p2.y - p2.x*origin.y );
        return area;
    }

    public static Vector3d cross(Vector3d v1, Vector3d v2) {
        Vector3d result = new Vector3d();
        result.cross(v1, v2);
        return result;
    }

    public static Vector3d crossN(Vector3d v1, Vector3d v2) {
        Vector3d result = new Vector3d();
        result.cross(v1, v2);
        result.normalize();
        return result;
    }

    /** Returns true if v1 is less than v2 or within tol above it. */
    private static boolean lequal(double v1, double v2, double tol) {
        return (v1 - v2) <= tol;
    }

    private static boolean gequal(double v1, double v2, double tol) {
        return (v1 - v2) >= -tol;
    }

    /** Returns in the vector any arbitrary vector in the plane with the given normal. */
    public static Vector3d getPlaneVec(Vector3d planeNormal) {
        // Axis-aligned normals are handled first. A normal along z gives the x axis, and a normal
        // along x gives the y axis.
        if (planeNormal.x == 0 && (planeNormal.y == 0 || planeNormal.z == 0))
            return new Vector3d(1,0,0);
        if (planeNormal.y == 0 && planeNormal.z == 0)
            return new Vector3d(0,1,0);
        assert (planeNormal.x != 0 || planeNormal.y != 0); // z theoretically could be 0 in theory
        // For other normals this returns (-ny, nx, 0) normalized, which is perpendicular to the
        // normal and has unit length.
        double y = planeNormal.x / Math.sqrt(planeNormal.y * planeNormal.y + planeNormal.x * planeNormal.x);
        double x = -planeNormal.y / Math.sqrt(planeNormal.y * planeNormal.y + planeNormal.x * planeNormal.x);
        return new Vector3d(x, y, 0);
    }

    public static Quat4d shortestArc(Vector3d v1, Vector3d v2, Vector3d fallbackAxis) {
        return shortestArc(v1, v2, fallbackAxis, SHORTEST_ARC_EPSILON);
    }

    public static Quat4d shortestArc(Vector3d v1, Vector3d v2) {
        return shortestArc(v1, v2, null, SHORTEST_ARC_EPSILON);
    }

    public static Quat4d shortestArc(Vector3d v1, Vector3d v2, double epsilon) {
        return shortestArc(v1, v2, null, epsilon);
    }

    /**
     * Rotation quaternion (x,y,z,w) taking direction v1n to v2n.
     */
    public static Quat4d shortestArc(Vector3d v1n, Vector3d v2n, Vector3d fallbackAxisN, double epsilon) {
        // assumes v1 and v2 are unit vectors

        Vector3d uv1 = v1n, uv2 = v2n;

        // Inputs must be unit vectors. Otherwise d is not a cosine, and the epsilon tests against
        // ±1 become meaningless.
        double d = uv1.dot(uv2); // cos of angle between them scaled by norm(v1) * norm(v2)

        if (lequal(d, -1, epsilon)) {
            // if user accidentally enters a near-180 or 180 degree angle, fall back onto an arbitrary vector
            if (fallbackAxisN == null)
                fallbackAxisN = getPlaneVec(v1n);
            // For opposite vectors, a 180° rotation about the fallback axis is returned, with w =
            // 0. The axis must be perpendicular to v1n for the result to be correct.
            return new Quat4d(fallbackAxisN.x, fallbackAxisN.y, fallbackAxisN.z, 0);
        }

        if (gequal(d, 1, epsilon)) {
            // if user accidentally enters a near-0 or 0 degree angle, return zero rotation
            return new Quat4d(0, 0, 0, 1);
        }

        Vector3d cross = new Vector3d();
        cross.cross(uv1, uv2);
        // Half-angle form: s = 2cos(θ/2), so w = cos(θ/2) and |cross|/s = sin(θ/2). For a 90°
        // turn, d = 0, s = √2 and w ≈ 0.707.
        double s = Math.sqrt((1+d) * 2);
        double invs = 1/s;

        return new Quat4d(cross.x * invs, cross.y * invs, cross.z * invs, s * 0.5);
    }

    public static Matrix4d getPlaneToPlaneXform(Plane3d plane1, Plane3d plane2) {
        Vector3d normal1 = new Vector3d(plane1.x, plane1.y, plane1.z),
                normal2 = new Vector3d(plane2.x, plane2.y, plane2.z);
        Quat4d shortestRot = shortestArc(normal1, normal2);

        // For a unit normal n, the plane equation n·p + w = 0 puts the plane at distance -w from
        // the origin.
        double planeDist1 = (-plane1.w),
                planeDist2 = (-plane2.w);

        // The translation moves points by the signed distance between the planes along the second
        // normal. It does not include the displacement produced by the rotation itself.
        normal2.scale(planeDist2 - planeDist1);
        // do some math to make it shift the location

        Matrix4d mat = new Matrix4d();

        mat.set(shortestRot);
        mat.m03 = normal2.x;
        mat.m13 = normal2.y;
        mat.m23 = normal2.z;

        return mat;
    }

    public static Matrix4d getWorldToLocalXform(Plane3d localPlane) {
        return Util.getWorldToLocalXform(localPlane);
    }

    public static Matrix4d getLocalToWorldXform(Plane3d localPlane) {
        return Util.getLocalToWorldXform(localPlane);
    }

    public static Plane3d getPlane(Matrix4d localToWorldXform) {
        return Util.getPlane(localToWorldXform);
    }

    private void testPlane(Vector3d normalDir, double dist) {
        normalDir.normalize();
        testPlane(new Plane3d(normalDir.x, normalDir.y, normalDir.z, -dist));
    }

    private void testPlane(double x, double y, double z, double w) {
        testPlane(new Plane3d(x, y, z, w));
    }

    /**
     * These scale matrices are not referenced anywhere in this class.
     */
    private static Matrix4d s_scaleMat1 = Util.scaleMat(-0.34, 34.5, -24.4);
    private static Matrix4d s_scaleMat2 = Util.scaleMat(-0.34, 34.5, -0.244);
    private static Matrix4d s_scaleMat3 = Util.scaleMat(-0.34, 34.5, 0.244);
    private static Matrix4d s_scaleMat4 = Util.scaleMat(-0.34, 34.5, 24.4);

    private void testPlane(Plane3d plane) {
        System.out.println("*****normal test*******");

        testPlane1(plane);

        System.out.println("*****random test*******");

        final int N_RANDS = 1;
        for (int i = 0; i < N_RANDS; i++) testPlane1(randomlyTransformPlane(plane));
    }

    private void testPlane1(Plane3d plane) {
        System.out.println("plane1: " + plane);
        Matrix4d xform = getLocalToWorldXform(plane);
        Plane3d plane2 = getPlane(xform);
        System.out.println("plane2: " + plane2);
    }

    private Plane3d randomlyTransformPlane(Plane3d plane) {
        Matrix4d xform = new Matrix4d();
        xform.setIdentity();

        final int N_RANDOM_ITERS = 10;
        for (int i = 0; i < N_RANDOM_ITERS; i++) {
            // Rounding a value in [0,3] makes 0 and 3 half as likely as 1 and 2. Both 2 and 3
            // select a rotation.
            int tType = (int) Math.round(Math.random() * 3);
            if (tType == 0)
                // translation matrix
                xform.mul(Util.translateMat(Math.random() * 50 - 25, Math.random() * 50 - 25, Math.random() * 50 - 25));
            else if (tType == 1)
                // scale matrix
                xform.mul(Util.scaleMat(Math.random() * 3 - 1.5, Math.random() * 3 - 1.5, Math.random() * 3 - 1.5));
            else
                // rotate around random axis
                xform.mul(Util.rotMat(Math.random() * 2 - 1, Math.random() * 2 - 1, Math.random() * 2 - 1,
                        Math.random() * 2 * Math.PI - Math.PI));
        }

        return plane.transformBy(xform);
    }

    /**
     * Returns the parameter range [loc1, loc2] fitted within [minEdgeT, maxEdgeT], or null if the
     * range is too narrow or lies outside. minWidth is a length and is converted to a parameter
     * using the edge length.
     */
    public static double[] getEdgeSegment(LineSeg edge, double loc1, double loc2, double minEdgeT, double maxEdgeT, double minWidth, boolean slide) {
        double[] t = Util.rectify(new double[] { loc1, loc2 });

        loc1 = t[0]; loc2 = t[1];
        double edgelen = edge.length();
        // Example: minWidth 0.5 on an edge of length 10 gives minWidthT = 0.05.
        final double minWidthT = minWidth / edgelen;
        // align the block with the edge
        if (loc2 <= minEdgeT || loc1 >= maxEdgeT)
            // the segment lies entirely outside the allowed edge range
            return null;

        // When sliding, the width is kept and the block is shifted inside the edge range;
        // otherwise it is clamped. Example: range [0.9, 1.1] with max 1.0 slides to [0.8, 1.0].
        if (slide) {
            final double maxEdgeWidthT = maxEdgeT - minEdgeT;
            double widtht = loc2 - loc1;
            if (widtht > maxEdgeWidthT) widtht = maxEdgeWidthT;

            if (widtht < 1e-6 || widtht < minWidthT) return null;

            // the edge width is large enough, but we might overlap the endpoint
            // of an edge, so push the block away from that endpoint
            if (loc2 > maxEdgeT) {
                loc2 = maxEdgeT;
                loc1 = loc2 - widtht;
            } else if (loc1 < minEdgeT) {
                loc1 = minEdgeT;
                loc2 = loc1 + widtht;
            }
        } else {
            // clamp to stay within edge
            loc1 = Util.clampT(loc1, minEdgeT, maxEdgeT);
            loc2 = Util.clampT(loc2, minEdgeT, maxEdgeT);
            if (loc1 == loc2) return null;
            double widtht = loc2 - loc1;
            if (widtht < 1e-6 || widtht < minWidthT) return null;
        }
        return new double[] { loc1, loc2 };
    }

}
