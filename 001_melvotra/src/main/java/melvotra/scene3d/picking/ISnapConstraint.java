package melvotra.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.Pair;

/**
 * Restricts snapped points to a set (a plane, a line, a point).
 */
public interface ISnapConstraint
{
    /**
     * The point of the set for p, or null when there is none.
     */
    Point3d snapPoint( Point3d p );

    /**
     * For a pick ray: the point on the ray and the point of the set it picks, or null when the
     * ray picks none.
     */
    Pair<Point3d, Point3d> snapRay( Point3d rayBegin, Vector3d rayDir );

    /**
     * Returns the constraint for the set moved by xform as a new object; this one is not changed.
     */
    ISnapConstraint transform( Matrix4d xform );
}
