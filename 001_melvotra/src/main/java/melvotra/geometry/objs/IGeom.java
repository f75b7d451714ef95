package melvotra.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;

/**
 * Immutable geometry: a primitive or a group of primitives.
 * <p>
 * Primitive type bits, as passed to getNumPrims: 1 faces, 2 curves (edges), 4 points.
 */
public interface IGeom extends Serializable
{
    /**
     * The bits combine with |, and PRIM_ALL is 1 | 2 | 4. E.g. getNumPrims(PRIM_CURVE |
     * PRIM_POINT) counts curves and points but no faces.
     */
    int PRIM_FACE = 1;
    int PRIM_CURVE = 2;
    int PRIM_POINT = 4;
    int PRIM_ALL = 7;

    /**
     * Adds the geometry's bounds to bb.
     *
     * @return bb
     */
    AABox getBoundingBox(AABox bb);

    /** @return the number of primitives of the given type bits */
    int getNumPrims(int types);

    /** @return true if explode gives other geometry than this */
    boolean canExplode();

    /**
     * Adds the parts of this geometry (the primitives of a group) to prims.
     *
     * @return prims
     */
    Collection<IGeom> explode(Collection<IGeom> prims);

    /** @return true unless the geometry bounds a solid: faces, curves and points are shells */
    boolean isShell();

    /** @return true if the geometry, transformed by parentXform, is an axis aligned block */
    boolean isAxisAlignedBlock(TransformInfo parentXform);

    /** @return an equal geometry with shared points taken from the optimizer */
    IGeom optimize(IPointOptimizer pool);

    /** @return the transforms that may be applied to the geometry */
    IDOF getDOF();

    /** @return the transforms under which transform keeps the geometry's kind */
    IDOF getRetainingDOF();

    /**
     * @param options bit 1: keep the kind of geometry where the transform allows
     * @return the transformed geometry
     */
    IGeom transform(TransformInfo ti, int options);

    /** Reports the primitives inside or crossing the region. */
    void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelledException;

    /** Reports where the segment rayBegin to rayEnd meets the primitives. */
    void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin,
            Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester);

    /** Reports the primitives whose bounds the test finds inside or crossing. */
    void find(ITest<AABox> test, IResult<? super IPrimitive> result);

    /** Reports all primitives. */
    void getAll(IResult<? super IPrimitive> result);

    /**
     * @return true if a transform should be baked into the geometry rather than kept on its node
     */
    default boolean getBakeTransform()
    {
        // Unless overridden, a node's transform is kept apart from the geometry.
        return false;
    }

    default AABox getBoundingBox()
    {
        // A fresh empty box, so the result holds only this geometry's bounds.
        return getBoundingBox(new AABox());
    }
}
