package merlin.data.egress.geom;

import java.awt.geom.Area;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import merlin.MerlinPrefs;
import merlin.data.INameGenerator;
import merlin.geom.GeomUtil;
import melvotra.util.BitOptions;

import melvotra.geometry.AABox;
import melvotra.geometry.AreaUtil;
import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.NmtUtil;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.search.ITest;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

public class RoomUtil {

    public static final int CLEANUP_EXTERNAL_EXTRA =   1;
    public static final int CLEANUP_INTERNAL_EXTRA =   2;
    public static final int CLEANUP_ADJ_FACES =        4;
    public static final int CLEANUP_ADJ_EDGES =        8;
    public static final int CLEANUP_FACE_ORIENTS =     16;
    /**
     * Sum of the five cleanup bits 1+2+4+8+16; a new cleanup bit must be added here too.
     */
    public static final int CLEANUP_ALL =              31;
    
    /** When set, edges merge only if their groups match; otherwise only their boundary classification must match */
    public static final int MATCH_ALL_GROUP_IDS =      32;
    
    public static final boolean FORCE_CLEANUP_DEFAULT = false;


    /** Performs cleanup of the model, if it's currently permitted */
    public static Model cleanup(Model original, int options, Predicate<Edge> inUseEdgeFilter) {
        return cleanup(original, options, inUseEdgeFilter, FORCE_CLEANUP_DEFAULT);
    }

    /**
     * Simplifies a copy of <code>original</code> if possible, without
     * merging the endpoints of edges accepted by <code>inUseEdgeFilter</code>.
     * Returns <code>original</code> itself if nothing changed or cleanup
     * isn't permitted.
     */
    public static Model cleanup(Model original, int options, Predicate<Edge> inUseEdgeFilter, boolean forceCleanup) {

        // No cleanup bits requested, so nothing can change and the original is returned without
        // cloning.
        if (options == 0)
            return original;

        // The preference can veto cleanup unless the caller forces it.
        boolean optimize = forceCleanup || MerlinPrefs.get(MerlinPrefs.MESH_OPTIMIZATION);
        if (!optimize)
            return original;
        try {
            // model is a copy cloned from original
            final Model model = (Model) original.clone();

            // Consistency check run after edits: every edge used by a face loop must still be in
            // the model, and a loop's vertex must point back to its face; violations throw and the
            // catch returns the original.
            final Runnable checkModel = new Runnable() {
                public void run() {
                    for (Face face : model.getFaces()) {
                        for (FaceLoop loop : face.edgeLoops) {
                            for (EdgeUse eu : loop.edges) {
                                if (!model.getEdges().contains(eu.edge)) {
                                    throw new RuntimeException();
                                }
                            }
                            if (loop.vert != null && loop.vert.face != face) {
                                throw new RuntimeException();
                            }
                        }
                    }
                }
            };

            final BitOptions opts = new BitOptions(options);

            boolean modified = false;

            // remove dangling edges and vertices
            if (opts.get(CLEANUP_EXTERNAL_EXTRA)) {
                // Order matters: dangling edges go first so mergeFaces sees only edges with faces,
                // and internal leftovers from face merging are removed before edges are joined.
                modified |= removeExternalExtraneous(model);
            }

            // merge adjacent coplanar faces of the same groups
            if (opts.get(CLEANUP_ADJ_FACES)) {
                modified |= mergeFaces(model);
            }

            // remove dangling internal edges and vertices
            if (opts.get(CLEANUP_INTERNAL_EXTRA)) {
                modified |= removeInternalExtraneous(model);
            }

            // join colinear edges
            if (opts.get(CLEANUP_ADJ_EDGES)) {
                // Edge joining runs after face merging, since removing an edge between faces can
                // leave vertices with exactly two colinear edges.
                modified |= mergeEdges(model, options, inUseEdgeFilter);
            }

            // fix face orientations
            if (opts.get(CLEANUP_FACE_ORIENTS)) {
                modified |= ensureProperFaceOrient(model);
            }

            // Returning the original lets callers detect no change by identity.
            if (!modified) {
                return original;
            }

            checkModel.run();

            return model;

        } catch (Exception e) {
            e.printStackTrace();
            return original;
        }
    }

