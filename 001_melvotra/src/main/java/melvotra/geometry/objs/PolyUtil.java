/*
 * Builds polygons from point arrays, reads their loops back, and triangulates them in 2D. Loop 0
 * is the outline and later loops are holes, and indices into the flat array from getAllVerts tie
 * each 3D point to its 2D projection. triangulate projects every point along the axis closest to
 * the outline's normal, bridges each hole into the outline to make a single ring, and passes that
 * ring to the ear clipper. classify and getPointGenerator build on the same projection and
 * triangulation to test and sample points.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.TriSurface;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;

/**
 * Helpers for polygons: construction, loops, triangulation and point tests.
 */
public class PolyUtil
{
    /** @return a triangle, quad or n-gon through the points */
    public static IPolygon newPoly(Point3d... pts)
    {
        // Any count other than 3 or 4 becomes an NGon.
        switch (pts.length) {
            case 3:
                return new Triangle(pts[0], pts[1], pts[2]);
            case 4:
                return new Quad(pts[0], pts[1], pts[2], pts[3]);
            default:
                return new NGon(pts);
        }
    }

    /**
     * @param offs the index in pts where each loop starts
     * @return the polygon with the loops
     */
    public static IPolygon newPoly(Point3d[] pts, int[] offs)
    {
        // Zero or one offset is taken as a single loop; with one offset, its value is ignored and
        // all the points are used.
        if (offs.length <= 1) {
            return newPoly(pts);
        }
        final Point3d[][] loops = new Point3d[offs.length][];
        for (int l = 0; l < offs.length; l++) {
            // Each loop runs up to the next offset and the last one runs to the end, so 10 points
            // with offs {0, 6} give loops 0..5 and 6..9; the offsets must be ascending.
            final int end = l + 1 < offs.length ? offs[l + 1] : pts.length;
            loops[l] = Arrays.copyOfRange(pts, offs[l], end);
        }
        return new NGon(loops);
    }

    public static IPolygon newPoly(Point3d[][] loops)
    {
        // A single loop goes through newPoly, so 3 or 4 points still give a Triangle or a Quad.
        return loops.length == 1 ? newPoly(loops[0]) : new NGon(loops);
    }

    public static int getNumVerts(IPolygon poly)
    {
        int n = 0;
        for (int l = 0; l < poly.getNumLoops(); l++) {
            n += poly.getNumPoints(l);
        }
        return n;
    }

    /** @param copy whether to return copies of the points */
    public static Point3d[] getLoop(IPolygon poly, int loop, boolean copy)
    {
        final Point3d[] pts = new Point3d[poly.getNumPoints(loop)];
        for (int i = 0; i < pts.length; i++) {
            final Point3d p = poly.getPoint(loop, i);
            // Without copy, the array holds the very objects that getPoint returns.
            pts[i] = copy ? new Point3d(p) : p;
        }
        return pts;
    }

    public static Point3d[][] getLoops(IPolygon poly, boolean copy)
    {
        final Point3d[][] loops = new Point3d[poly.getNumLoops()][];
        for (int l = 0; l < loops.length; l++) {
            loops[l] = getLoop(poly, l, copy);
        }
        return loops;
    }

    /** @return the points of all loops, loop after loop */
    public static Point3d[] getAllVerts(IPolygon poly, boolean copy)
    {
        final List<Point3d> all = new ArrayList<>();
        for (Point3d[] loop : getLoops(poly, copy)) {
            all.addAll(Arrays.asList(loop));
        }
        return all.toArray(new Point3d[0]);
    }

    /** @return true if the polygons have equal loops of equal points */
    public static boolean polysEqual(IPolygon a, IPolygon b)
    {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // deepEquals compares points exactly with Point3d.equals, in the same loop order and from
        // the same starting point, so the same loop started at a different vertex counts as
        // different.
        return Arrays.deepEquals(getLoops(a, false), getLoops(b, false));
    }

    static Point3d[][] reverseLoops(Point3d[][] loops)
    {
        final Point3d[][] r = new Point3d[loops.length][];
        for (int l = 0; l < loops.length; l++) {
            r[l] = new Point3d[loops[l].length];
            for (int i = 0; i < r[l].length; i++) {
                // Each loop's point order is reversed while the order of the loops is kept: [a, b,
                // c] becomes [c, b, a], and the point objects are shared, not copied.
                r[l][i] = loops[l][loops[l].length - 1 - i];
            }
        }
        return r;
    }

