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

        public final boolean outside;
        /** Whether the point lies on the face (inside, or on its edges or vertices). */
        public final boolean on;

        FaceClassify(boolean outside)
        {
            this.outside = outside;
            this.on = !outside;
        }
    }

    private final Map<Point3d, Vertex> d_verts = new LinkedHashMap<>();
    private final Set<Edge> d_edges = new LinkedHashSet<>();
    private final Set<Face> d_faces = new LinkedHashSet<>();

    public Model()
    {
    }

    /** @return true if the points are one vertex's location */
    public static boolean compare(Point3d a, Point3d b)
    {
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
        return Arrays.stream(groups).filter(g -> !partOfGroup(ids, g)).toArray();
    }

    private static int[] groups(int... ids)
    {
        return addGroups(new int[0], ids);
    }

    // --- access ---

    /** @return a copy of the list of faces */
    public List<Face> getFaces()
    {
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
            return d_verts.get(((Vertex) obj).loc) == obj;
        }
        return false;
    }

    public AABox getBoundingBox()
    {
        final AABox bb = new AABox();
        for (Vertex v : d_verts.values()) {
            bb.add(v.loc);
        }
        for (Edge e : d_edges) {
            if (!e.curve.isLinear()) {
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
        Vertex v = d_verts.get(p);
        if (v != null) {
            return v;
        }
        final Map<Long, List<Vertex>> grid = grid();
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
        final long ix = (long) Math.floor(x / CELL);
        final long iy = (long) Math.floor(y / CELL);
        final long iz = (long) Math.floor(z / CELL);
        return (ix * 73856093L) ^ (iy * 19349663L) ^ (iz * 83492791L);
    }

    /** @return the cells holding the points within TOL of p */
    private static long[] cellsNear(Point3d p)
    {
        final java.util.Set<Long> keys = new java.util.LinkedHashSet<>(8);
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
        if (curve.isLinear()) {
            for (Edge e : a.edges) {
                if (e.curve.isLinear() && (e.v1 == a && e.v2 == b || e.v1 == b && e.v2 == a)) {
                    return e;
                }
            }
        }
        final Edge e = new Edge(a, b, curve);
        a.edges.add(e);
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
        final Edge e = getEdge(a, b, curve.isLinear() ? new LineSeg3D(a.loc, b.loc) : curve);
        return new EdgeUse(e, e.v1 == a);
    }

    /** Adds a free edge. @return the edge */
    public Edge addEdge(int group, IParametric3D curve)
    {
        final Point3d p1 = curve.get(0);
        final Point3d p2 = curve.get(1);
        final EdgeUse eu = use(p1, p2, curve);
        eu.edge.addGroup(group);
        return eu.edge;
    }

    public boolean addEdges(int group, Collection<? extends IParametric3D> curves)
    {
        for (IParametric3D c : curves) {
            addEdge(group, c);
        }
        return true;
    }

    private Face newFace(Plane3d plane, List<List<EdgeUse>> loops, int[] groups)
    {
        final Face f = new Face(plane);
        for (List<EdgeUse> loop : loops) {
            f.edgeLoops.add(new FaceLoop(loop));
            for (EdgeUse eu : loop) {
                if (!eu.edge.faces.contains(f)) {
                    eu.edge.faces.add(f);
                }
            }
        }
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
            Point3d[] pts = Util3D.deleteDupPoints(TOL, true, loops[l]);
            final int[] order = new int[pts.length];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            if (pts.length < 3) {
                if (l == 0) {
                    return false;
                }
                eix += loops[l].length;
                continue;
            }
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
                Collections.reverse(loop);
                loop.replaceAll(EdgeUse::reverse);
            }
            euLoops.add(loop);
        }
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
            loop.add(rest.remove(0));
            while (loop.get(loop.size() - 1).v2() != loop.get(0).v1()) {
                final Vertex end = loop.get(loop.size() - 1).v2();
                EdgeUse next = null;
                for (EdgeUse eu : rest) {
                    if (eu.v1() == end) {
                        next = eu;
                        break;
                    }
                    if (eu.v2() == end) {
                        next = eu.reverse();
                        rest.remove(eu);
                        rest.add(0, next);
                        break;
                    }
                }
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
            sum.add(Util3D.cross(new Vector3d(eu.v1().loc), new Vector3d(eu.v2().loc)));
        }
        return sum.dot(n) / 2;
    }

    /** Puts the largest loop first, counter-clockwise, and the others clockwise. */
    private static void orient(Plane3d plane, List<List<EdgeUse>> loops)
    {
        int outer = 0;
        for (int i = 1; i < loops.size(); i++) {
            if (Math.abs(signedArea(plane, loops.get(i))) > Math.abs(signedArea(plane, loops.get(outer)))) {
                outer = i;
            }
        }
        loops.add(0, loops.remove(outer));
        for (int i = 0; i < loops.size(); i++) {
            final List<EdgeUse> loop = loops.get(i);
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
                final EdgeUse nu = use(eu.v1().loc, eu.v2().loc, eu.curve());
                nu.edge.groups = addGroups(nu.edge.groups, eu.edge.groups);
                loop.add(nu);
            }
            loops.add(loop);
        }
        return newFace(new Plane3d(face.plane), loops, groups);
    }

    /** Adds the faces, edges and vertices of another model. */
    public void merge(Model other)
    {
        add(other.getFaces(), other.getEdges(), other.getVerts());
    }

    /** Adds copies of the faces, edges and free vertices. */
    public void add(Collection<Face> faces, Collection<?> edges, Collection<?> verts)
    {
        for (Face f : new ArrayList<>(faces)) {
            addFace(f);
        }
        for (Object o : edges) {
            final Edge e = (Edge) o;
            final EdgeUse eu = use(e.v1.loc, e.v2.loc, e.curve);
            eu.edge.groups = addGroups(eu.edge.groups, e.groups);
        }
        for (Object o : verts) {
            final Vertex v = (Vertex) o;
            final Vertex nv = getVertex(v.loc);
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
        if (!d_faces.remove(face)) {
            return;
        }
        for (FaceLoop loop : face.edgeLoops) {
            for (EdgeUse eu : loop.edges) {
                eu.edge.faces.remove(face);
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
            final Edge joined = getEdge(a, b, new LineSeg3D(a.loc, b.loc));
            joined.groups = addGroups(joined.groups, e1.groups);
            for (Face f : new ArrayList<>(e1.faces)) {
                for (FaceLoop loop : f.edgeLoops) {
                    for (int i = 0; i < loop.edges.size(); i++) {
                        final EdgeUse eu = loop.edges.get(i);
                        if (eu.edge == e1 || eu.edge == e2) {
                            final boolean fromA = eu.v1() == a || eu.v2() == b;
                            loop.edges.set(i, new EdgeUse(joined, (joined.v1 == a) == fromA));
                            loop.edges.removeIf(x -> x.edge == e1 || x.edge == e2);
                            break;
                        }
                    }
                }
                joined.faces.add(f);
            }
            e1.faces.clear();
            e2.faces.clear();
            deleteVertex(v);
        }
    }

    // --- searching ---

    private static <T> boolean hit(ITest<AABox> test, AABox bb)
    {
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
                if (compare(eu.v1().loc, p)) {
                    return FaceClassify.ON_VERTEX;
                }
            }
        }
        final Point3d q = face.plane.projectOntoPlane(p);
        final Point3d[][] loops = face.getLoopPoints();
        if (loops.length == 0) {
            return FaceClassify.OUTSIDE;
        }
        final PointClassify pc = PolyUtil.classify(PolyUtil.newPoly(loops), q, 1e-9);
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
            if (Math.abs(f.plane.dot(p)) > 1e-6 * Math.max(1, n.length())) {
                continue;
            }
            final FaceClassify fc = testPointOnFace(f, p);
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
        return best;
    }

    /** @return a random point inside the face, or null */
    public Point3d findRandomPointInFace(Face face, Random rand)
    {
        final Point3d[][] loops = face.getLoopPoints();
        if (loops.length == 0) {
            return null;
        }
        return PolyUtil.getPointGenerator(PolyUtil.newPoly(loops), rand, false, 1e-9).get();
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
                        if (!eu.orient) {
                            Collections.reverse(repl);
                            repl.replaceAll(EdgeUse::reverse);
                        }
                        loop.edges.remove(i);
                        loop.edges.addAll(i, repl);
                        i += repl.size() - 1;
                    }
                }
                for (Edge p : pieces) {
                    if (!p.faces.contains(f)) {
                        p.faces.add(f);
                    }
                }
            }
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
        final Matrix4d m = mat != null ? mat : xform.toMatrix(false);
        final List<Vertex> verts = new ArrayList<>(d_verts.values());
        d_verts.clear();
        d_grid = null;
        for (Vertex v : verts) {
            v.loc = Util3D.xform(m, v.loc);
            d_verts.put(v.loc, v);
        }
        for (Edge e : d_edges) {
            e.curve = e.curve.isLinear() ? new LineSeg3D(e.v1.loc, e.v2.loc) : e.curve.transform(m);
        }
        final javax.vecmath.Matrix3d rs = new javax.vecmath.Matrix3d();
        m.getRotationScale(rs);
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
        final Model r = new Model();
        r.merge(this);
        return r;
    }
}
