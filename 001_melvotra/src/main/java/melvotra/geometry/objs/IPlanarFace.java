package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;

/**
 * A face lying in a plane.
 */
public interface IPlanarFace extends IFace
{
    /** @return the plane, facing the side the boundary runs counter-clockwise about when ccw */
    Plane3d getPlaneIfValid(boolean ccw);

    /** @return the unit normal, or null for a degenerate face */
    Vector3d getNormalIfValid(boolean ccw);

    /**
     * May be null for a degenerate face, as getPlaneIfValid is.
     */
    default Plane3d getPlane(boolean ccw)
    {
        return getPlaneIfValid(ccw);
    }

    default Vector3d getNormal(boolean ccw)
    {
        return getNormalIfValid(ccw);
    }

    /** @return p projected along the normal onto the face's plane */
    default Point3d project(Point3d p)
    {
        final Plane3d plane = getPlaneIfValid(true);
        // A degenerate face leaves p where it is. A new point is returned either way, so the
        // caller may change the result without touching p.
        return plane == null ? new Point3d(p) : plane.projectOntoPlane(p);
    }

    /** @return the face as a polygon, its curves split into segments within errorTol */
    IPolygon toPoly(double errorTol);
}
