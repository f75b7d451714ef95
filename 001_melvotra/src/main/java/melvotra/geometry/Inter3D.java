package melvotra.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.search.Containment;

/**
 * 3D intersection and proximity tests. Lines are a point and a direction, measured by t in
 * multiples of the direction; segments run from t = 0 at their first point to t = 1.
 */
public class Inter3D
{
    /**
     * Classification of a point against a region; positive is true inside (or on the boundary).
     */
    public enum PointClassify
    {
        INSIDE(true),
        ON_BOUNDARY(true),
        OUTSIDE(false);

        public final boolean positive;

        PointClassify(boolean positive)
        {
            this.positive = positive;
        }
    }

    /**
     * How the nearest points of two segments were found.
     */
    public enum LinesegClassify
    {
        // the segments cross (within tolerance)
        INTERSECT,
        // the segments are parallel: the t values are one of the nearest pairs
        PARALLEL,
        // the segments do not meet: the t values give their nearest points
        NO_INTERSECT
    }

    public static double nearestTOnLine(Point3d lp, Vector3d dir, Point3d p)
    {
        return Util3D.tOnLine(lp, dir, p);
    }

    /** @return t of the nearest point of the segment, clamped to [0, 1] */
    public static double nearestTOnLineSeg(Point3d l1, Point3d l2, Point3d p)
    {
        return Util.clampT(Util3D.tOnLineSeg(l1, l2, p), 0, 1);
    }

    public static Point3d nearestPointOnLine(Point3d lp, Vector3d dir, Point3d p)
    {
        return Util3D.linePoint(lp, dir, nearestTOnLine(lp, dir, p));
    }

    public static Point3d nearestPointOnLineSeg(Point3d l1, Point3d l2, Point3d p)
    {
        return Util3D.linesegPoint(l1, l2, nearestTOnLineSeg(l1, l2, p));
    }

    public static double distSqToNearestPtOnLine(Point3d lp, Vector3d dir, Point3d p)
    {
        return nearestPointOnLine(lp, dir, p).distanceSquared(p);
    }

    public static double distSqToNearestPtOnLineSeg(Point3d l1, Point3d l2, Point3d p)
    {
        return nearestPointOnLineSeg(l1, l2, p).distanceSquared(p);
    }

    /**
     * @return t where the line lp + t dir meets the plane, or NaN when it is parallel within tol
     */
    public static double linePlaneIntersectionT(Point3d lp, Vector3d dir, Plane3d plane,
            double tol)
    {
        final double den = plane.dotNormal(dir);
        // tol is compared with the raw dot product, so its scale follows the lengths of dir and of
        // the plane normal.
        if (Math.abs(den) <= tol) {
            return Double.NaN;
        }
        return -plane.dot(lp) / den;
    }

    /** @return where the line meets the plane, or null when it is parallel */
    public static Point3d linePlaneIntersection(Point3d lp, Vector3d dir, Plane3d plane,
            double tol)
    {
        final double t = linePlaneIntersectionT(lp, dir, plane, tol);
        return Double.isNaN(t) ? null : Util3D.linePoint(lp, dir, t);
    }

    /**
     * Sets result to where the line meets the plane.
     *
     * @return false when the line is parallel to the plane
     */
    public static boolean linePlaneIntersection(Point3d result, Point3d lp, Vector3d dir,
            Plane3d plane, double tol)
    {
        final Point3d p = linePlaneIntersection(lp, dir, plane, tol);
        if (p == null) {
            return false;
        }
        result.set(p);
        return true;
    }

    /** @return where the ray (t &gt;= 0) meets the plane, or null */
    public static Point3d rayPlaneIntersection(Point3d lp, Vector3d dir, Plane3d plane,
            double tol)
    {
        final double t = linePlaneIntersectionT(lp, dir, plane, tol);
        return Double.isNaN(t) || t < 0 ? null : Util3D.linePoint(lp, dir, t);
    }

    /** @return where the segment meets the plane (ends may be off by tol in t), or null */
    public static Point3d lineSegPlaneIntersection(Point3d p1, Point3d p2, Plane3d plane,
            double tol)
    {
        // tol is 0 here, so only an exactly parallel segment gives NaN. tol instead widens the
        // accepted t: with tol 0.01, t in [-0.01, 1.01] passes, and the point may lie just past an
        // end.
        final double t = linePlaneIntersectionT(p1, Util3D.vector(p1, p2), plane, 0);
        if (Double.isNaN(t) || t < -tol || t > 1 + tol) {
            return null;
        }
        return Util3D.linesegPoint(p1, p2, t);
    }

