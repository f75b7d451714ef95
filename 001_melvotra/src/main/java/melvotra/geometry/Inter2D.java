package melvotra.geometry;

import java.util.function.ToDoubleFunction;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * 2D intersection and proximity tests. Lines are given as a point and a direction and measured
 * by t in multiples of that direction; segments run from t = 0 to t = 1.
 */
public class Inter2D
{
    /** @return t of the point of the line (lx, ly) + t (vx, vy) nearest (px, py) */
    public static double nearestTOnLine(double lx, double ly, double vx, double vy, double px,
            double py)
    {
        // A zero-length direction gives t = 0, the line's start point.
        final double vv = vx * vx + vy * vy;
        if (vv == 0) {
            return 0;
        }
        // Projection onto the direction: line (0, 0) + t (2, 0) and point (3, 5) give 6 / 4 = 1.5.
        return ((px - lx) * vx + (py - ly) * vy) / vv;
    }

    public static double nearestTOnLine(Point2d l, Vector2d dir, Point2d p)
    {
        return nearestTOnLine(l.x, l.y, dir.x, dir.y, p.x, p.y);
    }

    /** @return t of the point of the segment l1 l2 nearest p, clamped to [0, 1] */
    public static double nearestTOnLineSeg(Point2d p, Point2d l1, Point2d l2)
    {
        return nearestTOnLineSeg(l1.x, l1.y, l2.x, l2.y, p.x, p.y);
    }

    public static double nearestTOnLineSeg(double x1, double y1, double x2, double y2, double px,
            double py)
    {
        // Points beyond an end take that end's t.
        return Util.clampT(nearestTOnLine(x1, y1, x2 - x1, y2 - y1, px, py), 0, 1);
    }

    public static double distSqToNearestPtOnLine(double lx, double ly, double vx, double vy,
            double px, double py)
    {
        final double t = nearestTOnLine(lx, ly, vx, vy, px, py);
        // Distance to the unbounded line, not the segment.
        return Util2D.distanceSq(lx + vx * t, ly + vy * t, px, py);
    }

    public static double distSqToNearestPtOnLineSeg(double x1, double y1, double x2, double y2,
            double px, double py)
    {
        final double t = nearestTOnLineSeg(x1, y1, x2, y2, px, py);
        return Util2D.distanceSq(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t, px, py);
    }

    public static double distSqToNearestPtOnLineSeg(Point2d l1, Point2d l2, Point2d p)
    {
        return distSqToNearestPtOnLineSeg(l1.x, l1.y, l2.x, l2.y, p.x, p.y);
    }

    /**
     * Intersects the lines p1 + s d1 and p2 + t d2.
     *
     * @return {s, t}, or null when the lines are parallel within tol
     */
    public static double[] isectLineLine(Point2d p1, Vector2d d1, Point2d p2, Vector2d d2,
            double tol)
    {
        final double den = Util2D.cross(d1.x, d1.y, d2.x, d2.y);
        // |den| is |d1| |d2| times the sine of the angle between them, so tol bounds that sine.
        // The den == 0 check still guards the division when tol is negative.
        if (Math.abs(den) <= tol * d1.length() * d2.length() || den == 0) {
            return null;
        }
        final double wx = p2.x - p1.x;
        final double wy = p2.y - p1.y;
        // Cramer's rule for p1 + s d1 = p2 + t d2.
        return new double[] {
            Util2D.cross(wx, wy, d2.x, d2.y) / den,
            Util2D.cross(wx, wy, d1.x, d1.y) / den
        };
    }

    /**
     * Intersects the lines (px, py) + s (dx, dy) and (qx, qy) + t (ex, ey); st receives {s, t}.
     *
     * @return false for parallel lines
     */
    public static boolean isectLineLine(double px, double py, double dx, double dy, double qx,
            double qy, double ex, double ey, double tol, double[] st)
    {
        // st needs room for two values and is left unchanged when false is returned.
        final double[] r = isectLineLine(new Point2d(px, py), new Vector2d(dx, dy),
                new Point2d(qx, qy), new Vector2d(ex, ey), tol);
        if (r == null) {
            return false;
        }
        st[0] = r[0];
        st[1] = r[1];
        return true;
    }

    public static double[] isectLineSegLineSeg(double ax, double ay, double bx, double by,
            double cx, double cy, double dx, double dy, double tol)
    {
        return isectLinesegLineseg(new Point2d(ax, ay), new Point2d(bx, by), new Point2d(cx, cy),
                new Point2d(dx, dy), tol);
    }

