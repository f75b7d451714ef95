package melvotra.geometry.objs;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

/**
 * Shares equal points between geometries.
 */
public interface IPointOptimizer
{
    /** @return a shared point equal to p */
    Point3d getExisting(Point3d p);

    /** @return a shared tuple equal to p (points are shared, other tuples returned as given) */
    @SuppressWarnings("unchecked")
    default <T extends Tuple3d> T getExisting(T p)
    {
        // Only a Point3d goes through the pool. Vectors and other tuples come back as the same
        // object.
        return p instanceof Point3d ? (T) getExisting((Point3d) p) : p;
    }

    default Point2d getExisting(Point2d p)
    {
        // 2D points are not shared unless this is overridden.
        return p;
    }
}