    /**
     * Sets isect to where the line meets the plane x = val.
     *
     * @return false when the line is parallel to the plane within tol
     */
    public static boolean lineXPlaneIntersection(Point3d isect, Point3d lp, Vector3d dir,
            double val, double tol)
    {
        return axisPlaneIntersection(isect, lp, dir, 0, val, tol);
    }

    public static boolean lineYPlaneIntersection(Point3d isect, Point3d lp, Vector3d dir,
            double val, double tol)
    {
        return axisPlaneIntersection(isect, lp, dir, 1, val, tol);
    }

    public static boolean lineZPlaneIntersection(Point3d isect, Point3d lp, Vector3d dir,
            double val, double tol)
    {
        return axisPlaneIntersection(isect, lp, dir, 2, val, tol);
    }

    private static boolean axisPlaneIntersection(Point3d isect, Point3d lp, Vector3d dir,
            int axis, double val, double tol)
    {
        final double[] p = {lp.x, lp.y, lp.z};
        final double[] d = {dir.x, dir.y, dir.z};
        // The == 0 test still rejects a zero component when tol is negative, so the division below
        // never divides by zero.
        if (Math.abs(d[axis]) <= tol || d[axis] == 0) {
            return false;
        }
        // With lp.x = 1, dir.x = 2 and val = 5, t = 2 and isect.x = 5.
        final double t = (val - p[axis]) / d[axis];
        isect.set(lp.x + dir.x * t, lp.y + dir.y * t, lp.z + dir.z * t);
        return true;
    }

    /**
     * The parameters of the nearest points of the lines p1 + s d1 and p2 + t d2.
     *
     * @return {s, t}, or null for parallel lines
     */
    public static double[] lineLineProximityT(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2,
            double eps)
    {
        final double a = d1.dot(d1);
        final double b = d1.dot(d2);
        final double c = d2.dot(d2);
        final Vector3d w = Util3D.vector(p2, p1);
        final double d = d1.dot(w);
        final double e = d2.dot(w);
        final double den = a * c - b * b;
        // den = a c - b^2 = a c sin^2 of the angle, so eps bounds sin^2 whatever the lengths are.
        // eps 1e-12 treats lines within about 1e-6 radians as parallel. The den == 0 test still
        // rejects parallel or zero-length directions when eps is negative.
        if (Math.abs(den) <= eps * a * c || den == 0) {
            return null;
        }
        // With w = p1 - p2 these give the s and t whose connecting vector is perpendicular to both
        // directions. For p1 = (0,0,0), d1 = (1,0,0), p2 = (2,-1,1), d2 = (0,1,0): s = 2 and t =
        // 1, giving (2,0,0) and (2,0,1).
        return new double[] {(b * e - c * d) / den, (a * e - b * d) / den};
    }

    /**
     * Intersects two coplanar lines; st receives {s, t}.
     *
     * @return false for parallel lines
     */
    public static boolean copLineLine(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2,
            double[] st, double tol)
    {
        // tol is passed as the relative eps of lineLineProximityT, not as a distance. Coplanarity
        // is not checked: for skew lines st receives their nearest points.
        final double[] r = lineLineProximityT(p1, d1, p2, d2, tol);
        if (r == null) {
            return false;
        }
        st[0] = r[0];
        st[1] = r[1];
        return true;
    }

    /**
     * The nearest points between a line and a segment s1 s2 (of direction sdir = s2 - s1).
     * closestOnLine and closestOnSeg, when not null, receive them.
     *
     * @return false when they are parallel
     */
    public static boolean lineLineSegProximity(Point3d closestOnLine, Point3d closestOnSeg,
            Point3d lp, Vector3d ldir, Point3d s1, Point3d s2, Vector3d sdir)
    {
        // sdir must equal s2 - s1 for t to match the segment.
        final double[] st = lineLineProximityT(lp, ldir, s1, sdir, 1e-12);
        if (st == null) {
            return false;
        }
        // Clamping moves the segment point, so the line point is recomputed from the clamped point
        // rather than taken from s.
        final double t = Util.clampT(st[1], 0, 1);
        final Point3d ps = Util3D.linePoint(s1, sdir, t);
        if (closestOnSeg != null) {
            closestOnSeg.set(ps);
        }
        if (closestOnLine != null) {
            closestOnLine.set(nearestPointOnLine(lp, ldir, ps));
        }
        return true;
    }

