/*
 * Works out a geometry's primitives once, from makeParts, and keeps them as a GeomGroup. Bounding
 * box, primitive counts, exploding, the shell test, picking, searching and transforms all go
 * through that group. Subclasses supply makeParts and may override the defaults. By default the
 * geometry is not an axis aligned block, optimize returns it unchanged, and any transform but the
 * identity turns it into a plain group of parts.
 */
package melvotra.geometry.objs;

import java.util.Collection;
import java.util.List;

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
 * Base of geometries made of primitives worked out from their parameters: counting, picking and
 * searching go through those parts.
 */
public abstract class ACompositeGeom implements IGeom
{
    static final long serialVersionUID = 1L;

    /**
     * Cache of the parts. Being transient, it is left out of serialization and is rebuilt on the
     * first call after reading.
     */
    private transient GeomGroup d_parts;

    /** @return the primitives of the geometry, in order */
    protected abstract List<? extends IGeom> makeParts();

    /**
     * Builds the parts on first use and keeps them. The cache is never cleared, so the parts
     * follow the geometry's parameters as they were at that first call.
     */
    protected GeomGroup getParts()
    {
        if (d_parts == null) {
            d_parts = new GeomGroup(makeParts());
        }
        return d_parts;
    }

    @Override
    public AABox getBoundingBox(AABox bb)
    {
        return getParts().getBoundingBox(bb);
    }

    @Override
    public int getNumPrims(int types)
    {
        return getParts().getNumPrims(types);
    }

    @Override
    public boolean canExplode()
    {
        return true;
    }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> prims)
    {
        return getParts().explode(prims);
    }

    @Override
    public boolean isShell()
    {
        return getParts().isShell();
    }

    @Override
    public boolean isAxisAlignedBlock(TransformInfo parentXform)
    {
        return false;
    }

    @Override
    public IGeom optimize(IPointOptimizer pool)
    {
        return this;
    }

    @Override
    public IDOF getDOF()
    {
        return IDOF.FREE;
    }

    @Override
    public IDOF getRetainingDOF()
    {
        // NONE means the geometry keeps its kind only under the identity. Any other transform
        // gives a GeomGroup of parts, as transform below shows.
        return IDOF.NONE;
    }

    /** Transforms the parts, giving up the kind of geometry. */
    @Override
    public IGeom transform(TransformInfo ti, int options)
    {
        // The identity returns this object without building the parts at all.
        return ti.isIdentity() ? this : getParts().transform(ti, options);
    }

    @Override
    public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelledException
    {
        // Primitive indices reported here are positions within the parts group, in the order
        // makeParts gave them.
        getParts().pickBox(source, filter, region, isects);
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
            Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
    {
        getParts().pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
    }

    @Override
    public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
    {
        getParts().find(test, result);
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result)
    {
        getParts().getAll(result);
    }
}
