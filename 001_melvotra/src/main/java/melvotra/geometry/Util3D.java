/*
 * Static 3D point, vector, angle and polygon helpers over javax.vecmath; they return new objects
 * and leave their inputs alone, with safeNormalize the in-place exception. The polygon routines
 * share the private Newell sum, whose vector gives the polygon's normal direction and twice its
 * area, and build normal, plane, area, centroid, convexity and coplanarity tests on it. Parallel
 * and perpendicular tests work from dot and cross products over length products and count a
 * zero-length vector as passing.
 */
package melvotra.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Static 3D vector helpers over javax.vecmath. All methods return new objects and leave their
 * arguments unchanged, unless named otherwise.
 */
public class Util3D
{
    /**
     * Every user shares this one instance, so callers must not change it.
     */
    public static final Vector3d VEC_ZERO = new Vector3d();

    /** @return the vector from p1 to p2 */
    public static Vector3d vector(Tuple3d p1, Tuple3d p2)
    {
        return new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
    }

    /** @return the unit vector from p1 to p2 (zero if the points are equal) */
    public static Vector3d vectorN(Tuple3d p1, Tuple3d p2)
    {
        final Vector3d v = vector(p1, p2);
        // A tolerance of 0 normalizes any non-zero vector; a zero vector stays zero, so equal
        // points give a zero direction.
        safeNormalize(v, 0);
        return v;
    }

    public static Point3d add(Point3d p, Tuple3d v)
    {
        return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
    }

    public static Vector3d add(Vector3d v1, Tuple3d v2)
    {
        return new Vector3d(v1.x + v2.x, v1.y + v2.y, v1.z + v2.z);
    }

    /** @return p plus s times v */
    public static Point3d add(Point3d p, Tuple3d v, double s)
    {
        return new Point3d(p.x + v.x * s, p.y + v.y * s, p.z + v.z * s);
    }

    /** @return p - t: p moved back by a vector, or p relative to another point */
    public static Point3d sub(Point3d p, Tuple3d t)
    {
        return new Point3d(p.x - t.x, p.y - t.y, p.z - t.z);
    }

    public static Vector3d sub(Vector3d v1, Vector3d v2)
    {
        return new Vector3d(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z);
    }

    public static Vector3d scale(Vector3d v, double s)
    {
        return new Vector3d(v.x * s, v.y * s, v.z * s);
    }

    public static Point3d scale(Point3d p, double s)
    {
        return new Point3d(p.x * s, p.y * s, p.z * s);
    }

    public static Vector3d negate(Vector3d v)
    {
        return new Vector3d(-v.x, -v.y, -v.z);
    }

    public static Vector3d cross(Vector3d v1, Vector3d v2)
    {
        final Vector3d r = new Vector3d();
        r.cross(v1, v2);
        return r;
    }

    public static double dot(Tuple3d v1, Tuple3d v2)
    {
        return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
    }

    /** @return a unit length copy of v */
    public static Vector3d normalize(Vector3d v)
    {
        final Vector3d r = new Vector3d(v);
        r.normalize();
        return r;
    }

    /**
     * Normalizes v in place unless its length is at most tol, in which case v is left as it is.
     *
     * @return the length of v before normalizing, or 0 if it was too short
     */
    public static double safeNormalize(Vector3d v, double tol)
    {
        final double len = v.length();
        // The len == 0 test covers a tol of 0 or below, keeping the scale below from dividing by
        // zero.
        if (len <= tol || len == 0) {
            return 0;
        }
        v.scale(1 / len);
        return len;
    }

    public static Point3d xform(Matrix4d m, Point3d p)
    {
        final Point3d r = new Point3d(p);
        // Matrix4d.transform on a Point3d applies the matrix's translation as well as its rotation
        // and scale.
        m.transform(r);
        return r;
    }

    /**
     * Transforms p as the homogeneous point (x, y, z, 1), dividing by the resulting w when
     * divideByW is true (for projective transforms).
     */
    public static Point3d xform(Matrix4d m, Point3d p, boolean divideByW)
    {
        final Point4d q = new Point4d(p.x, p.y, p.z, 1);
        m.transform(q);
        // A w of 0 is returned undivided instead of dividing by zero; for an affine matrix w stays
        // 1 and the division changes nothing.
        if (divideByW && q.w != 0) {
            return new Point3d(q.x / q.w, q.y / q.w, q.z / q.w);
        }
        return new Point3d(q.x, q.y, q.z);
    }