    public static boolean lineLineSegProximity(Point3d closestOnLine, Point3d closestOnSeg,
            Point3d lp, Vector3d ldir, Point3d s1, Point3d s2)
    {
        return lineLineSegProximity(closestOnLine, closestOnSeg, lp, ldir, s1, s2,
                Util3D.vector(s1, s2));
    }

    /**
     * The nearest points of the segments l1 l2 and e1 e2; st receives their t on each.
     */
    public static LinesegClassify getNearestTLinesegLineSeg(Point3d l1, Point3d l2, Point3d e1,
            Point3d e2, double tol, double[] st)
    {
        return getNearestTLinesegLineSeg(l1.x, l1.y, l1.z, l2.x, l2.y, l2.z, e1.x, e1.y, e1.z,
                e2.x, e2.y, e2.z, tol, st);
    }

    public static LinesegClassify getNearestTLinesegLineSeg(double l1x, double l1y, double l1z,
            double l2x, double l2y, double l2z, double e1x, double e1y, double e1z, double e2x,
            double e2y, double e2z, double tol, double[] st)
    {
        final Point3d p1 = new Point3d(l1x, l1y, l1z);
        final Point3d p2 = new Point3d(e1x, e1y, e1z);
        final Vector3d d1 = new Vector3d(l2x - l1x, l2y - l1y, l2z - l1z);
        final Vector3d d2 = new Vector3d(e2x - e1x, e2y - e1y, e2z - e1z);
        // a and e are squared lengths. A segment no longer than tol counts as a point at its first
        // end.
        final double a = d1.dot(d1);
        final double e = d2.dot(d2);
        final Vector3d r = Util3D.vector(p2, p1);
        final double f = d2.dot(r);
        double s;
        double t;
        boolean parallel = false;
        // closest points of two segments (Ericson, Real-Time Collision Detection 5.1.9)
        if (a <= tol * tol && e <= tol * tol) {
            s = t = 0;
        } else if (a <= tol * tol) {
            s = 0;
            t = Util.clampT(f / e, 0, 1);
        } else {
            final double c = d1.dot(r);
            if (e <= tol * tol) {
                t = 0;
                s = Util.clampT(-c / a, 0, 1);
            } else {
                final double b = d1.dot(d2);
                final double den = a * e - b * b;
                // Same relative threshold as lineLineProximityT. For parallel segments s = 0 is an
                // arbitrary start, and t is derived from it.
                if (den > 1e-12 * a * e) {
                    s = Util.clampT((b * f - c * e) / den, 0, 1);
                } else {
                    parallel = true;
                    s = 0;
                }
                // t is the nearest point on e1 e2 to l's point at s. If it falls off the segment,
                // t is clamped and s recomputed for that end, which keeps the pair nearest.
                t = (b * s + f) / e;
                if (t < 0) {
                    t = 0;
                    s = Util.clampT(-c / a, 0, 1);
                } else if (t > 1) {
                    t = 1;
                    s = Util.clampT((b - c) / a, 0, 1);
                }
            }
        }
        st[0] = s;
        st[1] = t;
        final Point3d c1 = Util3D.linePoint(p1, d1, s);
        final Point3d c2 = Util3D.linePoint(p2, d2, t);
        // The class depends only on the final distance: parallel segments farther apart than tol
        // give NO_INTERSECT, not PARALLEL.
        if (c1.distanceSquared(c2) > tol * tol) {
            return LinesegClassify.NO_INTERSECT;
        }
        return parallel ? LinesegClassify.PARALLEL : LinesegClassify.INTERSECT;
    }

    /**
     * Intersects two segments crossing at a point: their nearest points must be within distTol
     * and they must not be parallel within parTol.
     *
     * @return {s, t} of the crossing on each segment, or null
     */
    public static double[] getLineSegLineSegIntersection(Point3d a1, Point3d a2, Point3d b1,
            Point3d b2, double distTol, double parTol)
    {
        final Vector3d d1 = Util3D.vector(a1, a2);
        final Vector3d d2 = Util3D.vector(b1, b2);
        // Parallel segments are rejected before any distance check, so collinear overlapping
        // segments give null here; lineSeglineSegOverlap covers them.
        if (Util3D.testParallel(d1, d2, parTol)) {
            return null;
        }
        final double[] st = new double[2];
        if (getNearestTLinesegLineSeg(a1, a2, b1, b2, distTol, st) == LinesegClassify.NO_INTERSECT) {
            return null;
        }
        return st;
    }

