package inferno.geom;

import inferno.sim.OccAgent;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.delaunay.Mesh;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.delaunay.VoronoiInfo;
import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.LineSeg;

/**
 * Local density of the occupants of a node from their Voronoi cells: each occupant owns the
 * part of the node's polygon closer to it than to any other occupant, and its density is its
 * weight over the area of that cell. Between occupants the density is interpolated over the
 * Delaunay triangles of their positions.
 */
public class VorDensityField implements IDensityField {
    private static final long serialVersionUID = 1L;

    /** How the density between occupants is found. */
    public enum Interpolation {
        /** The density of the cell holding the point. */
        NEAREST,
        /** Barycentric interpolation of the vertex densities over the Delaunay triangle. */
        LINEAR
    }

    public static final Interpolation DEF_INTERP = Interpolation.LINEAR;

    /** A triangulated point: an occupant position or a corner of the bounds. */
    public static class Vertex implements Serializable {
        private static final long serialVersionUID = 1L;

        public final Point2d p;
        /** Weight (occupants counted) at the point; 0 for the bounds corners. */
        public final double val;
        /** Area of the Voronoi cell of the point inside the node's polygon. */
        public double area;
        public final transient OccAgent agent;

        public Vertex(Point2d p, double val, OccAgent agent) {
            this.p = p;
            this.val = val;
            this.agent = agent;
        }

        public double getDensity() {
            // A cell with no area inside the polygon gives density 0, never a division by zero.
            return area <= 0 ? 0 : val / area;
        }
    }

    /** Collects the weighted points of a node and builds the field. */
    public static class Builder {
        private final List<Point2d> d_boundsPts = new ArrayList<>();
        private final List<Vertex> d_verts = new ArrayList<>();

        /** @param bounds segments enclosing everything (a box well outside the node) */
        public Builder(Collection<LineSeg> bounds) {
            // Only p1 of each segment is kept, so every corner of the bounds must be the p1 of
            // some segment.
            for (LineSeg seg : bounds) {
                d_boundsPts.add(new Point2d(seg.p1.x, seg.p1.y));
            }
        }

        public void add(Point2d p, double weight, OccAgent agent) {
            d_verts.add(new Vertex(p, weight, agent));
        }

        /**
         * Triangulates the points and computes the cells inside the node polygon, whose boundary
         * segments are given.
         * @return the field, or null when the points could not be triangulated
         */
        public IDensityField build(Collection<LineSeg> nodeGeom) {
            // This box of the node is the starting polygon of every Voronoi cell.
            AABox geomBounds = new AABox();
            for (LineSeg seg : nodeGeom) {
                geomBounds.add(new Point3d(seg.p1.x, seg.p1.y, 0));
                geomBounds.add(new Point3d(seg.p2.x, seg.p2.y, 0));
            }
            List<Vertex> all = new ArrayList<>(d_verts);
            // Corners weigh 0 and have no agent: they shape the triangulation and the cells, and
            // pull interpolated density towards 0 near the bounds.
            for (Point2d p : d_boundsPts) all.add(new Vertex(p, 0, null));

            // Points at the same place would make a degenerate triangulation; the later ones are dropped.
            Map<Point2d, Integer> ix = new HashMap<>();
            List<Vertex> verts = new ArrayList<>();
            Mesh mesh = new Mesh();
            for (Vertex v : all) {
                // Exact equality only; the dropped point's weight is not added to the kept one.
                if (ix.containsKey(v.p)) continue;
                ix.put(v.p, verts.size());
                verts.add(v);
                mesh.addPoint(v.p.x, v.p.y);
            }
            // Fewer than three distinct points cannot form a triangle.
            if (verts.size() < 3) return null;
            mesh.triangulateConvexHull(0, 0.0);
            TriangulatorInfo out = mesh.getOutput(5);
            if (out.points == null || out.triangles == null || out.triangles.length == 0) return null;

            // The triangulation may renumber the points: map its points back to the vertices.
            int[] map = new int[out.points.length];
            for (int m = 0; m < out.points.length; m++) {
                Integer vi = ix.get(out.points[m]);
                if (vi == null) {
                    // not found exactly: the input point within 1e-6 (the triangulator may round)
                    for (int k = 0; k < verts.size() && vi == null; k++) {
                        // A linear search for the first vertex within 1e-6.
                        if (verts.get(k).p.distance(out.points[m]) < 1e-6) vi = k;
                    }
                    if (vi == null) return null;
                }
                map[m] = vi;
            }
            int[] tris = new int[out.triangles.length];
            // Triangles are now triples of indices into verts.
            for (int m = 0; m < tris.length; m++) tris[m] = map[out.triangles[m]];

            return new VorDensityField(verts.toArray(new Vertex[verts.size()]), tris, geomBounds, outline(nodeGeom));
        }
    }

