package melvotra.geometry;

import java.util.Random;

import javax.vecmath.Point2d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Vector2d;

/**
 * Static 2D vector helpers over javax.vecmath.
 */
public class Util2D
{
    /** @return the vector from p1 to p2 */
    public static Vector2d vector(Tuple2d p1, Tuple2d p2)
    {
        return new Vector2d(p2.x - p1.x, p2.y - p1.y);
    }

    public static Vector2d vectorN(Tuple2d p1, Tuple2d p2)
    {
        final Vector2d v = vector(p1, p2);
        // A zero-length vector is left as (0, 0).
        safeNormalize(v, 0);
        return v;
    }

    /** @return the z of the cross product of (x1, y1) and (x2, y2) */
    public static double cross(double x1, double y1, double x2, double y2)
    {
        return x1 * y2 - y1 * x2;
    }

    public static double cross(Tuple2d v1, Tuple2d v2)
    {
        return cross(v1.x, v1.y, v2.x, v2.y);
    }

    /**
     * Normalizes v in place unless its length is at most tol.
     *
     * @return the length before normalizing, or 0 if it was too short
     */
    public static double safeNormalize(Vector2d v, double tol)
    {
        final double len = v.length();
        // The len == 0 test prevents a division by zero when tol is negative.
        if (len <= tol || len == 0) {
            return 0;
        }
        v.scale(1 / len);
        return len;
    }

    /** @return the signed angle from v1 to v2, -PI to PI (counter-clockwise positive) */
    public static double angle(Vector2d v1, Vector2d v2)
    {
        return sAngle(v1.x, v1.y, v2.x, v2.y);
    }

    public static double angle(double x1, double y1, double x2, double y2)
    {
        return sAngle(x1, y1, x2, y2);
    }

    public static Point2d[] getMinimumBoundingBox(java.util.Collection<Point2d> pts)
    {
        return getMinimumBoundingBox(pts.toArray(new Point2d[0]));
    }

    /** @return the signed angle from (x1, y1) to (x2, y2), -PI to PI */
    public static double sAngle(double x1, double y1, double x2, double y2)
    {
        // atan2 of cross and dot needs no unit vectors: (1, 0) to (0, 1) gives PI / 2.
        return Math.atan2(cross(x1, y1, x2, y2), x1 * x2 + y1 * y2);
    }

    /** @return the point at t of the segment p1 (t = 0) to p2 (t = 1) */
    public static Point2d linePoint(Point2d p1, Point2d p2, double t)
    {
        return new Point2d(p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t);
    }

    /** @return p + t * dir */
    public static Point2d linePoint(Point2d p, Vector2d dir, double t)
    {
        return new Point2d(p.x + dir.x * t, p.y + dir.y * t);
    }

    /** @return the point with its coordinates rounded to multiples of tol */
    public static Point2d round(Point2d p, double tol)
    {
        if (tol <= 0) {
            return new Point2d(p);
        }
        // Example: x = 0.26 with tol 0.1 rounds to 3 * 0.1.
        return new Point2d(Math.round(p.x / tol) * tol, Math.round(p.y / tol) * tol);
    }

    public static double distanceSq(double x1, double y1, double x2, double y2)
    {
        final double dx = x2 - x1;
        final double dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    /** @return the signed area of the polygon, positive when counter-clockwise */
    public static double simplePolygonArea(Tuple2d... pts)
    {
        double a = 0;
        for (int i = 0; i < pts.length; i++) {
            final Tuple2d p = pts[i];
            // Wraps to the first point, so the first point need not be repeated at the end; the
            // unit square counter-clockwise gives 1.
            final Tuple2d q = pts[(i + 1) % pts.length];
            a += p.x * q.y - q.x * p.y;
        }
        return a * 0.5;
    }

    public static Vector2d newRandomVec2D(Random r)
    {
        final double a = r.nextDouble() * 2 * Math.PI;
        return new Vector2d(Math.cos(a), Math.sin(a));
    }

    /**
     * The smallest-area rectangle enclosing the points, found over the edges of their convex hull
     * (rotating calipers).
     *
     * @return its four corners counter-clockwise, or null for fewer than one point
     */
    public static Point2d[] getMinimumBoundingBox(Point2d... pts)
    {
        final Point2d[] hull = convexHull(pts);
        // Only empty input gives an empty hull.
        if (hull.length == 0) {
            return null;
        }
        double bestArea = Double.MAX_VALUE;
        Point2d[] best = null;
        for (int i = 0; i < Math.max(1, hull.length); i++) {
            final Point2d a = hull[i];
            final Point2d b = hull[(i + 1) % hull.length];
            final Vector2d u = vector(a, b);
            // A hull of one point has a zero-length edge, so the x axis is used instead.
            if (safeNormalize(u, 0) == 0) {
                u.set(1, 0);
            }
            // u turned 90 degrees counter-clockwise, so the corners come out counter-clockwise.
            final Vector2d v = new Vector2d(-u.y, u.x);
            double minu = Double.MAX_VALUE, maxu = -Double.MAX_VALUE;
            double minv = Double.MAX_VALUE, maxv = -Double.MAX_VALUE;
            for (Point2d p : hull) {
                final double pu = p.x * u.x + p.y * u.y;
                final double pv = p.x * v.x + p.y * v.y;
                minu = Math.min(minu, pu);
                maxu = Math.max(maxu, pu);
                minv = Math.min(minv, pv);
                maxv = Math.max(maxv, pv);
            }
            final double area = (maxu - minu) * (maxv - minv);
            // Strict < keeps the first edge's box on ties.
            if (area < bestArea) {
                bestArea = area;
                // Each corner is mapped back from (u, v) coordinates: x = u * pu + v * pv.
                best = new Point2d[] {
                    new Point2d(u.x * minu + v.x * minv, u.y * minu + v.y * minv),
                    new Point2d(u.x * maxu + v.x * minv, u.y * maxu + v.y * minv),
                    new Point2d(u.x * maxu + v.x * maxv, u.y * maxu + v.y * maxv),
                    new Point2d(u.x * minu + v.x * maxv, u.y * minu + v.y * maxv)
                };
            }
        }
        return best;
    }

    /**
     * Andrew's monotone chain.
     *
     * @return the convex hull counter-clockwise, without collinear points
     */
    public static Point2d[] convexHull(Point2d... pts)
    {
        // Sorting a copy leaves the caller's array order unchanged.
        final Point2d[] s = pts.clone();
        java.util.Arrays.sort(s, (a, b) -> a.x != b.x ? Double.compare(a.x, b.x) : Double.compare(a.y, b.y));
        // Fewer than three points are returned sorted as they are, duplicates included.
        if (s.length < 3) {
            return s;
        }
        // Lower and upper chains together hold at most 2n points.
        final Point2d[] h = new Point2d[2 * s.length];
        int k = 0;
        for (Point2d p : s) {
            // <= 0 also pops collinear points, so the hull keeps only strict left turns.
            while (k >= 2 && cross(vector(h[k - 2], h[k - 1]), vector(h[k - 2], p)) <= 0) {
                k--;
            }
            h[k++] = p;
        }
        // t = k + 1 stops the upper chain from popping into the finished lower chain.
        for (int i = s.length - 2, t = k + 1; i >= 0; i--) {
            final Point2d p = s[i];
            while (k >= t && cross(vector(h[k - 2], h[k - 1]), vector(h[k - 2], p)) <= 0) {
                k--;
            }
            h[k++] = p;
        }
        // The last point repeats the first, so it is dropped.
        return java.util.Arrays.copyOf(h, k - 1);
    }
}
