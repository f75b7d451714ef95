/*
 * Gives each face one primitive and full freedom under transforms, and picks it by triangulating
 * the face at a fixed tolerance. Box picks test the triangles. Ray picks first skip faces whose
 * bounding box the tester rejects, then test the triangles and the face outline.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;

/**
 * Base of faces: picking works on the face's triangles.
 */
public abstract class AFace implements IFace
{
    static final long serialVersionUID = 1L;

    // error tolerance of the triangles used for picking
    protected static final double PICK_ERROR = 1e-3;

    @Override
    public int getNumPrims(int types)
    {
        // A face counts as one primitive only when the type mask includes PRIM_FACE; a mask
        // without that bit gives 0.
        return (types & PRIM_FACE) != 0 ? 1 : 0;
    }

    @Override
    public IDOF getDOF()
    {
        return IDOF.FREE;
    }

    @Override
    public IDOF getRetainingDOF()
    {
        return IDOF.FREE;
    }

    @Override
    public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelledException
    {
        // The face is triangulated anew on each pick. Index 0 is reported because the face is its
        // own only primitive.
        PickUtil.pickBoxTris(source, filter, region, isects, triangulate(PICK_ERROR), 0);
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
            Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
    {
        // A cheap rejection on the bounding box corners, done before any triangulation.
        if (PickUtil.outside(tester, getBoundingBox(new AABox()).getVerts())) {
            return;
        }
        PickUtil.pickPointsTris(isects, filter, source, rayBegin, rayEnd, rayDirN, tester,
                triangulate(PICK_ERROR), 0, this);
        PickUtil.pickFaceOutline(isects, filter, source, rayBegin, rayDirN, tester, this);
    }
}
