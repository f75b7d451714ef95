/*
 * A non-manifold boundary model kept in three insertion-ordered collections: vertices keyed by
 * location, edges, and planar faces whose loops are lists of directed edge uses. Every builder
 * goes through getVertex, which welds points within TOL into one vertex, and getEdge, which reuses
 * a straight edge between the same two vertices; the cross links (a vertex's edges, an edge's
 * faces, a face's loops) must stay in step, and each changing method updates all of them. addEdge
 * and merge imprint new geometry: edges are split where they meet, crossing faces are cut along
 * their common line, and rebuild re-traces the affected faces into the regions their edges
 * enclose. Deletes cascade from vertices to edges to faces.
 */
package melvotra.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PointClassify;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;
import melvotra.util.Pair;

/**
 * A non-manifold boundary representation: vertices welded by location, edges between them, and
 * planar faces bounded by loops of edge uses. Faces, edges and vertices carry integer groups.
 */
public class Model implements Serializable
{
    static final long serialVersionUID = 1L;

    // points closer than this are one vertex
    public static final double TOL = 1e-9;

    /**
     * A group id. As returned by getGroup it also lists the model's objects in the group.
     */
    public static class Group implements Serializable
    {
        static final long serialVersionUID = 1L;

        public final int id;
        public final List<Face> faces = new ArrayList<>();
        public final List<Edge> edges = new ArrayList<>();
        public final List<Vertex> verts = new ArrayList<>();

        public Group(int id)
        {
            this.id = id;
        }

        /**
         * Equality and hash use the id alone, so Groups listing different objects are still equal.
         */
        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof Group && ((Group) obj).id == id;
        }

        @Override
        public int hashCode()
        {
            return id;
        }

