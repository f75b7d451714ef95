/*
 * Quadratic and cubic Bezier curves in space, whose shared queries (length, nearest parameter,
 * plane crossings) are computed on a polyline of 32 chords sampled at equal steps of t rather than
 * solved exactly. Subclasses supply evaluation, tangent, transform and the flattening to 2D;
 * transform2D and projectToPlane transform the control points and then drop z to reach a Spline2D.
 * Points are copied in and out, so a curve's control points never change after construction.
 */
package melvotra.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Bezier curves in 3D: p1 at t = 0, p2 at t = 1, with control points c1 (and c2).
 */
public abstract class Spline3D implements IParametric3D, Serializable
{
    static final long serialVersionUID = 1L;

    // number of straight pieces used to approximate the curve
    private static final int SAMPLES = 32;

    public abstract Point3d getP1();

    public abstract Point3d getC1();

    /** @return the second control point (for a quadratic, its only one) */
    public abstract Point3d getC2();

    public abstract Point3d getP2();

    @Override
    public double length()
    {
        // Sums 32 chord lengths; a chord is never longer than the arc it spans, so the result is
        // at most the true length and approaches it for gentle curves.
        double len = 0;
        Point3d prev = get(0);
        for (int i = 1; i <= SAMPLES; i++) {
            final Point3d p = get(i / (double) SAMPLES);
            len += prev.distance(p);
            prev = p;
        }
        return len;
    }

    @Override
    public boolean isLinear()
    {
        return false;
    }

