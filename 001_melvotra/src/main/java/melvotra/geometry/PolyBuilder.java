package melvotra.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import javax.vecmath.Point2d;

import melvotra.util.theUtil;

/**
 *
 * A 2D builder for a planar mesh (vertices & lines). Edges are added as pairs
 * of points. Edges with intersections are split, vertices within the weld
 * distance are merged.
 *
 */
public class PolyBuilder
{
    /**
     * Tolerance used to round intersection points and to pad edge bounding boxes, so edges closer
     * than this count as touching.
     */
    private final double d_distTol;
    /**
     * Grid size used to round endpoints in getVert; endpoints rounding to the same key share one
     * vertex.
     */
    private final double d_vertWeldDist;
    /**
     * Keyed by the rounded point, not by Vert.p, so lookups compare snapped positions. Insertion
     * order fixes the vertex index order in build().
     */
    private final HashMap<Point2d,Vert> d_vertMap;

    private final List<Edge> d_edges = new ArrayList<>();
    /**
     * Spatial index of edges already added; a new edge is inserted only after it has been split
     * against them.
     */
    private final RTree<Edge> d_edgeSearch;

    public PolyBuilder(double disttol)
    {
        this(disttol, disttol);
    }

    public PolyBuilder(double disttol, double vertWeldDist)
    {
        d_vertMap = new LinkedHashMap<>();
        d_distTol = disttol;
        d_vertWeldDist = vertWeldDist;
        d_edgeSearch = new RTree<>();
    }

    public boolean addEdge(double p1x, double p1y, double p2x, double p2y)
    {
        return addEdge(new Point2d(p1x, p1y), new Point2d(p2x, p2y));
    }

    /**
     * adds an edge to the builder. each endpoint is snapped to an existing
     * vertex in the builder where possible. the edge is tested against
     * existing edges and both are split at their intersections.
     *
     * @param p1 edge endpoint 1
     * @param p2 edge endpoint 2
     * @return true if the edge was actually added. false if the endpoints snap
     * to the same point (degenerate edge).
     */
    public boolean addEdge(Point2d p1, Point2d p2)
    {
        final Vert v1 = getVert(p1);
        final Vert v2 = getVert(p2);

        // Both endpoints welded to one vertex, so the edge would have zero length; nothing is
        // stored.
        if (v1 == v2) {
            return false;
        } else {
            final Edge edge = new Edge(v1, v2, d_distTol);

            // find existing edges near this one and split at intersections
            final AABox lsBounds = new AABox(edge.d_minx, edge.d_miny, 0,
                    edge.d_maxx, edge.d_maxy, 0);
            // The search box is the edge box, already padded by d_distTol, widened again by twice
            // d_distTol so near misses are still tested.
            final AABoxTest lineSegTest
                    = new AABoxTest(lsBounds, d_distTol * 2);
            d_edgeSearch.find(lineSegTest, (otherEdge, ctmt) ->
            {
                // t values are in [0,1] along each edge: isect[0] for the new edge, isect[1] for
                // the existing one.
                List<double[]> isects = isect(edge, otherEdge);
                // split both edges where their intersection points agree
                for (double[] isect : isects) {
                    // Both points are rounded to d_distTol so that the two edges agree on the same
                    // crossing point in spite of floating-point error.
                    final Point2d p1a = getVert(edge, isect[0]);
                    final Point2d p2a = getVert(otherEdge, isect[1]);

                    // A split is made only when both rounded points are equal; a crossing where
                    // they round to different grid points leaves both edges whole.
                    if (p1a.equals(p2a)) {
                        // find or make the vertex
                        Vert v = d_vertMap.get(p1a);
                        if (v == null) {
                            v = new Vert(p1a);
                            d_vertMap.put(p1a, v);
                        }

                        // update the div structures
                        if (!edge.divs.containsValue(v)) {
                            // t is recomputed from the vertex's actual position, which may be a
                            // welded endpoint, so the divs order matches where the vertex really
                            // lies.
                            isect[0] = Inter2D.nearestTOnLineSeg(v.p, edge.v1.p, edge.v2.p);
                            edge.divs.put(isect[0], v);
                        }
                        if (!otherEdge.divs.containsValue(v)) {
                            isect[1] = Inter2D.nearestTOnLineSeg(v.p, otherEdge.v1.p, otherEdge.v2.p);
                            otherEdge.divs.put(isect[1], v);
                        }
                    }
                }
            });

            // Added after the search so the edge is never tested against itself.
            d_edges.add(edge);
            d_edgeSearch.insert(lsBounds, edge);
            return true;
        }
    }