    /** Adds the edges of all loops to boundary as line segments. */
    public static void getBoundary(List<ICurve> boundary, IPolygon poly)
    {
        for (Point3d[] loop : getLoops(poly, false)) {
            for (int i = 0; i < loop.length; i++) {
                // The modulo closes the loop with an edge from the last point back to the first,
                // so a loop of n points gives n segments.
                boundary.add(new LineSeg(loop[i], loop[(i + 1) % loop.length]));
            }
        }
    }

    /** The axis along which a polygon of the given normal is projected to 2D. */
    private static Point2d[] project(Point3d[] pts, Vector3d n)
    {
        // The coordinate of the normal's dominant axis is dropped. The kept pairs (y, z), (z, x)
        // and (x, y) are cyclic, so a loop that is counter-clockwise seen from +axis stays
        // counter-clockwise in 2D; when the normal points toward -axis, x is negated, so with
        // normal (0, 0, -1) a point maps to (-x, y).
        final int axis = Util3D.getClosestAxis(n);
        final boolean flip = (axis == 0 ? n.x : axis == 1 ? n.y : n.z) < 0;
        final Point2d[] r = new Point2d[pts.length];
        for (int i = 0; i < pts.length; i++) {
            final Point3d p = pts[i];
            // dropping one axis keeps the turn of the polygon as seen from +axis
            switch (axis) {
                case 0: r[i] = new Point2d(p.y, p.z); break;
                case 1: r[i] = new Point2d(p.z, p.x); break;
                default: r[i] = new Point2d(p.x, p.y); break;
            }
            if (flip) {
                r[i].x = -r[i].x;
            }
        }
        return r;
    }

