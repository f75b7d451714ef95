package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;

/**
 * A planar face of a model: its plane, and loops of edge uses (the first the outline, the
 * others holes), the outline running counter-clockwise about the plane's normal and the holes
 * clockwise.
 */
public class Face extends AModelObj
{
    static final long serialVersionUID = 1L;

    // number of straight pieces a curved edge is split into
    static final int CURVE_SEGS = 16;

    public Plane3d plane;
    public final List<FaceLoop> edgeLoops = new ArrayList<>();
    public int[] groups = {};

    public Face(Plane3d plane)
    {
        this.plane = plane;
    }

    public boolean partOfGroup(int id)
    {
        return Model.partOfGroup(groups, id);
    }

    public void addGroup(int id)
    {
        groups = Model.addGroup(groups, id);
    }

    public void removeGroup(int id)
    {
        groups = Model.removeGroups(groups, id);
    }

    public void removeGroups(int... ids)
    {
        groups = Model.removeGroups(groups, ids);
    }

    public FaceLoop outerLoop()
    {
        // Null when the face has no loops.
        return edgeLoops.isEmpty() ? null : edgeLoops.get(0);
    }

    /** @return the uses of the edge in the face's loops */
    public List<EdgeUse> getUses(Edge edge)
    {
        final List<EdgeUse> uses = new ArrayList<>(2);
        for (FaceLoop loop : edgeLoops) {
            for (EdgeUse eu : loop.edges) {
                if (eu.edge == edge) {
                    uses.add(eu);
                }
            }
        }
        return uses;
    }

    /** @return true if the edge is used twice by the face, as a slit into it */
    public boolean isInternalEdge(Edge edge)
    {
        // Counts uses across all loops, so an edge used once in each of two loops also counts.
        return getUses(edge).size() > 1;
    }

    public List<Edge> getInternalEdges()
    {
        final Set<Edge> result = new LinkedHashSet<>();
        for (FaceLoop loop : edgeLoops) {
            for (EdgeUse eu : loop.edges) {
                if (isInternalEdge(eu.edge)) {
                    result.add(eu.edge);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /** @return the points of the loops, curves split into segments */
    public Point3d[][] getLoopPoints()
    {
        final List<Point3d[]> loops = new ArrayList<>();
        for (FaceLoop loop : edgeLoops) {
            final List<Point3d> pts = loop.getPoints();
            // Loops with fewer than three points, after curves are split, enclose no area and are
            // dropped; so indexes into the result need not match edgeLoops.
            if (pts.size() >= 3) {
                loops.add(pts.toArray(new Point3d[0]));
            }
        }
        return loops.toArray(new Point3d[0][]);
    }

    /** Reverses the face: its plane and the direction of its loops. */
    public void flipOrient()
    {
        plane = plane.negate();
        for (int l = 0; l < edgeLoops.size(); l++) {
            final FaceLoop loop = edgeLoops.get(l);
            final List<EdgeUse> rev = new ArrayList<>(loop.edges.size());
            // Reversing both the order and each use keeps the loop closed, running the other way.
            for (int i = loop.edges.size() - 1; i >= 0; i--) {
                rev.add(loop.edges.get(i).reverse());
            }
            final FaceLoop nl = new FaceLoop(rev);
            // A new FaceLoop is made, so the single-vertex marker is carried over by hand.
            nl.vert = loop.vert;
            edgeLoops.set(l, nl);
        }
    }

    /** Sets the plane from the outline's points (Newell's method). */
    public void calcPlane()
    {
        final Point3d[][] loops = getLoopPoints();
        if (loops.length == 0) {
            return;
        }
        final List<Point3d> outline = java.util.Arrays.asList(loops[0]);
        final Vector3d n = Util3D.simplePolygonNormal(outline, true);
        plane = new Plane3d(n, Util3D.simplePolygonCentroid(outline));
    }

    /** @return the area of the outline less the holes */
    public double getArea()
    {
        final Vector3d n = plane.getNormal();
        // The normal must be unit length for the sum below to give area. For example, the unit
        // square in z = 0, counter-clockwise, sums to (0,0,2), giving area 1.
        Util3D.safeNormalize(n, 0);
        double area = 0;
        for (Point3d[] loop : getLoopPoints()) {
            final Vector3d sum = new Vector3d();
            for (int i = 0; i < loop.length; i++) {
                sum.add(Util3D.cross(new Vector3d(loop[i]), new Vector3d(loop[(i + 1) % loop.length])));
            }
            // Holes run against the outline, so their signed areas subtract.
            area += sum.dot(n) * 0.5;
        }
        // The absolute value keeps the area positive when the loops run against the normal.
        return Math.abs(area);
    }

    public AABox getBounds()
    {
        final AABox bb = new AABox();
        for (FaceLoop loop : edgeLoops) {
            for (EdgeUse eu : loop.edges) {
                bb.add(eu.edge.v1.loc);
                bb.add(eu.edge.v2.loc);
                if (!eu.edge.curve.isLinear()) {
                    // Starts at 1 because the curve's ends are already added as v1 and v2.
                    for (int i = 1; i < CURVE_SEGS; i++) {
                        bb.add(eu.edge.curve.get(i / (double) CURVE_SEGS));
                    }
                }
            }
            if (loop.vert != null) {
                bb.add(loop.vert.loc);
            }
        }
        return bb;
    }

    /** @return the face as a polygon with its loops */
    public IPolygon toGeomFace()
    {
        return PolyUtil.newPoly(getLoopPoints());
    }

    /** @return the face's triangles, as a mesh */
    Mesh toMesh()
    {
        final Point3d[][] loops = getLoopPoints();
        if (loops.length == 0) {
            // An empty mesh has no indices, so triangulate with a point map returns false.
            return new Mesh(new Point3d[0], new int[0], (byte) 2);
        }
        return PolyUtil.triangulate(PolyUtil.newPoly(loops));
    }

    /**
     * @param minAngle the smallest angle wanted, in degrees (0 for any)
     * @return the face's triangles
     */
    public Triangulation triangulate(double minAngle)
    {
        final Mesh m = toMesh();
        return new Triangulation(m.vertices, m.indices);
    }

    /**
     * Adds the face's triangles to resultTris as index triples into the points of pointIxMap,
     * adding new points to the map.
     *
     * @return false if the face could not be triangulated
     */
    public boolean triangulate(int minAngle, Map<Point3d, Integer> pointIxMap, List<Integer> resultTris)
    {
        final Mesh m = toMesh();
        if (m.indices.length == 0) {
            return false;
        }
        for (int ix : m.indices) {
            final Point3d p = m.vertices[ix];
            Integer pix = pointIxMap.get(p);
            if (pix == null) {
                // New points are numbered by the map's size, so the numbers stay dense when the
                // map is only filled here. Points are shared only when their coordinates are
                // exactly equal.
                pix = pointIxMap.size();
                pointIxMap.put(p, pix);
            }
            resultTris.add(pix);
        }
        return true;
    }

    public List<Edge> getEdges()
    {
        final Set<Edge> edges = new LinkedHashSet<>();
        for (FaceLoop loop : edgeLoops) {
            for (EdgeUse eu : loop.edges) {
                edges.add(eu.edge);
            }
        }
        // Each edge appears once, in order of its first use.
        return Collections.unmodifiableList(new ArrayList<>(edges));
    }

    @Override
    public String toString()
    {
        return "Face[" + plane + ", " + edgeLoops.size() + " loops]";
    }
}