    /**
     * The part of segment a1 a2 shared with the collinear segment b1 b2.
     *
     * @return {t start, t end} on a1 a2, or null when the segments are not collinear (within
     * distTol) or do not overlap
     */
    public static double[] lineSeglineSegOverlap(Point3d a1, Point3d a2, Point3d b1, Point3d b2,
            double distTol, double parTol)
    {
        final Vector3d d1 = Util3D.vector(a1, a2);
        final double len = d1.length();
        // A zero-length a has no direction along which to measure t.
        if (len == 0) {
            return null;
        }
        // Both ends of b must lie within distTol of the infinite line through a, not of the
        // segment.
        if (distSqToNearestPtOnLine(a1, d1, b1) > distTol * distTol
                || distSqToNearestPtOnLine(a1, d1, b2) > distTol * distTol) {
            return null;
        }
        final double t1 = Util3D.tOnLine(a1, d1, b1);
        final double t2 = Util3D.tOnLine(a1, d1, b2);
        // t1 and t2 may come in either order, since b may run against a. The overlap is their
        // range clipped to [0, 1].
        final double s0 = Math.max(0, Math.min(t1, t2));
        final double s1 = Math.min(1, Math.max(t1, t2));
        // A gap of up to distTol along a1 a2 is still accepted, converted to t by dividing by len.
        // With len 10 and distTol 0.1, b running from t = 1.005 to 2 gives s0 = 1.005 and s1 = 1,
        // and the result is the empty range {1.005, 1.005}, just past the end.
        if (s1 - s0 < -distTol / len) {
            return null;
        }
        return new double[] {s0, Math.max(s0, s1)};
    }

    /**
     * Slab test of the line p + t dir against the box.
     *
     * @return {t enter, t exit}, or null if the line misses the box
     */
    public static double[] lineAABoxIsect(Point3d p, Vector3d dir, Point3d min, Point3d max,
            double tol)
    {
        double tmin = Double.NEGATIVE_INFINITY;
        double tmax = Double.POSITIVE_INFINITY;
        final double[] o = {p.x, p.y, p.z};
        final double[] d = {dir.x, dir.y, dir.z};
        final double[] lo = {min.x - tol, min.y - tol, min.z - tol};
        final double[] hi = {max.x + tol, max.y + tol, max.z + tol};
        for (int i = 0; i < 3; i++) {
            // A zero component puts no bound on t along that axis; the line is kept only if it
            // runs inside the slab. With all components zero and p in the box, the result is
            // {-inf, +inf}.
            if (d[i] == 0) {
                if (o[i] < lo[i] || o[i] > hi[i]) {
                    return null;
                }
            } else {
                double t1 = (lo[i] - o[i]) / d[i];
                double t2 = (hi[i] - o[i]) / d[i];
                if (t1 > t2) {
                    final double tt = t1;
                    t1 = t2;
                    t2 = tt;
                }
                tmin = Math.max(tmin, t1);
                tmax = Math.min(tmax, t2);
                if (tmin > tmax) {
                    return null;
                }
            }
        }
        // The t values are for the whole line and may be negative. tol widens the box on every
        // side.
        return new double[] {tmin, tmax};
    }

    /**
     * @return the side of the box relative to the plane: 1 all in front, -1 all behind, 0 when
     * the plane cuts the box (within tol)
     */
    public static double testPlaneAABox(Plane3d plane, AABox box, double tol)
    {
        boolean front = false;
        boolean back = false;
        for (Point3d p : box.getVerts()) {
            final double d = plane.dot(p);
            // One vertex within tol of the plane returns 0 at once, so a box touching the plane at
            // a corner counts as cut.
            if (d > tol) {
                front = true;
            } else if (d < -tol) {
                back = true;
            } else {
                return 0;
            }
        }
        return front && back ? 0 : (front ? 1 : -1);
    }

    /** @return how the sphere relates to the box */
    public static Containment testSphereAABB(Point3d c, double r, Point3d min, Point3d max)
    {
        double d = 0;
        d += axisDistSq(c.x, min.x, max.x);
        d += axisDistSq(c.y, min.y, max.y);
        d += axisDistSq(c.z, min.z, max.z);
        // d is the squared distance from c to the box, zero when c is inside. Touching at exactly
        // r counts as INTERSECTS.
        if (d > r * r) {
            return Containment.OUTSIDE;
        }
        // Containment needs the sphere's extent to cover the box on every axis; only then are the
        // corners checked.
        if (c.x - r <= min.x && c.x + r >= max.x && c.y - r <= min.y && c.y + r >= max.y
                && c.z - r <= min.z && c.z + r >= max.z) {
            // the box may lie inside the sphere
            boolean inside = true;
            // The box is convex, so it lies in the sphere exactly when all eight corners do. A
            // sphere inside the box still gives INTERSECTS.
            for (Point3d v : new AABox(min, max).getVerts()) {
                inside &= v.distanceSquared(c) <= r * r;
            }
            if (inside) {
                return Containment.INSIDE;
            }
        }
        return Containment.INTERSECTS;
    }

