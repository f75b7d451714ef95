/*
 * Rebuilds a node's triangle mesh as a refined ConnectedMesh and computes distance and sink fields
 * over it. triangulate groups the node's faces into connected coplanar regions and projects each
 * region's outline into 2D. Each region is re-triangulated with a Delaunay Mesh on a parallel
 * stream, and the results are merged. convertTriInfo then builds the ConnectedMesh, splits
 * vertices that regions share only at a corner, fills each vertex's triangle list and collects the
 * vertices lying on door edges. The distance and sink searches walk Vertex.tris, so they need a
 * mesh built this way.
 */
package inferno.geom;

import inferno.data2.ANode;
import inferno.data2.EdgeData;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleBiFunction;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.delaunay.Mesh;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.TriInterpolator3d;
import melvotra.geometry.Util3D;
import melvotra.util.DataCache;
import melvotra.util.DataListCache;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class NodeUtil {
    /**
     * Index of the next corner of a triangle: edge n of a triangle runs from corner n to corner
     * PLUSONEMODTHREE[n].
     */
    private static final int[] PLUSONEMODTHREE = { 1, 2, 0, };
    /**
     * Index of the previous corner, so edge MINUSONEMODTHREE[n] is the edge that ends at corner n.
     */
    private static final int[] MINUSONEMODTHREE = { 2, 0, 1, };
    
    public static class TriangulateResult {
        public final ConnectedMesh mesh;
        /**
         * For each door WingedEdge of the node, the mesh vertices found on mesh edges that carry
         * that door edge's EdgeData, without duplicates.
         */
        public final Map<WingedEdge, List<ConnectedMesh.Vertex>> doorVerts;
        /**
         * One EdgeData per triangle side, at index 3 * triangle + n for the side starting at
         * corner n; this is the same array the mesh triangles were built from.
         */
        public final EdgeData[] triEdgeData;
        
        public TriangulateResult(ConnectedMesh mesh,
                                 Map<WingedEdge, List<ConnectedMesh.Vertex>> doorVerts,
                                 EdgeData[] triEdgeData)
        {
            this.mesh = mesh;
            this.doorVerts = doorVerts;
            this.triEdgeData = triEdgeData;
        }
    }
    
    /**
     * Faces are grouped by flood fill, so each face lands in exactly one group; the groups are
     * triangulated independently and then merged before conversion.
     */
    public static TriangulateResult triangulate(ANode node, double maxArea) {
        // group the input faces into connected sets of coplanar faces
        List<Pair<Plane3d, List<Tri>>> connectedFaces = new ArrayList<>();
        {
            // Faces already placed in a group, shared with findConnectedPlanarFaces so a later
            // seed never restarts a region that has been covered.
            Set<Tri> closedFaces = new IdentityHashSet<>();
            
            for (Tri face : node.getMesh()) {
                if (!closedFaces.add(face)) { continue; }
                
                List<Tri> faces = new ArrayList<>();
                // Only neighbours belonging to this node are followed; the seed itself comes from
                // the node's own mesh.
                Plane3d plane = findConnectedPlanarFaces(face, faces, closedFaces, t -> t.node == node);
                
                if (faces.isEmpty()) { continue; }
                
                connectedFaces.add(new Pair<>(plane, faces));
            }
        }
        
        List<TriInfo> triSets = new ArrayList<>();
        
        // calculate max triangle edge length such that the approximate
        // max triangle area is <= maxArea
        final double maxEdgeLen = Math.sqrt((2.0 * maxArea) / Math.sin(Math.toRadians(60.0)));
        
        // process each face set in parallel
        connectedFaces.parallelStream().forEach(connectedFace -> {
            try {
                Mesh dmesh = new Mesh();
                dmesh.setRefinementOptions(0);
                dmesh.setMaxArea(maxArea);
                
                TriInfo info = triangulate(connectedFace.v2, connectedFace.v1, maxEdgeLen, dmesh);
                
                // Several stream threads add to this ArrayList, so the add is made under its lock.
                synchronized (triSets) {
                    triSets.add(info);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
        
        TriInfo result;
        
        // A single group is used as is, with no re-indexing.
        if (triSets.size() == 1) {
            result = triSets.get(0);
        }
        else {
            // merge the triangulation sets into a single TriInfo object
            DataListCache<Point3d> pointCache = new DataListCache<>();
            ArrayList<Integer> vidMap = new ArrayList<>();
            ArrayList<Integer> tris = new ArrayList<>();
            ArrayList<EdgeData> triEdges = new ArrayList<>();
            ArrayList<Integer> triAdj = new ArrayList<>();
            
            for (TriInfo ti : triSets) {
                vidMap.clear();
                vidMap.ensureCapacity(ti.verts.length);
                
                // Maps this group's local vertex index to its merged index; used to rewrite the
                // group's triangle corner list.
                Integer vmap[] = new Integer[ti.verts.length];
                
                for (int m = 0; m < ti.verts.length; m++) {
                    Point3d p = ti.verts[m];
                    Integer i = pointCache.get(p);
                    vidMap.add(i);
                    vmap[m] = i;
                }
                
                // Taken before this group's corners are appended; it is the number of corner
                // entries already merged, and it is added to each adjacency value.
                int triOffset = tris.size();
                
                tris.ensureCapacity(tris.size() + ti.tris.length);
                for (int vix : ti.tris) { tris.add(vmap[vix]); }
                
                // triEdges stays parallel to tris because both grow by one entry per triangle
                // corner.
                triEdges.addAll(Arrays.asList(ti.triEdges));
                
                triAdj.ensureCapacity(triAdj.size() + ti.triAdjacency.length);
                for (int adjTri : ti.triAdjacency) { triAdj.add(adjTri + triOffset); }
            }
            
            result = new TriInfo(
                pointCache.toArray(Point3d.class), 
                theUtil.toIntArray(tris),
                theUtil.toArray(triEdges, EdgeData.class),
                theUtil.toIntArray(triAdj)
            );
        }
        
        return convertTriInfo(node, result);
    }
    
    /**
     * Builds the ConnectedMesh in four steps: edges and triangles, vertex splitting, per-vertex
     * triangle lists, then door vertices. The door step reads edge endpoints after the split, so
     * it must run last.
     */
    private static TriangulateResult convertTriInfo(ANode node, TriInfo ti) {
        // parse the triangulation set into a mesh object
        List<ConnectedMesh.Vertex> tempVerts = new ArrayList<>(ti.verts.length);
        for (int m = 0; m < ti.verts.length; m++) {
            tempVerts.add(new ConnectedMesh.Vertex(m, ti.verts[m]));
        }
        
        // map edge data to WingedEdges so that edge sections can be mapped to doorverts
        DataCache<EdgeData, List<WingedEdge>> edEdges = new DataCache<>(new HashMap<>(), data -> new ArrayList<>());
        for (WingedEdge edge : node.getDoorEdges()) {
            edEdges.get(edge.data).add(edge);
        }
        
        Map<IxEdge, ConnectedMesh.Edge> resultEdges = new LinkedHashMap<>();
        // computeIfAbsent calls this before inserting, so resultEdges.size() is the new edge's
        // insertion index and therefore its id.
        Function<IxEdge, ConnectedMesh.Edge> newEdge = key -> {
            ConnectedMesh.Vertex v1 = tempVerts.get(key.i1);
            ConnectedMesh.Vertex v2 = tempVerts.get(key.i2);
            
            return new ConnectedMesh.Edge(resultEdges.size(), v1, v2);
        };
        
        ConnectedMesh.Tri[] resultTris = new ConnectedMesh.Tri[ti.tris.length / 3];
        DataCache<WingedEdge, List<ConnectedMesh.Vertex>> resultDoorVerts = new DataCache<>(new LinkedIdentityHashMap<>(), wedge -> new ArrayList<>(2));
        
        Map<ConnectedMesh.Edge, EdgeData> doorEdges = new LinkedIdentityHashMap<>();
        
        // ti.tris holds three corner indices per triangle, so m steps one triangle at a time and m
        // / 3 is its id.
        for (int m = 0; m < ti.tris.length; m += 3) {
            ConnectedMesh.Vertex triverts[] = new ConnectedMesh.Vertex[3];
            for (int n = 0; n < 3; n++) {
                triverts[n] = tempVerts.get(ti.tris[m + n]);
            }
            
            ConnectedMesh.Edge triedges[] = new ConnectedMesh.Edge[3];
            for (int n = 0; n < 3; n++) {
                int i1 = ti.tris[m + n];
                int i2 = ti.tris[m + PLUSONEMODTHREE[n]];
                
                EdgeData ed = ti.triEdges[m + n];
                IxEdge iedge;
                
                // A type 4 side is keyed with its direction: an IxEdgeDirected equals only another
                // IxEdgeDirected with the same order, while plain IxEdge keys match in either
                // order.
                if (ed.type == 4) {
                    iedge = new IxEdgeDirected(i1, i2);
                }
                else {
                    iedge = new IxEdge(i1, i2);
                }
                
                triedges[n] = resultEdges.computeIfAbsent(iedge, newEdge);
                // A side shared by two triangles is visited twice; the second visit replaces its
                // EdgeData but keeps the first insertion position.
                doorEdges.put(triedges[n], ed);
            }
            
            ConnectedMesh.Tri tri = new ConnectedMesh.Tri(m / 3, triverts, triedges);
            
            for (int n = 0; n < 3; n++) {
                ConnectedMesh.Edge edge = triedges[n];
                
                // A triangle that walks the edge from n1 to n2 becomes t1, and one walking it the
                // other way becomes t2. With assertions enabled, a third triangle on the same
                // edge, or two on the same side, stops here.
                if (edge.n1 == triverts[n]) {
                    assert edge.t1 == null : "encountered non-manifold sub-mesh";
                    edge.t1 = tri;
                }
                else {
                    assert edge.n2 == triverts[n];
                    assert edge.t2 == null : "encountered non-manifold sub-mesh";
                    edge.t2 = tri;
                }
            }
            
            resultTris[tri.id] = tri;
        }
        
        // make sure that each vertex is topologically connected
        Deque<ConnectedMesh.Tri> open = new ArrayDeque<>();
        Set<ConnectedMesh.Tri> closed = new IdentityHashSet<>();
        Set<ConnectedMesh.Vertex> resultVerts = new LinkedIdentityHashSet<>();
        
        for (ConnectedMesh.Tri tri : resultTris) {
            for (int m = 0; m < 3; m++) {
                ConnectedMesh.Vertex vert = tri.verts[m];
                // Corners already replaced point at a Vertex in resultVerts and are skipped; only
                // original vertices start a new flood.
                if (resultVerts.contains(vert)) { continue; }
                
                ConnectedMesh.Vertex newVert = new ConnectedMesh.Vertex(resultVerts.size(), vert.p);
                resultVerts.add(newVert);
                
                open.push(tri);
                closed.add(tri);
                
                while (!open.isEmpty()) {
                    ConnectedMesh.Tri t = open.pop();
                    
                    int tn = -1;
                    for (int n = 0; n < 3; n++) {
                        if (t.verts[n] == vert) {
                            tn = n;
                            break;
                        }
                    }
                    
                    // A triangle reached through an edge may no longer hold the old vertex,
                    // because an earlier step of this flood already replaced it.
                    if (tn == -1) { continue; }  // in case a vertex is in multiple connected region
                    
                    t.verts[tn] = newVert;
                    
                    // The two sides touching corner tn are the one starting there and the one
                    // ending there; only they lead to other triangles around the same vertex.
                    ConnectedMesh.Edge edges[] = new ConnectedMesh.Edge[] { t.edges[tn], t.edges[MINUSONEMODTHREE[tn]]};

                    for (ConnectedMesh.Edge e : edges) {
                        if (e.n1 == vert) {
                            e.n1 = newVert;
                        } else if (e.n2 == vert) {
                            e.n2 = newVert;
                        }
                        
                        // The flood crosses only edges that still have a triangle on the other
                        // side, so it stays within one connected fan.
                        ConnectedMesh.Tri atri = e.getAdjTri(t);

                        if (atri != null && closed.add(atri)) {
                            open.push(atri);
                        }
                    }
                }
                
                // The closed set is per vertex: a triangle visited for one corner must be
                // reachable again for its other corners.
                closed.clear();
            }
        }
        
        // Per-vertex triangle lists are built after splitting, so each Vertex lists only the
        // triangles of its own fan.
        DataCache<ConnectedMesh.Vertex, List<ConnectedMesh.Tri>> vadj = new DataCache<>(new IdentityHashMap<>(), vertex -> new ArrayList<>());
        
        for (ConnectedMesh.Tri tri : resultTris) {
            for (ConnectedMesh.Vertex v : tri.verts) {
                vadj.get(v).add(tri);
            }
        }
        
        vadj.map.entrySet().forEach(entry -> entry.getKey().tris = theUtil.toArray(entry.getValue(), ConnectedMesh.Tri.class));
        
        // Edges whose EdgeData belongs to no door edge are skipped. Each endpoint is added once
        // per door edge, in edge creation order.
        for (Map.Entry<ConnectedMesh.Edge, EdgeData> entry : doorEdges.entrySet()) {
            ConnectedMesh.Edge cedge = entry.getKey();
            EdgeData ed = entry.getValue();
            
            List<WingedEdge> edges = edEdges.map.get(ed);
            
            if (edges == null) { continue; }
            
            ConnectedMesh.Vertex ev1 = cedge.n1;
            ConnectedMesh.Vertex ev2 = cedge.n2;
            
            for (WingedEdge we : edges) {
                List<ConnectedMesh.Vertex> everts = resultDoorVerts.get(we);
                
                if (!everts.contains(ev1)) { everts.add(ev1); }
                if (!everts.contains(ev2)) { everts.add(ev2); }
            }
        }
        
        return new TriangulateResult(
            new ConnectedMesh(
                theUtil.toArray(resultVerts, ConnectedMesh.Vertex.class),
                theUtil.toArray(resultEdges.values(), ConnectedMesh.Edge.class),
                resultTris
            ),
            resultDoorVerts.map,
            ti.triEdges
        );
    }

    /**
     * Projects the faces into the plane's local 2D frame and feeds only their outline to the
     * Delaunay Mesh as constraint edges. The output points are mapped back to 3D, and each output
     * triangle side receives the EdgeData of the outline edge it lies on.
     */
    private static TriInfo triangulate(List<Tri> faces, Plane3d iplane, double maxEdgeLen, Mesh dmesh) throws Exception {
        if (faces.isEmpty()) {
            throw new Exception("No triangles");
        }
        
        melvotra.geometry.Plane3d plane = new melvotra.geometry.Plane3d(iplane.x, iplane.y, iplane.z, iplane.w);
        Matrix4d wlxform = melvotra.geometry.Util.getWorldToLocalXform(plane);
        Map<Point2d, Integer> p2dCache = new LinkedHashMap<>();
        
        // The point is added to dmesh before computeIfAbsent inserts it, so the returned size is
        // the new point's index in dmesh.
        Function<Point2d, Integer> newP2dId = pt -> {
            dmesh.addPoint(pt.x, pt.y);
            return p2dCache.size();
        };
        
        // convert point to 2d plane coords and record reverse map
        Map<Point2d, Point3d> rev2d3dMap = new HashMap<>();
        
        Function<Point3d, Integer> p3dIdFunc = pt -> {
            Point3d pp = Util3D.xform(wlxform, pt, true);
            Point2d pp2d = new Point2d(pp.x, pp.y);
            rev2d3dMap.put(pp2d, pt);
            return p2dCache.computeIfAbsent(pp2d, newP2dId);
        };
        
        DataListCache<EdgeData> edmapper = new DataListCache<>();
        // Ids sent to dmesh are EdgeData indices shifted by this amount; reading the output
        // subtracts it again.
        int edmapperOffset = 3;
        
        // The first entry is the EdgeData given to any output triangle side that lies on no input
        // edge; lookups default to edmapperOffset, which maps back to it.
        edmapper.get(new EdgeData(null, 0));
        
        Set<Tri> faceSet = new IdentityHashSet<>(faces);
        
        BiPredicate<Tri, WingedEdge> noAdjacentFaces = (candidate,  wedge) -> {
            Tri other = wedge.getAdjTri(candidate);
            return other == null || !faceSet.contains(other);
        };

        Predicate<WingedEdge> isBoundary = e -> e.t1 == null || e.t2 == null || e.isBoundary();
        
        // Orders points by x, then y, then z, so an edge's subdivision points are interpolated
        // from the same endpoint whatever the edge's own direction.
        ToDoubleBiFunction<Point3d, Point3d> compareP3d = (a,b) -> {
            if (a.x != b.x) { return a.x - b.x; }
            if (a.y != b.y) { return a.y - b.y; }
            return a.z - b.z;
        };
        
        // triangulate the WingedEdges in this face
        Set<WingedEdge> closedEdges = new IdentityHashSet<>();
        
        for (Tri face : faces) {
            for (WingedEdgeUse weu : face.eu) {
                WingedEdge edge = weu.wedge;
                if (!closedEdges.add(edge)) { continue; }
                
                // An edge is fed to the triangulator if it has a missing side, is marked boundary,
                // is not internal, or its neighbouring face lies outside this group. Edges inside
                // the region are left out.
                boolean setBoundary = isBoundary.test(edge) || !edge.isInternal() || noAdjacentFaces.test(face, edge);
                
                if (!setBoundary) { continue; }
                
                Point3d p1 = edge.p1();
                Point3d p2 = edge.p2();
                
                double comp = compareP3d.applyAsDouble(p1, p2);
                if (comp > 0.0) {
                    Point3d temp = p1;
                    p1 = p2;
                    p2 = temp;
                }
                
                int iprev = p3dIdFunc.apply(p1);
                int edid = edmapper.get(edge.data) + edmapperOffset;
                
                double elen = p1.distance(p2);
                if (elen > maxEdgeLen) {
                    // need to partition the current edge into smaller parts to meet the max length criterion
                    int count = (int)Math.ceil(elen / maxEdgeLen);
                    double tinc = 1.0 / count;
                    
                    for (int m = 1; m < count; m++) {
                        double t = tinc * m;
                        Point3d p = Util3D.lerp(p1, p2, t);

                        int icurr = p3dIdFunc.apply(p);
                        
                        // Skips a piece when two points project to the same 2D point and would
                        // otherwise make a zero-length edge.
                        if (iprev != icurr) {
                            dmesh.addEdge(iprev, icurr, edid);
                            iprev = icurr;
                        }
                    }
                }

                int ilast = p3dIdFunc.apply(p2);
                
                if (iprev != ilast) {
                    dmesh.addEdge(iprev, ilast, edid);
                }
            }
        }
        
        if (!dmesh.triangulateEvenOdd(1)) {
            throw new Exception("Could not triangulate connected area");
        }
        
        TriangulatorInfo result = dmesh.getOutput(5);
        
        // map final triangles back to door edges
        Map<IxEdge, Integer> edgeDataMap = new HashMap<>();
        
        // result.edges holds two point indices per edge, parallel to edgeIds, where -1 marks an
        // edge with no input id.
        for (int m = 0; m < result.edgeIds.length; m++) {
            int eid = result.edgeIds[m];
            
            if (eid == -1) { continue; }
            
            int n = m * 2;
            // Keyed without direction, so a triangle side finds its id in either winding.
            IxEdge iedge = new IxEdge(result.edges[n], result.edges[n + 1]);
            edgeDataMap.put(iedge, eid);
        }
        
        // map triangle points back to 3d space
        Point3d resultVerts[] = new Point3d[result.points.length];
        Matrix4d lwXform = melvotra.geometry.Util.getLocalToWorldXform(plane);
        
        for (int m = 0; m < result.points.length; m++) {
            Point2d p = result.points[m];
            Point3d p3d = rev2d3dMap.get(p);
            
            // Points created by the triangulator have no recorded 3D source and are lifted from
            // the plane with the inverse transform.
            if (p3d == null) {
                p3d = Util3D.xform(lwXform, new Point3d(p.x, p.y, 0.0), true);
            }
            
            resultVerts[m] = p3d;
        }
        
        // map edge data back onto triangle edges
        EdgeData allEdges[] = edmapper.toArray(EdgeData.class);
        EdgeData[] triEdges = new EdgeData[result.triangles.length];
        
        for (int m = 0; m < result.triangles.length; m += 3) {
            for (int n = 0; n < 3; n++) {
                IxEdge iedge = new IxEdge(result.triangles[m + n], result.triangles[m + PLUSONEMODTHREE[n]]);
                // Sides that match no constraint edge get edmapperOffset, which indexes
                // allEdges[0].
                int eid = edgeDataMap.getOrDefault(iedge, edmapperOffset);
                
                triEdges[m + n] = allEdges[eid - edmapperOffset];
            }
        }
        
        return new TriInfo(resultVerts, result.triangles, triEdges, result.adjTris);
    }

    /**
     * Undirected pair of vertex indices: equals accepts either order, and the hash uses i1 + i2,
     * so both orders hash alike.
     */
    private static class IxEdge {
        public final int i1;
        public final int i2;
        
        public IxEdge(int i1, int i2) {
            this.i1 = i1;
            this.i2 = i2;
        }

        @Override
        public int hashCode() {
            // The sum is order-independent, which equals needs; IxEdgeDirected inherits this hash,
            // so its keys still land with their reversed pair.
            return 0xFA938 ^ (i1 + i2);
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == this) { return true; }
            if (!(obj instanceof IxEdge)) { return false; }
            
            IxEdge ie = (IxEdge)obj;
            return i1 == ie.i1 && i2 == ie.i2 || i1 == ie.i2 && i2 == ie.i1;
        }
    }
    
    private static class IxEdgeDirected extends IxEdge {
        public IxEdgeDirected(int i1, int i2) {
            super(i1, i2);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) { return true; }
            if (!(obj instanceof IxEdgeDirected)) { return false; }
            
            IxEdgeDirected ie = (IxEdgeDirected)obj;
            return i1 == ie.i1 && i2 == ie.i2;
        }
    }
    
    /**
     * One triangulation as flat arrays: tris holds three vertex indices per triangle, triEdges one
     * EdgeData per corner entry, and triAdjacency is taken unchanged from the triangulator output.
     */
    private static class TriInfo {
        public final Point3d verts[];
        public final int[] tris;
        public final EdgeData[] triEdges;
        public final int[] triAdjacency;
        
        public TriInfo(Point3d verts[], int[] tris, EdgeData[] triEdges, int adjTris[]) {
            this.verts = verts;
            this.tris = tris;
            this.triEdges = triEdges;
            this.triAdjacency = adjTris;
        }
    }
    
    /**
     * Depth-first flood from seed across internal edges. A neighbour joins when its normal is
     * within 1e-12 per component of the seed's normal, not the current face's, and when it passes
     * triFilter. The caller must have put seed in closedFaces; faces that fail the filter stay
     * unclosed, and the plane returned is always the seed's.
     */
    private static Plane3d findConnectedPlanarFaces(Tri seed, List<Tri> connectedFaces, Set<Tri> closedFaces, Predicate<Tri> triFilter) {
        Deque<Tri> open = new ArrayDeque<>();
        open.push(seed);
        Vector3d normal = seed.normal;

        while (!open.isEmpty()) {
            Tri f = open.pop();
            connectedFaces.add(f);

            for (WingedEdgeUse weu : f.eu) {
                if (!weu.wedge.isInternal()) { continue; }

                Tri f2 = weu.wedge.getAdjTri(f);

                if (f2 == null) { continue; }

                Vector3d normal2 = f2.normal;

                if (closedFaces.contains(f2) || !normal.epsilonEquals(normal2, 1e-12)) {
                    continue;
                }
                
                if (!triFilter.test(f2)) { continue; }

                closedFaces.add(f2);
                open.push(f2);
            }
        }
        
        return seed.plane;
    }
    
    /**
     * Returns {min, max}. An empty array gives {Float.MAX_VALUE, -Float.MAX_VALUE}, and a
     * POSITIVE_INFINITY entry, such as an unreached vertex, becomes the max.
     */
    public static float[] getRange(float vals[]) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        
        for (float d : vals) {
            if (d < min) {
                min = d;
            }
            if (d > max) {
                max = d;
            }
        }
        
        return new float[] { min, max };
    }
    
    /**
     * Builds a field whose value at each vertex is the shortest path length along mesh edges to
     * the nearest door vertex.
     */
    public static ValueFld getNodeDoorDistances(int fieldId, ConnectedMesh nodeMesh, TriInterpolator3d triInfo[], Collection<ConnectedMesh.Vertex> doorVerts) {
        float vdists[] = calcVDists(nodeMesh, doorVerts);
        float range[] = getRange(vdists);
        return new ValueFld(fieldId, nodeMesh, triInfo, vdists, range);
    }
    
    private static float[] calcVDists(ConnectedMesh nodeMesh, Collection<ConnectedMesh.Vertex> doorVerts) {
        float[] result = new float[nodeMesh.verts.length];
        // Vertices not connected to any door vertex keep POSITIVE_INFINITY.
        Arrays.fill(result, Float.POSITIVE_INFINITY);
        pushZero(result, nodeMesh, doorVerts);
        return result;
    }
    
    /**
     * Dijkstra search with lazy deletion: a queue entry no shorter than the recorded distance is
     * stale and dropped. Neighbours are the other corners of each incident triangle, so paths
     * follow triangle edges. For example, door A, then B at 2 from A, then C at 3 from B gives C a
     * value of 5 unless a shorter route exists.
     */
    private static void pushZero(float[] dists, ConnectedMesh mesh, Collection<ConnectedMesh.Vertex> zero) {
        Queue<PushNode> open = new PriorityQueue<>();

        for (ConnectedMesh.Vertex v : zero) {
            open.add(new PushNode(v.id, 0));
        }

        PushNode obj;
        Set<ConnectedMesh.Vertex> closedVerts = new IdentityHashSet<>();

        while (!open.isEmpty()) {
            obj = open.remove();

            ConnectedMesh.Vertex v = mesh.verts[obj.vert];
            float dist = obj.val;
            
            int vix = obj.vert;

            // With positive edge lengths, the first entry taken for a vertex carries its shortest
            // distance; later entries, and duplicate zero seeds, fail this test.
            if (dist >= dists[vix]) { continue; }

            dists[vix] = dist;
            // The dedup set is per expansion, because a neighbour shared by two incident triangles
            // would otherwise be queued twice.
            closedVerts.clear();
            
            for (ConnectedMesh.Tri t : v.tris) {
                for (ConnectedMesh.Vertex vAdj : t.verts) {
                    if (vAdj == v || !closedVerts.add(vAdj)) { continue; }

                    float distAdj = (float)v.p.distance(vAdj.p);
                    open.add(new PushNode(vAdj.id, dist + distAdj));
                }
            }
        }
    }

    private static class PushNode implements Comparable<PushNode> {
        public final int vert;
        public final float val;

        public PushNode(int vert, float val) {
            this.vert = vert;
            this.val = val;
        }

        @Override
        public int compareTo(PushNode o) {
            return Float.compare(val, o.val);
        }
    }
    
    /**
     * Collects every vertex whose value ties the current maximum under the tolerance. A strictly
     * larger value restarts the set, and ties are judged against the value that began the set. The
     * resulting vertices become the sinks of the vector field.
     */
    public static VectorFld calcMaxDistVectorFld(ConnectedMesh mesh, TriInterpolator3d triInterp[], ValueFld dists, double tolerance) {
        List<ConnectedMesh.Vertex> maxVerts = new ArrayList<>();
        double maxDist = Double.NEGATIVE_INFINITY;
        
        for (ConnectedMesh.Vertex vert : mesh.verts) {
            double dist = dists.vertVals.applyAsDouble(vert.id);
            
            int comp = theUtil.compare(dist, maxDist, tolerance);
            if (comp > 0) {
                maxVerts.clear();
                maxVerts.add(vert);
                maxDist = dist;
            }
            else if (comp == 0) {
                maxVerts.add(vert);
            }
        }
        
        return calcSinkVectorFld(mesh, triInterp, maxVerts);
    }
    
    public static VectorFld calcSinkVectorFld(ConnectedMesh mesh, TriInterpolator3d triInterp[], Collection<ConnectedMesh.Vertex> sinks) {
        int[] sinkVerts = calcVertSinks(mesh, sinks);
        return new VectorFld(mesh, triInterp, sinkVerts);
    }
    
    /**
     * Java zero-fills the array, so any vertex the search never reaches stays at 0.
     */
    private static int[] calcVertSinks(ConnectedMesh nodeMesh, Collection<ConnectedMesh.Vertex> sinkVerts) {
        int result[] = new int[nodeMesh.verts.length];
        pushSinks(result, nodeMesh, sinkVerts);
        return result;
    }
    
    /**
     * With no sinks, every vertex is its own sink. Otherwise this runs the same lazy Dijkstra as
     * pushZero, but each vertex stores the vertex it was reached from, and a sink stores itself.
     */
    private static void pushSinks(int[] vertSinks, ConnectedMesh mesh, Collection<ConnectedMesh.Vertex> sinks) {
        if (sinks.isEmpty()) {
            for (int m = 0; m < vertSinks.length; m++) {
                vertSinks[m] = m;
            }
            
            return;
        }
        
        Queue<SinkNode> open = new PriorityQueue<>();

        for (ConnectedMesh.Vertex v : sinks) {
            open.add(new SinkNode(v.id, v.id, 0));
        }

        float[] dists = new float[vertSinks.length];
        Arrays.fill(dists, Float.POSITIVE_INFINITY);
        
        SinkNode obj;
        Set<ConnectedMesh.Vertex> closedVerts = new IdentityHashSet<>();
        
        while (!open.isEmpty()) {
            obj = open.remove();
            
            ConnectedMesh.Vertex v = mesh.verts[obj.vert];
            float dist = obj.dist;
            
            int vix = obj.vert;

            if (dist >= dists[vix]) { continue; }

            vertSinks[vix] = obj.sink;
            dists[vix] = dist;
            closedVerts.clear();
            
            for (ConnectedMesh.Tri t : v.tris) {
                for (ConnectedMesh.Vertex vAdj : t.verts) {
                    if (vAdj == v || !closedVerts.add(vAdj)) { continue; }

                    float distAdj = (float)v.p.distance(vAdj.p);
                    // vix is the expanding vertex, so the neighbour records its predecessor on the
                    // shortest path.
                    open.add(new SinkNode(vAdj.id, vix, dist + distAdj));
                }
            }
        }
    }

    private static class SinkNode implements Comparable<SinkNode> {
        public final int vert;
        public final int sink;
        public final float dist;

        public SinkNode(int vert, int sink, float dist) {
            this.vert = vert;
            this.sink = sink;
            this.dist = dist;
        }

        @Override
        public int compareTo(SinkNode o) {
            return Float.compare(dist, o.dist);
        }
    }
    
    /**
     * Takes the per-vertex minimum over all fields. Every field must share one mesh and one
     * triInfo array, which the assertions check when enabled. A single field is returned as the
     * same object, keeping its own id. An empty collection gives null.
     */
    public static ValueFld getMinValues(int fieldId, Collection<? extends ValueFld> fields) {
        
        if (fields.isEmpty()) { return null; }
        if (fields.size() == 1) {
            return fields.iterator().next();
        }
        
        assert theUtil.isUniform(theUtil.map(fields, field -> field.mesh));
        assert theUtil.isUniform(theUtil.map(fields, field -> field.triInfo), (o1, o2) -> o1 == o2);
        
        ValueFld first = fields.iterator().next();
        
        float minVals[] = new float[first.mesh.verts.length];
        Arrays.fill(minVals, Float.POSITIVE_INFINITY);
        
        for (ValueFld fld : fields) {
            // Each index reads and writes only its own slot, folding one field at a time into the
            // running minimum.
            theUtil.parallelSetAll(minVals, i -> {
                return Math.min(minVals[i], (float)fld.vertVals.applyAsDouble(i));
            });
        }
        
        float[] range = getRange(minVals);
        return new ValueFld(fieldId, first.mesh, first.triInfo, minVals, range);
    }
}
