/*
 * Stores points, segments, triangles or quads as one vertex array plus a flat index array, read in
 * runs of primtype + 1. getPrimPoints and getPrimitive turn one run into points or a standalone
 * primitive, and search, exploding and picking work through the mesh one primitive at a time.
 * getFixes finds degenerate primitives and returns a Fixer that drops them from the mesh and from
 * data kept per primitive or per index, so the same Fixer must be applied to the mesh and to its
 * data together. testClosed counts how often each edge is used to decide whether the faces enclose
 * a solid, and isShell relies on that result.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

/**
 * Primitives of one type sharing a vertex array: primitive i uses the indices from
 * i * getNumVertsPerPrim(). primtype is 0 points, 1 line segments, 2 triangles, 3 quads.
 */
public class Mesh implements IGeom
{
    static final long serialVersionUID = 1L;

    /** The outcome of testClosed. */
    public enum ClosedTest
    {
        CLOSED,
        ONE_FACE,
        WRONG_TYPE,
        // an edge used by one face only; the test's value is its two end points
        EDGE_OPEN,
        // an edge used by more than two faces; the test's value is its two end points
        EDGE_NONMANIFOLD
    }

    public final Point3d[] vertices;
    public final int[] indices;
    public final byte primtype;
    /**
     * Bit flags read with testFlag. transform, optimize, flipOrient, fix and Fixer.fix all carry
     * them unchanged into the new mesh.
     */
    public final int flags;

    public Mesh(Point3d[] vertices, int[] indices, byte primtype)
    {
        this(vertices, indices, primtype, 0);
    }

    public Mesh(Point3d[] vertices, int[] indices, byte primtype, int flags)
    {
        this.vertices = vertices;
        this.indices = indices;
        this.primtype = primtype;
        this.flags = flags;
    }

    public boolean testFlag(int flag)
    {
        // Every bit of flag must be set. With flags 0b101, testFlag(0b100) is true but
        // testFlag(0b110) is false.
        return (flags & flag) == flag;
    }

    public int getNumVertsPerPrim()
    {
        // Points give 1 and quads give 4.
        return primtype + 1;
    }

    /** @return the number of vertices of a primitive of the type */
    public static int getNumVertsPerElement(byte primtype)
    {
        return primtype + 1;
    }

    /** @return the faces as a solid */
    public SolidGeom toSolid()
    {
        return new SolidGeom(this);
    }

    /** @return the corrections the mesh needs: its degenerate primitives dropped */
    public Fixer getFixes()
    {
        final int vpp = getNumVertsPerPrim();
        // Integer division ignores any indices beyond the last whole primitive.
        final int n = indices.length / vpp;
        final boolean[] drop = new boolean[n];
        for (int i = 0; i < n; i++) {
            final Point3d[] p = getPrimPoints(i);
            // A primitive is dropped when any two of its points are equal by value, as in triangle
            // (A, B, A). The outer loop stops comparing once a pair has matched.
            for (int a = 0; a < vpp && !drop[i]; a++) {
                for (int b = a + 1; b < vpp; b++) {
                    drop[i] |= p[a].equals(p[b]);
                }
            }
            if (!drop[i] && isFaceType()) {
                // A face whose points are all distinct is still dropped when its computed area is
                // exactly zero.
                drop[i] = Util3D.simplePolygonArea(java.util.Arrays.asList(p)) == 0;
            }
        }
        return new Fixer(drop, vpp);
    }

    /**
     * Corrections to a mesh (dropping primitives), and the same corrections to data given per
     * primitive or per index.
     */
    public static class Fixer
    {
        /**
         * One entry per primitive of the mesh the Fixer was made from; true marks a primitive to
         * remove.
         */
        private final boolean[] d_drop;
        private final int d_vpp;
        /**
         * Cached so that the fix methods can return their input unchanged when nothing is dropped.
         */
        private final boolean d_any;

        Fixer(boolean[] drop, int vpp)
        {
            d_drop = drop;
            d_vpp = vpp;
            boolean any = false;
            for (boolean d : drop) {
                any |= d;
            }
            d_any = any;
        }