        @Override
        public String toString()
        {
            return "Group" + id;
        }
    }

    /** Where a point lies relative to a face. */
    public enum FaceClassify
    {
        INSIDE(false),
        ON_EDGE(false),
        ON_VERTEX(false),
        OUTSIDE(true);

        /**
         * on is always the negation of outside, so ON_EDGE and ON_VERTEX count as on the face.
         */
        public final boolean outside;
        /** Whether the point lies on the face (inside, or on its edges or vertices). */
        public final boolean on;

        FaceClassify(boolean outside)
        {
            this.outside = outside;
            this.on = !outside;
        }
    }

    /**
     * Keys are the vertices' own location objects, hashed by value, so a vertex's loc must not
     * change while it is a key; transform empties and refills the map for this reason.
     */
    private final Map<Point3d, Vertex> d_verts = new LinkedHashMap<>();
    /**
     * Insertion order is kept, so iteration and the copied lists follow the order of creation.
     */
    private final Set<Edge> d_edges = new LinkedHashSet<>();
    private final Set<Face> d_faces = new LinkedHashSet<>();

    public Model()
    {
    }

    /** @return true if the points are one vertex's location */
    public static boolean compare(Point3d a, Point3d b)
    {
        // Comparing squared distances avoids a square root; points at most 1e-9 apart count as one
        // location.
        return a.distanceSquared(b) <= TOL * TOL;
    }

    static boolean partOfGroup(int[] groups, int id)
    {
        for (int g : groups) {
            if (g == id) {
                return true;
            }
        }
        return false;
    }

    /** @return the groups with id added (the same array if it was there) */
    static int[] addGroup(int[] groups, int id)
    {
        // Returns the same array when id is already present, so callers must store the result; a
        // new id makes a copy one longer, for example {2, 5} plus 7 gives {2, 5, 7}.
        if (partOfGroup(groups, id)) {
            return groups;
        }
        final int[] r = Arrays.copyOf(groups, groups.length + 1);
        r[groups.length] = id;
        return r;
    }

    static int[] addGroups(int[] groups, int[] ids)
    {
        for (int id : ids) {
            groups = addGroup(groups, id);
        }
        return groups;
    }

    static int[] removeGroups(int[] groups, int... ids)
    {
        // The remaining ids keep their order.
        return Arrays.stream(groups).filter(g -> !partOfGroup(ids, g)).toArray();
    }

    private static int[] groups(int... ids)
    {
        // Starting from an empty array drops repeated ids: {3, 3, 5} gives {3, 5}.
        return addGroups(new int[0], ids);
    }

    // --- access ---

    /** @return a copy of the list of faces */
    public List<Face> getFaces()
    {
        // Being a copy, the list lets callers add or delete faces while walking it.
        return new ArrayList<>(d_faces);
    }

    public List<Face> getFaces(int group)
    {
        return getFaces(f -> f.partOfGroup(group));
    }

    public List<Face> getFaces(Predicate<Face> filter)
    {
        final List<Face> r = new ArrayList<>();
        for (Face f : d_faces) {
            if (filter.test(f)) {
                r.add(f);
            }
        }
        return r;
    }

    /** @return a copy of the list of edges */
    public List<Edge> getEdges()
    {
        return new ArrayList<>(d_edges);
    }

    public List<Edge> getEdges(int group)
    {
        final List<Edge> r = new ArrayList<>();
        for (Edge e : d_edges) {
            if (e.partOfGroup(group)) {
                r.add(e);
            }
        }
        return r;
    }

    /** @return a copy of the list of vertices */
    public List<Vertex> getVerts()
    {
        return new ArrayList<>(d_verts.values());
    }

    public Group getGroup(int id)
    {
        return getGroup(id, true, true, true);
    }

    /** @return the group, listing its faces, edges and vertices as asked */
    public Group getGroup(int id, boolean faces, boolean edges, boolean verts)
    {
        final Group g = new Group(id);
        if (faces) {
            g.faces.addAll(getFaces(id));
        }
        if (edges) {
            g.edges.addAll(getEdges(id));
        }
        if (verts) {
            for (Vertex v : d_verts.values()) {
                if (partOfGroup(v.groups, id)) {
                    g.verts.add(v);
                }
            }
        }
        return g;
    }

    public boolean contains(Object obj)
    {
        if (obj instanceof Face) {
            return d_faces.contains(obj);
        }
        if (obj instanceof Edge) {
            return d_edges.contains(obj);
        }
        if (obj instanceof Vertex) {
            // A vertex counts only if it is the very object stored at its location, not just one
            // at an equal location.
            return d_verts.get(((Vertex) obj).loc) == obj;
        }
        return false;
    }

    /** @return true if p lies inside the closed solid that the faces bound */
    public boolean contains(Point3d p)
    {
        return NmtUtil.pointInSolid(this, p);
    }

    public AABox getBoundingBox()
    {
        final AABox bb = new AABox();
        for (Vertex v : d_verts.values()) {
            bb.add(v.loc);
        }
        for (Edge e : d_edges) {
            if (!e.curve.isLinear()) {
                // Vertices bound straight edges; curved edges are also sampled at CURVE_SEGS - 1
                // interior points because they can bulge beyond their ends.
                for (int i = 1; i < Face.CURVE_SEGS; i++) {
                    bb.add(e.curve.get(i / (double) Face.CURVE_SEGS));
                }
            }
        }
        return bb;
    }

    // --- building ---

    /** @return the vertex at p, made if there is none */
    public Vertex getVertex(Point3d p)
    {
        // An exactly equal location is found by hash first; only otherwise is the grid searched
        // for a vertex within TOL.
        Vertex v = d_verts.get(p);
        if (v != null) {
            return v;
        }
        final Map<Long, List<Vertex>> grid = grid();
        // Near-equal points can fall in neighbouring cells, so every cell the cube of half side
        // TOL about p touches is searched; the location test still decides, so different cells
        // sharing a key only cost time.
        for (long key : cellsNear(p)) {
            final List<Vertex> cell = grid.get(key);
            if (cell != null) {
                for (Vertex o : cell) {
                    if (compare(o.loc, p)) {
                        return o;
                    }
                }
            }
        }
        // A copy of p is stored so the caller can reuse its point without moving the vertex.
        // grid() has just been called, so the grid exists and the new vertex is added to keep it
        // current.
        v = new Vertex(new Point3d(p));
        d_verts.put(v.loc, v);
        grid.computeIfAbsent(cell(v.loc.x, v.loc.y, v.loc.z), k -> new ArrayList<>(1)).add(v);
        return v;
    }

    // size of the cells vertices are hashed into for welding
    private static final double CELL = 1e-6;

    // vertices by cell, rebuilt when needed
    private transient Map<Long, List<Vertex>> d_grid;

    private Map<Long, List<Vertex>> grid()
    {
        // Built lazily from all vertices; d_grid is transient, so after deserialization, and after
        // transform or deleteVertex set it to null, it is rebuilt here on next use.
        if (d_grid == null) {
            d_grid = new HashMap<>();
            for (Vertex v : d_verts.values()) {
                d_grid.computeIfAbsent(cell(v.loc.x, v.loc.y, v.loc.z), k -> new ArrayList<>(1)).add(v);
            }
        }
        return d_grid;
    }

    private static long cell(double x, double y, double z)
    {
        // Cell indices are floor(coordinate / 1e-6): x = 2.5e-6 is in cell 2 and x = -0.5e-6 in
        // cell -1.
        final long ix = (long) Math.floor(x / CELL);
        final long iy = (long) Math.floor(y / CELL);
        final long iz = (long) Math.floor(z / CELL);
        // The three indices are mixed into one long by multiply and xor; different cells can share
        // a key, which the location test in getVertex tolerates.
        return (ix * 73856093L) ^ (iy * 19349663L) ^ (iz * 83492791L);
    }

    /** @return the cells holding the points within TOL of p */
    private static long[] cellsNear(Point3d p)
    {
        final java.util.Set<Long> keys = new java.util.LinkedHashSet<>(8);
        // TOL is far smaller than CELL, so the cube of half side TOL about p spans at most two
        // cells per axis and its eight corners reach all of them; repeated keys collapse in the
        // set.
        for (int dx = -1; dx <= 1; dx += 2) {
            for (int dy = -1; dy <= 1; dy += 2) {
                for (int dz = -1; dz <= 1; dz += 2) {
                    keys.add(cell(p.x + dx * TOL, p.y + dy * TOL, p.z + dz * TOL));
                }
            }
        }
        return keys.stream().mapToLong(Long::longValue).toArray();
    }

    /** @return the straight edge between the vertices, made if there is none */
    private Edge getEdge(Vertex a, Vertex b, IParametric3D curve)
    {
        // Only straight edges are shared, in either direction; a curved curve always makes a new
        // edge, so different arcs between the same vertices stay apart.
        if (curve.isLinear()) {
            for (Edge e : a.edges) {
                if (e.curve.isLinear() && (e.v1 == a && e.v2 == b || e.v1 == b && e.v2 == a)) {
                    return e;
                }
            }
        }
        final Edge e = new Edge(a, b, curve);
        a.edges.add(e);
        // An edge from a vertex to itself is listed once at that vertex.
        if (b != a) {
            b.edges.add(e);
        }
        d_edges.add(e);
        return e;
    }

    private EdgeUse use(Point3d p1, Point3d p2, IParametric3D curve)
    {
        final Vertex a = getVertex(p1);
        final Vertex b = getVertex(p2);
        // A straight curve is replaced by a segment between the welded vertex locations, so the
        // edge matches its vertices exactly even when p1 or p2 was up to TOL away.
        final Edge e = getEdge(a, b, curve.isLinear() ? new LineSeg3D(a.loc, b.loc) : curve);
        // orient is true when the use runs from the edge's v1; a reused edge stored as b to a is
        // used backwards.
        return new EdgeUse(e, e.v1 == a);
    }

    /**
     * Adds an edge, imprinted: the edges it meets are split where it meets them, it is split at
     * the vertices and edges it meets, and the faces it lies in are split along it (a piece
     * ending inside a face stays in it as a slit). A curved edge is added as it is.
     *
     * @return the edge (its first piece), or null if it has no length
     */
    public Edge addEdge(int group, IParametric3D curve)
    {
        final Point3d p1 = curve.get(0);
        final Point3d p2 = curve.get(1);
        // Curved edges skip imprinting: they are neither split nor used to split faces.
        if (!curve.isLinear()) {
            final EdgeUse eu = use(p1, p2, curve);
            eu.edge.addGroup(group);
            return eu.edge;
        }
        final List<Edge> pieces = imprint(p1, p2);
        for (Edge e : pieces) {
            e.addGroup(group);
        }
        // getFaces returns a copy, so splitFaces can replace faces in d_faces while walking it.
        splitFaces(getFaces(), pieces);
        return pieces.isEmpty() ? null : pieces.get(0);
    }

    public boolean addEdges(int group, Collection<? extends IParametric3D> curves)
    {
        for (IParametric3D c : curves) {
            addEdge(group, c);
        }
        return true;
    }

    // --- imprinting ---

    // distance within which a point counts as lying on an edge or a plane
    private static final double ITOL = 1e-7;

    /** @return true if the boxes around the segments a and b meet */
    private static boolean meet(Point3d a1, Point3d a2, Point3d b1, Point3d b2)
    {
        // A box-overlap test with ITOL slack on every axis rejects far segments before crossing
        // does the exact work.
        return Math.min(a1.x, a2.x) <= Math.max(b1.x, b2.x) + ITOL && Math.min(b1.x, b2.x) <= Math.max(a1.x, a2.x) + ITOL
                && Math.min(a1.y, a2.y) <= Math.max(b1.y, b2.y) + ITOL && Math.min(b1.y, b2.y) <= Math.max(a1.y, a2.y) + ITOL
                && Math.min(a1.z, a2.z) <= Math.max(b1.z, b2.z) + ITOL && Math.min(b1.z, b2.z) <= Math.max(a1.z, a2.z) + ITOL;
    }

    /** @return where the segments a and b cross (not running side by side), or null */
    private static Point3d crossing(Point3d a1, Point3d a2, Point3d b1, Point3d b2)
    {
        final Vector3d d1 = Util3D.vector(a1, a2);
        final Vector3d d2 = Util3D.vector(b1, b2);
        final Vector3d r = Util3D.vector(b1, a1);
        // s along a and t along b are the parameters of the two lines' closest points, from a =
        // |d1|², e = |d2|², b = d1·d2, c = d1·r, f = d2·r. Example: a from (0,0,0) to (2,0,0), b
        // from (1,-1,0) to (1,1,0) gives a = e = 4, b = 0, c = -2, f = 2, den = 16 and s = t =
        // 0.5, the point (1, 0, 0).
        final double a = d1.dot(d1);
        final double e = d2.dot(d2);
        final double b = d1.dot(d2);
        final double c = d1.dot(r);
        final double f = d2.dot(r);
        final double den = a * e - b * b;
        // den is near zero, relative to a·e, for parallel segments, whose overlap is not one
        // crossing point; a zero-length segment makes a·e zero and also returns null.
        if (den <= 1e-12 * a * e) {
            return null;
        }
        final double s = (b * f - c * e) / den;
        final double t = (a * f - b * c) / den;
        // ITOL is turned into parameter units for each segment, so ends that miss by up to ITOL
        // still count.
        final double ts = ITOL / Math.sqrt(a);
        final double tt = ITOL / Math.sqrt(e);
        if (s < -ts || s > 1 + ts || t < -tt || t > 1 + tt) {
            return null;
        }
        final Point3d p = Util3D.linesegPoint(a1, a2, Math.max(0, Math.min(1, s)));
        // The clamped closest points must agree within ITOL, which rejects skew lines; the point
        // returned lies on segment a.
        return p.distance(Util3D.linesegPoint(b1, b2, Math.max(0, Math.min(1, t)))) <= ITOL ? p : null;
    }

    /** @return true if v lies on the straight edge between its ends */
    private static boolean onEdge(Edge e, Vertex v)
    {
        // v must not be an end, by identity or by location, so an edge is never split at its own
        // ends.
        return v != e.v1 && v != e.v2 && !compare(v.loc, e.v1.loc) && !compare(v.loc, e.v2.loc)
                && meet(e.v1.loc, e.v2.loc, v.loc, v.loc)
                && Inter3D.distSqToNearestPtOnLineSeg(e.v1.loc, e.v2.loc, v.loc) <= ITOL * ITOL;
    }

    /**
     * Splits the straight edge at v, which lies on it; the pieces keep its groups and faces, and
     * take its place in the faces' loops.
     */
    private void splitEdge(Edge e, Vertex v)
    {
        // getEdge may return an existing edge, possibly stored the other way, so each use's
        // orientation below is taken from the piece's own v1.
        final Edge a = getEdge(e.v1, v, new LineSeg3D(e.v1.loc, v.loc));
        final Edge b = getEdge(v, e.v2, new LineSeg3D(v.loc, e.v2.loc));
        a.groups = addGroups(a.groups, e.groups);
        b.groups = addGroups(b.groups, e.groups);
        for (Face f : e.faces) {
            for (FaceLoop loop : f.edgeLoops) {
                for (int i = 0; i < loop.edges.size(); i++) {
                    final EdgeUse eu = loop.edges.get(i);
                    if (eu.edge == e) {
                        final EdgeUse ua = new EdgeUse(a, a.v1 == e.v1);
                        final EdgeUse ub = new EdgeUse(b, b.v1 == v);
                        // A use along e becomes a then b; a use against e becomes b reversed then
                        // a reversed, so the loop walks the same way. The ++i steps over the use
                        // just inserted.
                        loop.edges.set(i, eu.orient ? ua : ub.reverse());
                        loop.edges.add(++i, eu.orient ? ub : ua.reverse());
                    }
                }
            }
            for (Edge p : new Edge[] {a, b}) {
                if (!p.faces.contains(f)) {
                    p.faces.add(f);
                }
            }
        }
        // e leaves d_edges and its vertices' lists but its faces list is left as it is; the pieces
        // now carry those faces.
        d_edges.remove(e);
        e.v1.edges.remove(e);
        e.v2.edges.remove(e);
    }

    /** Splits the straight edges on which the vertices lie. */
    private void splitEdgesAt(Collection<Vertex> verts)
    {
        for (Vertex v : verts) {
            // A copy is walked because splitEdge changes d_edges; the contains test skips edges
            // already split away in this pass, and new pieces are tested against the following
            // vertices.
            for (Edge e : new ArrayList<>(d_edges)) {
                if (e.curve.isLinear() && d_edges.contains(e) && onEdge(e, v)) {
                    splitEdge(e, v);
                }
            }
        }
    }

    /**
     * Adds the straight edge p1-p2: the edges it crosses or ends on are split there, and it is
     * split where it crosses them and at the vertices on it.
     *
     * @return its pieces, in order from p1
     */
    private List<Edge> imprint(Point3d p1, Point3d p2)
    {
        final Vertex a = getVertex(p1);
        final Vertex b = getVertex(p2);
        // Both ends welded into one vertex mean a zero-length edge and no pieces.
        if (a == b) {
            return new ArrayList<>();
        }
        // An existing straight edge between the ends is returned as the only piece, with no
        // splitting.
        for (Edge e : a.edges) {
            if (e.curve.isLinear() && e.other(a) == b) {
                return new ArrayList<>(Collections.singletonList(e));
            }
        }
        // The ends are included so edges passing through a or b are split there too, not only
        // where the new segment crosses them.
        final List<Vertex> at = new ArrayList<>(Arrays.asList(a, b));
        for (Edge e : new ArrayList<>(d_edges)) {
            if (e.curve.isLinear() && meet(a.loc, b.loc, e.v1.loc, e.v2.loc)) {
                final Point3d x = crossing(a.loc, b.loc, e.v1.loc, e.v2.loc);
                if (x != null) {
                    at.add(getVertex(x));
                }
            }
        }
        splitEdgesAt(at);
        // seg serves only as the onEdge probe for the vertices lying on a-b; the model's edges are
        // the pieces made below by getEdge.
        final Edge seg = new Edge(a, b, new LineSeg3D(a.loc, b.loc));
        final Map<Double, Vertex> on = new TreeMap<>();
        for (Vertex v : d_verts.values()) {
            if (onEdge(seg, v)) {
                // Keys are projections on a→b, not divided by its length, and grow from a to b, so
                // the TreeMap gives the inner vertices in order. Example: a = (0,0,0), b = (4,0,0)
                // and vertices at x = 3 and x = 1 give keys 12 and 4, so the pieces run 0–1, 1–3,
                // 3–4.
                on.put(Util3D.vector(a.loc, v.loc).dot(Util3D.vector(a.loc, b.loc)), v);
            }
        }
        final List<Edge> pieces = new ArrayList<>();
        Vertex prev = a;
        for (Vertex v : on.values()) {
            pieces.add(getEdge(prev, v, new LineSeg3D(prev.loc, v.loc)));
            prev = v;
        }
        pieces.add(getEdge(prev, b, new LineSeg3D(prev.loc, b.loc)));
        return pieces;
    }

    /** @return the face's plane with a unit normal */
    private static Plane3d unitPlane(Face f)
    {
        // A copy is normalized so the face's own plane keeps its scale.
        final Plane3d p = new Plane3d(f.plane);
        p.normalize();
        return p;
    }

    /** @return true if the straight edge lies inside the face (not on its loops) */
    private boolean inFace(Face f, Edge e)
    {
        final Plane3d p = unitPlane(f);
        // Curved edges, edges already on f's loops, edges with an end more than ITOL off the plane
        // and edges whose box misses the face's box are rejected before the costlier point test.
        if (!e.curve.isLinear() || e.faces.contains(f) || Math.abs(p.dot(e.v1.loc)) > ITOL
                || Math.abs(p.dot(e.v2.loc)) > ITOL || !f.getBounds().intersects(new AABox(new Point3d[] {e.v1.loc, e.v2.loc}), ITOL)) {
            return false;
        }
        // Only the midpoint is tested, so the answer covers the whole edge only when it has
        // already been split where it meets f's loops, as imprinting does.
        return testPointOnFace(f, Util3D.getMidPoint(e.v1.loc, e.v2.loc)) == FaceClassify.INSIDE;
    }

    /** Splits each of the faces along the edges that lie inside it. */
    private void splitFaces(Collection<Face> faces, Collection<Edge> edges)
    {
        for (Face f : faces) {
            final List<Edge> inside = new ArrayList<>();
            for (Edge e : edges) {
                // Edges split away by an earlier rebuild or split are no longer in d_edges and are
                // skipped.
                if (d_edges.contains(e) && inFace(f, e)) {
                    inside.add(e);
                }
            }
            if (!inside.isEmpty()) {
                // Each face is rebuilt by itself with the edges lying inside it.
                rebuild(Collections.singletonList(f), inside);
            }
        }
    }

    /**
     * Replaces coplanar faces by the regions that their edges and the extra edges (lying in
     * them) divide them into. A region keeps the groups of all the faces it lies in, and the
     * plane of the first; regions in none of the faces are dropped.
     */
    private void rebuild(List<Face> faces, Collection<Edge> extra)
    {
        // All faces are taken to lie in the first face's plane; its unit normal n sets the
        // counter-clockwise sense for tracing and for signed areas.
        final Plane3d plane = unitPlane(faces.get(0));
        final Vector3d n = plane.getNormal();
        final Set<Edge> edges = new LinkedHashSet<>(extra);
        for (Face f : faces) {
            edges.addAll(f.getEdges());
        }
        // the uses leaving each vertex, both ways along each edge
        final Map<Vertex, List<EdgeUse>> out = new IdentityHashMap<>();
        for (Edge e : edges) {
            // Every edge is entered both ways, so each side of an edge is traced once, and an edge
            // ending inside a face is walked down and back within one loop.
            out.computeIfAbsent(e.v1, k -> new ArrayList<>()).add(new EdgeUse(e, true));
            out.computeIfAbsent(e.v2, k -> new ArrayList<>()).add(new EdgeUse(e, false));
        }
        // the loops, each use turning to the next use clockwise from its way back
        final Map<Edge, boolean[]> used = new IdentityHashMap<>();
        final List<List<EdgeUse>> outlines = new ArrayList<>();
        final List<List<EdgeUse>> holes = new ArrayList<>();
        for (Edge e : edges) {
            for (boolean orient : new boolean[] {true, false}) {
                // used marks each direction of each edge once it is in a loop, so no loop is
                // traced twice.
                if (used.computeIfAbsent(e, k -> new boolean[2])[orient ? 0 : 1]) {
                    continue;
                }
                // A loop whose area about n exceeds TOL runs counter-clockwise and bounds a
                // region; all others (clockwise loops, zero-area slits and the outer boundary of
                // the whole arrangement) go to holes.
                final List<EdgeUse> loop = new ArrayList<>();
                EdgeUse cur = new EdgeUse(e, orient);
                while (!used.computeIfAbsent(cur.edge, k -> new boolean[2])[cur.orient ? 0 : 1]) {
                    used.get(cur.edge)[cur.orient ? 0 : 1] = true;
                    loop.add(cur);
                    // Tracing stops at a use already taken, which in a closed planar arrangement
                    // is the starting use.
                    cur = nextUse(cur, out.get(cur.v2()), n);
                }
                (signedArea(plane, loop) > TOL ? outlines : holes).add(loop);
            }
        }
        // each hole goes in the smallest outline around it
        final List<List<List<EdgeUse>>> regions = new ArrayList<>();
        for (List<EdgeUse> o : outlines) {
            regions.add(new ArrayList<>(Collections.singletonList(o)));
        }
        for (List<EdgeUse> h : holes) {
            // The test point lies 1e-6 to the left of the hole's longest use; a hole runs
            // clockwise, so its left side is outside the hole, in the region around it, and the
            // longest use gives the offset the most room.
            EdgeUse longest = h.get(0);
            for (EdgeUse eu : h) {
                if (eu.v1().loc.distanceSquared(eu.v2().loc) > longest.v1().loc.distanceSquared(longest.v2().loc)) {
                    longest = eu;
                }
            }
            final Vector3d left = Util3D.cross(n, Util3D.vector(longest.v1().loc, longest.v2().loc));
            left.normalize();
            left.scale(1e-6);
            final Point3d q = Util3D.getMidPoint(longest.v1().loc, longest.v2().loc);
            q.add(left);
            int best = -1;
            for (int i = 0; i < outlines.size(); i++) {
                final Point3d[] pts = new FaceLoop(outlines.get(i)).getPoints().toArray(new Point3d[0]);
                // Among the outlines containing the point the smallest area wins, so a hole inside
                // several nested outlines joins the innermost.
                if (PolyUtil.classify(PolyUtil.newPoly(pts), q, 0) == PointClassify.INSIDE && (best < 0
                        || signedArea(plane, outlines.get(i)) < signedArea(plane, outlines.get(best)))) {
                    best = i;
                }
            }
            // A hole that no outline contains, such as the outer boundary of the arrangement, is
            // dropped.
            if (best >= 0) {
                regions.get(best).add(h);
            }
        }
        // the regions in the faces take their place
        final List<Face> made = new ArrayList<>();
        for (List<List<EdgeUse>> loops : regions) {
            final Face nf = new Face(new Plane3d(plane));
            for (List<EdgeUse> l : loops) {
                nf.edgeLoops.add(new FaceLoop(l));
            }
            // A region with no positive-area triangle has no interior point and is skipped.
            final Point3d p = findPointInFace(nf);
            if (p == null) {
                continue;
            }
            boolean in = false;
            for (Face f : faces) {
                if (testPointOnFace(f, p) == FaceClassify.INSIDE) {
                    // The region starts with n's direction and is flipped if the first original
                    // face containing it faces the other way; groups are collected from every
                    // original face containing it.
                    if (!in && f.plane.dotNormal(n) < 0) {
                        nf.flipOrient();
                    }
                    in = true;
                    nf.groups = addGroups(nf.groups, f.groups);
                }
            }
            // Regions outside all the original faces, such as areas enclosed only by extra edges,
            // are dropped.
            if (in) {
                made.add(nf);
            }
        }
        // The originals are unlinked from their edges before the new faces are linked, so edges
        // shared by old and new faces end up listing the new ones.
        for (Face f : faces) {
            d_faces.remove(f);
            for (Edge e : f.getEdges()) {
                e.faces.remove(f);
            }
        }
        for (Face nf : made) {
            d_faces.add(nf);
            for (Edge e : nf.getEdges()) {
                e.faces.add(nf);
            }
        }
    }

    /** @return the use leaving the end of cur that turns least clockwise from cur's way back */
    private static EdgeUse nextUse(EdgeUse cur, List<EdgeUse> leaving, Vector3d n)
    {
        // back is the reverse of cur's direction at its end, and each candidate is ranked by its
        // clockwise angle from back, in (0, 2PI]. Example with n = +z, arriving eastward: back
        // points west, a use going north scores PI/2 and one going south 3PI/2, so the trace turns
        // left and keeps the region on its left.
        final Vector3d back = cur.getTangent(1);
        back.negate();
        EdgeUse best = null;
        double bestAngle = 0;
        for (EdgeUse eu : leaving) {
            final Vector3d d = eu.getTangent(0);
            double angle = Math.atan2(Util3D.cross(d, back).dot(n), d.dot(back));
            // Going back along the same edge scores a full turn, so it is taken only at a dead
            // end; a use lying along back, angle about 0, is also pushed to 2PI.
            if (eu.edge == cur.edge && eu.orient != cur.orient || angle <= 1e-12) {
                angle += 2 * Math.PI;
            }
            if (best == null || angle < bestAngle) {
                best = eu;
                bestAngle = angle;
            }
        }
        return best;
    }

    private Face newFace(Plane3d plane, List<List<EdgeUse>> loops, int[] groups)
    {
        final Face f = new Face(plane);
        for (List<EdgeUse> loop : loops) {
            f.edgeLoops.add(new FaceLoop(loop));
            for (EdgeUse eu : loop) {
                // The face is listed once per edge even if the edge appears twice in its loops.
                if (!eu.edge.faces.contains(f)) {
                    eu.edge.faces.add(f);
                }
            }
        }
        // The groups array is copied so later changes to the caller's array do not reach the face.
        f.groups = groups.clone();
        d_faces.add(f);
        return f;
    }

    /**
     * Adds a polygon face with the given loops (the first the outline); each loop is turned to
     * run counter-clockwise (the outline) or clockwise (holes) about the plane's normal.
     *
     * @param edgeGroups the groups of each edge, loop after loop, or null
     * @return false if the outline has fewer than three distinct points
     */
    public boolean addPolygonFace(Plane3d plane, Point3d[][] loops, int[] groups, List<int[]> edgeGroups)
    {
        final List<List<EdgeUse>> euLoops = new ArrayList<>();
        final Vector3d n = plane.getNormal();
        int eix = 0;
        for (int l = 0; l < loops.length; l++) {
            // Repeated points, and a closing point, within TOL are dropped first so every edge has
            // length.
            Point3d[] pts = Util3D.deleteDupPoints(TOL, true, loops[l]);
            if (pts.length < 3) {
                if (l == 0) {
                    return false;
                }
                // A degenerate hole is skipped; eix still advances by the loop's given length so
                // edgeGroups stays indexed by the caller's loops.
                eix += loops[l].length;
                continue;
            }
            // The loop's own winding is compared with the plane normal; reverse is true exactly
            // when the outline runs clockwise or a hole counter-clockwise.
            final boolean ccw = Util3D.simplePolygonNormal(Arrays.asList(pts), true).dot(n) >= 0;
            final boolean reverse = (l == 0) != ccw;
            final List<EdgeUse> loop = new ArrayList<>();
            for (int i = 0; i < pts.length; i++) {
                final Point3d a = pts[i];
                final Point3d b = pts[(i + 1) % pts.length];
                final EdgeUse eu = use(a, b, new LineSeg3D(a, b));
                if (edgeGroups != null && eix + i < edgeGroups.size() && edgeGroups.get(eix + i) != null) {
                    eu.edge.groups = addGroups(eu.edge.groups, edgeGroups.get(eix + i));
                }
                loop.add(eu);
            }
            eix += loops[l].length;
            if (reverse) {
                // Reversing the order and each use keeps the loop connected end to start.
                Collections.reverse(loop);
                loop.replaceAll(EdgeUse::reverse);
            }
            euLoops.add(loop);
        }
        // groups() copies the ids and drops repeats; a null array gives a face in no group.
        newFace(plane, euLoops, groups(groups == null ? new int[0] : groups));
        return true;
    }

    public boolean addPolygonFace(int group, Plane3d plane, Point3d... pts)
    {
        return addPolygonFace(plane, new Point3d[][] {pts}, new int[] {group}, null);
    }

    /**
     * Adds a face bounded by the curves, chained end to end into loops; the loop of largest area
     * is the outline.
     *
     * @return false if the curves do not close into loops
     */
    public boolean addFace(int group, Plane3d plane, Collection<? extends IParametric3D> curves)
    {
        return addFace(plane, new ArrayList<>(curves), new int[] {group}, null);
    }

    public boolean addFace(Plane3d plane, List<? extends IParametric3D> curves, int[] groups,
            List<int[]> edgeGroups)
    {
        final List<EdgeUse> uses = new ArrayList<>();
        for (int i = 0; i < curves.size(); i++) {
            final IParametric3D c = curves.get(i);
            final Point3d p1 = c.get(0);
            final Point3d p2 = c.get(1);
            // Zero-length straight curves are dropped; a closed curved one, such as a full circle,
            // remains and can form a loop of one use.
            if (compare(p1, p2) && c.isLinear()) {
                continue;
            }
            final EdgeUse eu = use(p1, p2, c);
            if (edgeGroups != null && i < edgeGroups.size() && edgeGroups.get(i) != null) {
                eu.edge.groups = addGroups(eu.edge.groups, edgeGroups.get(i));
            }
            uses.add(eu);
        }
        final List<List<EdgeUse>> loops = chain(uses);
        // Failing here leaves behind the vertices and edges use() has already made.
        if (loops == null || loops.isEmpty()) {
            return false;
        }
        orient(plane, loops);
        newFace(plane, loops, groups);
        return true;
    }

    /** Chains edge uses into closed loops, reversing uses as needed. @return null if open */
    private static List<List<EdgeUse>> chain(List<EdgeUse> uses)
    {
        final List<EdgeUse> rest = new ArrayList<>(uses);
        final List<List<EdgeUse>> loops = new ArrayList<>();
        while (!rest.isEmpty()) {
            final List<EdgeUse> loop = new ArrayList<>();
            // Each loop starts from the first use left and grows from its end vertex until it
            // returns to its start.
            loop.add(rest.remove(0));
            while (loop.get(loop.size() - 1).v2() != loop.get(0).v1()) {
                final Vertex end = loop.get(loop.size() - 1).v2();
                EdgeUse next = null;
                for (EdgeUse eu : rest) {
                    if (eu.v1() == end) {
                        next = eu;
                        break;
                    }
                    // A use meeting the end with its far end is reversed; the reversed copy takes
                    // the original's place so the remove below takes it out.
                    if (eu.v2() == end) {
                        next = eu.reverse();
                        rest.remove(eu);
                        rest.add(0, next);
                        break;
                    }
                }
                // Nothing continues the chain, so the curves do not close and the whole call
                // fails.
                if (next == null) {
                    return null;
                }
                rest.remove(next);
                loop.add(next);
            }
            loops.add(loop);
        }
        return loops;
    }

    private static double signedArea(Plane3d plane, List<EdgeUse> loop)
    {
        final Vector3d n = plane.getNormal();
        final Vector3d sum = new Vector3d();
        for (EdgeUse eu : loop) {
            // 3D shoelace: half the sum of cross products of consecutive positions, measured along
            // n. A unit square running counter-clockwise about +z gives 1; a normal that is not
            // unit scales the value but keeps its sign.
            sum.add(Util3D.cross(new Vector3d(eu.v1().loc), new Vector3d(eu.v2().loc)));
        }
        return sum.dot(n) / 2;
    }

    /** Puts the largest loop first, counter-clockwise, and the others clockwise. */
    private static void orient(Plane3d plane, List<List<EdgeUse>> loops)
    {
        int outer = 0;
        for (int i = 1; i < loops.size(); i++) {
            // The outline is the loop of largest absolute area.
            if (Math.abs(signedArea(plane, loops.get(i))) > Math.abs(signedArea(plane, loops.get(outer)))) {
                outer = i;
            }
        }
        loops.add(0, loops.remove(outer));
        for (int i = 0; i < loops.size(); i++) {
            final List<EdgeUse> loop = loops.get(i);
            // The outline must have area of 0 or more (counter-clockwise) and every other loop
            // less than 0; a loop on the wrong side is reversed.
            if ((signedArea(plane, loop) >= 0) != (i == 0)) {
                Collections.reverse(loop);
                loop.replaceAll(EdgeUse::reverse);
            }
        }
    }

    /** Adds a copy of a face of another model (or of this one). @return the new face */
    public Face addFace(Face face)
    {
        return addFace(face, face.groups);
    }

    public Face addFace(Face face, int group)
    {
        return addFace(face, new int[] {group});
    }

    public Face addFace(Face face, int[] groups)
    {
        final List<List<EdgeUse>> loops = new ArrayList<>();
        for (FaceLoop fl : face.edgeLoops) {
            final List<EdgeUse> loop = new ArrayList<>();
            for (EdgeUse eu : fl.edges) {
                // Each use is rebuilt through use(), so the copy welds to this model's vertices
                // and reuses its straight edges, and straight curves are recreated from the welded
                // locations.
                final EdgeUse nu = use(eu.v1().loc, eu.v2().loc, eu.curve());
                nu.edge.groups = addGroups(nu.edge.groups, eu.edge.groups);
                loop.add(nu);
            }
            loops.add(loop);
        }
        // The plane is copied so the two faces share no plane object.
        return newFace(new Plane3d(face.plane), loops, groups);
    }

    /**
     * Adds the faces, edges and vertices of another model, intersected with this one's: edges
     * are split where they meet, faces are split along the edges lying in them and where the
     * other model's faces cross them (the crossings take the groups of both faces), and where
     * coplanar faces overlap, the overlap becomes one face with the groups of both.
     */
    public void merge(Model other)
    {
        // Snapshots of the existing faces and edges separate the old geometry from what add brings
        // in; the edge set works by identity.
        final Set<Face> before = new LinkedHashSet<>(d_faces);
        final Set<Edge> beforeEdges = Collections.newSetFromMap(new IdentityHashMap<>());
        beforeEdges.addAll(d_edges);
        add(other.getFaces(), other.getEdges(), other.getVerts());
        // An empty model has nothing to intersect, so the added copy is the result; clone relies
        // on this.
        if (before.isEmpty() && beforeEdges.isEmpty()) {
            return;
        }
        final List<Face> added = getFaces(f -> !before.contains(f));
        // the edges are split where they cross and at the vertices on them
        for (Edge e : getEdges()) {
            // Only straight added edges are tested, each against every old straight edge;
            // crossings become vertices here and the edges are split at them below.
            if (beforeEdges.contains(e) || !e.curve.isLinear()) {
                continue;
            }
            for (Edge o : beforeEdges) {
                if (o.curve.isLinear() && meet(e.v1.loc, e.v2.loc, o.v1.loc, o.v2.loc)) {
                    final Point3d x = crossing(e.v1.loc, e.v2.loc, o.v1.loc, o.v2.loc);
                    if (x != null) {
                        getVertex(x);
                    }
                }
            }
        }
        // Splitting at every vertex also splits edges at vertices that merely lie on them, from
        // either model.
        splitEdgesAt(getVerts());
        // the faces are cut where they cross
        for (Face fa : added) {
            for (Face fb : before) {
                // Faces whose boxes miss cannot cross; intersect itself returns at once for
                // parallel planes.
                if (fa.getBounds().intersects(fb.getBounds(), ITOL)) {
                    intersect(fa, fb);
                }
            }
        }
        // coplanar faces that overlap are divided together
        final Map<Face, List<Face>> sets = new IdentityHashMap<>();
        // Each face starts in its own set; an overlapping coplanar pair joins their sets, and
        // every member is pointed at the joined list so later lookups see one set.
        for (Face f : d_faces) {
            sets.put(f, new ArrayList<>(Collections.singletonList(f)));
        }
        for (Face fa : added) {
            for (Face fb : before) {
                if (sets.get(fa) != sets.get(fb) && coplanar(fa, fb) && overlap(fa, fb)) {
                    final List<Face> join = sets.get(fb);
                    for (Face f : sets.get(fa)) {
                        join.add(f);
                        sets.put(f, join);
                    }
                }
            }
        }
        final List<Edge> edges = getEdges();
        // Each distinct set is rebuilt once with the edges inside any of its faces: a lone face
        // only when some edge lies inside it, a set of overlapping faces always.
        for (List<Face> set : new ArrayList<>(new LinkedHashSet<>(sets.values()))) {
            final List<Edge> inside = new ArrayList<>();
            for (Edge e : edges) {
                if (set.stream().anyMatch(f -> inFace(f, e))) {
                    inside.add(e);
                }
            }
            if (set.size() > 1 || !inside.isEmpty()) {
                rebuild(set, inside);
            }
        }
    }

    /** @return true if the faces lie in one plane (facing either way) */
    private static boolean coplanar(Face a, Face b)
    {
        final Plane3d pa = unitPlane(a);
        final Plane3d pb = unitPlane(b);
        // The normals must be parallel, either way, within 1e-9 in the cosine, and the first end
        // of each of b's edges must lie within ITOL of a's unit plane.
        if (Math.abs(pa.getNormal().dot(pb.getNormal())) < 1 - 1e-9) {
            return false;
        }
        for (Edge e : b.getEdges()) {
            if (Math.abs(pa.dot(e.v1.loc)) > ITOL) {
                return false;
            }
        }
        return true;
    }

    /** @return true if the coplanar faces overlap (not only touch) */
    private boolean overlap(Face a, Face b)
    {
        // An edge of one face lying inside the other shows overlap; faces with identical outlines
        // have no such edge, so an interior point of each is tested as well.
        for (Edge e : b.getEdges()) {
            if (inFace(a, e)) {
                return true;
            }
        }
        for (Edge e : a.getEdges()) {
            if (inFace(b, e)) {
                return true;
            }
        }
        final Point3d pa = findPointInFace(a);
        final Point3d pb = findPointInFace(b);
        return pa != null && testPointOnFace(b, pa) == FaceClassify.INSIDE
                || pb != null && testPointOnFace(a, pb) == FaceClassify.INSIDE;
    }

    /**
     * Adds the edges where two faces in different planes cross, with the groups of both faces.
     */
    private void intersect(Face fa, Face fb)
    {
        final Plane3d pa = unitPlane(fa);
        final Plane3d pb = unitPlane(fb);
        // The common line runs along na × nb; nearly parallel planes, with squared sine below
        // 1e-12, give nothing.
        final Vector3d dir = Util3D.cross(pa.getNormal(), pb.getNormal());
        final double len2 = dir.lengthSquared();
        if (len2 < 1e-12) {
            return;
        }
        // a point on both planes
        final Vector3d t1 = Util3D.cross(pb.getNormal(), dir);
        t1.scale(-pa.w);
        final Vector3d t2 = Util3D.cross(dir, pa.getNormal());
        t2.scale(-pb.w);
        t1.add(t2);
        t1.scale(1 / len2);
        final Point3d p0 = new Point3d(t1);
        for (double[] a : spans(fa, p0, dir)) {
            for (double[] b : spans(fb, p0, dir)) {
                // Each span of the line on fa is overlapped with each span on fb; an overlap
                // longer than ITOL in real length, hence the factor |dir|, lies on both faces and
                // is imprinted.
                final double lo = Math.max(a[0], b[0]);
                final double hi = Math.min(a[1], b[1]);
                if ((hi - lo) * Math.sqrt(len2) > ITOL) {
                    final Point3d q1 = new Point3d(p0);
                    q1.scaleAdd(lo, dir, p0);
                    final Point3d q2 = new Point3d(p0);
                    q2.scaleAdd(hi, dir, p0);
                    for (Edge e : imprint(q1, q2)) {
                        // The pieces take both faces' groups; merge's later rebuild pass splits
                        // the faces along them.
                        e.groups = addGroups(addGroups(e.groups, fa.groups), fb.groups);
                    }
                }
            }
        }
    }

    /** @return the spans (t from, t to) of the line p0 + t dir, in the face's plane, on the face */
    private List<double[]> spans(Face f, Point3d p0, Vector3d dir)
    {
        final AABox bb = f.getBounds();
        // far, in units of t, puts l1 and l2 beyond the face both ways: the distance to the box
        // center plus the box diagonal plus 1, over |dir|.
        final double far = (p0.distance(bb.getCenter()) + bb.getMin().distance(bb.getMax()) + 1) / dir.length();
        final Point3d l1 = new Point3d(p0);
        l1.scaleAdd(-far, dir, p0);
        final Point3d l2 = new Point3d(p0);
        l2.scaleAdd(far, dir, p0);
        final List<Double> ts = new ArrayList<>();
        for (Edge e : f.getEdges()) {
            final Point3d x = e.curve.isLinear() ? crossing(l1, l2, e.v1.loc, e.v2.loc) : null;
            if (x != null) {
                // The t values are where the line crosses straight edges or passes a vertex;
                // curved edges contribute only their end vertices.
                ts.add(Util3D.vector(p0, x).dot(dir) / dir.lengthSquared());
            }
            for (Vertex v : new Vertex[] {e.v1, e.v2}) {
                if (Inter3D.distSqToNearestPtOnLineSeg(l1, l2, v.loc) <= ITOL * ITOL) {
                    ts.add(Util3D.vector(p0, v.loc).dot(dir) / dir.lengthSquared());
                }
            }
        }
        Collections.sort(ts);
        final List<double[]> r = new ArrayList<>();
        for (int i = 0; i + 1 < ts.size(); i++) {
            final double lo = ts.get(i);
            final double hi = ts.get(i + 1);
            final Point3d mid = new Point3d(p0);
            mid.scaleAdd((lo + hi) / 2, dir, p0);
            // Between consecutive sorted t values the line is wholly on or off the face, so one
            // midpoint test decides each interval; repeated t values give zero-length intervals
            // that the ITOL test drops.
            if ((hi - lo) * dir.length() > ITOL && !testPointOnFace(f, mid).outside) {
                r.add(new double[] {lo, hi});
            }
        }
        return r;
    }

    /** Adds copies of the faces, edges and free vertices. */
    public void add(Collection<Face> faces, Collection<?> edges, Collection<?> verts)
    {
        // Copying the collection first allows this model's own faces to be passed in.
        for (Face f : new ArrayList<>(faces)) {
            addFace(f);
        }
        for (Object o : edges) {
            final Edge e = (Edge) o;
            // Edges are re-added through use(), which welds them to existing vertices and reuses
            // matching straight edges, so edges already brought in by faces only gain groups.
            final EdgeUse eu = use(e.v1.loc, e.v2.loc, e.curve);
            eu.edge.groups = addGroups(eu.edge.groups, e.groups);
        }
        for (Object o : verts) {
            final Vertex v = (Vertex) o;
            final Vertex nv = getVertex(v.loc);
            // Free vertices are welded the same way and gain the source vertex's groups.
            nv.groups = addGroups(nv.groups, v.groups);
        }
    }

    // --- deleting ---

    /**
     * @param deleteEdges whether edges left without faces are deleted
     * @param deleteVerts whether vertices left without edges are deleted
     */
    public void deleteFace(Face face, boolean deleteEdges, boolean deleteVerts)
    {
        // A face not in the model is ignored, so repeated calls, including those deleteEdge makes,
        // do nothing.
        if (!d_faces.remove(face)) {
            return;
        }
        for (FaceLoop loop : face.edgeLoops) {
            for (EdgeUse eu : loop.edges) {
                eu.edge.faces.remove(face);
                // With deleteEdges, an edge left with no faces is deleted, and its vertices too
                // when deleteVerts is set; edges still used by other faces stay.
                if (deleteEdges && eu.edge.faces.isEmpty()) {
                    deleteEdge(eu.edge, deleteVerts);
                }
            }
        }
    }

    /** Deletes the edge and the faces using it. */
    public void deleteEdge(Edge edge, boolean deleteVerts)
    {
        if (!d_edges.remove(edge)) {
            return;
        }
        // Faces using the edge are deleted first without cascading, walking a copy because
        // deleteFace changes edge.faces.
        for (Face f : new ArrayList<>(edge.faces)) {
            deleteFace(f, false, false);
        }
        for (Vertex v : new Vertex[] {edge.v1, edge.v2}) {
            v.edges.remove(edge);
            if (deleteVerts && v.edges.isEmpty()) {
                deleteVertex(v);
            }
        }
    }

    public void deleteVertex(Vertex v)
    {
        for (Edge e : new ArrayList<>(v.edges)) {
            deleteEdge(e, false);
        }
        // The grid still lists the removed vertex, so it is dropped and rebuilt on next use;
        // otherwise getVertex could hand back a deleted vertex.
        d_verts.remove(v.loc);
        d_grid = null;
    }

    /** Removes the edge from the loops of its faces, joining the faces' loops around it. */
    public void removeEdgeFromFaces(Edge edge)
    {
        for (Face f : new ArrayList<>(edge.faces)) {
            removeEdgeFromFace(f, edge);
        }
    }

    public void removeEdgeFromFace(Edge edge)
    {
        removeEdgeFromFaces(edge);
    }

    private void removeEdgeFromFace(Face f, Edge edge)
    {
        for (FaceLoop loop : f.edgeLoops) {
            // Every use of the edge is removed from each loop, then loops left with no uses and no
            // vertex are dropped.
            loop.edges.removeIf(eu -> eu.edge == edge);
        }
        f.edgeLoops.removeIf(l -> l.edges.isEmpty() && l.vert == null);
        edge.faces.remove(f);
    }

    /** Drops vertices joining two straight collinear edges from the faces' loops. */
    public void removeVertexFromFace(Vertex v)
    {
        removeVerticesFromEdges(Collections.singletonList(v));
    }

    /**
     * Joins the two straight edges at each vertex into one, where they are collinear and used by
     * the same faces, and deletes the vertex.
     */
    public void removeVerticesFromEdges(List<Vertex> verts)
    {
        for (Vertex v : verts) {
            // A vertex is removed only with exactly two edges, both straight, used by the same set
            // of faces, and continuing in one direction (a→v parallel to v→b within a sine of
            // 1e-9).
            if (v.edges.size() != 2) {
                continue;
            }
            final Edge e1 = v.edges.get(0);
            final Edge e2 = v.edges.get(1);
            if (!e1.curve.isLinear() || !e2.curve.isLinear()
                    || !new LinkedHashSet<>(e1.faces).equals(new LinkedHashSet<>(e2.faces))) {
                continue;
            }
            final Vertex a = e1.other(v);
            final Vertex b = e2.other(v);
            if (!Util3D.testParallel(Util3D.vector(a.loc, v.loc), Util3D.vector(v.loc, b.loc), 1e-9)) {
                continue;
            }
            // getEdge reuses an existing straight edge between a and b if there is one.
            final Edge joined = getEdge(a, b, new LineSeg3D(a.loc, b.loc));
            joined.groups = addGroups(joined.groups, e1.groups);
            for (Face f : new ArrayList<>(e1.faces)) {
                for (FaceLoop loop : f.edgeLoops) {
                    for (int i = 0; i < loop.edges.size(); i++) {
                        final EdgeUse eu = loop.edges.get(i);
                        if (eu.edge == e1 || eu.edge == e2) {
                            // A use of e1 starting at a, or of e2 ending at b, means the loop
                            // passes a, v, b in that order, and the joined use then runs from a;
                            // otherwise it runs toward a. The first use found is replaced and the
                            // other removed.
                            final boolean fromA = eu.v1() == a || eu.v2() == b;
                            loop.edges.set(i, new EdgeUse(joined, (joined.v1 == a) == fromA));
                            loop.edges.removeIf(x -> x.edge == e1 || x.edge == e2);
                            break;
                        }
                    }
                }
                joined.faces.add(f);
            }
            // The faces are cleared first so deleteVertex, which deletes the vertex's edges and
            // their faces, leaves the faces now using the joined edge.
            e1.faces.clear();
            e2.faces.clear();
            deleteVertex(v);
        }
    }

    // --- searching ---

    private static boolean hit(ITest<AABox> test, AABox bb)
    {
        // Anything not wholly outside counts, so partly overlapping boxes are hits.
        return test.test(bb) != Containment.OUTSIDE;
    }

    public List<Face> findFaces(ITest<AABox> test)
    {
        final List<Face> r = new ArrayList<>();
        for (Face f : d_faces) {
            if (hit(test, f.getBounds())) {
                r.add(f);
            }
        }
        return r;
    }

    public List<Face> findFaces(AABox box)
    {
        return findFaces(bb -> box.test(bb, TOL));
    }

    public List<Edge> findEdge(ITest<AABox> test)
    {
        final List<Edge> r = new ArrayList<>();
        for (Edge e : d_edges) {
            // The box spans only the end vertices, so the part of a curved edge bulging beyond it
            // is not searched.
            final AABox bb = new AABox(e.v1.loc);
            bb.add(e.v2.loc);
            if (hit(test, bb)) {
                r.add(e);
            }
        }
        return r;
    }

    public List<Edge> findEdges(AABox box)
    {
        return findEdge(bb -> box.test(bb, TOL));
    }

    public List<Vertex> findVerts(ITest<AABox> test)
    {
        final List<Vertex> r = new ArrayList<>();
        for (Vertex v : d_verts.values()) {
            if (hit(test, new AABox(v.loc))) {
                r.add(v);
            }
        }
        return r;
    }

    public List<Vertex> findVerts(AABox box)
    {
        return findVerts(bb -> box.test(bb, TOL));
    }

    /** Classifies p, taken on the face's plane, against the face's loops. */
    public FaceClassify testPointOnFace(Face face, Point3d p)
    {
        for (FaceLoop loop : face.edgeLoops) {
            for (EdgeUse eu : loop.edges) {
                // Checking each use's start vertex covers every vertex of the loops; a match
                // within TOL wins before any projection.
                if (compare(eu.v1().loc, p)) {
                    return FaceClassify.ON_VERTEX;
                }
            }
        }
        // p is projected onto the plane first, so its distance from the plane is ignored here;
        // findFace checks that distance itself.
        final Point3d q = face.plane.projectOntoPlane(p);
        final Point3d[][] loops = face.getLoopPoints();
        if (loops.length == 0) {
            return FaceClassify.OUTSIDE;
        }
        final PointClassify pc = PolyUtil.classify(PolyUtil.newPoly(loops), q, TOL);
        switch (pc) {
            case INSIDE:
                return FaceClassify.INSIDE;
            case ON_BOUNDARY:
                return FaceClassify.ON_EDGE;
            default:
                return FaceClassify.OUTSIDE;
        }
    }

    /** @return the first face containing p (on its plane within 1e-6), or null */
    public Face findFace(Point3d p)
    {
        final Pair<Face, FaceClassify> r = findFace(p, fc -> fc == FaceClassify.INSIDE);
        return r == null ? null : r.v1;
    }

    public Pair<Face, FaceClassify> findFace(Point3d p, Predicate<FaceClassify> accept)
    {
        for (Face f : d_faces) {
            final Vector3d n = f.plane.getNormal();
            // The limit grows with the normal's length when it exceeds 1, since a face's plane
            // need not have a unit normal.
            if (Math.abs(f.plane.dot(p)) > 1e-6 * Math.max(1, n.length())) {
                continue;
            }
            final FaceClassify fc = testPointOnFace(f, p);
            // Faces are tried in insertion order and the first accepted one is returned.
            if (!fc.outside && accept.test(fc)) {
                return new Pair<>(f, fc);
            }
        }
        return null;
    }

    /** @return a point inside the face (not on its boundary), or null */
    public Point3d findPointInFace(Face face)
    {
        final Point3d[][] loops = face.getLoopPoints();
        if (loops.length == 0) {
            return null;
        }
        final IPolygon poly = PolyUtil.newPoly(loops);
        final melvotra.geometry.objs.Mesh tris = PolyUtil.triangulate(poly);
        // the centroid of the largest triangle
        Point3d best = null;
        double bestArea = 0;
        // Triangles are read three indices at a time; the cross product's length is twice the
        // area, enough for comparing. A centroid lies strictly inside its triangle, hence inside
        // the face.
        for (int i = 0; i + 2 < tris.indices.length; i += 3) {
            final Point3d a = tris.vertices[tris.indices[i]];
            final Point3d b = tris.vertices[tris.indices[i + 1]];
            final Point3d c = tris.vertices[tris.indices[i + 2]];
            final double area = Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c)).length();
            if (area > bestArea) {
                bestArea = area;
                best = new Point3d((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3, (a.z + b.z + c.z) / 3);
            }
        }
        // Null when triangulation gives no triangle of positive area.
        return best;
    }

    /** @return a random point inside the face, or null */
    public Point3d findRandomPointInFace(Face face, Random rand)
    {
        final Point3d[][] loops = face.getLoopPoints();
        if (loops.length == 0) {
            return null;
        }
        return PolyUtil.getPointGenerator(PolyUtil.newPoly(loops), rand, false, TOL).get();
    }

    /**
     * Intersects a curve with a face.
     *
     * @return (t on the curve, where on the face) for each crossing the filter accepts, by t
     */
    @SuppressWarnings("unchecked")
    public Pair<Double, FaceClassify>[] isect(IParametric3D curve, Face face,
            Predicate<FaceClassify> accept, double tol)
    {
        final List<Pair<Double, FaceClassify>> r = new ArrayList<>();
        // Crossings of the curve with the face's plane within tol are kept only where the curve's
        // point is on the face and passes accept.
        for (double t : curve.getIsects(face.plane, tol)) {
            final FaceClassify fc = testPointOnFace(face, curve.get(t));
            if (!fc.outside && accept.test(fc)) {
                r.add(new Pair<>(t, fc));
            }
        }
        r.sort((a, b) -> Double.compare(a.v1, b.v1));
        return r.toArray(new Pair[0]);
    }

    // --- changing ---

    /**
     * Splits each straight edge longer than maxLen into equal pieces no longer than it.
     */
    public void divideEdges(double maxLen)
    {
        if (maxLen <= 0) {
            return;
        }
        for (Edge e : new ArrayList<>(d_edges)) {
            final double len = e.v1.loc.distance(e.v2.loc);
            if (!e.curve.isLinear() || len <= maxLen) {
                continue;
            }
            // Example: length 10 with maxLen 3 gives ceil(3.33) = 4 pieces of 2.5. The last piece
            // ends at e.v2 itself rather than a new vertex near it.
            final int n = (int) Math.ceil(len / maxLen);
            final List<Edge> pieces = new ArrayList<>();
            Vertex prev = e.v1;
            for (int i = 1; i <= n; i++) {
                final Vertex next = i == n ? e.v2 : getVertex(Util3D.linesegPoint(e.v1.loc, e.v2.loc, i / (double) n));
                final Edge piece = getEdge(prev, next, new LineSeg3D(prev.loc, next.loc));
                piece.groups = addGroups(piece.groups, e.groups);
                pieces.add(piece);
                prev = next;
            }
            for (Face f : e.faces) {
                for (FaceLoop loop : f.edgeLoops) {
                    for (int i = 0; i < loop.edges.size(); i++) {
                        final EdgeUse eu = loop.edges.get(i);
                        if (eu.edge != e) {
                            continue;
                        }
                        final List<EdgeUse> repl = new ArrayList<>();
                        for (Edge p : pieces) {
                            repl.add(new EdgeUse(p, true));
                        }
                        // The pieces run v1 to v2; a use against e gets them reversed in order and
                        // direction so the loop stays connected.
                        if (!eu.orient) {
                            Collections.reverse(repl);
                            repl.replaceAll(EdgeUse::reverse);
                        }
                        loop.edges.remove(i);
                        loop.edges.addAll(i, repl);
                        // Steps over the uses just inserted so they are not checked again.
                        i += repl.size() - 1;
                    }
                }
                for (Edge p : pieces) {
                    if (!p.faces.contains(f)) {
                        p.faces.add(f);
                    }
                }
            }
            // As in splitEdge, e leaves the model and its vertices' lists while the pieces take
            // over its faces.
            d_edges.remove(e);
            e.v1.edges.remove(e);
            e.v2.edges.remove(e);
        }
    }

    /** Merges vertices closer than TOL. */
    public void optimize()
    {
        // vertices are welded as they are made, so there is nothing left to join
    }

    /**
     * Moves the model by the transform, in place (mat, if not null, is the transform's matrix).
     * A mirroring transform reverses the loops, so outlines still run counter-clockwise about
     * the faces' normals.
     */
    public void transform(ITransform xform, Matrix4d mat)
    {
        // A given matrix is used as it is; only without one is it taken from xform.
        final Matrix4d m = mat != null ? mat : xform.toMatrix(false);
        final List<Vertex> verts = new ArrayList<>(d_verts.values());
        // The map is emptied and refilled because keys hash by location, which is about to change;
        // the grid is dropped for the same reason.
        d_verts.clear();
        d_grid = null;
        for (Vertex v : verts) {
            v.loc = Util3D.xform(m, v.loc);
            d_verts.put(v.loc, v);
        }
        for (Edge e : d_edges) {
            // Straight edges are rebuilt from the moved vertices so they keep matching them
            // exactly; curved ones are transformed.
            e.curve = e.curve.isLinear() ? new LineSeg3D(e.v1.loc, e.v2.loc) : e.curve.transform(m);
        }
        final javax.vecmath.Matrix3d rs = new javax.vecmath.Matrix3d();
        m.getRotationScale(rs);
        // A negative determinant of the rotation-scale part mirrors space, which would make
        // outlines run clockwise about the moved normals; each loop is then reversed in order and
        // direction and keeps its vertex.
        final boolean mirror = rs.determinant() < 0;
        for (Face f : d_faces) {
            f.plane = f.plane.transformBy(m);
            if (mirror) {
                for (int l = 0; l < f.edgeLoops.size(); l++) {
                    final FaceLoop loop = f.edgeLoops.get(l);
                    final List<EdgeUse> rev = new ArrayList<>();
                    for (int k = loop.edges.size() - 1; k >= 0; k--) {
                        rev.add(loop.edges.get(k).reverse());
                    }
                    final FaceLoop nl = new FaceLoop(rev);
                    nl.vert = loop.vert;
                    f.edgeLoops.set(l, nl);
                }
            }
        }
    }

    public void transform(Matrix4d mat)
    {
        transform(null, mat);
    }

    @Override
    public Model clone()
    {
        // Merging into an empty model only adds copies, so the clone gets new vertices, edges and
        // faces carrying the same groups.
        final Model r = new Model();
        r.merge(this);
        return r;
    }
}
