/*
 * Gives a single face, curve or point the behaviour that groups have to define for themselves. A
 * primitive explodes into itself, counts as a shell and is never an axis aligned block. Search
 * passes report it as one whole, so implementers supply only the methods that depend on the shape.
 */
package melvotra.geometry.objs;

import java.util.Collection;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

/**
 * A single face, curve or point.
 */
public interface IPrimitive extends IGeom
{
    @Override
    IPrimitive transform(TransformInfo ti, int options);

    @Override
    default boolean canExplode()
    {
        return false;
    }

    @Override
    default Collection<IGeom> explode(Collection<IGeom> prims)
    {
        prims.add(this);
        return prims;
    }

    @Override
    default boolean isShell()
    {
        return true;
    }

    @Override
    default boolean isAxisAlignedBlock(TransformInfo parentXform)
    {
        return false;
    }

    @Override
    default void find(ITest<AABox> test, IResult<? super IPrimitive> result)
    {
        // The primitive is judged as a whole by its bounding box. Any result other than OUTSIDE
        // reports it with whatever containment the test returned.
        final Containment c = test.test(getBoundingBox(new AABox()));
        if (c != Containment.OUTSIDE) {
            result.mark(this, c);
        }
    }

    @Override
    default void getAll(IResult<? super IPrimitive> result)
    {
        // Listing everything marks the primitive INSIDE without testing it.
        result.mark(this, Containment.INSIDE);
    }
}
