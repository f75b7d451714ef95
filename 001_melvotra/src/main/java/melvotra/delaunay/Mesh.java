package melvotra.delaunay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.triangulate.ConformingDelaunayTriangulationBuilder;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;

/**
 * A 2D triangulator: points and edges (segments with ids) go in; a Delaunay triangulation of
 * the convex hull, or a constrained (conforming) one of the regions the edges enclose, comes
 * out. The triangulation itself is JTS's.
 */
public class Mesh
{
    // refinement rounds of the area limit
    private static final int MAX_ROUNDS = 12;

    /**
     * Input points in the order added; edge indices refer to this list, and the output's points
     * begin with them.
     */
    private final List<Coordinate> d_points = new ArrayList<>();
    /**
     * Each entry is {first point index, second point index, id}.
     */
    private final List<int[]> d_edges = new ArrayList<>();
    /**
     * Zero, the default, means no area limit.
     */
    private double d_maxArea;
    /**
     * Null until a triangulate method has run; each run replaces it.
     */
    private TriangulatorInfo d_output;

    public void addPoint(double x, double y)
    {
        d_points.add(new Coordinate(x, y));
    }

    /** Adds a segment between two points (by index) with an id given back in the output. */
    public void addEdge(int p1, int p2, int id)
    {
        // The indices are not checked here; an out-of-range index throws when a triangulation
        // reads the points.
        d_edges.add(new int[] {p1, p2, id});
    }

    /** The quality refinement wanted; none is made beyond the area limit. */
    public void setRefinementOptions(int options)
    {
    }

    /** Triangles larger than this are split (0 for no limit). */
    public void setMaxArea(double maxArea)
    {
        d_maxArea = maxArea;
    }

    /**
     * Delaunay triangulation of the points; the output's edges are the hull's, counter-clockwise.
     *
     * @return false if there are fewer than three points not all in a line
     */
    public boolean triangulateConvexHull(int options, double tol)
    {
        final GeometryFactory gf = new GeometryFactory();
        final DelaunayTriangulationBuilder b = new DelaunayTriangulationBuilder();
        b.setSites(d_points);
        b.setTolerance(tol);
        final Geometry tris = b.getTriangles(gf);
        final List<Coordinate[]> kept = new ArrayList<>();
        for (int i = 0; i < tris.getNumGeometries(); i++) {
            // The exterior ring is closed, so it holds four coordinates with the first repeated
            // last; build reads only the first three.
            kept.add(((Polygon) tris.getGeometryN(i)).getExteriorRing().getCoordinates());
        }
        d_output = build(kept, false);
        return !kept.isEmpty();
    }

    /**
     * Triangulates the regions enclosed by the edges, by the even-odd rule; the edges are kept
     * (split where needed) and triangles are split until none is larger than the area limit.
     *
     * @return false if no region is enclosed
     */
    public boolean triangulateEvenOdd(int options)
    {
        final GeometryFactory gf = new GeometryFactory();
        final LineString[] segs = new LineString[d_edges.size()];
        for (int i = 0; i < segs.length; i++) {
            final int[] e = d_edges.get(i);
            segs[i] = gf.createLineString(new Coordinate[] {d_points.get(e[0]), d_points.get(e[1])});
        }
        final Geometry constraints = gf.createMultiLineString(segs);
        // The sites start as the input points and gain one centroid per oversized triangle each
        // round.
        final List<Coordinate> sites = new ArrayList<>(d_points);
        List<Coordinate[]> kept = new ArrayList<>();
        // At most MAX_ROUNDS triangulations are made; when the rounds run out, the last round's
        // triangles are output even if some still exceed the limit.
        for (int round = 0; round < MAX_ROUNDS; round++) {
            final ConformingDelaunayTriangulationBuilder b = new ConformingDelaunayTriangulationBuilder();
            b.setSites(gf.createMultiPointFromCoords(sites.toArray(new Coordinate[0])));
            b.setConstraints(constraints);
            b.setTolerance(0);
            final Geometry tris = b.getTriangles(gf);
            // Reset each round, so only the final triangulation is output.
            kept = new ArrayList<>();
            final List<Coordinate> split = new ArrayList<>();
            for (int i = 0; i < tris.getNumGeometries(); i++) {
                final Polygon t = (Polygon) tris.getGeometryN(i);
                // The edges are constraints, so no triangle straddles one, and the centroid,
                // strictly inside the triangle, tells which side the whole triangle is on.
                final Coordinate c = t.getCentroid().getCoordinate();
                if (!insideEvenOdd(c)) {
                    continue;
                }
                kept.add(t.getExteriorRing().getCoordinates());
                if (d_maxArea > 0 && t.getArea() > d_maxArea) {
                    // The centroid becomes a new site next round, which splits this triangle.
                    split.add(c);
                }
            }
            // Triangles outside the regions are dropped before the area check, so they never cause
            // another round.
            if (split.isEmpty()) {
                break;
            }
            sites.addAll(split);
        }
        d_output = build(kept, true);
        return !kept.isEmpty();
    }

