package melvotra.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A set of triangles weighted by area, for drawing uniformly distributed random points.
 */
public class TriSurface
{
    // total area of the triangles
    public double totalWeight;
    private final List<Point3d[]> d_tris = new ArrayList<>();
    // running total of the areas, one per triangle
    private final List<Double> d_cumWeight = new ArrayList<>();

    /**
     * Adds triangles given as index triples into verts.
     */
    public void addTris(Point3d[] verts, int[] tris)
    {
        // Trailing indices that do not make a full triple are ignored.
        for (int i = 0; i + 2 < tris.length; i += 3) {
            add(new Point3d[] {verts[tris[i]], verts[tris[i + 1]], verts[tris[i + 2]]});
        }
    }

    public void addTris(TriSurface other)
    {
        // The other surface's corner arrays are added as they are, not copied.
        for (Point3d[] t : other.d_tris) {
            add(t);
        }
    }

    private void add(Point3d[] t)
    {
        final Vector3d c = Util3D.cross(Util3D.vector(t[0], t[1]), Util3D.vector(t[0], t[2]));
        final double area = c.length() * 0.5;
        // Zero-area triangles are skipped so they can never be drawn and the running totals keep
        // increasing strictly.
        if (area <= 0) {
            return;
        }
        d_tris.add(t);
        totalWeight += area;
        // Example: areas 2 and 3 give running totals [2, 5] and totalWeight 5.
        d_cumWeight.add(totalWeight);
    }

    public boolean isEmpty()
    {
        return d_tris.isEmpty();
    }

    /**
     * @return a source of random points spread uniformly over the surface
     */
    public Supplier<Point3d> getPointGenerator(Random r)
    {
        // Callers must check isEmpty first: with no triangles the lookup indexes an empty list.
        return () -> {
            final double w = r.nextDouble() * totalWeight;
            // Binary search for the first running total >= w: with [2, 5], w = 3.1 picks triangle
            // 1.
            int lo = 0, hi = d_cumWeight.size() - 1;
            while (lo < hi) {
                final int mid = (lo + hi) / 2;
                if (d_cumWeight.get(mid) < w) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            final Point3d[] t = d_tris.get(lo);
            double u = r.nextDouble();
            double v = r.nextDouble();
            // Reflecting (u, v) with u + v > 1 folds the square onto the triangle, keeping the
            // points uniform without rejecting draws.
            if (u + v > 1) {
                u = 1 - u;
                v = 1 - v;
            }
            final Point3d p = new Point3d(t[0]);
            p.add(Util3D.scale(Util3D.vector(t[0], t[1]), u));
            p.add(Util3D.scale(Util3D.vector(t[0], t[2]), v));
            return p;
        };
    }
}
