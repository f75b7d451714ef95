/*
 * Holds a polygon as an array of point loops, with loop 0 the outline and any later loops holes.
 * APolygon supplies the generic polygon behaviour through the loop accessors. Each changing method
 * returns a new NGon: flipOrient reverses the loops through PolyUtil, transform maps every point,
 * and optimize swaps points for the pool's shared ones.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;

/**
 * A polygon with one or more loops of points: loop 0 the outline, the others holes.
 */
public class NGon extends APolygon
{
    static final long serialVersionUID = 1L;

    private final Point3d[][] d_loops;

    public NGon(Point3d... points)
    {
        // A plain point list becomes a single outline loop with no holes.
        this(new Point3d[][] {points});
    }

    public NGon(Point3d[][] loops)
    {
        // The given array is kept as is, not copied, so later changes to it show through the
        // accessors.
        d_loops = loops;
    }

    @Override public int getNumLoops() { return d_loops.length; }

    @Override public int getNumPoints(int loop) { return d_loops[loop].length; }

    @Override
    public Point3d getPoint(int loop, int ix)
    {
        return d_loops[loop][ix];
    }

    @Override
    public NGon flipOrient()
    {
        return new NGon(PolyUtil.reverseLoops(d_loops));
    }

    @Override
    public NGon transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) {
            // An identity transform returns this; otherwise every loop is mapped with the same
            // matrix.
            return this;
        }
        final Point3d[][] loops = new Point3d[d_loops.length][];
        for (int l = 0; l < loops.length; l++) {
            loops[l] = Util3D.xform(ti.getMatrix(), d_loops[l]);
        }
        return new NGon(loops);
    }

    @Override
    public NGon optimize(IPointOptimizer pool)
    {
        final Point3d[][] loops = new Point3d[d_loops.length][];
        for (int l = 0; l < loops.length; l++) {
            loops[l] = new Point3d[d_loops[l].length];
            for (int i = 0; i < loops[l].length; i++) {
                // The loop structure is kept exactly, and only point references may change. A new
                // NGon is built even when no point changes.
                loops[l][i] = pool.getExisting(d_loops[l][i]);
            }
        }
        return new NGon(loops);
    }
}