    private Point2d getVert(Edge edge, double t)
    {
        // Example: with d_distTol 0.01, a point at t=0.5 on (0,0)-(1,0.333) is (0.5,0.1665) before
        // rounding.
        return Util2D.round(Util2D.linePoint(edge.v1.p, edge.v2.p, t), d_distTol);
    }

    /**
     * retrieves existing vertex if possible by snapping to current verts,
     * otherwise create new vertex.
     *
     * @param p the point
     * @return the vert
     */
    private Vert getVert(Point2d p)
    {
        // The stored Vert keeps the unrounded p; only the map key is rounded, so the first point
        // to reach a key fixes that vertex's position.
        final Point2d rp = Util2D.round(p, d_vertWeldDist);
        Vert vert = d_vertMap.get(rp);
        if (vert == null) {
            vert = new Vert(p);
            d_vertMap.put(rp, vert);
        }
        return vert;
    }

    private static class Vert
    {
        public final Point2d p;

        public Vert(Point2d p)
        {
            this.p = p;
        }
    }

    /**
     * Keeps its original endpoints for the whole life of the builder; splits are recorded only in
     * divs and applied in build().
     */
    private static class Edge
    {
        private final Vert v1;
        private final Vert v2;
        // sorted map of ts to vertices to split the edge into
        // typically these would be at end points and intersection points
        // as edges are intersected their new vertex gets added to this map
        // later (upon build output) the map is converted to edges
        private final TreeMap<Double, Vert> divs;
        // edge bounding box
        private double d_minx;
        private double d_miny;
        private double d_maxx;
        private double d_maxy;

        /**
         * bbtol pads the box on every side, so a horizontal or vertical edge still has a non-zero
         * box.
         */
        public Edge(Vert v1, Vert v2, double bbtol)
        {
            this.v1 = v1;
            this.v2 = v2;
            this.divs = new TreeMap<>();
            divs.put(0.0, v1);
            divs.put(1.0, v2);
            if (v1.p.x <= v2.p.x) {
                d_minx = v1.p.x;
                d_maxx = v2.p.x;
            } else {
                d_minx = v2.p.x;
                d_maxx = v1.p.x;
            }
            if (v1.p.y <= v2.p.y) {
                d_miny = v1.p.y;
                d_maxy = v2.p.y;
            } else {
                d_miny = v2.p.y;
                d_maxy = v1.p.y;
            }
            d_minx -= bbtol;
            d_miny -= bbtol;
            d_maxx += bbtol;
            d_maxy += bbtol;
        }

        /**
         * An overload, not an override of Object.equals; it compares endpoint identity in either
         * direction and is used only by isect.
         */
        public boolean equals(Edge edge)
        {
            return (this.v1 == edge.v1 && this.v2 == edge.v2
                    || this.v1 == edge.v2 && this.v2 == edge.v1);
        }
    }

