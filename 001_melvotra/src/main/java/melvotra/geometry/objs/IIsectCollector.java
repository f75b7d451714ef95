package melvotra.geometry.objs;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.picking.GeomType;
import melvotra.util.TaskProgress;

/**
 * Receives the intersections found by a ray pick.
 */
public interface IIsectCollector
{
    /** A curve or point met at p. */
    void addNonFace(Object obj, Point3d p, GeomType type);

    /** A face met at p; the face and its normal there are given on demand. */
    void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
            Supplier<Vector3d> getNormal);

    /** An unbounded primitive met at p. */
    void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim);

    TaskProgress getProgress();
}
