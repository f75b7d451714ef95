package melvotra.geometry.objs;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.CancelledException;
import melvotra.util.Pair;

/**
 * Receives the primitives found by a box pick.
 */
public interface IBoxCollector
{
    /**
     * A face found; getPointAndNormal gives a point of it in the region and its normal, on
     * demand.
     */
    void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal)
            throws CancelledException;

    /** A curve or point found. */
    void addNonFace(Object obj) throws CancelledException;
}
