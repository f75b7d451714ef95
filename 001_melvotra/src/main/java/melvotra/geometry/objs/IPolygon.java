package melvotra.geometry.objs;

import java.util.Random;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.transform.TransformInfo;

/**
 * A planar face bounded by loops of straight edges: loop 0 the outline, the others holes.
 */
public interface IPolygon extends IPlanarFace
{
    @Override
    IPolygon transform(TransformInfo ti, int options);

    @Override
    IPolygon optimize(IPointOptimizer pool);

    @Override
    IPolygon flipOrient();

    int getNumLoops();

    int getNumPoints(int loop);

    Point3d getPoint(int loop, int ix);

    @Override
    default IPolygon toPoly(double errorTol)
    {
        // The edges are already straight, so errorTol has no effect and the polygon itself is
        // returned.
        return this;
    }

    /** @return the number of points of all loops */
    default int getNumVerts()
    {
        return PolyUtil.getNumVerts(this);
    }

    /**
     * @param allowBoundary whether points within tol of the boundary may be given
     * @return a source of random points spread uniformly over the polygon; it gives null when
     * no point is found
     */
    default Supplier<Point3d> getPointGenerator(Random r, boolean allowBoundary, double tol)
    {
        return PolyUtil.getPointGenerator(this, r, allowBoundary, tol);
    }

    /** @return the points of a loop, in order */
    default Point3d[] getPoints(int loop)
    {
        // A new array on each call, holding the points as getPoint returns them. Loop 0 is the
        // outline.
        final Point3d[] pts = new Point3d[getNumPoints(loop)];
        for (int i = 0; i < pts.length; i++) {
            pts[i] = getPoint(loop, i);
        }
        return pts;
    }
}