    private static boolean removeExternalExtraneous(Model model) {
        boolean modified;

        // remove any dangling edges that aren't attached to faces
        List<Edge> eRemove = new ArrayList<>();
        // Candidates are collected first so the model's edge collection isn't modified while being
        // iterated.
        for (Edge edge : model.getEdges()) {
            if (edge.faces.isEmpty()) {
                // no faces!
                eRemove.add(edge);
            }
        }
        modified = !eRemove.isEmpty();
        for (Edge edge : eRemove) {
            model.deleteEdge(edge, true);
        }

        // remove any dangling vertices not attached to faces or edges
        List<Vertex> vRemove = new ArrayList<>();
        for (Vertex vert : model.getVerts()) {
            if (vert.face == null && vert.edges.isEmpty()) {
                vRemove.add(vert);
            }
        }
        // Vertices left with no edges after the deletions above are also caught here.
        modified |= !vRemove.isEmpty();

        for (Vertex vert : vRemove) {
            model.deleteVertex(vert);
        }
        return modified;
    }

    private static boolean mergeFaces(Model model) {
        boolean modified = false;

        List<Edge> delEdges = new ArrayList<>();
        for (Edge edge : model.getEdges()) {
            // Boundary group 1 edges are always kept; only an interior edge shared by exactly two
            // faces can be dissolved.
            if (!edge.partOfGroup(1) && edge.faces.size() == 2) {
                Face face1 = edge.faces.get(0);
                Face face2 = edge.faces.get(1);

                if (NmtUtil.equal(face1.groups, face2.groups)) {
                    // same groups
                    if (face1.plane.epsilonEquals(face2.plane, 1e-6) ||
                            face1.plane.epsilonEquals(face2.plane.negate(), 1e-6))
                    {
                        delEdges.add(edge);
                    }
                }
            }
        }
        modified |= !delEdges.isEmpty();

        for (Edge delEdge : delEdges) {
            model.removeEdgeFromFaces(delEdge);
        }

        return modified;
    }

    private static boolean removeInternalExtraneous(Model model) {
        boolean modified = false;
        List<Edge> eRemove = new ArrayList<>();
        for (Edge edge : model.getEdges()) {
            // A non-boundary edge used by only one face has nothing on its other side and is
            // removed from that face.
            if (!edge.partOfGroup(1) && edge.faces.size() == 1) {
                // dangling edge inside wall - really shouldn't ever happen
                eRemove.add(edge);
            }
        }
        modified |= !eRemove.isEmpty();

        for (Edge edge : eRemove) {
            model.removeEdgeFromFace(edge);
        }
        List<Vertex> vRemove = new ArrayList<>();
        for (Vertex vert : model.getVerts()) {
            // A vertex still on a face but with no edges is an isolated point inside the face.
            if (vert.edges.isEmpty() && vert.face != null) {
                // dangling vertex inside a wall - shouldn't ever happen
                vRemove.add(vert);
            }
        }
        modified |= !vRemove.isEmpty();

        for (Vertex vert : vRemove) {
            model.removeVertexFromFace(vert);
        }
        return modified;
    }

    /** Merge colinear edges that may be merged, removing their shared vertex */
    private static boolean mergeEdges(Model model, int options, final Predicate<Edge> inUseEdgeFilter) {
        boolean modified = false;

        final BiPredicate<Edge, Edge> canMerge;
        // The flag is tested as a bit, so it can be combined with the cleanup bits in the same
        // options value.
        if ((options & MATCH_ALL_GROUP_IDS) == MATCH_ALL_GROUP_IDS)
            canMerge = (first, second) -> NmtUtil.equal(first.groups, second.groups);
        else
            canMerge = (first, second) -> isBoundary(first) == isBoundary(second);

        List<Vertex> delVerts = new ArrayList<>();
        // build list of vertices to remove where edges are colinear
        for (Vertex vert : model.getVerts()) {
            // Only a vertex joining exactly two edges can be removed by joining them into one.
            if (vert.edges.size() != 2)
                continue;

            Edge e1 = vert.edges.get(0);
            Edge e2 = vert.edges.get(1);

            // get the tangents along each curve
            Vector3d tan1 = e1.curve.getTangent(0.0);
            tan1.normalize();
            Vector3d tan2 = e2.curve.getTangent(0.0);
            tan2.normalize();


            // if the vertex is the end vertex of the curve,
            // flip its tangent 180 degrees
            if (vert == e1.v2) {
                tan1.negate();
            }
            if (vert == e2.v2) {
                tan2.negate();
            }

            // the angle between the curves is the acos of their normalized dot product
            double dot = tan1.dot(tan2);
            // Colinear continuation means the outward tangents point in opposite directions, dot
            // near -1; a dot near +1 is a fold back and is kept.
            if (!theUtil.eq(dot, -1.0, 1e-6))
                continue;

            if (canMerge.test(e1, e2)) {

                /* skip the operation if either edge is in use,
                 * so nothing attached to it gets moved.
                 */

                if (!inUseEdgeFilter.test(e1) && !inUseEdgeFilter.test(e2)) {
                    delVerts.add(vert);
                }
            }
        }
        modified |= !delVerts.isEmpty();

        // All vertices are removed in one call after the scan, so the scan sees the unmodified
        // edges.
        model.removeVerticesFromEdges(delVerts);

        return modified;
    }