    /**
     * takes edges and looks for intersections. will include intersections on
     * vertices (if also on edges).
     *
     * @param edge1
     * @param edge2
     * @return list of intersections, where result[n][0] is t for edge1 and
     * result[n][1] is t for edge 2
     */
    private List<double[]> isect(Edge edge1, Edge edge2)
    {
        // if same edge
        if (edge1.equals(edge2)) {
            // Identical edges (same two vertices, either direction) meet at both ends; no split
            // points beyond the endpoints come from this.
            List<double[]> isects = new ArrayList<>(1);
            isects.add(new double[]
            {
                0, 0
            });
            isects.add(new double[]
            {
                1, 1
            });
            return isects;
        }

        // quick return if bounding boxes do not intersect
        if (!Inter2D.aabbAABBIntersect(
                edge1.d_minx, edge1.d_miny, edge1.d_maxx, edge1.d_maxy,
                edge2.d_minx, edge2.d_miny, edge2.d_maxx, edge2.d_maxy)) {
            return Collections.EMPTY_LIST;
        }

        final double[] isect = Inter2D.isectLinesegLineseg(edge1.v1.p, edge1.v2.p,
                edge2.v1.p, edge2.v2.p, d_distTol);
        if (isect != null) {
            // A single crossing point is returned; only when there is none are the segments tested
            // for collinear overlap.
            return Arrays.asList(new double[][]
            {
                isect
            });
        }
        final double[][] overlap = Inter2D.lineSeglineSegOverlap(
                edge1.v1.p, edge1.v2.p, edge2.v1.p, edge2.v2.p, d_distTol);
        if (overlap != null) {
            // Overlap rows hold the start and end of the shared part: overlap[0] holds the t
            // values on edge1 and overlap[1] those on edge2, and they are paired here per
            // endpoint.
            List<double[]> isects = new ArrayList<>(2);
            isects.add(new double[]
            {
                overlap[0][0], overlap[1][0]
            });
            isects.add(new double[]
            {
                overlap[0][1], overlap[1][1]
            });
            return isects;
        }

        return Collections.EMPTY_LIST;
    }

    public static class Result
    {
        public final Point2d[] verts;
        public final int[] edges;

        public Result(Point2d[] verts, int[] edges)
        {
            this.verts = verts;
            this.edges = edges;
        }
    }

    /**
     * produces a final vertex & edge list for all vertices and edges added to
     * the builder. this method is stateless and does not modify the current
     * builder.
     *
     * @return the vertices & edges.
     */
    public Result build()
    {
        // make indexed vertex list
        final List<Point2d> verts = new ArrayList<>(d_vertMap.size());
        // Several Verts can share an equal p (different weld keys, same coordinate); they collapse
        // to one index here.
        final HashMap<Point2d, Integer> vmap = new HashMap<>();
        for (Vert v : d_vertMap.values()) {
            if (!vmap.containsKey(v.p)) {
                vmap.put(v.p, vmap.size());
                verts.add(v.p);
            }
        }

        // make indexed edge list
        final List<Integer> iedges = new ArrayList<>(d_edges.size() * 2);
        final HashSet<IEdge> edges = new HashSet<>();
        for (Edge e : d_edges) {
            // divs is sorted by t, so consecutive values are neighbouring vertices along the edge,
            // starting at v1 (t=0).
            final Iterator<Vert> vertit = e.divs.values().iterator();
            int i1 = vmap.get(vertit.next().p);
            while (vertit.hasNext()) {
                Vert curr = vertit.next();
                int i2 = vmap.get(curr.p);
                IEdge ie = new IEdge(i1, i2);
                // Pieces shared by overlapping input edges are emitted once, whatever their
                // direction.
                if (edges.add(ie)) {
                    iedges.add(i1);
                    iedges.add(i2);
                }

                i1 = i2;
            }
        }

        // edges holds index pairs: edges[2k] and edges[2k+1] are the ends of segment k.
        return new Result(verts.toArray(new Point2d[verts.size()]), theUtil.toIntArray(iedges));
    }

    /**
     * Undirected index pair; hashCode i1+i2 is symmetric so it agrees with the direction-free
     * equals.
     */
    private static class IEdge
    {
        private final int i1;
        private final int i2;

        public IEdge(int i1, int i2)
        {
            this.i1 = i1;
            this.i2 = i2;
        }

        @Override
        public int hashCode()
        {
            return i1 + i2;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Casts without a type check; it is meant only for IEdge keys within build().
            final IEdge e = (IEdge) obj;
            return (i1 == e.i1 && i2 == e.i2
                    || i1 == e.i2 && i2 == e.i1);
        }
    }
}
