/*
 * Quadratic and cubic Bezier curves in the plane, evaluated in Bernstein form for points and by
 * the derivative formula for tangents. Each curve copies its control points on construction, and
 * reverse builds a new curve that traces the same points with t running from 1 to 0.
 */
package melvotra.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * Bezier curves in 2D.
 */
public abstract class Spline2D extends AParametric2D
{
    static final long serialVersionUID = 1L;

    public static class Quadratic extends Spline2D
    {
        static final long serialVersionUID = 1L;

        public final Point2d p1, c1, p2;

        public Quadratic(Point2d p1, Point2d c1, Point2d p2)
        {
            this.p1 = new Point2d(p1);
            this.c1 = new Point2d(c1);
            this.p2 = new Point2d(p2);
        }

        @Override
        public Point2d get(double t)
        {
            final double s = 1 - t;
            // The weights (1-t)^2, 2t(1-t) and t^2 sum to 1; at t = 0.5 they are 0.25, 0.5 and
            // 0.25.
            return new Point2d(s * s * p1.x + 2 * s * t * c1.x + t * t * p2.x,
                    s * s * p1.y + 2 * s * t * c1.y + t * t * p2.y);
        }

        @Override
        public Vector2d getTangent(double t)
        {
            final double s = 1 - t;
            // The derivative is not normalized; at t = 0 it is 2 (c1 - p1), so its length grows
            // with the control polygon.
            return new Vector2d(2 * s * (c1.x - p1.x) + 2 * t * (p2.x - c1.x),
                    2 * s * (c1.y - p1.y) + 2 * t * (p2.y - c1.y));
        }

        @Override
        public Quadratic reverse()
        {
            return new Quadratic(p2, c1, p1);
        }
    }

    public static class Cubic extends Spline2D
    {
        static final long serialVersionUID = 1L;

        public final Point2d p1, c1, c2, p2;

        public Cubic(Point2d p1, Point2d c1, Point2d c2, Point2d p2)
        {
            this.p1 = new Point2d(p1);
            this.c1 = new Point2d(c1);
            this.c2 = new Point2d(c2);
            this.p2 = new Point2d(p2);
        }

        @Override
        public Point2d get(double t)
        {
            final double s = 1 - t;
            // At t = 0.5 the weights a, b, c and d are 1/8, 3/8, 3/8 and 1/8.
            final double a = s * s * s, b = 3 * s * s * t, c = 3 * s * t * t, d = t * t * t;
            return new Point2d(a * p1.x + b * c1.x + c * c2.x + d * p2.x,
                    a * p1.y + b * c1.y + c * c2.y + d * p2.y);
        }

        @Override
        public Vector2d getTangent(double t)
        {
            final double s = 1 - t;
            final double a = 3 * s * s, b = 6 * s * t, c = 3 * t * t;
            return new Vector2d(a * (c1.x - p1.x) + b * (c2.x - c1.x) + c * (p2.x - c2.x),
                    a * (c1.y - p1.y) + b * (c2.y - c1.y) + c * (p2.y - c2.y));
        }

        @Override
        public Cubic reverse()
        {
            // Both control points swap as well as the ends, or the reversed tangents at the ends
            // would be wrong.
            return new Cubic(p2, c2, c1, p1);
        }
    }
}