    /**
     * Flips faces that point down and faces whose orientation is
     * inconsistent with their neighbors
     */
    public static boolean ensureProperFaceOrient(Model model) {
        boolean modified = false;

        // make sure we don't have downward facing floors
        for (Face face : findFlatFacesThatPointDown(model)) {
            face.flipOrient();
            modified = true;
        }

        // find all faces whose orientation is inconsistent
        // with a neighboring face
        Collection<Face> invalid = new LinkedHashSet<>();
        findInconsistentFaces(model, invalid, null);
        for (Face face : invalid) {
            face.flipOrient();
            modified = true;
        }

        return modified;
    }

    @SuppressWarnings("unused")
	private static Collection<Face> findFlatFacesThatPointDown(Model m) {
        // An immutable empty set is returned when none are found; a mutable deque is created only
        // on the first hit.
        Collection<Face> downFaces = Collections.emptySet();

        final Vector3d down = new Vector3d(0f, 0f, -1f);
        final double rad89 = 0.7766715171374766;

        for (Face f : m.getFaces()) {
            // Faces whose normal is within rad89 radians of straight down count as flat and
            // downward.
            if (!(f.plane.getNormal().angle(down) <= rad89)) {
                // doesn't matter what the region boundary type is
                // we'd turn it upside down anyway!
                continue;
            }

            if (downFaces.isEmpty()) {
                // lazy instantiation
                downFaces = new ArrayDeque<>();
                System.err.println("Downward facing face detected.");
            }
            downFaces.add(f);
        }

        return downFaces;
    }

    /**
     * Walks outward from the flat faces through connected faces, adding
     * inconsistently oriented faces to <code>invalid</code> and faces
     * that couldn't be reached to <code>unknown</code>
     */
    private static void findInconsistentFaces(Model m,
            Collection<Face> invalid, Collection<Face> unknown) {

        // make a collection of all the faces that need to get determined
        Collection<Face> unknownFaces = new LinkedHashSet<>(m.getFaces());

        Deque<Face> goodFaces = new ArrayDeque<>();

        Collection<Face> invalidFaces = new LinkedHashSet<>();

        // the flat faces are the starting good faces
        final Vector3d up = new Vector3d(0f, 0f, 1f);
        final Vector3d down = new Vector3d(0f, 0f, -1f);
        final double rad89 = 0.7766715171374766;

        // Flat faces, up or down within rad89, are assumed correctly oriented and seed the walk.
        for (Face f : unknownFaces) {
            if (f.plane.getNormal().angle(up) <= rad89 ||
                    f.plane.getNormal().angle(down) <= rad89)
            {
                goodFaces.add(f);
            }
        }

        unknownFaces.removeAll(goodFaces);

        // get a set of all good faces, then add to it all
        // faces as we discover them.
        Collection<Face> visited = new LinkedHashSet<>(goodFaces);

        // queue of neighboring faces still to be checked
        Deque<ConnectedFace> toTest = new ArrayDeque<>();

        // first, determine all faces that are reachable from good
        // faces and add them to the connected faces list
        for (Face f : goodFaces) {
            visited.add(f);
            for (ConnectedFace cf : getNeighborFaces(f, true)) {
                if (!visited.contains(cf.face)) {
                    // we haven't seen this face reachable by a good face
                    toTest.add(cf);
                }
            }
        }

        // continue walking until queue is empty
        while (!toTest.isEmpty()) {

            // get the next connected face off the list
            ConnectedFace connection = toTest.removeFirst();

            // A face can be queued several times through different edges; only the first visit
            // decides it.
            if (visited.contains(connection.face))
                continue;

            // get the edge use on the reference face
            EdgeUse fromEdgeUse = connection.fromEdgeUse;

            // get the corresponding edge use on the new face
            EdgeUse testEdgeUse = getEdgeUse(connection.face, fromEdgeUse.edge);

            boolean testFaceIsGood;

            if (fromEdgeUse.orient != testEdgeUse.orient) {
                // the faces use the shared edge in opposite directions,
                // so both are oriented alike
                testFaceIsGood = connection.fromFaceIsGood;
            } else {
                // the faces use the shared edge in the same direction,
                // so their orientations disagree
                testFaceIsGood = !connection.fromFaceIsGood;
            }

            // remove the next face from the list of faces to examine
            unknownFaces.remove(connection.face);

            if (!testFaceIsGood) {
                // we found one!  no matter where it came from, we know the
                // face is now rendered invalid.
                invalidFaces.add(connection.face);
            }

            // we were able to determine that this face is either good or bad,
            // so add it to the list of visited faces
            visited.add(connection.face);

            // walk into all this face's adjacent neighbors.  If this face is good,
            // we will use the normal interpretation of neighboring angles.  If
            // it's bad, we will use the flipped one
            for (ConnectedFace cf : getNeighborFaces(connection.face, testFaceIsGood)) {
                if (!visited.contains(cf.face)) {
                    // this face hasn't been visited
                    toTest.add(cf);
                }
            }
        }

        // Either output collection may be null when the caller doesn't need it.
        if (invalid != null)
            invalid.addAll(invalidFaces);
        if (unknown != null)
            unknown.addAll(unknownFaces);
    }