        public boolean needsMeshCorrection()
        {
            return d_any;
        }

        public boolean needsPropFix()
        {
            return d_any;
        }

        private int[] keepIndices(int[] ix)
        {
            final int[] r = new int[ix.length];
            int k = 0;
            for (int i = 0; i < ix.length; i++) {
                // Index i belongs to primitive i / vpp, and indices past the drop array are kept.
                // With vpp 3 and drop {false, true}, indices 0 to 2 are kept and 3 to 5 removed.
                if (i / d_vpp >= d_drop.length || !d_drop[i / d_vpp]) {
                    r[k++] = ix[i];
                }
            }
            return java.util.Arrays.copyOf(r, k);
        }

        public Mesh fix(Mesh mesh)
        {
            // Only the index array shrinks. The vertices of dropped primitives stay in the array,
            // and fix() can remove them afterwards.
            return d_any ? new Mesh(mesh.vertices, keepIndices(mesh.indices), mesh.primtype, mesh.flags) : mesh;
        }

        /** @return per-index elements without those of the dropped primitives */
        public <T> melvotra.geometry.objs.elem.ElementMesh<T> fixVertElements(
                melvotra.geometry.objs.elem.ElementMesh<T> el)
        {
            // Only per-primitive-vertex data lines up with the mesh indices, so data with any
            // other mapping is returned as given.
            if (!d_any || el.mapping != melvotra.geometry.objs.elem.ElementMesh.Mapping.PER_PRIM_VERTEX) {
                return el;
            }
            int[] ix = el.indices;
            // DIRECT is expanded to the identity list 0, 1, 2, and so on, so that keepIndices can
            // filter it like explicit indices.
            if (ix == melvotra.geometry.objs.elem.ElementMesh.DIRECT) {
                ix = new int[el.elements.length];
                for (int i = 0; i < ix.length; i++) {
                    ix[i] = i;
                }
            }
            return new melvotra.geometry.objs.elem.ElementMesh<>(el.mapping, el.elements, keepIndices(ix), el.vertsPerPrim);
        }

        /** As fixVertElements; newEdge gives the element of edges the corrections make. */
        public <T> melvotra.geometry.objs.elem.ElementMesh<T> fixEdgeElements(
                melvotra.geometry.objs.elem.ElementMesh<T> el, java.util.function.IntUnaryOperator newEdge)
        {
            return fixVertElements(el);
        }

        /** Passes on the properties of the kept primitives. */
        public <P> void fixProps(java.util.Iterator<P> props, java.util.function.Consumer<P> out)
        {
            // The i-th property belongs to primitive i. Properties past the drop array are all
            // passed on.
            for (int i = 0; props.hasNext(); i++) {
                final P p = props.next();
                if (i >= d_drop.length || !d_drop[i]) {
                    out.accept(p);
                }
            }
        }
    }

    public boolean isFaceType()
    {
        // Triangles and quads count as faces; points and segments do not.
        return primtype >= 2;
    }

    /** @return the points of primitive i */
    public Point3d[] getPrimPoints(int i)
    {
        final int vpp = getNumVertsPerPrim();
        final Point3d[] pts = new Point3d[vpp];
        for (int k = 0; k < vpp; k++) {
            pts[k] = vertices[indices[i * vpp + k]];
        }
        return pts;
    }

    public IPrimitive getPrimitive(int i)
    {
        final Point3d[] p = getPrimPoints(i);
        // Any primtype above 2 is built as a Quad.
        switch (primtype) {
            case 0:
                return new Point(p[0]);
            case 1:
                return new LineSeg(p[0], p[1]);
            case 2:
                return new Triangle(p[0], p[1], p[2]);
            default:
                return new Quad(p[0], p[1], p[2], p[3]);
        }
    }

