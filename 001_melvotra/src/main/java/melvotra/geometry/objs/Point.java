/*
 * Makes one location into a geometry that can be picked, transformed and moved by a handle. Box
 * and ray picks pass the single location to PickUtil, which reports it as a VERTEX. Its only
 * handle replaces the whole point with a new Point at the dragged location. The stored location is
 * never changed here; transform and optimize return new instances when the result differs.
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
 * A point.
 */
public class Point implements IPrimitive, IManipulatable
{
    static final long serialVersionUID = 1L;

    public final Point3d loc;

    public Point(Point3d loc)
    {
        this.loc = loc;
    }

    @Override
    public AABox getBoundingBox(AABox bb)
    {
        bb.add(loc);
        return bb;
    }

    @Override
    public int getNumPrims(int types)
    {
        // The point counts as one primitive only when the PRIM_POINT bit is in the requested mask.
        return (types & PRIM_POINT) != 0 ? 1 : 0;
    }

    @Override
    public Point optimize(IPointOptimizer pool)
    {
        // The pool may return an equal point already shared elsewhere. When it returns the same
        // object, this instance is reused.
        final Point3d p = pool.getExisting(loc);
        return p == loc ? this : new Point(p);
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
    public Point transform(TransformInfo ti, int options)
    {
        return ti.isIdentity() ? this : new Point(Util3D.xform(ti.getMatrix(), loc));
    }

    @Override
    public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelledException
    {
        // A one-entry array makes PickUtil pick the location as a VERTEX.
        PickUtil.pickBoxLines(source, filter, region, isects, loc);
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
            Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
    {
        PickUtil.pickPointsLines(isects, filter, source, rayBegin, rayEnd, rayDirN, tester, loc);
    }

    @Override
    public Collection<? extends IHandle> generateManipHandles()
    {
        // Dragging the handle builds a new Point at each new location.
        return Arrays.asList(new PointHandle(this));
    }

    @Override
    public boolean equals(Object obj)
    {
        // Point3d.equals compares coordinates, so points at the same place are equal, which
        // matches hashCode.
        return obj instanceof Point && ((Point) obj).loc.equals(loc);
    }

    @Override
    public int hashCode()
    {
        return loc.hashCode();
    }

    @Override
    public String toString()
    {
        return "Point" + loc;
    }
}