    public static Vector3d xform(Matrix4d m, Vector3d v)
    {
        final Vector3d r = new Vector3d(v);
        // On a Vector3d, Matrix4d.transform uses only the rotation and scale part, so directions
        // are not moved by the translation.
        m.transform(r);
        return r;
    }

    public static Point3d[] xform(Matrix4d m, Point3d[] pts)
    {
        final Point3d[] r = new Point3d[pts.length];
        for (int i = 0; i < pts.length; i++) {
            r[i] = xform(m, pts[i]);
        }
        return r;
    }

    public static Plane3d xform(Matrix4d m, Plane3d plane)
    {
        return plane.transformBy(m);
    }

    public static Point3d getMidPoint(Tuple3d p1, Tuple3d p2)
    {
        return new Point3d((p1.x + p2.x) * 0.5, (p1.y + p2.y) * 0.5, (p1.z + p2.z) * 0.5);
    }

    /** @return p + t * dir */
    public static Point3d linePoint(Point3d p, Vector3d dir, double t)
    {
        return new Point3d(p.x + dir.x * t, p.y + dir.y * t, p.z + dir.z * t);
    }

    /** @return the point at t of the segment: p1 at t = 0, p2 at t = 1 */
    public static Point3d linesegPoint(Tuple3d p1, Tuple3d p2, double t)
    {
        return new Point3d(p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t,
                p1.z + (p2.z - p1.z) * t);
    }

    public static Point3d lerp(Point3d p1, Point3d p2, double t)
    {
        return linesegPoint(p1, p2, t);
    }

    /**
     * @return t of the projection of p on the line p + t * dir (dir need not be unit length)
     */
    public static double tOnLine(Point3d lp, Vector3d dir, Point3d p)
    {
        // Dividing by the squared length makes t independent of dir's scale: p = lp + 2·dir gives
        // t = 2 for any length of dir. A zero dir gives t = 0, the line's base point.
        final double dd = dot(dir, dir);
        if (dd == 0) {
            return 0;
        }
        return ((p.x - lp.x) * dir.x + (p.y - lp.y) * dir.y + (p.z - lp.z) * dir.z) / dd;
    }

    /**
     * @return t of the projection of p on the line through p1 (t = 0) and p2 (t = 1), not clamped
     */
    public static double tOnLineSeg(Point3d p1, Point3d p2, Point3d p)
    {
        return tOnLine(p1, vector(p1, p2), p);
    }

    /**
     * @return the unsigned angle between the vectors, 0 to PI
     */
    public static double angle(Vector3d v1, Vector3d v2)
    {
        return v1.angle(v2);
    }

    /**
     * @return the signed angle from v1 to v2 about axis, -PI to PI
     */
    public static double angle(Vector3d v1, Vector3d v2, Vector3d axis)
    {
        final Vector3d c = cross(v1, v2);
        // atan2 of the cross product's length and the dot product stays accurate near 0 and PI,
        // where acos loses precision; the sign comes from which side of the axis the cross product
        // points. Example: v1 = x, v2 = y with axis z gives +PI/2, and with axis -z gives -PI/2.
        final double a = Math.atan2(c.length(), dot(v1, v2));
        return dot(c, axis) < 0 ? -a : a;
    }

    /**
     * @return the angle from v1 to v2 about axis, 0 to 2 PI
     */
    public static double angle0To2PI(Vector3d v1, Vector3d v2, Vector3d axis)
    {
        final double a = angle(v1, v2, axis);
        // Negative angles move up by a full turn: -PI/2 becomes 3PI/2.
        return a < 0 ? a + 2 * Math.PI : a;
    }

    /**
     * @return the angle between two lines, whatever their directions: 0 to PI/2
     */
    public static double lineAngle(Vector3d d1, Vector3d d2)
    {
        final double a = d1.angle(d2);
        // Lines have no direction, so an obtuse angle is replaced by its supplement: 150 degrees
        // becomes 30.
        return a > Math.PI / 2 ? Math.PI - a : a;
    }

    /**
     * @return the angle between the vector and the plane, 0 to PI/2 (0 if the vector is shorter
     * than tol)
     */
    public static double angleWithPlane(Plane3d plane, Vector3d v, double tol)
    {
        final double len = v.length();
        if (len <= tol) {
            return 0;
        }
        final Vector3d n = plane.getNormal();
        // |n·v| / (|n||v|) is the sine of the angle with the plane; capping it at 1 keeps rounding
        // from sending asin to NaN for a vector along the normal.
        final double s = Math.abs(dot(n, v)) / (n.length() * len);
        return Math.asin(Math.min(1, s));
    }