    /**
     * Separating axis test of two convex polygons; x and y read the points' coordinates.
     *
     * @return true if they overlap by more than tol
     */
    public static <T> boolean testCPolyCPoly(T[] a, T[] b, ToDoubleFunction<T> x,
            ToDoubleFunction<T> y, double tol)
    {
        // The edge normals of both polygons are the candidate separating axes; any one that
        // separates them is enough.
        for (T[] poly : java.util.Arrays.asList(a, b)) {
            for (int i = 0; i < poly.length; i++) {
                final T p = poly[i];
                final T q = poly[(i + 1) % poly.length];
                final double nx = -(y.applyAsDouble(q) - y.applyAsDouble(p));
                final double ny = x.applyAsDouble(q) - x.applyAsDouble(p);
                final double len = Math.sqrt(nx * nx + ny * ny);
                // Repeated points give no axis.
                if (len == 0) {
                    continue;
                }
                double mina = Double.MAX_VALUE, maxa = -Double.MAX_VALUE;
                double minb = Double.MAX_VALUE, maxb = -Double.MAX_VALUE;
                for (T r : a) {
                    final double d = (x.applyAsDouble(r) * nx + y.applyAsDouble(r) * ny) / len;
                    mina = Math.min(mina, d);
                    maxa = Math.max(maxa, d);
                }
                for (T r : b) {
                    final double d = (x.applyAsDouble(r) * nx + y.applyAsDouble(r) * ny) / len;
                    minb = Math.min(minb, d);
                    maxb = Math.max(maxb, d);
                }
                // An overlap of tol or less counts as separate, so polygons sharing an edge do not
                // overlap.
                if (maxa <= minb + tol || maxb <= mina + tol) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Intersects the segments a1 a2 and b1 b2 when they cross at a single point; the ends may be
     * off by tol.
     *
     * @return {s, t} of the crossing on each segment, or null for no crossing or parallel segments
     */
    public static double[] isectLinesegLineseg(Point2d a1, Point2d a2, Point2d b1, Point2d b2,
            double tol)
    {
        final Vector2d d1 = Util2D.vector(a1, a2);
        final Vector2d d2 = Util2D.vector(b1, b2);
        final double l1 = d1.length();
        final double l2 = d2.length();
        // A zero-length segment never crosses, even if it lies on the other.
        if (l1 == 0 || l2 == 0) {
            return null;
        }
        // Parallel segments give null even when they overlap; lineSeglineSegOverlap handles those.
        final double[] st = isectLineLine(a1, d1, b1, d2, 1e-12);
        if (st == null) {
            return null;
        }
        // tol is a distance, and dividing by length makes it a parameter tolerance: tol 0.01 on a
        // segment of length 2 gives 0.005.
        final double stol = tol / l1;
        final double ttol = tol / l2;
        if (st[0] < -stol || st[0] > 1 + stol || st[1] < -ttol || st[1] > 1 + ttol) {
            return null;
        }
        // Crossings just past an end, within tol, snap to that end.
        st[0] = Util.clampT(st[0], 0, 1);
        st[1] = Util.clampT(st[1], 0, 1);
        return st;
    }

    /**
     * The shared part of two collinear segments (within tol).
     *
     * @return {{s start, s end}, {t start, t end}}: the overlap's ends on each segment, or null
     * when the segments are not collinear or do not overlap
     */
    public static double[][] lineSeglineSegOverlap(Point2d a1, Point2d a2, Point2d b1, Point2d b2,
            double tol)
    {
        final Vector2d d1 = Util2D.vector(a1, a2);
        final double len = d1.length();
        if (len == 0) {
            return null;
        }
        // Both ends of b must lie within tol of a's line; a zero-length b passes when its point
        // does.
        if (distSqToNearestPtOnLine(a1.x, a1.y, d1.x, d1.y, b1.x, b1.y) > tol * tol
                || distSqToNearestPtOnLine(a1.x, a1.y, d1.x, d1.y, b2.x, b2.y) > tol * tol) {
            return null;
        }
        final double tb1 = nearestTOnLine(a1.x, a1.y, d1.x, d1.y, b1.x, b1.y);
        final double tb2 = nearestTOnLine(a1.x, a1.y, d1.x, d1.y, b2.x, b2.y);
        // The overlap is clipped to a's own extent.
        final double s0 = Math.max(0, Math.min(tb1, tb2));
        final double s1 = Math.min(1, Math.max(tb1, tb2));
        // A gap of up to tol still counts, so s0 may exceed s1 slightly for segments meeting end
        // to end.
        if (s1 - s0 < -tol / len) {
            return null;
        }
        final Point2d p0 = Util2D.linePoint(a1, a2, s0);
        final Point2d p1 = Util2D.linePoint(a1, a2, s1);
        final double bx = b2.x - b1.x;
        final double by = b2.y - b1.y;
        // The t values on b are not clamped; for b running against a, t start exceeds t end.
        return new double[][] {
            {s0, s1},
            {nearestTOnLine(b1.x, b1.y, bx, by, p0.x, p0.y), nearestTOnLine(b1.x, b1.y, bx, by, p1.x, p1.y)}
        };
    }

    /**
     * Intersects the line (px, py) + t (dx, dy) with the circle.
     *
     * @return the two t values, increasing, or null if the line misses the circle
     */
    public static double[] lineCircleIsect(double px, double py, double dx, double dy, double cx,
            double cy, double r, double tol)
    {
        final double a = dx * dx + dy * dy;
        // A direction no longer than tol gives no result.
        if (a <= tol * tol) {
            return null;
        }
        final double fx = px - cx;
        final double fy = py - cy;
        final double b = 2 * (fx * dx + fy * dy);
        final double c = fx * fx + fy * fy - r * r;
        // Solves a t² + b t + c = 0. From (-2, 0) along (1, 0) with the unit circle at the origin:
        // a = 1, b = -4, c = 3, disc = 4, so t = 1 and 3, the points (-1, 0) and (1, 0).
        double disc = b * b - 4 * a * c;
        if (disc < 0) {
            // tol is compared with the discriminant itself; a slightly negative value is taken as
            // a tangent, giving two equal t.
            if (disc < -tol) {
                return null;
            }
            disc = 0;
        }
        final double sq = Math.sqrt(disc);
        return new double[] {(-b - sq) / (2 * a), (-b + sq) / (2 * a)};
    }

    /**
     * @return true if the point is inside or within tol of a convex polygon of either winding;
     * x and y read the coordinates of the polygon's points
     */
    public static <T> boolean pointInConvexPoly(double tol, ToDoubleFunction<T> x,
            ToDoubleFunction<T> y, double px, double py, T[] poly)
    {
        // sign holds the first side seen; a point clearly on both sides of some edges is outside.
        // Points within tol of an edge's line leave sign alone, and an empty polygon gives true.
        int sign = 0;
        for (int i = 0; i < poly.length; i++) {
            final T a = poly[i];
            final T b = poly[(i + 1) % poly.length];
            final double ax = x.applyAsDouble(a);
            final double ay = y.applyAsDouble(a);
            final double ex = x.applyAsDouble(b) - ax;
            final double ey = y.applyAsDouble(b) - ay;
            final double len = Math.sqrt(ex * ex + ey * ey);
            // Repeated points are skipped.
            if (len == 0) {
                continue;
            }
            final double side = Util2D.cross(ex, ey, px - ax, py - ay) / len;
            if (side > tol) {
                if (sign < 0) {
                    return false;
                }
                sign = 1;
            } else if (side < -tol) {
                if (sign > 0) {
                    return false;
                }
                sign = -1;
            }
        }
        return true;
    }

    /**
     * Even-odd test of a simple polygon; points within tol of an edge count as inside.
     */
    public static boolean pointInSimplePoly(double tol, Point2d p, Point2d[] poly)
    {
        boolean inside = false;
        // j trails i, so the edges include the one from the last point back to the first.
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            final Point2d a = poly[j];
            final Point2d b = poly[i];
            // The edge check comes first, so a point on the boundary is inside whatever the
            // crossing count.
            if (distSqToNearestPtOnLineSeg(a.x, a.y, b.x, b.y, p.x, p.y) <= tol * tol) {
                return true;
            }
            // The half-open y test skips horizontal edges, so the division is never by zero.
            if ((b.y > p.y) != (a.y > p.y)
                    && p.x < (a.x - b.x) * (p.y - b.y) / (a.y - b.y) + b.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** @return true if the two boxes overlap (touching counts) */
    public static boolean aabbAABBIntersect(double minx1, double miny1, double maxx1,
            double maxy1, double minx2, double miny2, double maxx2, double maxy2)
    {
        // Closed intervals, so boxes that only touch overlap.
        return minx1 <= maxx2 && minx2 <= maxx1 && miny1 <= maxy2 && miny2 <= maxy1;
    }
}
