/*
 * Classifies boxes for RTree.find against the line from p1 along a direction fixed at
 * construction. A box is hit when the returned parameter interval reaches into [0, 1].
 */
package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * A search region given by a line segment: boxes it passes through INTERSECT, others are OUTSIDE.
 */
public class LineSegRTreeTest implements ITest<AABox>
{
    public final Point3d p1;
    public final Point3d p2;
    private final Vector3d d_dir;
    private final double d_tol;

    public LineSegRTreeTest(Point3d p1, Point3d p2)
    {
        this(p1, p2, 1e-9);
    }

    public LineSegRTreeTest(Point3d p1, Point3d p2, double tol)
    {
        // End points are kept without copying, but d_dir is computed once here, so later changes
        // to p1 or p2 leave it stale.
        this.p1 = p1;
        this.p2 = p2;
        d_dir = Util3D.vector(p1, p2);
        d_tol = tol;
    }

    @Override
    public Containment test(AABox bounds)
    {
        final double[] ts = Inter3D.lineAABoxIsect(p1, d_dir, bounds.getMin(), bounds.getMax(), d_tol);
        // INSIDE is never returned, so a search always tests down to each leaf box.
        if (ts == null || ts[1] < 0 || ts[0] > 1) {
            return Containment.OUTSIDE;
        }
        return Containment.INTERSECTS;
    }
}