    /**
     * Ear clipping of a simple polygon.
     *
     * @return index triples into pts, wound like the polygon
     */
    public static int[] earClip(Point3d[] pts)
    {
        final Vector3d n = Util3D.simplePolygonNormal(Arrays.asList(pts), true);
        // A zero normal, as from collinear points, falls back to +z so that a projection can still
        // be made.
        final Point2d[] p2 = project(pts, n.lengthSquared() == 0 ? new Vector3d(0, 0, 1) : n);
        final List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < pts.length; i++) {
            idx.add(i);
        }
        return earClip(p2, idx);
    }

    /** Ear clipping of the counter-clockwise 2D polygon through the indexed points. */
    private static int[] earClip(Point2d[] p2, List<Integer> ring)
    {
        final List<Integer> idx = new ArrayList<>(ring);
        final List<Integer> tris = new ArrayList<>();
        int guard = 0;
        // Every pass removes exactly one index, through an ear or through the fan fallback, so a
        // ring of n indices gives n - 2 triangles.
        while (idx.size() > 3 && guard < idx.size() * idx.size() + 10) {
            boolean clipped = false;
            for (int i = 0; i < idx.size(); i++) {
                // a, b and c are the previous, current and next ring indices, with wrap-around.
                final int a = idx.get((i + idx.size() - 1) % idx.size());
                final int b = idx.get(i);
                final int c = idx.get((i + 1) % idx.size());
                // In a counter-clockwise ring a positive cross product of ab and bc is a left
                // turn, i.e. a convex corner: a = (0, 0), b = (1, 0), c = (1, 1) gives 1. Reflex
                // and collinear corners are skipped.
                if (Util2D.cross(Util2D.vector(p2[a], p2[b]), Util2D.vector(p2[b], p2[c])) <= 0) {
                    continue;
                }
                boolean inside = false;
                for (int k : idx) {
                    // Points that share coordinates with a corner are skipped; this happens at
                    // hole bridges, where the same 2D point appears twice in the ring.
                    if (k == a || k == b || k == c || p2[k].equals(p2[a]) || p2[k].equals(p2[b])
                            || p2[k].equals(p2[c])) {
                        continue;
                    }
                    // Any other ring point inside the candidate triangle or on its edges blocks
                    // the ear.
                    if (inTri(p2[k], p2[a], p2[b], p2[c])) {
                        inside = true;
                        break;
                    }
                }
                if (!inside) {
                    tris.add(a);
                    tris.add(b);
                    tris.add(c);
                    // b is removed and the scan restarts from the front of the ring on the next
                    // pass.
                    idx.remove(i);
                    clipped = true;
                    break;
                }
            }
            // The fan triangle uses the first three indices and removes the second.
            if (!clipped) {
                // degenerate or self-touching rest: cut a fan from the first point
                tris.add(idx.get(0));
                tris.add(idx.get(1));
                tris.add(idx.get(2));
                idx.remove(1);
            }
            guard++;
        }
        // The last three indices form the final triangle; a ring of fewer than 3 gives no
        // triangles.
        if (idx.size() == 3) {
            tris.addAll(idx);
        }
        return tris.stream().mapToInt(Integer::intValue).toArray();
    }

    private static boolean inTri(Point2d p, Point2d a, Point2d b, Point2d c)
    {
        final double d1 = Util2D.cross(Util2D.vector(a, b), Util2D.vector(a, p));
        final double d2 = Util2D.cross(Util2D.vector(b, c), Util2D.vector(b, p));
        final double d3 = Util2D.cross(Util2D.vector(c, a), Util2D.vector(c, p));
        // Being on or to the left of all three edges counts as inside, edges and corners included,
        // which holds for a counter-clockwise triangle; p = a gives d1 = d3 = 0.
        return d1 >= 0 && d2 >= 0 && d3 >= 0;
    }

    /**
     * Triangulates a polygon with holes: each hole is joined to the outline by a bridge, then
     * the joined ring is ear clipped.
     *
     * @return triangles wound like the polygon's outline
     */
    public static Mesh triangulate(IPolygon poly)
    {
        final Point3d[][] loops = getLoops(poly, false);
        final Point3d[] all = getAllVerts(poly, false);
        // The normal comes from the outline alone, and the holes are projected along the same
        // axis.
        final Vector3d n = Util3D.simplePolygonNormal(Arrays.asList(loops[0]), true);
        final Point2d[] p2 = project(all, n.lengthSquared() == 0 ? new Vector3d(0, 0, 1) : n);
        // the ring of the outline, counter-clockwise in 2D
        List<Integer> ring = new ArrayList<>();
        // off is the index in the flat array where each loop starts, matching the order of
        // getAllVerts.
        int off = 0;
        final List<List<Integer>> holes = new ArrayList<>();
        for (int l = 0; l < loops.length; l++) {
            final List<Integer> loop = new ArrayList<>();
            for (int i = 0; i < loops[l].length; i++) {
                loop.add(off + i);
            }
            off += loops[l].length;
            if (l == 0) {
                ring = loop;
            } else {
                // holes run clockwise
                if (area(p2, loop) > 0) {
                    java.util.Collections.reverse(loop);
                }
                holes.add(loop);
            }
        }
        // holes with the right-most points are bridged first
        holes.sort(Comparator.comparingDouble((List<Integer> h) -> h.stream().mapToDouble(i -> p2[i].x).max().orElse(0)).reversed());
        for (List<Integer> hole : holes) {
            // Each bridge lengthens the ring by the hole's size plus 2, because the hole's start
            // and the ring's bridge point are both repeated.
            ring = bridge(p2, ring, hole);
        }
        return new Mesh(all, earClip(p2, ring), (byte) 2);
    }

    private static double area(Point2d[] p2, List<Integer> loop)
    {
        // Shoelace formula: the square (0,0), (1,0), (1,1), (0,1) gives 1, and the same square
        // clockwise gives -1.
        double a = 0;
        for (int i = 0; i < loop.size(); i++) {
            final Point2d p = p2[loop.get(i)];
            final Point2d q = p2[loop.get((i + 1) % loop.size())];
            a += p.x * q.y - q.x * p.y;
        }
        return a / 2;
    }

    /** Joins the hole into the ring through its right-most point and the nearest visible ring point. */
    private static List<Integer> bridge(Point2d[] p2, List<Integer> ring, List<Integer> hole)
    {
        // The hole's right-most vertex is chosen, the first one on ties.
        int hi = 0;
        for (int i = 1; i < hole.size(); i++) {
            if (p2[hole.get(i)].x > p2[hole.get(hi)].x) {
                hi = i;
            }
        }
        final Point2d hp = p2[hole.get(hi)];
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int r = 0; r < ring.size(); r++) {
            final Point2d rp = p2[ring.get(r)];
            final double d = rp.distanceSquared(hp);
            // The nearest ring vertex whose segment to hp crosses no ring or hole edge wins; the
            // distance check comes first, so the visibility test only runs for closer candidates.
            if (d >= bestD || !visible(p2, ring, hole, hp, rp)) {
                continue;
            }
            best = r;
            bestD = d;
        }
        // When no ring vertex is visible, the bridge falls back to ring index 0.
        if (best < 0) {
            best = 0;
        }
        // The result is ring[0..best], then the hole from hi all the way round back to hi, then
        // ring[best..end]: ring [0,1,2,3] with best 1 and hole [4,5,6] with hi 0 gives
        // [0,1,4,5,6,4,1,2,3].
        final List<Integer> joined = new ArrayList<>(ring.subList(0, best + 1));
        for (int i = 0; i <= hole.size(); i++) {
            joined.add(hole.get((hi + i) % hole.size()));
        }
        joined.addAll(ring.subList(best, ring.size()));
        return joined;
    }

    private static boolean visible(Point2d[] p2, List<Integer> ring, List<Integer> hole, Point2d a, Point2d b)
    {
        for (List<Integer> loop : Arrays.asList(ring, hole)) {
            for (int i = 0; i < loop.size(); i++) {
                final Point2d c = p2[loop.get(i)];
                final Point2d d = p2[loop.get((i + 1) % loop.size())];
                // Edges that touch either end of the bridge, by equal coordinates, are skipped,
                // since they meet it at those ends.
                if (c.equals(a) || c.equals(b) || d.equals(a) || d.equals(b)) {
                    continue;
                }
                // The intersection is called with tolerance 0, and any non-null result counts as a
                // crossing.
                if (Inter2D.isectLinesegLineseg(a, b, c, d, 0) != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Classifies a point, projected on the polygon's plane, against its loops. */
    public static PointClassify classify(IPolygon poly, Point3d p, double tol)
    {
        final Point3d[][] loops = getLoops(poly, false);
        for (Point3d[] loop : loops) {
            for (int i = 0; i < loop.length; i++) {
                final Point3d a = loop[i];
                final Point3d b = loop[(i + 1) % loop.length];
                final Point3d q = poly.project(p);
                // Being within tol of any edge, hole edges included, means ON_BOUNDARY, and this
                // test comes before the inside and outside tests.
                if (Inter3D.distSqToNearestPtOnLineSeg(a, b, q) <= tol * tol) {
                    return PointClassify.ON_BOUNDARY;
                }
            }
        }
        final Vector3d n = Util3D.simplePolygonNormal(Arrays.asList(loops[0]), true);
        // The 2D test drops the same axis from p as from the loops, using the outline's normal.
        final Point2d pp = project(new Point3d[] {p}, n)[0];
        boolean in = Inter2D.pointInSimplePoly(0, pp, project(loops[0], n));
        // The point is inside only if it lies in the outline and in none of the holes; the loop
        // stops as soon as it is found outside.
        for (int l = 1; l < loops.length && in; l++) {
            in = !Inter2D.pointInSimplePoly(0, pp, project(loops[l], n));
        }
        return in ? PointClassify.INSIDE : PointClassify.OUTSIDE;
    }

    /**
     * @return a source of random points spread uniformly over the polygon, giving null when none
     * is found
     */
    public static Supplier<Point3d> getPointGenerator(IPolygon poly, Random r, boolean allowBoundary,
            double tol)
    {
        final Mesh tris = triangulate(poly);
        final TriSurface surf = new TriSurface();
        surf.addTris(tris.vertices, tris.indices);
        if (surf.isEmpty()) {
            // An empty triangulation gives a supplier that always returns null.
            return () -> null;
        }
        final Supplier<Point3d> gen = surf.getPointGenerator(r);
        return () -> {
            // Each call draws up to 100 points; unless allowBoundary is set, points classified as
            // on the boundary or outside are redrawn, and null is returned after 100 failures.
            for (int i = 0; i < 100; i++) {
                final Point3d p = gen.get();
                if (allowBoundary || classify(poly, p, tol) == PointClassify.INSIDE) {
                    return p;
                }
            }
            return null;
        };
    }
}
