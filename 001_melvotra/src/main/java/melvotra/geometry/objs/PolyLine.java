/*
 * Makes a chain of straight segments into a curve whose parameter runs by arc length from the
 * first vertex to the last. locate turns a curve parameter into a segment index and a fraction of
 * that segment. evaluate and getTangent build on it, and getSegments lists the chain as index
 * pairs for picking and drawing. A chain with a single vertex is doubled into a zero-length
 * segment when it is picked, so it is reported as an edge.
 */
package melvotra.geometry.objs;

import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;

/**
 * Straight segments through a list of points, parameterized by length: t = 0 at the first point,
 * t = 1 at the last.
 */
public class PolyLine implements ILinearCurve
{
    static final long serialVersionUID = 1L;

    /**
     * The array is stored as given, not copied, and getSegments passes the same array on.
     */
    public final Point3d[] verts;

    public PolyLine(Point3d... verts)
    {
        this.verts = verts;
    }

    @Override
    public int getNumVerts()
    {
        return verts.length;
    }

    @Override
    public Point3d getVert(int ix)
    {
        return verts[ix];
    }

    @Override
    public double getLength()
    {
        double len = 0;
        for (int i = 0; i + 1 < verts.length; i++) {
            len += verts[i].distance(verts[i + 1]);
        }
        return len;
    }

    /** @return {segment index, t on that segment} of the curve's t */
    private double[] locate(double t)
    {
        final double total = getLength();
        // The parameter is clamped to [0, 1] and scaled to a distance along the chain. For
        // example, vertices (0,0,0), (1,0,0), (1,3,0) have a length of 4, so t = 0.5 gives d = 2.
        // The first segment uses up 1, and the result is segment 1 at 1/3.
        double d = Math.max(0, Math.min(1, t)) * total;
        for (int i = 0; i + 1 < verts.length; i++) {
            final double l = verts[i].distance(verts[i + 1]);
            // The last segment takes whatever distance is left, so rounding past the end still
            // lands on the chain.
            if (d <= l || i + 2 == verts.length) {
                // A zero-length segment gives a fraction of 0, which avoids dividing by zero.
                return new double[] {i, l == 0 ? 0 : Math.min(1, d / l)};
            }
            d -= l;
        }
        // Reached only when there are fewer than two vertices.
        return new double[] {0, 0};
    }

    @Override
    public Point3d evaluate(double t)
    {
        if (verts.length == 1) {
            return new Point3d(verts[0]);
        }
        final double[] st = locate(t);
        final int i = (int) st[0];
        return Util3D.linesegPoint(verts[i], verts[i + 1], st[1]);
    }

    @Override
    public Vector3d getTangent(double t, Orient orient, boolean normalize)
    {
        // For the negative orientation, t is measured from the end, and the segment vector is
        // negated below.
        final double[] st = locate(orient == Orient.POSITIVE ? t : 1 - t);
        final int i = (int) st[0];
        // The min keeps the index in range when there is only one vertex, and gives a zero vector
        // in that case.
        final Vector3d v = Util3D.vector(verts[i], verts[Math.min(i + 1, verts.length - 1)]);
        if (orient == Orient.NEGATIVE) {
            v.negate();
        }
        if (normalize) {
            Util3D.safeNormalize(v, 0);
        }
        return v;
    }

    @Override
    public PolyLine reverse()
    {
        final Point3d[] r = new Point3d[verts.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = verts[verts.length - 1 - i];
        }
        return new PolyLine(r);
    }

    @Override
    public Mesh getSegments(double errorTol)
    {
        // Each segment i is the index pair (i, i + 1). Fewer than two vertices give no indices.
        final int[] ix = new int[Math.max(0, verts.length - 1) * 2];
        for (int i = 0; i + 1 < verts.length; i++) {
            ix[2 * i] = i;
            ix[2 * i + 1] = i + 1;
        }
        return new Mesh(verts, ix, (byte) 1);
    }

    @Override
    public AABox getBoundingBox(AABox bb)
    {
        bb.add(verts);
        return bb;
    }

    @Override
    public int getNumPrims(int types)
    {
        return (types & PRIM_CURVE) != 0 ? 1 : 0;
    }

    @Override
    public PolyLine optimize(IPointOptimizer pool)
    {
        final Point3d[] v = new Point3d[verts.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = pool.getExisting(verts[i]);
        }
        // Each vertex is swapped for the pool's equal point, and a new polyline is built even when
        // nothing changed.
        return new PolyLine(v);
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
    public PolyLine transform(TransformInfo ti, int options)
    {
        return ti.isIdentity() ? this : new PolyLine(Util3D.xform(ti.getMatrix(), verts));
    }

    @Override
    public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelledException
    {
        // A single vertex is doubled into a zero-length segment, so PickUtil picks it as an EDGE
        // rather than a VERTEX.
        PickUtil.pickBoxLines(source, filter, region, isects, verts.length == 1 ? new Point3d[] {verts[0], verts[0]} : verts);
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
            Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
    {
        PickUtil.pickPointsLines(isects, filter, source, rayBegin, rayEnd, rayDirN, tester,
                verts.length == 1 ? new Point3d[] {verts[0], verts[0]} : verts);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Vertices are compared element by element, in order, which matches Arrays.hashCode.
        return obj instanceof PolyLine && Arrays.equals(((PolyLine) obj).verts, verts);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(verts);
    }
}
