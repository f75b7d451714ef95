/*
 * Builds polygon behaviour on the loop and point accessors. The bounding box covers every point of
 * every loop, while the normal and plane come from the first loop only. Boundary, triangulation,
 * classification and equality all go through PolyUtil.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;

/**
 * Base of polygons given by their loops of points.
 */
public abstract class APolygon extends AFace implements IPolygon
{
    static final long serialVersionUID = 1L;

    @Override
    public AABox getBoundingBox(AABox bb)
    {
        // Adds each point of each loop to bb and returns that same box, so the caller's box
        // accumulates.
        for (int l = 0; l < getNumLoops(); l++) {
            for (int i = 0; i < getNumPoints(l); i++) {
                bb.add(getPoint(l, i));
            }
        }
        return bb;
    }

    @Override
    public Vector3d getNormalIfValid(boolean ccw)
    {
        // Only loop 0 decides the normal. A degenerate loop, such as one of collinear points,
        // gives a zero vector and therefore null.
        final Vector3d n = Util3D.simplePolygonNormal(Arrays.asList(getPoints(0)), ccw);
        return n.lengthSquared() == 0 ? null : n;
    }

    @Override
    public Plane3d getPlaneIfValid(boolean ccw)
    {
        final Vector3d n = getNormalIfValid(ccw);
        // The plane passes through the first point of loop 0. A null normal gives a null plane.
        return n == null ? null : new Plane3d(n, getPoint(0, 0));
    }

    @Override
    public void getBoundary(List<ICurve> boundary)
    {
        PolyUtil.getBoundary(boundary, this);
    }

    @Override
    public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw)
    {
        // errorTol plays no part here, and ccw is handed back unchanged beside the mesh.
        return new Pair<>(PolyUtil.triangulate(this), ccw);
    }

    @Override
    public PointClassify classify(Point3d p, double tol)
    {
        return PolyUtil.classify(this, p, tol);
    }

    @Override
    public IPolygon optimize(IPointOptimizer pool)
    {
        return this;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equal only to a polygon of exactly the same class whose loops PolyUtil.polysEqual finds
        // equal. A subclass is never equal to its base class.
        return obj instanceof IPolygon && getClass() == obj.getClass()
                && PolyUtil.polysEqual(this, (IPolygon) obj);
    }

    @Override
    public int hashCode()
    {
        return Arrays.deepHashCode(PolyUtil.getLoops(this, false));
    }
}
