/*
 * Straight 3D segment as a parametric curve over its own copies of the end points. Points, tangent
 * and nearest parameter come from Util3D and Inter3D helpers, and plane crossings are clamped to
 * [0, 1]. Transforms and reverse return new segments; the 2D forms transform both end points and
 * keep only x and y.
 */
package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A straight segment in 3D from p1 (t = 0) to p2 (t = 1).
 */
public class LineSeg3D implements IParametric3D, Serializable
{
    static final long serialVersionUID = 1L;

    public final Point3d p1;
    public final Point3d p2;

    public LineSeg3D(Point3d p1, Point3d p2)
    {
        this.p1 = new Point3d(p1);
        this.p2 = new Point3d(p2);
    }

    @Override
    public Point3d get(double t)
    {
        return Util3D.linesegPoint(p1, p2, t);
    }

    public Point3d evaluate(double t)
    {
        return get(t);
    }

    @Override
    public Vector3d getTangent(double t)
    {
        // The same vector for every t, since t is never read.
        return Util3D.vector(p1, p2);
    }

    @Override
    public double length()
    {
        return p1.distance(p2);
    }

    /** A copy with its own end points. */
    @Override
    public Object clone()
    {
        return new LineSeg3D(p1, p2);
    }

    public Point3d getP1()
    {
        // Returns the field object itself, not a copy, so a caller that changes it moves this
        // segment's end point.
        return p1;
    }

    public Point3d getP2()
    {
        return p2;
    }

    public Point3d getMidpoint()
    {
        return Util3D.getMidPoint(p1, p2);
    }

    public double lengthSq()
    {
        return p1.distanceSquared(p2);
    }

    @Override
    public boolean isLinear()
    {
        return true;
    }

    @Override
    public double getClosestT(Point3d point)
    {
        return Inter3D.nearestTOnLineSeg(p1, p2, point);
    }

    @Override
    public double[] getIsects(Plane3d plane, double tol)
    {
        // The line from p1 along the end-point vector is cut with the plane using zero tolerance;
        // a NaN result is treated as no hit.
        final double t = Inter3D.linePlaneIntersectionT(p1, getTangent(0), plane, 0);
        if (Double.isNaN(t) || t < -tol || t > 1 + tol) {
            return new double[0];
        }
        // Hits up to tol outside the segment are kept but clamped: with tol 1e-9, t = 1 + 1e-10 is
        // returned as 1.
        return new double[] {Util.clampT(t, 0, 1)};
    }

    @Override
    public LineSeg3D transform(Matrix4d xform)
    {
        return new LineSeg3D(Util3D.xform(xform, p1), Util3D.xform(xform, p2));
    }

    @Override
    public LineSeg2D transform2D(Matrix4d xform)
    {
        final Point3d a = Util3D.xform(xform, p1);
        final Point3d b = Util3D.xform(xform, p2);
        return new LineSeg2D(new Point2d(a.x, a.y), new Point2d(b.x, b.y));
    }

    @Override
    public LineSeg2D projectToPlane(Plane3d pln, Matrix4d wlXform)
    {
        // Each end point is first projected along the plane normal, which works for a normal of
        // any length, then mapped by wlXform with z dropped.
        return new LineSeg3D(pln.projectOntoPlane(p1), pln.projectOntoPlane(p2)).transform2D(wlXform);
    }

    @Override
    public LineSeg3D reverse()
    {
        return new LineSeg3D(p2, p1);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Exact and direction-sensitive, so a segment and its reverse are not equal.
        return obj instanceof LineSeg3D && ((LineSeg3D) obj).p1.equals(p1)
                && ((LineSeg3D) obj).p2.equals(p2);
    }

    @Override
    public int hashCode()
    {
        return p1.hashCode() * 31 + p2.hashCode();
    }

    @Override
    public String toString()
    {
        return "LineSeg3D[" + p1 + " -> " + p2 + "]";
    }
}
