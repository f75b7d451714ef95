/*
 * Holds a four-corner polygon as one loop and answers APolygon's queries from its four fields.
 * Every geometric operation builds a new Quad instead of changing this one, and flipping,
 * optimizing and identity transforms reuse the corner objects rather than copying them.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.util.Pair;

/**
 * A planar quadrilateral p1, p2, p3, p4.
 */
public class Quad extends APolygon
{
    static final long serialVersionUID = 1L;

    public final Point3d p1, p2, p3, p4;

    public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4)
    {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
    }

    @Override public int getNumLoops() { return 1; }

    @Override public int getNumPoints(int loop) { return 4; }

    @Override
    public Point3d getPoint(int loop, int ix)
    {
        // The loop argument is not consulted, and any index other than 0, 1 or 2 yields p4, so
        // both 4 and -1 return p4.
        switch (ix) {
            case 0: return p1;
            case 1: return p2;
            case 2: return p3;
            default: return p4;
        }
    }

    @Override
    public Quad flipOrient()
    {
        // Reverses the loop so that corners 1,2,3,4 become 4,3,2,1, which flips the winding and
        // keeps the shape.
        return new Quad(p4, p3, p2, p1);
    }

    @Override
    public Quad transform(TransformInfo ti, int options)
    {
        // An identity transform hands back this same instance.
        if (ti.isIdentity()) {
            return this;
        }
        return new Quad(Util3D.xform(ti.getMatrix(), p1), Util3D.xform(ti.getMatrix(), p2),
                Util3D.xform(ti.getMatrix(), p3), Util3D.xform(ti.getMatrix(), p4));
    }

    @Override
    public Quad optimize(IPointOptimizer pool)
    {
        return new Quad(pool.getExisting(p1), pool.getExisting(p2), pool.getExisting(p3),
                pool.getExisting(p4));
    }

    /**
     * Split by ear clipping on a diagonal inside the quad, both triangles turning the quad's way
     * (for a convex quad the diagonal from p2 to p4).
     */
    @Override
    public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw)
    {
        final Point3d[] v = {p1, p2, p3, p4};
        // The ccw flag is passed back as given, next to the mesh.
        return new Pair<>(new Mesh(v, PolyUtil.earClip(v), (byte) 2), ccw);
    }
}