    /** @return true if a ray from c crosses the edges an odd number of times */
    private boolean insideEvenOdd(Coordinate c)
    {
        boolean inside = false;
        for (int[] e : d_edges) {
            final Coordinate a = d_points.get(e[0]);
            final Coordinate b = d_points.get(e[1]);
            // The ray runs from c toward +x. The half-open y test counts an edge ending at c.y
            // once and skips horizontal edges, so the division never sees b.y equal to a.y.
            if ((a.y > c.y) != (b.y > c.y) && c.x < (b.x - a.x) * (c.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** @return the id of the input edge the segment p q lies on, or -1 */
    private int edgeId(Coordinate p, Coordinate q)
    {
        for (int[] e : d_edges) {
            final Coordinate a = d_points.get(e[0]);
            final Coordinate b = d_points.get(e[1]);
            final double len = a.distance(b);
            // A zero-length edge would make lineDist divide by zero.
            if (len == 0) {
                continue;
            }
            // The tolerance grows with edges longer than one: a 1000-long edge allows 1e-6, a
            // short one 1e-9.
            final double tol = 1e-9 * Math.max(1, len);
            if (lineDist(a, b, p) <= tol && lineDist(a, b, q) <= tol && within(a, b, p, tol)
                    && within(a, b, q, tol)) {
                // Where input edges overlap, the first one added wins.
                return e[2];
            }
        }
        return -1;
    }

    private static double lineDist(Coordinate a, Coordinate b, Coordinate p)
    {
        final double cross = (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
        return Math.abs(cross) / a.distance(b);
    }

    private static boolean within(Coordinate a, Coordinate b, Coordinate p, double tol)
    {
        final double dot = (p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y);
        final double len2 = (b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y);
        return dot >= -tol * Math.sqrt(len2) && dot <= len2 + tol * Math.sqrt(len2);
    }

    /**
     * Indexes the triangles' points (input points first, in order), turns the triangles
     * counter-clockwise, finds their neighbours, and lists the boundary edges with the ids of
     * the input edges they lie on.
     */
    private TriangulatorInfo build(List<Coordinate[]> tris, boolean constrained)
    {
        // Coordinate equality compares x and y, so a repeated input point takes the index of its
        // first copy.
        final Map<Coordinate, Integer> index = new LinkedHashMap<>();
        for (Coordinate c : d_points) {
            index.putIfAbsent(c, index.size());
        }
        final int[] triangles = new int[tris.size() * 3];
        for (int t = 0; t < tris.size(); t++) {
            final Coordinate[] c = tris.get(t);
            // Points the triangulation added, such as split points and centroids, get the next
            // indices in order of first use.
            int i0 = index.computeIfAbsent(c[0], k -> index.size());
            int i1 = index.computeIfAbsent(c[1], k -> index.size());
            int i2 = index.computeIfAbsent(c[2], k -> index.size());
            // Twice the signed area; negative means clockwise, so swapping the last two vertices
            // makes the triangle counter-clockwise. Zero-area triangles stay as given.
            final double area = (c[1].x - c[0].x) * (c[2].y - c[0].y) - (c[1].y - c[0].y) * (c[2].x - c[0].x);
            if (area < 0) {
                final int s = i1;
                i1 = i2;
                i2 = s;
            }
            triangles[3 * t] = i0;
            triangles[3 * t + 1] = i1;
            triangles[3 * t + 2] = i2;
        }
        final Point2d[] points = new Point2d[index.size()];
        for (Map.Entry<Coordinate, Integer> e : index.entrySet()) {
            points[e.getValue()] = new Point2d(e.getKey().x, e.getKey().y);
        }
        // neighbours through the directed edges
        final Map<Long, Integer> byEdge = new HashMap<>();
        // Each directed edge a to b is keyed to its triangle; with all triangles
        // counter-clockwise, a neighbour holds the same edge as b to a.
        for (int k = 0; k < triangles.length; k++) {
            final int t = k / 3;
            byEdge.put(key(triangles[k], triangles[3 * t + (k + 1) % 3]), t);
        }
        final int[] adj = new int[triangles.length];
        final List<Integer> edges = new ArrayList<>();
        final List<Integer> ids = new ArrayList<>();
        for (int k = 0; k < triangles.length; k++) {
            final int t = k / 3;
            final int a = triangles[k];
            final int b = triangles[3 * t + (k + 1) % 3];
            final Integer other = byEdge.get(key(b, a));
            adj[k] = other == null ? -1 : other;
            // The convex hull mode gives every edge the id -1.
            final int id = constrained ? edgeId(coord(points[a]), coord(points[b])) : -1;
            // A boundary edge has no neighbour and is seen once. An interior edge on an input edge
            // is seen from both sides, so a < b keeps one of the two.
            if (other == null || id != -1 && a < b) {
                edges.add(a);
                edges.add(b);
                ids.add(id);
            }
        }
        return new TriangulatorInfo(points, triangles, adj,
                edges.stream().mapToInt(Integer::intValue).toArray(),
                ids.stream().mapToInt(Integer::intValue).toArray());
    }

    private static Coordinate coord(Point2d p)
    {
        return new Coordinate(p.x, p.y);
    }

    private static long key(int a, int b)
    {
        // The mask stops a negative b from sign-extending over a's bits; a = 1, b = 2 gives
        // 0x0000000100000002.
        return ((long) a << 32) | (b & 0xffffffffL);
    }

    /**
     * @param flags the parts wanted (all are given)
     * @return the last triangulation, or null if none was made
     */
    public TriangulatorInfo getOutput(int flags)
    {
        // The flags are ignored.
        return d_output;
    }
}