    /**
     * @return the index (0 x, 1 y, 2 z) of the axis closest in direction to v
     */
    public static int getClosestAxis(Tuple3d v)
    {
        final double ax = Math.abs(v.x);
        final double ay = Math.abs(v.y);
        final double az = Math.abs(v.z);
        // Ties go to the earlier axis: (1, 1, 0) gives 0 and (0, 1, 1) gives 1.
        if (ax >= ay && ax >= az) {
            return 0;
        }
        return ay >= az ? 1 : 2;
    }

    /**
     * Newell's normal of a simple polygon, unit length; the points run counter-clockwise about it
     * when ccw is true.
     */
    public static Vector3d simplePolygonNormal(List<? extends Tuple3d> pts, boolean ccw)
    {
        final Vector3d n = newellNormal(pts);
        safeNormalize(n, 0);
        if (!ccw) {
            // The Newell vector points along the normal about which the points run
            // counter-clockwise, so clockwise order takes the opposite direction.
            n.negate();
        }
        return n;
    }

    public static Vector3d simplePolygonNormal(List<? extends Tuple3d> pts)
    {
        return simplePolygonNormal(pts, true);
    }

    private static Vector3d newellNormal(List<? extends Tuple3d> pts)
    {
        final Vector3d n = new Vector3d();
        final int size = pts.size();
        for (int i = 0; i < size; i++) {
            final Tuple3d a = pts.get(i);
            final Tuple3d b = pts.get((i + 1) % size);
            // Each edge adds the area it sweeps, projected on the yz, zx and xy planes. For the
            // unit square (0,0,0), (1,0,0), (1,1,0), (0,1,0) only the third edge adds, (1 - 0)(1 +
            // 1) = 2 to z, so n = (0, 0, 2): its length is twice the area and it points along the
            // counter-clockwise normal. The index (i + 1) % size closes the polygon.
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
        }
        return n;
    }

    public static Plane3d simplePolygonPlane(List<? extends Tuple3d> pts, boolean ccw)
    {
        final Vector3d n = simplePolygonNormal(pts, ccw);
        // The plane passes through the area centroid rather than one chosen point, so all the
        // points set its position.
        return new Plane3d(n, new Point3d(simplePolygonCentroid(pts)));
    }

    /**
     * @return the area of a planar simple polygon
     */
    public static double simplePolygonArea(List<? extends Tuple3d> pts)
    {
        // Half the Newell vector's length: 2 / 2 = 1 for the unit square.
        return newellNormal(pts).length() * 0.5;
    }

    public static Point3d simplePolygonCentroid(Tuple3d... pts)
    {
        return simplePolygonCentroid(Arrays.asList(pts));
    }

    /**
     * @return the area centroid of a planar simple polygon (the mean of the points if its area
     * is zero)
     */
    public static Point3d simplePolygonCentroid(List<? extends Tuple3d> pts)
    {
        // A zero Newell vector means no area (collinear or repeated points), and the plain mean of
        // the points is returned.
        final Vector3d n = newellNormal(pts);
        final double n2 = dot(n, n);
        final Point3d mean = new Point3d();
        for (Tuple3d p : pts) {
            mean.add(p);
        }
        mean.scale(1.0 / pts.size());
        if (n2 == 0) {
            return mean;
        }
        // sum of triangle fans about the mean, weighted by their signed areas along n
        final Point3d c = new Point3d();
        double area = 0;
        final int size = pts.size();
        for (int i = 0; i < size; i++) {
            final Tuple3d a = pts.get(i);
            final Tuple3d b = pts.get((i + 1) % size);
            // Each fan triangle (mean, a, b) adds its centroid weighted by dot(cross, n), its
            // doubled area along n times |n|; that common factor cancels when c is divided by the
            // total weight. Triangles running backwards get negative weights, so concave polygons
            // come out right.
            final Vector3d cr = cross(vector(mean, a), vector(mean, b));
            final double w = dot(cr, n);
            c.x += w * (mean.x + a.x + b.x) / 3;
            c.y += w * (mean.y + a.y + b.y) / 3;
            c.z += w * (mean.z + a.z + b.z) / 3;
            area += w;
        }
        // The weights can still sum to zero when parts cancel; the mean is returned rather than
        // dividing by zero.
        if (area == 0) {
            return mean;
        }
        c.scale(1 / area);
        return c;
    }

