package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.TaskProgress;

/**
 * Receives the hits of a ray pick on objects.
 */
public interface IIsectCollector
{
    /**
     * Progress of the whole pick, passed on by the geometry-level collector.
     */
    TaskProgress getProgress();

    /** A hit on an edge or vertex. */
    void addNonFace( Object obj, Point3d p, GeomType type );

    /** A hit on unbounded geometry (a snap line, a grid), tested against the unbounded frustum. */
    void addInfinite( Object obj, Point3d p, GeomType type, IPrimitive prim );

    /** A hit on a face with the face's props. */
    void addFace( Object obj, Point3d ip, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
                  IPrimProps faceProps );
}
