package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

/**
 * Receives the objects whose geometry lies in a box pick; throwing CancelledException ends the
 * search of the current object.
 */
public interface IBoxCollector
{
    void addNonFace( Object obj ) throws CancelledException;

    /**
     * The supplier lets a collector skip working out a point and normal it does not use.
     * IPickable.pickBox catches CancelledException, so the pick goes on with other objects.
     */
    void addFace( Object obj, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal, IPrimProps faceProps )
        throws CancelledException;
}