    private static Collection<ConnectedFace> getNeighborFaces(Face f, boolean fIsGood) {
        // A neighbor sharing several edges with f appears once per shared edge use.
        Collection<ConnectedFace> neighbors = new LinkedHashSet<>();

        for (FaceLoop floop : f.edgeLoops) {
            for (EdgeUse eu : floop.edges) {
                for (Face adjFace : eu.edge.faces) {
                    // skip f
                    if (adjFace.equals(f))
                        continue;

                    neighbors.add(new ConnectedFace(fIsGood, eu, adjFace));
                }
            }
        }
        return neighbors;
    }

    private static EdgeUse getEdgeUse(Face f, Edge e) {
        for (FaceLoop floop : f.edgeLoops) {
            for (EdgeUse eu : floop.edges) {
                if (eu.edge.equals(e)) {
                    return eu;
                }
            }
        }

        throw new IllegalArgumentException("Face isn't using that edge.");
    }

    private static final class ConnectedFace {
        public final boolean fromFaceIsGood;
        public final EdgeUse fromEdgeUse;
        public final Face face;

        public ConnectedFace(boolean fromFaceIsGood, EdgeUse fromEdgeUse, Face face) {
            this.fromFaceIsGood = fromFaceIsGood;
            this.fromEdgeUse = fromEdgeUse;
            this.face = face;
        }
    }



    /**
     * Find the boundary geometry of the room <code>room</code> among the edges
     * accepted by <code>test</code>
     */
    public static List<? extends ICurve> findBoundaries(IEgressOccupiable room, ITest<AABox> test) {
        Model model = room.getModel();

        List<ICurve> resultEdges = new ArrayList<>();
        // Only edges in boundary group 1 among those the test accepts become results.
        for (Edge nearEdge : model.findEdge(test)) {
            if (nearEdge.partOfGroup(1)) {
                resultEdges.add(GeomUtil.toGeomCurve(nearEdge.curve));
            }
        }
        return resultEdges;
    }

    /** Separates the model into its connected parts */
    public static List<Model> separate(Model model) {

        // returned list of models
        List<Model> separatedModels = new ArrayList<>();

        // keep track of all faces we've already visited
        Set<Face> closed = new LinkedIdentityHashSet();

        // outer loop checks for unclosed faces
        for (Face face : model.getFaces()) {

            // Faces already claimed by an earlier component come back as an empty set.
            Set<Face> touching = findTouchingFaces(model, face, closed);

            if (touching.isEmpty()) {
                // already handled
            } else if (touching.size() == model.getFaces().size()) {
                // the whole model is connected
                assert separatedModels.isEmpty();
                return Arrays.asList(model);

            } else {
                Model newModel = new Model();
                // The new model gets the component's faces only, with no extra edges or vertices.
                newModel.add(touching, Collections.<Edge>emptyList(), Collections.<Vertex>emptyList());
                separatedModels.add(newModel);
            }

        }

        return separatedModels;
    }

