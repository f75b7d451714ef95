/*
 * Represents a straight segment as two point references. It serves as a linear curve with two
 * vertices, as a one-segment mesh, and as a primitive that can be picked and manipulated. Methods
 * that change the segment build a new LineSeg, while transform and optimize return this when
 * nothing changes, so callers may compare results by reference. Parameter t runs linearly from p1
 * to p2 through Util3D helpers, and picking hands both ends to PickUtil's line routines.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;

/**
 * A straight segment from p1 (t = 0) to p2 (t = 1).
 */
public class LineSeg implements ILinearCurve, IManipulatable
{
    static final long serialVersionUID = 1L;

    public final Point3d p1;
    public final Point3d p2;

    public LineSeg(Point3d p1, Point3d p2)
    {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public Point3d evaluate(double t)
    {
        return Util3D.linesegPoint(p1, p2, t);
    }

    @Override
    public Vector3d getTangent(double t, Orient orient, boolean normalize)
    {
        // POSITIVE points from p1 to p2, and any other orient reverses the direction. Without
        // normalize the vector's length equals the segment length: (0,0,0) to (3,4,0) gives
        // (3,4,0), of length 5.
        final Vector3d v = orient == Orient.POSITIVE ? Util3D.vector(p1, p2) : Util3D.vector(p2, p1);
        if (normalize) {
            Util3D.safeNormalize(v, 0);
        }
        return v;
    }

    @Override
    public double getLength()
    {
        return p1.distance(p2);
    }

    public double length()
    {
        return getLength();
    }

    public double lengthSq()
    {
        return p1.distanceSquared(p2);
    }

    /** @return t of the point of the segment's line nearest p */
    public double getT(Point3d p)
    {
        return Util3D.tOnLineSeg(p1, p2, p);
    }

    @Override
    public int getNumVerts()
    {
        return 2;
    }

    @Override
    public Point3d getVert(int ix)
    {
        // Any index other than 0 yields p2, so index 5 returns p2 rather than failing.
        return ix == 0 ? p1 : p2;
    }

    /** @return true if the segments have the same end points (in either order if allowReversed) */
    public boolean equals(LineSeg other, boolean allowReversed)
    {
        // Compares end points by value. With allowReversed, a segment A to B also matches B to A.
        return other != null && (p1.equals(other.p1) && p2.equals(other.p2)
                || allowReversed && p1.equals(other.p2) && p2.equals(other.p1));
    }

    @Override
    public LineSeg reverse()
    {
        return new LineSeg(p2, p1);
    }

    @Override
    public Mesh getSegments(double errorTol)
    {
        return new Mesh(new Point3d[] {p1, p2}, new int[] {0, 1}, (byte) 1);
    }

    @Override
    public Point3d project(Point3d p, double tol)
    {
        return melvotra.geometry.Inter3D.nearestPointOnLineSeg(p1, p2, p);
    }

    @Override
    public AABox getBoundingBox(AABox bb)
    {
        bb.add(p1);
        bb.add(p2);
        return bb;
    }

    @Override
    public int getNumPrims(int types)
    {
        // The segment counts as one curve whenever PRIM_CURVE is among the requested bits, and as
        // nothing otherwise.
        return (types & PRIM_CURVE) != 0 ? 1 : 0;
    }

    @Override
    public LineSeg optimize(IPointOptimizer pool)
    {
        final Point3d a = pool.getExisting(p1);
        final Point3d b = pool.getExisting(p2);
        // This is a reference comparison. If the pool returns the very same point objects, the
        // segment is reused; otherwise a new one holds the shared points.
        return a == p1 && b == p2 ? this : new LineSeg(a, b);
    }

    @Override
    public IDOF getDOF()
    {
        return IDOF.FREE;
    }

    @Override
    public IDOF getRetainingDOF()
    {
        return IDOF.FREE;
    }

    @Override
    public LineSeg transform(TransformInfo ti, int options)
    {
        // An identity transform returns this; otherwise both ends are mapped through the same
        // matrix into a new segment.
        if (ti.isIdentity()) {
            return this;
        }
        return new LineSeg(Util3D.xform(ti.getMatrix(), p1), Util3D.xform(ti.getMatrix(), p2));
    }

    @Override
    public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelledException
    {
        PickUtil.pickBoxLines(source, filter, region, isects, p1, p2);
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
            Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
    {
        PickUtil.pickPointsLines(isects, filter, source, rayBegin, rayEnd, rayDirN, tester, p1, p2);
    }

    @Override
    public Collection<? extends IHandle> generateManipHandles()
    {
        // Each handle drags one end, and its lambda rebuilds the segment from the moved point and
        // the fixed other end. Handle indices 0 and 1 match getVert.
        return Arrays.asList(
                new PointHandle(this, p1, 0, p -> new LineSeg(p, p2)),
                new PointHandle(this, p2, 1, p -> new LineSeg(p1, p)));
    }

    @Override
    public boolean equals(Object obj)
    {
        // Direction matters here: A to B and B to A are unequal. hashCode combines p1 and p2 in
        // that order to stay consistent with this.
        return obj instanceof LineSeg && ((LineSeg) obj).p1.equals(p1) && ((LineSeg) obj).p2.equals(p2);
    }

    @Override
    public int hashCode()
    {
        return p1.hashCode() * 31 + p2.hashCode();
    }

    @Override
    public String toString()
    {
        return "LineSeg[" + p1 + " -> " + p2 + "]";
    }
}
