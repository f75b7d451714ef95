package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.transform.TransformInfo;

/**
 * A curve, from evaluate(0) to evaluate(1).
 */
public interface ICurve extends IPrimitive
{
    /** The direction a curve is followed in. */
    enum Orient
    {
        POSITIVE,
        NEGATIVE
    }

    @Override
    ICurve transform(TransformInfo ti, int options);

    @Override
    ICurve optimize(IPointOptimizer pool);

    Point3d evaluate(double t);

    /**
     * @param t the parameter, measured along orient
     * @param normalize whether to return a unit vector
     * @return the tangent at t, pointing along orient
     */
    Vector3d getTangent(double t, Orient orient, boolean normalize);

    double getLength();

    ICurve reverse();

    /** @return the curve as straight segments (a line mesh) within errorTol */
    Mesh getSegments(double errorTol);

    /** @return true if the curve ends where it starts */
    default boolean isClosed()
    {
        // Exact point equality with no tolerance: ends that differ by 1e-15 make the curve open.
        return evaluate(0).equals(evaluate(1));
    }

    /** @return the point of the curve nearest p */
    default Point3d project(Point3d p, double tol)
    {
        // The segments come as index pairs. With no segments the result is null.
        final Mesh segs = getSegments(tol);
        Point3d best = null;
        for (int i = 0; i + 1 < segs.indices.length; i += 2) {
            final Point3d q = melvotra.geometry.Inter3D.nearestPointOnLineSeg(
                    segs.vertices[segs.indices[i]], segs.vertices[segs.indices[i + 1]], p);
            // Squared distances order the same way as distances. On a tie the earlier segment
            // wins.
            if (best == null || q.distanceSquared(p) < best.distanceSquared(p)) {
                best = q;
            }
        }
        return best;
    }

    default Vector3d getTangent(double t)
    {
        return getTangent(t, Orient.POSITIVE, false);
    }
}