    private static Set<Face> findTouchingFaces(Model model, Face srcFace, Set<Face> closed) {
        // Marking the seed closed first keeps each face in only one component.
        if (!closed.add(srcFace)) {
            return Collections.emptySet();
        }

        Stack<Face> open = new Stack<>();
        open.push(srcFace);

        Set<Face> result = new LinkedIdentityHashSet();

        while (!open.isEmpty()) {
            Face face = open.pop();
            result.add(face);

            for (FaceLoop loop : face.edgeLoops) {

                for (EdgeUse eu : loop.edges) {
                    // Boundary group 1 edges don't connect faces, so regions meeting only at a
                    // boundary are separate.
                    if (eu.edge.partOfGroup(1))
                        continue;

                    for (Face touchingFace : eu.edge.faces) {
                        // Faces are closed when pushed, not when popped, so none is pushed twice.
                        if (touchingFace != face && closed.add(touchingFace)) {
                            open.push(touchingFace);
                        }
                    }
                }
            }
        }

        return result;
    }

    public static void assignSeparatedProps(List<EgressRoom> separatedRooms, INameGenerator roomNameGen) {
        // assign new names and random colors to the cloned rooms
        for (int m = 1; m < separatedRooms.size(); m++) {
            EgressRoom room = separatedRooms.get(m);
            room.setColor(theUtil.newRandomColor());
            room.setName(roomNameGen.getCurrentName());
            roomNameGen.nextName();
        }
    }

    /**
     * True if the edge belongs to the room boundary group.
     */
    private static boolean isBoundary(Edge edge) {
        return edge.partOfGroup(1);
    }

    public static boolean overlapsSelf(Model model) {
        // Zero or one face can't overlap itself.
        if (model.getFaces().size() <= 1)
            return false;

        AABox totBounds = model.getBoundingBox();
        // Scaled by 1.2 so the z range surely covers every face's bounds.
        totBounds = totBounds.scale(1.2);

        // z range covering the whole model
        final double minz = totBounds.getMinZ();
        final double maxz = totBounds.getMaxZ();

        final Set<Face> closed = new LinkedIdentityHashSet();

        final Map<Face, Area> faceAreaMap = new IdentityHashMap<>();
        // Overlap is summed across all face pairs; the model counts as self overlapping once the
        // total exceeds 0.5 square units of the projected area.
        double totOverlap = 0.0f;

        final AABox extrudedFaceBounds = new AABox();
        for (Face face1 : model.getFaces()) {
            // A face already used as face1 is skipped, and as face2 below, so each pair is
            // measured once.
            if (!closed.add(face1)) {
                continue;
            }

            // skip vertical faces
            if (isVertical(face1))
                continue;

            // find all faces in the full height of the model that might overlap the main face we're checking
            final AABox faceBounds = face1.getBounds();
            // A column from the face's footprint through the model's full height finds faces
            // stacked above or below it.
            extrudedFaceBounds.set(faceBounds.getMinX(), faceBounds.getMinY(), minz,
                    faceBounds.getMaxX(), faceBounds.getMaxY(), maxz);

            List<Face> nearFaces = model.findFaces(extrudedFaceBounds);

            // sanity check - this should always be true
            assert nearFaces.contains(face1);

            if (nearFaces.size() <= 1)
                continue;

            for (Face face2 : nearFaces) {
                if (face1 == face2) {
                    continue;
                }
                if (isVertical(face2)) {
                    continue;
                }
                if (closed.contains(face2)) {
                    continue;
                }

                final Area area1 = getArea(face1, faceAreaMap);
                if (area1 == null) {
                    // degen area1
                    break;
                }

                final Area area2 = getArea(face2, faceAreaMap);
                if (area2 == null) {
                    // degen area2
                    continue;
                }

                totOverlap += getOverlap(area1, area2);
                if (theUtil.gt(totOverlap, 0.5, 1e-9)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The plane z=0 onto which faces are projected to compare their footprints.
     */
    private static final Plane3d s_z0 = new Plane3d(0f, 0f, 1f, 0f);

    private static Area getArea(Face face, Map<Face, Area> areaMap) {
        Area area = areaMap.get(face);
        // Null is cached for faces with no area, so containsKey separates a cached null from a
        // face not yet converted.
        if ((area == null) && (!areaMap.containsKey(face))) {
            area = GeomUtil.toArea(face, s_z0);
            areaMap.put(face, area);
        }
        return area;
    }

    private static double getOverlap(Area face1, Area face2) {
        // Cloned because Area.intersect changes its receiver, and the cached area must stay
        // intact.
        Area intersection = (Area) face1.clone();
        intersection.intersect(face2);
        return (double) AreaUtil.area(intersection, null, 0.0, 1e-9);
    }

    private static boolean isVertical(Face face) {
        // A face whose normal has no z part projects to zero area on z=0.
        return theUtil.eq0(face.plane.z, 1e-9);
    }

}