    @Override
    public double getClosestT(Point3d point)
    {
        // Starts at t = 0 with the largest double as distance so the first chord always replaces
        // it; strict less-than keeps the earlier chord on ties.
        double bestT = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < SAMPLES; i++) {
            final Point3d a = get(i / (double) SAMPLES);
            final Point3d b = get((i + 1) / (double) SAMPLES);
            final double t = Inter3D.nearestTOnLineSeg(a, b, point);
            final double d = Util3D.linesegPoint(a, b, t).distanceSquared(point);
            if (d < best) {
                best = d;
                // Chord i spans t from i/32 to (i+1)/32, so a chord-local t of 0.5 on chord 5 maps
                // to 5.5 / 32 = 0.171875; the answer is exact only for the chords, not for the
                // curve.
                bestT = (i + t) / SAMPLES;
            }
        }
        return bestT;
    }

    @Override
    public double[] getIsects(Plane3d plane, double tol)
    {
        final List<Double> ts = new ArrayList<>();
        for (int i = 0; i < SAMPLES; i++) {
            final Point3d a = get(i / (double) SAMPLES);
            final Point3d b = get((i + 1) / (double) SAMPLES);
            final double da = plane.dot(a);
            final double db = plane.dot(b);
            // && binds tighter than ||: a crossing is kept when the chord starts on the plane, or
            // when the sign changes without the end being on it, so a zero at a shared sample is
            // counted once, by the next chord.
            if (da == 0 || (da < 0) != (db < 0) && db != 0) {
                // Linear interpolation on the chord: da = 2 and db = -6 give 2 / 8 = 0.25, so on
                // chord 3 the result is 3.25 / 32.
                ts.add((i + da / (da - db)) / SAMPLES);
            }
        }
        // The loop tests only chord starts for zeros, so the end of the curve at t = 1 needs its
        // own check.
        if (plane.dot(get(1)) == 0) {
            ts.add(1.0);
        }
        return ts.stream().mapToDouble(Double::doubleValue).toArray();
    }

    @Override
    public IParametric2D transform2D(Matrix4d xform)
    {
        return transform(xform).to2D();
    }

    @Override
    public IParametric2D projectToPlane(Plane3d pln, Matrix4d wlXform)
    {
        // The plane argument is not read; the projection is wlXform applied to the control points,
        // then z dropped.
        return transform2D(wlXform);
    }

    @Override
    public abstract Spline3D transform(Matrix4d xform);

    protected abstract Spline2D to2D();

    private static Point2d xy(Point3d p)
    {
        return new Point2d(p.x, p.y);
    }

    public static class Quadratic extends Spline3D
    {
        static final long serialVersionUID = 1L;

        private final Point3d p1, c1, p2;

        public Quadratic(Point3d p1, Point3d c1, Point3d p2)
        {
            this.p1 = new Point3d(p1);
            this.c1 = new Point3d(c1);
            this.p2 = new Point3d(p2);
        }

        @Override public Point3d getP1() { return new Point3d(p1); }
        @Override public Point3d getC1() { return new Point3d(c1); }
        /**
         * A quadratic has one control point, so it is returned for both c1 and c2.
         */
        @Override public Point3d getC2() { return new Point3d(c1); }
        @Override public Point3d getP2() { return new Point3d(p2); }

        @Override
        public Point3d get(double t)
        {
            final double s = 1 - t;
            final double a = s * s, b = 2 * s * t, c = t * t;
            return new Point3d(a * p1.x + b * c1.x + c * p2.x, a * p1.y + b * c1.y + c * p2.y,
                    a * p1.z + b * c1.z + c * p2.z);
        }

        @Override
        public Vector3d getTangent(double t)
        {
            final double s = 2 * (1 - t), u = 2 * t;
            return new Vector3d(s * (c1.x - p1.x) + u * (p2.x - c1.x),
                    s * (c1.y - p1.y) + u * (p2.y - c1.y), s * (c1.z - p1.z) + u * (p2.z - c1.z));
        }

        /**
         * For an affine xform, transforming the control points gives exactly the transformed
         * curve, since Bezier curves are built from affine combinations of them.
         */
        @Override
        public Quadratic transform(Matrix4d xform)
        {
            return new Quadratic(Util3D.xform(xform, p1), Util3D.xform(xform, c1),
                    Util3D.xform(xform, p2));
        }

        @Override
        protected Spline2D to2D()
        {
            return new Spline2D.Quadratic(xy(p1), xy(c1), xy(p2));
        }

        /**
         * Swapping the ends alone reverses a quadratic; its single control point stays in place.
         */
        @Override
        public Quadratic reverse()
        {
            return new Quadratic(p2, c1, p1);
        }
    }

    public static class Cubic extends Spline3D
    {
        static final long serialVersionUID = 1L;

        private final Point3d p1, c1, c2, p2;

        public Cubic(Point3d p1, Point3d c1, Point3d c2, Point3d p2)
        {
            this.p1 = new Point3d(p1);
            this.c1 = new Point3d(c1);
            this.c2 = new Point3d(c2);
            this.p2 = new Point3d(p2);
        }

        @Override public Point3d getP1() { return new Point3d(p1); }
        @Override public Point3d getC1() { return new Point3d(c1); }
        @Override public Point3d getC2() { return new Point3d(c2); }
        @Override public Point3d getP2() { return new Point3d(p2); }

        @Override
        public Point3d get(double t)
        {
            final double s = 1 - t;
            final double a = s * s * s, b = 3 * s * s * t, c = 3 * s * t * t, d = t * t * t;
            return new Point3d(a * p1.x + b * c1.x + c * c2.x + d * p2.x,
                    a * p1.y + b * c1.y + c * c2.y + d * p2.y,
                    a * p1.z + b * c1.z + c * c2.z + d * p2.z);
        }

        @Override
        public Vector3d getTangent(double t)
        {
            final double s = 1 - t;
            final double a = 3 * s * s, b = 6 * s * t, c = 3 * t * t;
            return new Vector3d(a * (c1.x - p1.x) + b * (c2.x - c1.x) + c * (p2.x - c2.x),
                    a * (c1.y - p1.y) + b * (c2.y - c1.y) + c * (p2.y - c2.y),
                    a * (c1.z - p1.z) + b * (c2.z - c1.z) + c * (p2.z - c2.z));
        }

        @Override
        public Cubic transform(Matrix4d xform)
        {
            return new Cubic(Util3D.xform(xform, p1), Util3D.xform(xform, c1),
                    Util3D.xform(xform, c2), Util3D.xform(xform, p2));
        }

        @Override
        protected Spline2D to2D()
        {
            return new Spline2D.Cubic(xy(p1), xy(c1), xy(c2), xy(p2));
        }

        @Override
        public Cubic reverse()
        {
            return new Cubic(p2, c2, c1, p1);
        }
    }
}