    private final Vertex[] d_verts;
    private final int[] d_tris;
    private final AABox d_geomBounds;
    /** For each triangle edge (t + k, from vertex k to k+1), the triangle across it or -1. */
    private final int[] d_adj;
    private final transient VoronoiInfo d_voronoi;
    private final transient Map<OccAgent, Face> d_occAreas;
    private Interpolation d_interp = DEF_INTERP;
    private boolean d_fastSearch = true;
    /** Last triangle a point was found in, where the next fast search starts. */
    private transient int d_lastTri = 0;

    private VorDensityField(Vertex[] verts, int[] tris, AABox geomBounds, Area outline) {
        d_verts = verts;
        d_tris = tris;
        d_geomBounds = geomBounds;

        // Indexed like d_tris: entry t + k belongs to edge k of the triangle starting at t.
        d_adj = new int[tris.length];
        java.util.Arrays.fill(d_adj, -1);
        Map<Long, Integer> edgeUse = new HashMap<>();
        for (int t = 0; t < tris.length; t += 3) {
            for (int k = 0; k < 3; k++) {
                // The key ignores direction, so the second triangle with the same edge finds the
                // first one's slot. An edge shared by a third triangle would overwrite the link.
                Integer other = edgeUse.put(edgeKey(tris[t + k], tris[t + (k + 1) % 3]), t + k);
                if (other != null) {
                    // other - other % 3 is the first index of that triangle: slot 7 gives triangle
                    // 6.
                    d_adj[t + k] = other - other % 3;
                    d_adj[other] = t;
                }
            }
        }

        // Delaunay neighbours of each vertex: only they bound its Voronoi cell.
        List<List<Integer>> nbrs = new ArrayList<>();
        for (int m = 0; m < verts.length; m++) nbrs.add(new ArrayList<>());
        for (int t = 0; t < tris.length; t += 3) {
            for (int k = 0; k < 3; k++) {
                int a = tris[t + k], b = tris[t + (k + 1) % 3];
                if (!nbrs.get(a).contains(b)) nbrs.get(a).add(b);
                if (!nbrs.get(b).contains(a)) nbrs.get(b).add(a);
            }
        }

        List<Point2d> cellPts = new ArrayList<>();
        int[][] polys = new int[verts.length][];
        d_occAreas = new LinkedHashMap<>();
        Plane3d plane = new Plane3d(0, 0, 1, 0);
        for (int m = 0; m < verts.length; m++) {
            // Each cell starts as the node box and is cut by the bisector with each Delaunay
            // neighbour. Cells outside the box, such as those of the bounds corners, can end up
            // empty with area 0.
            List<Point2d> cell = boxPolygon(geomBounds);
            Point2d p = verts[m].p;
            for (int n : nbrs.get(m)) {
                cell = clip(cell, p, verts[n].p);
                if (cell.isEmpty()) break;
            }
            verts[m].area = area(cell, outline);
            polys[m] = new int[cell.size()];
            for (int k = 0; k < cell.size(); k++) {
                // Every cell adds its own copies of its corners to cellPts; polys holds indices
                // into that list.
                polys[m][k] = cellPts.size();
                cellPts.add(cell.get(k));
            }
            // Only occupants whose cell is a real polygon get a face; the first face the model
            // makes is used.
            if (verts[m].agent != null && cell.size() >= 3) {
                Point3d[] pts = new Point3d[cell.size()];
                for (int k = 0; k < pts.length; k++) pts[k] = new Point3d(cell.get(k).x, cell.get(k).y, 0);
                Model model = new Model();
                model.addPolygonFace(0, plane, pts);
                for (Face f : model.getFaces(f -> true)) {
                    d_occAreas.put(verts[m].agent, f);
                    break;
                }
            }
        }
        d_voronoi = new VoronoiInfo(cellPts.toArray(new Point2d[cellPts.size()]), polys);
    }

