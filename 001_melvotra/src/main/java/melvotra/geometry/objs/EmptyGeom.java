/*
 * Provides one shared geometry with no primitives. Every query leaves its box or collector as
 * given and every count is zero. Transforming and optimizing return the same instance.
 */
package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;

/**
 * The geometry with nothing in it.
 */
public final class EmptyGeom implements IGeom
{
    static final long serialVersionUID = 1L;

    /**
     * The only instance, since the constructor is private.
     */
    public static final EmptyGeom INSTANCE = new EmptyGeom();

    private EmptyGeom() {}

    @Override public AABox getBoundingBox(AABox bb) { return bb; }
    @Override public int getNumPrims(int types) { return 0; }
    @Override public boolean canExplode() { return false; }
    /**
     * Returns prims untouched, which fits canExplode being false.
     */
    @Override public Collection<IGeom> explode(Collection<IGeom> prims) { return prims; }
    @Override public boolean isShell() { return false; }
    @Override public boolean isAxisAlignedBlock(TransformInfo parentXform) { return false; }
    @Override public IGeom optimize(IPointOptimizer pool) { return this; }
    @Override public IDOF getDOF() { return IDOF.FREE; }
    @Override public IDOF getRetainingDOF() { return IDOF.FREE; }
    /**
     * There is nothing to move, so any transform gives back the same instance.
     */
    @Override public IGeom transform(TransformInfo ti, int options) { return this; }
    @Override public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects) {}
    @Override public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
            Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {}
    @Override public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {}
    @Override public void getAll(IResult<? super IPrimitive> result) {}

    /**
     * On deserialization INSTANCE replaces the new object. Only one empty geometry exists, so
     * comparisons by reference with INSTANCE keep working.
     */
    private Object readResolve()
    {
        return INSTANCE;
    }
}
