package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A parametric curve in 3D, from get(0) to get(1) for bounded curves.
 */
public interface IParametric3D
{
    /**
     * For a bounded curve, t in [0, 1] spans it; unbounded curves take any t.
     */
    Point3d get(double t);

    /** @return the tangent at t (a new vector, not necessarily unit length) */
    Vector3d getTangent(double t);

    double length();

    boolean isLinear();

    /** @return the t of the curve's point nearest the given point */
    double getClosestT(Point3d point);

    /** @return the t values where the curve meets the plane */
    double[] getIsects(Plane3d plane, double tol);

    IParametric3D transform(Matrix4d xform);

    /** @return the curve transformed into a plane's local frame, dropping z */
    IParametric2D transform2D(Matrix4d xform);

    /** @return the curve projected onto the plane, in the frame given by wlXform */
    IParametric2D projectToPlane(Plane3d pln, Matrix4d wlXform);

    /**
     * The curve run the other way, with the ends of a bounded curve swapped.
     */
    IParametric3D reverse();
}