    private static long edgeKey(int a, int b) {
        // For example, (5, 2) and (2, 5) both give 2 << 32 | 5. Indices are never negative, so the
        // low half does not spill into the high half.
        return ((long) Math.min(a, b) << 32) | Math.max(a, b);
    }

    private static List<Point2d> boxPolygon(AABox b) {
        List<Point2d> poly = new ArrayList<>();
        poly.add(new Point2d(b.getMinX(), b.getMinY()));
        poly.add(new Point2d(b.getMaxX(), b.getMinY()));
        poly.add(new Point2d(b.getMaxX(), b.getMaxY()));
        poly.add(new Point2d(b.getMinX(), b.getMaxY()));
        return poly;
    }

    /** Keeps the part of the convex polygon closer to p than to q. */
    private static List<Point2d> clip(List<Point2d> poly, Point2d p, Point2d q) {
        // n runs from p to q and c is n · midpoint, so n · x - c <= 0 is p's side. Example: p =
        // (0, 0), q = (2, 0) gives n = (2, 0) and c = 2, so x <= 1 is kept.
        double nx = q.x - p.x, ny = q.y - p.y;
        double c = (nx * (p.x + q.x) + ny * (p.y + q.y)) / 2;
        List<Point2d> result = new ArrayList<>();
        for (int k = 0; k < poly.size(); k++) {
            Point2d a = poly.get(k), b = poly.get((k + 1) % poly.size());
            double da = nx * a.x + ny * a.y - c, db = nx * b.x + ny * b.y - c;
            if (da <= 0) result.add(a);
            // Only a strict change of side adds a crossing, so a corner lying on the bisector is
            // not doubled.
            if ((da < 0 && db > 0) || (da > 0 && db < 0)) {
                double t = da / (da - db);
                result.add(new Point2d(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y)));
            }
        }
        return result;
    }

    /**
     * The node's polygon (holes included) from its boundary segments, chained into closed loops;
     * null when there are none.
     */
    private static Area outline(Collection<LineSeg> segs) {
        List<LineSeg> left = new ArrayList<>(segs);
        // Even-odd filling makes loops inside the outer loop into holes.
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        while (!left.isEmpty()) {
            LineSeg first = left.remove(0);
            path.moveTo(first.p1.x, first.p1.y);
            Point3d end = first.p2;
            // Segments are matched at either end. A chain stops when it returns to its start or
            // nothing continues it, and closePath then closes it anyway.
            for (boolean found = true; found && !same(end, first.p1); ) {
                path.lineTo(end.x, end.y);
                found = false;
                for (int k = 0; k < left.size() && !found; k++) {
                    LineSeg seg = left.get(k);
                    if (same(seg.p1, end) || same(seg.p2, end)) {
                        end = same(seg.p1, end) ? seg.p2 : seg.p1;
                        left.remove(k);
                        found = true;
                    }
                }
            }
            path.closePath();
        }
        // With no segments, area() keeps the whole cell.
        return segs.isEmpty() ? null : new Area(path);
    }

    private static boolean same(Point3d a, Point3d b) {
        return Math.abs(a.x - b.x) < 1e-9 && Math.abs(a.y - b.y) < 1e-9;
    }

    /** Area of the convex polygon inside the outline (all of it when there is no outline). */
    private static double area(List<Point2d> poly, Area outline) {
        if (poly.size() < 3) return 0;
        Path2D.Double path = new Path2D.Double();
        path.moveTo(poly.get(0).x, poly.get(0).y);
        for (int k = 1; k < poly.size(); k++) path.lineTo(poly.get(k).x, poly.get(k).y);
        path.closePath();
        Area cell = new Area(path);
        if (outline != null) cell.intersect(outline);
        // the loops of an area run one way round its outside and the other round its holes
        double a = 0, x0 = 0, y0 = 0, x = 0, y = 0;
        double[] c = new double[6];
        for (PathIterator it = cell.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                x0 = x = c[0];
                y0 = y = c[1];
            }
            else {
                // SEG_CLOSE carries no point, so the loop's first point closes the sum.
                double nx = type == PathIterator.SEG_CLOSE ? x0 : c[0], ny = type == PathIterator.SEG_CLOSE ? y0 : c[1];
                a += x * ny - nx * y;
                x = nx;
                y = ny;
            }
        }
        return Math.abs(a) / 2;
    }

    public Vertex[] getVerts() { return d_verts; }
    /** Delaunay triangles as triples of vertex indices. */
    public int[] getTris() { return d_tris; }
    public VoronoiInfo getVoronoiInfo() { return d_voronoi; }
    /** The Voronoi cell of each occupant. */
    public Map<OccAgent, Face> getOccAreas() { return d_occAreas; }
    public AABox getGeometryBounds() { return d_geomBounds; }
    public void setInterpolation(Interpolation interp) { d_interp = interp; }
    public void setFastSearchesEnabled(boolean fast) { d_fastSearch = fast; }

    @Override
    public double getDensity(Point2d p) {
        if (d_interp == Interpolation.LINEAR) {
            int t = findTri(p);
            if (t >= 0) {
                // The three weights add up to 1, so the densities of the three corners are
                // blended.
                double[] w = barycentric(p, t);
                return w[0] * d_verts[d_tris[t]].getDensity()
                     + w[1] * d_verts[d_tris[t + 1]].getDensity()
                     + w[2] * d_verts[d_tris[t + 2]].getDensity();
            }
        }
        // Also used when p lies outside every triangle.
        return d_verts[nearest(p)].getDensity();
    }

    private int nearest(Point2d p) {
        int best = 0;
        double bestd = Double.POSITIVE_INFINITY;
        for (int m = 0; m < d_verts.length; m++) {
            double d = d_verts[m].p.distanceSquared(p);
            if (d < bestd) {
                bestd = d;
                best = m;
            }
        }
        return best;
    }

    private double[] barycentric(Point2d p, int t) {
        Point2d a = d_verts[d_tris[t]].p, b = d_verts[d_tris[t + 1]].p, c = d_verts[d_tris[t + 2]].p;
        double det = (b.y - c.y) * (a.x - c.x) + (c.x - b.x) * (a.y - c.y);
        // A flat triangle gives all -1, so it never holds p.
        if (det == 0) return new double[] {-1, -1, -1};
        double w0 = ((b.y - c.y) * (p.x - c.x) + (c.x - b.x) * (p.y - c.y)) / det;
        double w1 = ((c.y - a.y) * (p.x - c.x) + (a.x - c.x) * (p.y - c.y)) / det;
        return new double[] {w0, w1, 1 - w0 - w1};
    }

    private boolean contains(Point2d p, int t) {
        double[] w = barycentric(p, t);
        // The -1e-9 tolerance counts points on an edge or corner as inside.
        return w[0] >= -1e-9 && w[1] >= -1e-9 && w[2] >= -1e-9;
    }

    /**
     * Index of the first vertex of the triangle holding p, or -1. The fast search walks from the
     * last triangle found towards p across shared edges; otherwise all triangles are tested.
     */
    private int findTri(Point2d p) {
        if (d_tris.length == 0) return -1;
        if (d_fastSearch) {
            // d_lastTri is transient, so it is 0 after deserialization; an out-of-range value
            // starts from 0.
            int t = d_lastTri < d_tris.length ? d_lastTri : 0;
            // At most one step per triangle plus one, so a walk that circles ends and the full
            // scan decides.
            for (int steps = 0; steps < d_tris.length / 3 + 1; steps++) {
                double[] w = barycentric(p, t);
                if (w[0] >= -1e-9 && w[1] >= -1e-9 && w[2] >= -1e-9) {
                    d_lastTri = t;
                    return t;
                }
                // cross the edge opposite the most negative weight
                int k = w[0] < w[1] ? (w[0] < w[2] ? 0 : 2) : (w[1] < w[2] ? 1 : 2);
                int next = d_adj[t + (k + 1) % 3];
                // A hull edge has no triangle across it: stop walking.
                if (next < 0) break;
                t = next;
            }
        }
        // The first match wins, so a point on a shared edge goes to the lower-indexed triangle.
        for (int t = 0; t < d_tris.length; t += 3) {
            if (contains(p, t)) {
                d_lastTri = t;
                return t;
            }
        }
        return -1;
    }
}
