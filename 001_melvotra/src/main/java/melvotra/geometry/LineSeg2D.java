/*
 * Straight 2D segment as a parametric curve over its own copies of the end points; points come
 * from Util2D.linePoint, and reverse returns a new segment with the ends swapped.
 */
package melvotra.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * A straight segment in 2D.
 */
public class LineSeg2D extends AParametric2D
{
    static final long serialVersionUID = 1L;

    public final Point2d p1;
    public final Point2d p2;

    public LineSeg2D(Point2d p1, Point2d p2)
    {
        this.p1 = new Point2d(p1);
        this.p2 = new Point2d(p2);
    }

    @Override
    public Point2d get(double t)
    {
        return Util2D.linePoint(p1, p2, t);
    }

    @Override
    public Vector2d getTangent(double t)
    {
        // The same vector for every t, since t is never read.
        return Util2D.vector(p1, p2);
    }

    @Override
    public double length()
    {
        return p1.distance(p2);
    }

    @Override
    public List<double[]> getLineIsects(Point2d p, Vector2d dir, double tol)
    {
        final List<double[]> result = new ArrayList<>(1);
        final double[] st = Inter2D.isectLineLine(p1, getTangent(0), p, dir, 1e-12);
        // A crossing is kept only when its first value lies in [-tol, 1 + tol], so hits just past
        // either end within tol count; a null result leaves the list empty.
        if (st != null && st[0] >= -tol && st[0] <= 1 + tol) {
            result.add(st);
        }
        return result;
    }

    @Override
    public LineSeg2D reverse()
    {
        return new LineSeg2D(p2, p1);
    }

    @Override
    public String toString()
    {
        return "LineSeg2D[" + p1 + " -> " + p2 + "]";
    }
}