    /**
     * @return true if the polygon's points are coplanar and it turns one way only
     */
    public static boolean isConvex(double tol, Point3d... pts)
    {
        // Three points or fewer always form a planar convex polygon, so they pass at once.
        if (pts.length < 4) {
            return true;
        }
        final Vector3d n = simplePolygonNormal(Arrays.asList(pts), true);
        if (!areCoplanar(tol, pts)) {
            return false;
        }
        // Each corner turns from edge a→b to edge b→c; a turn against the polygon's normal by more
        // than tol marks a reflex corner. The wrapped indices check the last two corners too.
        for (int i = 0; i < pts.length; i++) {
            final Point3d a = pts[i];
            final Point3d b = pts[(i + 1) % pts.length];
            final Point3d c = pts[(i + 2) % pts.length];
            final Vector3d cr = cross(vector(a, b), vector(b, c));
            if (dot(cr, n) < -tol) {
                return false;
            }
        }
        return true;
    }

    public static boolean areCoplanar(double tol, Point3d... pts)
    {
        return getNonCoplanar(tol, pts).length == 0;
    }

    public static boolean areCoplanar(double tol, List<Point3d> pts)
    {
        return areCoplanar(tol, pts.toArray(new Point3d[0]));
    }

    /**
     * @return the indices of the points more than tol off the plane of the polygon (empty when
     * all are coplanar)
     */
    public static int[] getNonCoplanar(double tol, Point3d... pts)
    {
        // Three points always lie in a plane, and a polygon with a zero Newell vector has no plane
        // to measure against; both report no point off.
        if (pts.length < 4) {
            return new int[0];
        }
        final Vector3d n = newellNormal(Arrays.asList(pts));
        if (safeNormalize(n, 0) == 0) {
            return new int[0];
        }
        // Points are measured against the plane through the area centroid with the unit Newell
        // normal; each point whose plane value exceeds tol in size is listed.
        final Plane3d plane = new Plane3d(n, simplePolygonCentroid(pts));
        final List<Integer> off = new ArrayList<>();
        for (int i = 0; i < pts.length; i++) {
            if (Math.abs(plane.dot(pts[i])) > tol) {
                off.add(i);
            }
        }
        return off.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * @return true if the vector lies along the plane within tol radians
     */
    public static boolean areParallel(Plane3d plane, Vector3d v, double tol)
    {
        // A tolerance of 0 is passed down so even a short vector is measured; here tol bounds the
        // angle in radians, and a zero vector gives angle 0 and passes.
        return angleWithPlane(plane, v, 0) <= tol;
    }

    /**
     * @return true if the vectors point along one line (either way) within tol
     */
    public static boolean testParallel(Vector3d v1, Vector3d v2, double tol)
    {
        // The cross product's length over the product of lengths is the sine of the angle, so tol
        // bounds that sine; a zero vector counts as parallel to anything.
        final double l = v1.length() * v2.length();
        if (l == 0) {
            return true;
        }
        return cross(v1, v2).length() / l <= tol;
    }

    /**
     * @return true if the vectors point the same way within tol
     */
    public static boolean testSameDir(Vector3d v1, Vector3d v2, double tol)
    {
        // The positive dot product rules out the opposite direction that testParallel accepts.
        return testParallel(v1, v2, tol) && dot(v1, v2) > 0;
    }

    public static boolean testPerpendicular(Vector3d v1, Vector3d v2, double tol)
    {
        final double l = v1.length() * v2.length();
        if (l == 0) {
            return true;
        }
        // Here tol bounds the cosine of the angle; a zero vector again passes.
        return Math.abs(dot(v1, v2)) / l <= tol;
    }

    /**
     * @return true if the two lines are parallel (within angTol) and on one line (the squared
     * distance of p2 from the first line within distSqTol)
     */
    public static boolean testAligned(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2,
            double angTol, double distSqTol)
    {
        if (!testParallel(d1, d2, angTol)) {
            return false;
        }
        // Since the lines are already parallel, p2's distance from the first line decides; that
        // distance is compared squared, so distSqTol is a squared length.
        final Point3d proj = linePoint(p1, d1, tOnLine(p1, d1, p2));
        return proj.distanceSquared(p2) <= distSqTol;
    }

    public static Point3d round(Point3d p, int digits)
    {
        // Example: digits 2 gives s = 100 and 1.2351 becomes round(123.51) / 100 = 1.24; negative
        // digits round to tens, hundreds and so on.
        final double s = Math.pow(10, digits);
        return new Point3d(Math.round(p.x * s) / s, Math.round(p.y * s) / s,
                Math.round(p.z * s) / s);
    }

    public static Point2d to2d(Tuple3d p)
    {
        return new Point2d(p.x, p.y);
    }

    /**
     * @return the rotation turning v1 onto v2; for opposite vectors the turn is about axis
     */
    public static Quat4d shortestArc(Vector3d v1, Vector3d v2, Vector3d axis, double tol)
    {
        return shortestArcN(normalize(v1), normalize(v2), axis, tol);
    }

    /**
     * As shortestArc for unit vectors.
     */
    public static Quat4d shortestArcN(Vector3d v1, Vector3d v2, Vector3d axis, double tol)
    {
        final Vector3d c = cross(v1, v2);
        final double d = dot(v1, v2);
        final Quat4d q = new Quat4d();
        // Nearly parallel or opposite vectors give no usable cross product for an axis: the same
        // direction gives the identity quaternion (0, 0, 0, 1), the opposite one a half turn about
        // the caller's axis.
        if (c.length() <= tol) {
            if (d > 0) {
                q.set(0, 0, 0, 1);
            } else {
                q.set(new AxisAngle4d(axis, Math.PI));
            }
            return q;
        }
        // Otherwise the turn is about v1 × v2 by the angle between them, found with atan2 for
        // accuracy.
        q.set(new AxisAngle4d(c, Math.atan2(c.length(), d)));
        return q;
    }

    /**
     * @return the rotation by angle about the axis (x, y, z)
     */
    public static Quat4d toQuat(double x, double y, double z, double angle)
    {
        final Quat4d q = new Quat4d();
        q.set(new AxisAngle4d(x, y, z, angle));
        return q;
    }

    /**
     * @return q1 followed by q2
     */
    public static Quat4d concatenate(Quat4d q1, Quat4d q2)
    {
        final Quat4d r = new Quat4d();
        // Quaternion products apply right to left, so q2·q1 rotates by q1 first.
        r.mul(q2, q1);
        return r;
    }

    /**
     * @return a random unit vector in the xy plane
     */
    public static Vector3d newRandomVector(Random r)
    {
        final double a = r.nextDouble() * 2 * Math.PI;
        return new Vector3d(Math.cos(a), Math.sin(a), 0);
    }

    /**
     * Linear interpolation of the values at the corners of a triangle at p, by barycentric
     * coordinates of p projected on the triangle.
     */
    public static double interpolateTriValues(Point3d p1, Point3d p2, Point3d p3,
            double v1, double v2, double v3, Point3d p)
    {
        final Vector3d e1 = vector(p1, p2);
        final Vector3d e2 = vector(p1, p3);
        final Vector3d ep = vector(p1, p);
        final double d11 = dot(e1, e1);
        final double d12 = dot(e1, e2);
        final double d22 = dot(e2, e2);
        final double dp1 = dot(ep, e1);
        final double dp2 = dot(ep, e2);
        // b and c solve the least-squares equations for p's coordinates along e1 and e2, which
        // amounts to projecting p onto the triangle's plane. den is zero only for a degenerate
        // triangle, which gets the plain average. Example: p = p2 gives b = 1, c = 0 and the
        // result v2.
        final double den = d11 * d22 - d12 * d12;
        if (den == 0) {
            return (v1 + v2 + v3) / 3;
        }
        final double b = (d22 * dp1 - d12 * dp2) / den;
        final double c = (d11 * dp2 - d12 * dp1) / den;
        return v1 * (1 - b - c) + v2 * b + v3 * c;
    }

    /**
     * Drops each point within tol of the one before it (and, when closed, the last point if it is
     * within tol of the first).
     */
    public static Point3d[] deleteDupPoints(double tol, boolean closed, Point3d... pts)
    {
        final List<Point3d> r = new ArrayList<>();
        for (Point3d p : pts) {
            // Each point is compared with the last point kept, not the last given: with tol 1,
            // points at 0, 0.6 and 1.2 along a line keep 0 and 1.2.
            if (r.isEmpty() || r.get(r.size() - 1).distance(p) > tol) {
                r.add(p);
            }
        }
        // A closed ring drops a last point that repeats its first; at least one point always
        // remains.
        if (closed && r.size() > 1 && r.get(0).distance(r.get(r.size() - 1)) <= tol) {
            r.remove(r.size() - 1);
        }
        return r.toArray(new Point3d[0]);
    }
}
