/*
 * Holds a single triangle as three points, answers the polygon queries with one loop of three
 * points, and builds new triangles for orientation flips, transforms and point sharing.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.util.Pair;

/**
 * A triangle p1, p2, p3.
 */
public class Triangle extends APolygon
{
    static final long serialVersionUID = 1L;

    public final Point3d p1, p2, p3;

    public Triangle(Point3d p1, Point3d p2, Point3d p3)
    {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    @Override public int getNumLoops() { return 1; }

    @Override public int getNumPoints(int loop) { return 3; }

    @Override
    public Point3d getPoint(int loop, int ix)
    {
        // The loop is ignored, and any index other than 0 or 1 yields p3.
        return ix == 0 ? p1 : (ix == 1 ? p2 : p3);
    }

    @Override
    public Triangle flipOrient()
    {
        // Swapping the first and last points reverses the winding while p2 stays in place.
        return new Triangle(p3, p2, p1);
    }

    @Override
    public Triangle transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) {
            return this;
        }
        return new Triangle(Util3D.xform(ti.getMatrix(), p1), Util3D.xform(ti.getMatrix(), p2),
                Util3D.xform(ti.getMatrix(), p3));
    }

    @Override
    public Triangle optimize(IPointOptimizer pool)
    {
        return new Triangle(pool.getExisting(p1), pool.getExisting(p2), pool.getExisting(p3));
    }

    @Override
    public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw)
    {
        // The triangle is already its own triangulation, so the orientation flag is passed back
        // unchanged.
        return new Pair<>(new Mesh(new Point3d[] {p1, p2, p3}, new int[] {0, 1, 2}, (byte) 2), ccw);
    }
}