    private static double axisDistSq(double v, double min, double max)
    {
        if (v < min) {
            return (min - v) * (min - v);
        }
        if (v > max) {
            return (v - max) * (v - max);
        }
        return 0;
    }

    public static boolean sphereSphereIsect(Point3d c1, double r1, Point3d c2, double r2,
            double tol)
    {
        // tol widens the sum of the radii, and squared distances avoid a square root; a negative
        // tol demands overlap.
        final double r = r1 + r2 + tol;
        return c1.distanceSquared(c2) <= r * r;
    }

    /** @return true if the triangle comes within r of the sphere's center */
    public static boolean testTriSphere(Point3d a, Point3d b, Point3d c, Point3d center, double r)
    {
        return nearestPointOnTri(a, b, c, center).distanceSquared(center) <= r * r;
    }

    /** The nearest point of the triangle to p (Ericson 5.1.5). */
    public static Point3d nearestPointOnTri(Point3d a, Point3d b, Point3d c, Point3d p)
    {
        final Vector3d ab = Util3D.vector(a, b);
        final Vector3d ac = Util3D.vector(a, c);
        final Vector3d ap = Util3D.vector(a, p);
        final double d1 = ab.dot(ap);
        final double d2 = ac.dot(ap);
        // Vertex regions are tested before the edges that meet them, since each edge test assumes
        // its end vertices were ruled out. This is the region of a.
        if (d1 <= 0 && d2 <= 0) {
            return new Point3d(a);
        }
        final Vector3d bp = Util3D.vector(b, p);
        final double d3 = ab.dot(bp);
        final double d4 = ac.dot(bp);
        if (d3 >= 0 && d4 <= d3) {
            return new Point3d(b);
        }
        final double vc = d1 * d4 - d3 * d2;
        // Edge ab, with t running from a to b.
        if (vc <= 0 && d1 >= 0 && d3 <= 0) {
            return Util3D.linePoint(a, ab, d1 / (d1 - d3));
        }
        final Vector3d cp = Util3D.vector(c, p);
        final double d5 = ab.dot(cp);
        final double d6 = ac.dot(cp);
        if (d6 >= 0 && d5 <= d6) {
            return new Point3d(c);
        }
        final double vb = d5 * d2 - d1 * d6;
        if (vb <= 0 && d2 >= 0 && d6 <= 0) {
            return Util3D.linePoint(a, ac, d2 / (d2 - d6));
        }
        final double va = d3 * d6 - d5 * d4;
        // Edge bc, with t running from b to c.
        if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0) {
            return Util3D.linesegPoint(b, c, (d4 - d3) / ((d4 - d3) + (d5 - d6)));
        }
        // Inside the face: v and w weight b and c.
        final double denom = 1 / (va + vb + vc);
        final double v = vb * denom;
        final double w = vc * denom;
        return new Point3d(a.x + ab.x * v + ac.x * w, a.y + ab.y * v + ac.y * w,
                a.z + ab.z * v + ac.z * w);
    }

    /**
     * Intersects the ray o + t d with a capsule: the segment of length len along the unit axis a
     * centred at c, swept by radius r. t receives the entry and exit t.
     *
     * @return false if the ray's line misses the capsule
     */
    public static boolean rayCapsuleIsect(double ox, double oy, double oz, double dx, double dy,
            double dz, double cx, double cy, double cz, double ax, double ay, double az,
            double len, double r, double[] t, double eps)
    {
        final Point3d o = new Point3d(ox, oy, oz);
        final Vector3d d = new Vector3d(dx, dy, dz);
        final Vector3d axis = new Vector3d(ax, ay, az);
        // axis must be unit for len to be the segment length. c = (0,0,0), axis (0,0,1) and len 4
        // give ends at z = -2 and z = 2.
        final Point3d p1 = new Point3d(cx - ax * len / 2, cy - ay * len / 2, cz - az * len / 2);
        final Point3d p2 = new Point3d(cx + ax * len / 2, cy + ay * len / 2, cz + az * len / 2);
        double tin = Double.POSITIVE_INFINITY;
        double tout = Double.NEGATIVE_INFINITY;
        // the cylinder part: the ray's components across the axis
        final Vector3d w = Util3D.vector(p1, o);
        final Vector3d dp = Util3D.sub(d, Util3D.scale(axis, d.dot(axis)));
        final Vector3d wp = Util3D.sub(w, Util3D.scale(axis, w.dot(axis)));
        final double a = dp.dot(dp);
        // A ray along the axis never crosses the side; the end spheres then give the hits.
        if (a > eps * eps) {
            final double b = 2 * dp.dot(wp);
            final double cc = wp.dot(wp) - r * r;
            final double disc = b * b - 4 * a * cc;
            if (disc >= 0) {
                final double sq = Math.sqrt(disc);
                for (double tt : new double[] {(-b - sq) / (2 * a), (-b + sq) / (2 * a)}) {
                    final double along = Util3D.vector(p1, Util3D.linePoint(o, d, tt)).dot(axis);
                    // Side hits count only between the ends; beyond them the spheres decide.
                    if (along >= 0 && along <= len) {
                        tin = Math.min(tin, tt);
                        tout = Math.max(tout, tt);
                    }
                }
            }
        }
        // the end spheres
        for (Point3d sc : new Point3d[] {p1, p2}) {
            // The capsule is the union of cylinder and spheres, so entry is the least t and exit
            // the greatest. Both may be negative when the origin lies inside or past the capsule.
            final double[] st = raySphere(o, d, sc, r);
            if (st != null) {
                tin = Math.min(tin, st[0]);
                tout = Math.max(tout, st[1]);
            }
        }
        // tin stays +inf and tout -inf only when nothing was hit.
        if (tin > tout) {
            return false;
        }
        t[0] = tin;
        t[1] = tout;
        return true;
    }

    private static double[] raySphere(Point3d o, Vector3d d, Point3d c, double r)
    {
        final Vector3d m = Util3D.vector(c, o);
        final double a = d.dot(d);
        if (a == 0) {
            return null;
        }
        final double b = 2 * m.dot(d);
        final double cc = m.dot(m) - r * r;
        final double disc = b * b - 4 * a * cc;
        if (disc < 0) {
            return null;
        }
        final double sq = Math.sqrt(disc);
        // a is positive, so the roots come in increasing order; a tangent ray gives two equal
        // values.
        return new double[] {(-b - sq) / (2 * a), (-b + sq) / (2 * a)};
    }

    /**
     * Classifies a point against a convex polygon: it is projected on the polygon's plane and
     * tested against each edge.
     */
    public static PointClassify classifyConvexPolyPoint(double tol, Point3d p, Point3d[] poly)
    {
        final Vector3d n = Util3D.simplePolygonNormal(Arrays.asList(poly), true);
        boolean on = false;
        for (int i = 0; i < poly.length; i++) {
            final Point3d a = poly[i];
            final Point3d b = poly[(i + 1) % poly.length];
            final Vector3d e = Util3D.vector(a, b);
            final double len = e.length();
            // Repeated vertices make zero-length edges, which are skipped.
            if (len == 0) {
                continue;
            }
            // The cross with e, along n and divided by the edge length, is p's signed distance
            // from the edge line in the plane, so tol is a length. The part of p's offset along n
            // drops out, so its distance from the plane is ignored.
            final double side = Util3D.cross(e, Util3D.vector(a, p)).dot(n) / len;
            if (side < -tol) {
                return PointClassify.OUTSIDE;
            }
            on |= side <= tol;
        }
        return on ? PointClassify.ON_BOUNDARY : PointClassify.INSIDE;
    }

    /**
     * @return true if p, projected on the polygon's plane, is inside or within tol of a simple
     * polygon (even-odd rule)
     */
    public static boolean pointInPoly(double tol, Point3d p, Point3d[] poly)
    {
        return pointInPoly(tol, p, Arrays.asList(poly));
    }

    public static boolean pointInPoly(double tol, Point3d p, List<Point3d> poly)
    {
        final Vector3d n = Util3D.simplePolygonNormal(poly, true);
        final int axis = Util3D.getClosestAxis(n);
        // ix and iy are the two coordinates kept besides axis, in order: axis 1 keeps x and z.
        final int ix = axis == 0 ? 1 : 0;
        final int iy = axis == 2 ? 1 : 2;
        final javax.vecmath.Point2d[] p2 = new javax.vecmath.Point2d[poly.size()];
        for (int i = 0; i < p2.length; i++) {
            p2[i] = drop(poly.get(i), ix, iy);
        }
        // the tolerance is measured in 3D along the edges
        for (int i = 0; i < poly.size(); i++) {
            final Point3d a = poly.get(i);
            final Point3d b = poly.get((i + 1) % poly.size());
            final Point3d pp = projectOnPlane(p, a, n);
            if (distSqToNearestPtOnLineSeg(a, b, pp) <= tol * tol) {
                return true;
            }
        }
        return Inter2D.pointInSimplePoly(0, drop(p, ix, iy), p2);
    }

    private static Point3d projectOnPlane(Point3d p, Point3d on, Vector3d n)
    {
        final double d = Util3D.vector(on, p).dot(n);
        return Util3D.linePoint(p, n, -d);
    }

    private static javax.vecmath.Point2d drop(Point3d p, int ix, int iy)
    {
        final double[] c = {p.x, p.y, p.z};
        return new javax.vecmath.Point2d(c[ix], c[iy]);
    }

    /**
     * @return true if two coplanar convex polygons overlap (separating axis test in their plane)
     */
    public static boolean testCoplanarCPolyCPoly(Point3d[] a, Point3d[] b, double tol)
    {
        final Vector3d n = Util3D.simplePolygonNormal(Arrays.asList(a), true);
        for (Point3d[] poly : new Point3d[][] {a, b}) {
            for (int i = 0; i < poly.length; i++) {
                final Vector3d e = Util3D.vector(poly[i], poly[(i + 1) % poly.length]);
                // In-plane edge normals; only a's normal is used, as the polygons share a plane.
                final Vector3d axis = Util3D.cross(e, n);
                if (Util3D.safeNormalize(axis, 0) == 0) {
                    continue;
                }
                // A gap wider than tol on any axis separates them; touching within tol counts as
                // overlap.
                if (separated(axis, a, b, tol)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean separated(Vector3d axis, Point3d[] a, Point3d[] b, double tol)
    {
        double mina = Double.MAX_VALUE, maxa = -Double.MAX_VALUE;
        double minb = Double.MAX_VALUE, maxb = -Double.MAX_VALUE;
        for (Point3d p : a) {
            final double d = Util3D.dot(axis, p);
            mina = Math.min(mina, d);
            maxa = Math.max(maxa, d);
        }
        for (Point3d p : b) {
            final double d = Util3D.dot(axis, p);
            minb = Math.min(minb, d);
            maxb = Math.max(maxb, d);
        }
        // With a negative tol, an overlap shorter than -tol also separates: tol -0.1, maxa 1 and
        // minb 0.95 count as separated.
        return maxa < minb - tol || maxb < mina - tol;
    }

    /**
     * @return true if two convex polygons (with their planes) intersect by more than tol
     */
    public static boolean testConvexPolyConvexPoly(Point3d[] a, Plane3d pa, Point3d[] b,
            Plane3d pb, double tol)
    {
        final Vector3d na = pa.getNormal();
        final Vector3d nb = pb.getNormal();
        final List<Vector3d> axes = new ArrayList<>();
        axes.add(na);
        axes.add(nb);
        for (Point3d[] poly : new Point3d[][] {a, b}) {
            for (int i = 0; i < poly.length; i++) {
                final Vector3d e = Util3D.vector(poly[i], poly[(i + 1) % poly.length]);
                axes.add(Util3D.cross(e, na));
                axes.add(Util3D.cross(e, nb));
                for (int j = 0; j < (poly == a ? b : a).length; j++) {
                    final Point3d[] other = poly == a ? b : a;
                    axes.add(Util3D.cross(e, Util3D.vector(other[j], other[(j + 1) % other.length])));
                }
            }
        }
        for (Vector3d axis : axes) {
            // Cross products of parallel vectors give no direction and are skipped.
            if (Util3D.safeNormalize(axis, 1e-12) == 0) {
                continue;
            }
            // Negating tol turns the allowed gap into a required overlap, so polygons meeting by
            // less than tol do not intersect.
            if (separated(axis, a, b, -tol)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if the planar polygon touches the box (within tol)
     */
    public static boolean faceAABoxIsect(double tol, AABox box, Point3d[] poly)
    {
        final Point3d[] verts = box.getVerts();
        final List<Vector3d> axes = new ArrayList<>();
        final Vector3d n = Util3D.simplePolygonNormal(Arrays.asList(poly), true);
        axes.add(n);
        final Vector3d[] boxAxes = {new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1)};
        axes.addAll(Arrays.asList(boxAxes));
        for (int i = 0; i < poly.length; i++) {
            final Vector3d e = Util3D.vector(poly[i], poly[(i + 1) % poly.length]);
            for (Vector3d ba : boxAxes) {
                // Box edges run along the coordinate axes, so crossing each polygon edge with them
                // covers every edge-edge axis.
                axes.add(Util3D.cross(e, ba));
            }
        }
        for (Vector3d axis : axes) {
            if (Util3D.safeNormalize(axis, 1e-12) == 0) {
                continue;
            }
            if (separated(axis, poly, verts, tol)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Casts a ray from p along dir and counts the crossings of the solid's polygons.
     *
     * @param solid the polygons bounding the solid
     * @param onIsInside whether a point on the boundary counts as inside
     * @return INSIDE or OUTSIDE, ON_BOUNDARY for a point on a polygon, or null when the ray grazes
     * an edge or runs along a polygon (the caller should try another ray)
     */
    public static PointClassify testPointInSolid(RTree<IPolygon> solid, boolean onIsInside,
            Point3d p, Vector3d dir, double tol)
    {
        final AABox bounds = solid.getBoundingBox();
        // An empty tree or invalid bounds gives OUTSIDE even when onIsInside is set.
        if (bounds == null || !bounds.isValid()) {
            return PointClassify.OUTSIDE;
        }
        // far exceeds the distance from p to any point of the box, since every box point lies
        // within half the diagonal of the centre. With box (0,0,0)-(2,2,2) and p = (10,1,1), far =
        // 3.46 + 9 + 1 = 13.46, so the segment p-end passes beyond the box.
        final double far = bounds.getMin().distance(bounds.getMax()) + p.distance(bounds.getCenter()) + 1;
        final Vector3d d = Util3D.normalize(dir);
        final Point3d end = Util3D.linePoint(p, d, far);
        final List<IPolygon> cands = new ArrayList<>();
        final AABox rayBox = new AABox(p, end);
        // p and end may come in either order on each axis, so the box is reset from their
        // componentwise minimum and maximum.
        rayBox.set(new Point3d(Math.min(p.x, end.x), Math.min(p.y, end.y), Math.min(p.z, end.z)),
                new Point3d(Math.max(p.x, end.x), Math.max(p.y, end.y), Math.max(p.z, end.z)));
        solid.find(bb -> bb.intersects(rayBox, tol) ? Containment.INTERSECTS : Containment.OUTSIDE,
                (poly, ctmt) -> cands.add(poly));
        int crossings = 0;
        for (IPolygon poly : cands) {
            final Plane3d plane = poly.getPlaneIfValid(true);
            if (plane == null) {
                continue;
            }
            plane.normalize();
            final double dist = plane.dot(p);
            // The plane was normalized, so dist is a true distance and tol a length. A polygon
            // whose plane passes within tol of p adds no crossing unless p lies on it.
            if (Math.abs(dist) <= tol) {
                if (poly.classify(p, tol) != melvotra.geometry.objs.PointClassify.OUTSIDE) {
                    // With onIsInside false a point on the boundary is reported as OUTSIDE, not
                    // ON_BOUNDARY.
                    return onIsInside ? PointClassify.ON_BOUNDARY : PointClassify.OUTSIDE;
                }
                continue;
            }
            final double den = plane.dotNormal(d);
            // d and the normal are unit, so den is the cosine of their angle. A polygon the ray
            // runs parallel to is skipped and adds no crossing.
            if (Math.abs(den) <= 1e-12) {
                continue;
            }
            final double t = -dist / den;
            // Only crossings strictly ahead of p count.
            if (t <= 0) {
                continue;
            }
            final melvotra.geometry.objs.PointClassify pc = poly.classify(Util3D.linePoint(p, d, t), tol);
            if (pc == melvotra.geometry.objs.PointClassify.ON_BOUNDARY) {
                // The ray hits an edge or vertex, where one crossing may be counted on two
                // polygons or on none; the caller must cast again in another direction.
                return null;
            }
            if (pc == melvotra.geometry.objs.PointClassify.INSIDE) {
                crossings++;
            }
        }
        // Even-odd rule: an odd number of crossings puts p inside the solid.
        return crossings % 2 == 1 ? PointClassify.INSIDE : PointClassify.OUTSIDE;
    }
}