    public List<IPrimitive> getPrimitives()
    {
        final int n = indices.length / getNumVertsPerPrim();
        final List<IPrimitive> prims = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            prims.add(getPrimitive(i));
        }
        return prims;
    }

    @Override
    public AABox getBoundingBox(AABox bb)
    {
        // Only vertices that the indices reference widen the box, so unused vertices do not count.
        for (int ix : indices) {
            bb.add(vertices[ix]);
        }
        return bb;
    }

    @Override
    public int getNumPrims(int types)
    {
        // Maps primtype to the single type bit it provides, and gives the count only when that bit
        // is requested. A triangle mesh with 6 indices gives 2 for PRIM_FACE and 0 for PRIM_CURVE.
        final int bit = primtype >= 2 ? PRIM_FACE : (primtype == 1 ? PRIM_CURVE : PRIM_POINT);
        return (types & bit) != 0 ? indices.length / getNumVertsPerPrim() : 0;
    }

    @Override
    public boolean canExplode()
    {
        return true;
    }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> prims)
    {
        prims.addAll(getPrimitives());
        return prims;
    }

    @Override
    public boolean isShell()
    {
        // Only a mesh that testClosed finds CLOSED is a solid. Points, segments, a single face, or
        // any open or non-manifold edge make it a shell.
        return testClosed().v1 != ClosedTest.CLOSED;
    }

    @Override
    public boolean isAxisAlignedBlock(TransformInfo parentXform)
    {
        return false;
    }

    @Override
    public Mesh optimize(IPointOptimizer pool)
    {
        final Point3d[] verts = new Point3d[vertices.length];
        for (int i = 0; i < verts.length; i++) {
            verts[i] = pool.getExisting(vertices[i]);
        }
        // Always builds a new Mesh sharing the index array, even when every point comes back
        // unchanged.
        return new Mesh(verts, indices, primtype, flags);
    }

    @Override
    public IDOF getDOF()
    {
        return IDOF.FREE;
    }

    @Override
    public IDOF getRetainingDOF()
    {
        return IDOF.FREE;
    }

    @Override
    public Mesh transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) {
            return this;
        }
        // Indices, primtype and flags carry over unchanged; only the vertices are transformed.
        return new Mesh(Util3D.xform(ti.getMatrix(), vertices), indices, primtype, flags);
    }

    /** @return the mesh with the vertex order of each primitive reversed */
    public Mesh flipOrient()
    {
        final int vpp = getNumVertsPerPrim();
        final int[] ix = new int[indices.length];
        // Writes each run reversed into the copy, so triangle {0,1,2} becomes {2,1,0} and its
        // winding flips. Segments swap their ends, and points stay as they are.
        for (int i = 0; i < indices.length; i += vpp) {
            for (int k = 0; k < vpp; k++) {
                ix[i + k] = indices[i + vpp - 1 - k];
            }
        }
        return new Mesh(vertices, ix, primtype, flags);
    }

    /** @return the mesh without unused vertices */
    public Mesh fix()
    {
        // Renumbers vertices in the order they are first used. Indices {5,2,5} give vertices {v5,
        // v2} and indices {0,1,0}, and vertices never referenced are left out.
        final Map<Integer, Integer> remap = new HashMap<>();
        final List<Point3d> verts = new ArrayList<>();
        final int[] ix = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            final int old = indices[i];
            Integer nix = remap.get(old);
            if (nix == null) {
                nix = verts.size();
                remap.put(old, nix);
                verts.add(vertices[old]);
            }
            ix[i] = nix;
        }
        return new Mesh(verts.toArray(new Point3d[0]), ix, primtype, flags);
    }

    /**
     * Tests whether the faces close a volume: each edge, by point value, must be used by exactly
     * two faces.
     */
    public Pair<ClosedTest, Object> testClosed()
    {
        if (!isFaceType()) {
            return new Pair<>(ClosedTest.WRONG_TYPE, null);
        }
        final int vpp = getNumVertsPerPrim();
        // A mesh with no more indices than one primitive, including an empty one, is reported as
        // ONE_FACE.
        if (indices.length <= vpp) {
            return new Pair<>(ClosedTest.ONE_FACE, null);
        }
        final Map<List<Point3d>, Integer> edgeUses = new HashMap<>();
        for (int i = 0; i < indices.length; i += vpp) {
            for (int k = 0; k < vpp; k++) {
                final Point3d a = vertices[indices[i + k]];
                // The (k + 1) % vpp wrap closes each face, so a quad yields edges 0-1, 1-2, 2-3
                // and 3-0.
                final Point3d b = vertices[indices[i + (k + 1) % vpp]];
                // Ordering the ends by coordinate makes A-B and B-A the same key. List equality
                // compares the points by value, so coincident vertices stored twice still match.
                final List<Point3d> key = compare(a, b) <= 0 ? List.of(a, b) : List.of(b, a);
                edgeUses.merge(key, 1, Integer::sum);
            }
        }
        for (Map.Entry<List<Point3d>, Integer> e : edgeUses.entrySet()) {
            // The first edge found that is not used exactly twice decides the result. The map is a
            // HashMap, so which edge is reported is not fixed when several qualify.
            if (e.getValue() != 2) {
                final Point3d[] edge = {e.getKey().get(0), e.getKey().get(1)};
                return new Pair<>(e.getValue() < 2 ? ClosedTest.EDGE_OPEN : ClosedTest.EDGE_NONMANIFOLD, edge);
            }
        }
        return new Pair<>(ClosedTest.CLOSED, null);
    }

    private static int compare(Point3d a, Point3d b)
    {
        // Orders points lexicographically by x, then y, then z.
        int c = Double.compare(a.x, b.x);
        if (c == 0) {
            c = Double.compare(a.y, b.y);
        }
        return c != 0 ? c : Double.compare(a.z, b.z);
    }

    @Override
    public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelledException
    {
        final int n = indices.length / getNumVertsPerPrim();
        for (int i = 0; i < n; i++) {
            final Point3d[] p = getPrimPoints(i);
            if (isFaceType()) {
                // Each primitive is tested on its own, with i as its index. A quad is split into
                // triangles 0-1-2 and 0-2-3 of its own points.
                PickUtil.pickBoxTris(source, filter, region, isects,
                        new Mesh(p, primtype == 2 ? new int[] {0, 1, 2} : new int[] {0, 1, 2, 0, 2, 3}, (byte) 2), i);
            } else {
                PickUtil.pickBoxLines(source, filter, region, isects, p);
            }
        }
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
            Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
    {
        // Skips every primitive when PickUtil.outside reports the corners of the whole mesh's
        // bounding box outside the tester.
        if (PickUtil.outside(tester, getBoundingBox(new AABox()).getVerts())) {
            return;
        }
        final int n = indices.length / getNumVertsPerPrim();
        for (int i = 0; i < n; i++) {
            final Point3d[] p = getPrimPoints(i);
            if (isFaceType()) {
                final IPrimitive prim = getPrimitive(i);
                PickUtil.pickPointsTris(isects, filter, source, rayBegin, rayEnd, rayDirN, tester,
                        new Mesh(p, primtype == 2 ? new int[] {0, 1, 2} : new int[] {0, 1, 2, 0, 2, 3}, (byte) 2),
                        i, (IFace) prim);
                // Face outlines are picked as well as face interiors.
                PickUtil.pickFaceOutline(isects, filter, source, rayBegin, rayDirN, tester, (IFace) prim);
            } else {
                PickUtil.pickPointsLines(isects, filter, source, rayBegin, rayEnd, rayDirN, tester, p);
            }
        }
    }

    @Override
    public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
    {
        // Unlike the default in IPrimitive, each primitive is tested against its own bounds and
        // reported separately.
        for (IPrimitive prim : getPrimitives()) {
            final Containment c = test.test(prim.getBoundingBox(new AABox()));
            if (c != Containment.OUTSIDE) {
                result.mark(prim, c);
            }
        }
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result)
    {
        for (IPrimitive prim : getPrimitives()) {
            result.mark(prim, Containment.INSIDE);
        }
    }
}
