package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.util.Pair;

/**
 * A face: a surface bounded by curves.
 */
public interface IFace extends IPrimitive
{
    @Override
    IFace transform(TransformInfo ti, int options);

    @Override
    IFace optimize(IPointOptimizer pool);

    /** @return the face with its front and back swapped */
    IFace flipOrient();

    /** Adds the curves bounding the face to boundary. */
    void getBoundary(List<ICurve> boundary);

    /**
     * @return the face's triangles within errorTol, and whether they face along the face's
     * front (counter-clockwise when ccw)
     */
    Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw);

    PointClassify classify(Point3d p, double tol);

    /** @return p projected onto the face's surface, or null if it cannot be */
    default Point3d project(Point3d p)
    {
        // Faces that cannot project leave the caller to handle null.
        return null;
    }

    /** @return the face's triangles, wound counter-clockwise about its front */
    default Mesh triangulate(double errorTol)
    {
        final Pair<Mesh, Boolean> r = triangulate(errorTol, true);
        // Triangles wound the other way are flipped, so the result always runs counter-clockwise
        // about the front.
        return r.v2 ? r.v1 : r.v1.flipOrient();
    }
}
