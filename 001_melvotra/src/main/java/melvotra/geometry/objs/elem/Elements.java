package melvotra.geometry.objs.elem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.TriConsumer;

/**
 * The element properties of geometry nodes, and helpers to build and transform them.
 */
public class Elements
{
    /** The winding of a primitive about its front. */
    public enum Orient
    {
        CCW,
        CW
    }

    /**
     * A per-primitive element property.
     *
     * @param <T> the element type
     */
    public static class ElemProp<T> extends IPropertySet.Prop<IElemSource<T>>
    {
        public final Class<T> type;

        public ElemProp(Object key, Class<T> type, IElemSource<T> defVal)
        {
            super(key, defVal);
            this.type = type;
        }

        @Override
        public String toString()
        {
            return "ElemProp[" + key + "]";
        }
    }

    /**
     * These shared instances are compared by identity below (o == CCW, n != NO_NORMAL), so a new
     * uniform source with the same value is not treated as one of them.
     */
    public static final IElemSource<Orient> CCW = new ElementUniform<>(Orient.CCW);
    public static final IElemSource<Orient> CW = new ElementUniform<>(Orient.CW);
    public static final IElemSource<Boolean> NO_CREASE = new ElementUniform<>(Boolean.FALSE);
    public static final IElemSource<Boolean> ALL_CREASE = new ElementUniform<>(Boolean.TRUE);
    public static final IElemSource<Vector3d> NO_NORMAL = new ElementUniform<>(null);
    public static final IElemSource<Point2d> NO_UV = new ElementUniform<>(null);

    public static final ElemProp<Orient> ORIENT = new ElemProp<>("orient", Orient.class, CCW);
    public static final ElemProp<Boolean> CREASE = new ElemProp<>("crease", Boolean.class, NO_CREASE);
    public static final ElemProp<Vector3d> NORMAL = new ElemProp<>("normal", Vector3d.class, NO_NORMAL);
    /** The texture coordinates, by uv set name. */
    public static final IPropertySet.Prop<Map<String, IElemSource<Point2d>>> UV =
            new IPropertySet.Prop<>("uv", Collections.emptyMap());

    /** The element properties other than UV. */
    public static final List<ElemProp<?>> FIXED =
            Collections.unmodifiableList(Arrays.asList(ORIENT, CREASE, NORMAL));

    /** Elements all at their defaults; not to be changed. */
    public static final IPropertySet NONE = new PropertySet() {
        static final long serialVersionUID = 1L;

        @Override
        @SuppressWarnings("rawtypes")
        public void set(Prop prop, Object val)
        {
            // NONE is shared by every node with default elements, so it must not change.
            throw new UnsupportedOperationException();
        }

        private Object readResolve()
        {
            // Gives back the one NONE after deserialization so that elements == NONE tests keep
            // working.
            return NONE;
        }
    };

    public static IPropertySet newElements()
    {
        return new PropertySet();
    }

    /**
     * @param values pairs of a uv set name and its texture coordinates, or of an element
     * property and its elements
     * @return new elements with the values
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static IPropertySet newElements(Object... values)
    {
        final PropertySet r = new PropertySet();
        final Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<>();
        // Values are read in pairs, and a trailing unpaired value is ignored.
        for (int i = 0; i + 1 < values.length; i += 2) {
            if (values[i] instanceof String) {
                uv.put((String) values[i], (IElemSource<Point2d>) values[i + 1]);
            } else {
                r.setIfNotDefault((IPropertySet.Prop) values[i], values[i + 1]);
            }
        }
        // UV is only set when at least one uv set was given.
        if (!uv.isEmpty()) {
            r.set(UV, uv);
        }
        return r;
    }

    /** @return a changeable copy */
    public static IPropertySet makeMutable(IPropertySet elements)
    {
        return copyOf(elements);
    }

    /** @return the elements of primitive primIx alone */
    public static IPropertySet getPrimElements(IPropertySet elements, int primIx)
    {
        return subset(elements, primIx, 1);
    }

    /**
     * Older files could hold the elements in a changeable set shared between nodes; this gives
     * each a finalized copy.
     */
    public static IPropertySet fixLegacy(IPropertySet elements)
    {
        // NONE stays the shared NONE; anything else becomes a fresh copy.
        return elements == NONE ? NONE : finalizeElements(copyOf(elements));
    }

    /** @return a changeable copy */
    public static IPropertySet copyOf(IPropertySet elements)
    {
        final PropertySet copy = new PropertySet();
        // A PropertySet is copied with all its keys. Any other set gives only the FIXED properties
        // and UV.
        if (elements instanceof PropertySet) {
            copy.set((PropertySet) elements);
        } else {
            copy.merge(elements, FIXED);
            copy.merge(elements, UV);
        }
        return copy;
    }

    /** @return the elements to keep on a node: NONE when all are defaults */
    public static IPropertySet finalizeElements(IPropertySet elements)
    {
        // A non-empty PropertySet with keys beyond the element properties is kept as is, since
        // returning NONE would drop them.
        if (elements instanceof PropertySet && !((PropertySet) elements).isEmpty()
                && !onlyElementProps((PropertySet) elements)) {
            return elements;
        }
        for (ElemProp<?> p : FIXED) {
            if (elements.isDefined(p) && !Objects.equals(elements.get(p), p.defVal)) {
                return elements;
            }
        }
        // An empty uv map counts as default.
        if (elements.isDefined(UV) && !elements.get(UV).isEmpty()) {
            return elements;
        }
        return NONE;
    }

    private static boolean onlyElementProps(PropertySet elements)
    {
        for (Object key : elements.getMap().keySet()) {
            if (!key.equals(UV.key) && FIXED.stream().noneMatch(p -> p.key.equals(key))) {
                return false;
            }
        }
        return true;
    }

    /** @return the elements of the count primitives from start */
    public static IPropertySet subset(IPropertySet elements, int start, int count)
    {
        // NONE gives NONE with no copying.
        if (elements == NONE) {
            return NONE;
        }
        final PropertySet r = new PropertySet();
        for (ElemProp<?> p : FIXED) {
            subsetProp(elements, r, p, start, count);
        }
        final Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<>();
        // Each uv set is cut separately, and an empty result falls back to the default.
        for (Map.Entry<String, IElemSource<Point2d>> e : elements.get(UV).entrySet()) {
            uv.put(e.getKey(), e.getValue().subset(start, count));
        }
        r.setIfNotDefault(UV, uv.isEmpty() ? UV.defVal : uv);
        return finalizeElements(r);
    }

    private static <T> void subsetProp(IPropertySet src, IPropertySet dst, ElemProp<T> p, int start,
            int count)
    {
        dst.setIfNotDefault(p, src.get(p).subset(start, count));
    }

    /**
     * @return the elements after the geometry is transformed: a mirroring transform flips the
     * orientations, and normals turn with the geometry
     */
    public static IPropertySet transform(IPropertySet elements, TransformInfo ti)
    {
        // NONE has no normals, so only a mirroring transform changes it: its default CCW
        // orientation must become CW.
        if (ti.isIdentity() || elements == NONE && !ti.hasNegativeScale()) {
            return elements;
        }
        final IPropertySet r = copyOf(elements);
        transformEq(r, ti);
        return finalizeElements(r);
    }

    public static void transformEq(IPropertySet elements, TransformInfo ti)
    {
        transformEq(elements, ti.getMatrix());
    }

    /** Transforms the elements in place. */
    public static void transformEq(IPropertySet elements, Matrix4d xform)
    {
        final Matrix3d m = new Matrix3d();
        xform.getRotationScale(m);
        // A negative determinant mirrors the geometry and reverses the winding. The shared CCW and
        // CW swap directly, and any other source is mapped element by element.
        if (m.determinant() < 0) {
            final IElemSource<Orient> o = elements.get(ORIENT);
            elements.setIfNotDefault(ORIENT, o == CCW ? CW : o == CW ? CCW : new MappedSource<>(o,
                    x -> x == Orient.CW ? Orient.CCW : Orient.CW));
        }
        final IElemSource<Vector3d> n = elements.get(NORMAL);
        if (n != NO_NORMAL) {
            // Normals take the inverse transpose of the 3x3 part so they stay perpendicular under
            // a non-uniform scale. Scaling x by 2 turns a normal along (1, 1, 0) into one along
            // (0.5, 1, 0), which is then renormalized.
            final Matrix3d it = new Matrix3d(m);
            it.invert();
            it.transpose();
            elements.setIfNotDefault(NORMAL, new MappedSource<>(n, v -> {
                // A missing normal stays missing.
                if (v == null) {
                    return null;
                }
                final Vector3d r = new Vector3d(v);
                it.transform(r);
                Util3D.safeNormalize(r, 0);
                return r;
            }));
        }
    }

    /**
     * @return the sources of nprims primitives, each replaced by replace (given the index and the
     * old source); old itself if nothing changed
     */
    @SuppressWarnings("unchecked")
    public static <T> IElemSource<T> replaceElements(int nprims, IElemSource<T> old,
            IElemSource<T> defVal, BiFunction<Integer, IElemSource<T>, IElemSource<T>> replace)
    {
        boolean changed = false;
        boolean allDef = true;
        final IElemSource<T>[] prims = new IElemSource[nprims];
        for (int i = 0; i < nprims; i++) {
            final IElemSource<T> o = old.getPrimSource(i);
            final IElemSource<T> n = replace.apply(i, o);
            // Change is detected by identity, so replace must return the given source itself to
            // mean unchanged.
            changed |= n != o;
            // When every primitive gets the default instance, the default is returned in place of
            // an array.
            allDef &= n == defVal;
            prims[i] = n;
        }
        if (!changed) {
            return old;
        }
        return allDef ? defVal : new ElementFlattened<>(prims);
    }

    /** @return the sources of count primitives from start, one array entry each */
    @SuppressWarnings("unchecked")
    public static <T> ElementFlattened<T> decompress(IElemSource<T> src, int start, int count,
            boolean mutable)
    {
        final IElemSource<T>[] prims = new IElemSource[count];
        for (int i = 0; i < count; i++) {
            prims[i] = src.getPrimSource(start + i);
        }
        return new ElementFlattened<>(prims);
    }

    /**
     * Splits the primitives into runs of polygons and of other primitives, and gives each run to
     * the consumer with its start index and whether it is all polygons.
     */
    @SuppressWarnings("unchecked")
    public static <P extends IPrimitive> void processPolys(List<P> prims,
            TriConsumer<List<P>, Integer, Boolean> consumer)
    {
        int start = 0;
        while (start < prims.size()) {
            final boolean poly = prims.get(start) instanceof IPolygon;
            int end = start;
            // Runs are maximal. For example, polygon, polygon, line, polygon gives runs starting
            // at 0, 2 and 3.
            while (end < prims.size() && (prims.get(end) instanceof IPolygon) == poly) {
                end++;
            }
            // Each run is copied, so the consumer gets a list that does not depend on prims.
            consumer.accept(new ArrayList<>(prims.subList(start, end)), start, poly);
            start = end;
        }
    }

    /**
     * Smooth vertex normals of a face mesh: each corner gets the mean normal of the faces at its
     * point whose normals are within creaseAngle (radians) of its own face's.
     */
    public static IElemSource<Vector3d> generateNormals(Mesh mesh, IElemSource<Orient> orients,
            double creaseAngle)
    {
        final int vpp = mesh.getNumVertsPerPrim();
        final int nprims = mesh.indices.length / vpp;
        final Vector3d[] faceN = new Vector3d[nprims];
        // Faces are grouped by point value, not vertex index, so corners at equal coordinates
        // share normals.
        final Map<Point3d, List<Integer>> facesAt = new HashMap<>();
        for (int i = 0; i < nprims; i++) {
            final Point3d[] p = mesh.getPrimPoints(i);
            final Vector3d n = Util3D.simplePolygonNormal(Arrays.asList(p), true);
            // Clockwise faces have their normals negated so all face normals point to the front.
            if (orients.getPrimElement(i) == Orient.CW) {
                n.negate();
            }
            faceN[i] = n;
            for (Point3d q : p) {
                facesAt.computeIfAbsent(q, k -> new ArrayList<>()).add(i);
            }
        }
        final double cosMax = Math.cos(creaseAngle);
        final Vector3d[] normals = new Vector3d[mesh.indices.length];
        for (int k = 0; k < mesh.indices.length; k++) {
            final int f = k / vpp;
            final Vector3d sum = new Vector3d();
            for (int g : facesAt.get(mesh.vertices[mesh.indices[k]])) {
                // A face always counts itself. The 1e-12 slack keeps faces at exactly the crease
                // angle: with creaseAngle PI/2, cosMax is 0 and faces at right angles are
                // included.
                if (faceN[g].dot(faceN[f]) >= cosMax - 1e-12) {
                    sum.add(faceN[g]);
                }
            }
            Util3D.safeNormalize(sum, 0);
            normals[k] = sum;
        }
        // One normal per index position, in index order.
        return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, normals, vpp);
    }

    /**
     * Marks as creased each edge of a face mesh between faces that do not continue one surface:
     * open edges, edges between faces of other properties, and edges where the faces turn.
     * The element of corner v of a face is the crease of its edge from v to v + 1.
     */
    public static IElemSource<Boolean> generateCreasesFromFacets(IGeom geom, IPropsSrc props,
            IElemSource<Orient> orients)
    {
        if (!(geom instanceof Mesh) || !((Mesh) geom).isFaceType()) {
            // Anything other than a face mesh is creased everywhere.
            return ALL_CREASE;
        }
        final Mesh mesh = (Mesh) geom;
        final int vpp = mesh.getNumVertsPerPrim();
        final int nprims = mesh.indices.length / vpp;
        final Map<List<Point3d>, List<Integer>> edgeFaces = new HashMap<>();
        final Vector3d[] faceN = new Vector3d[nprims];
        for (int i = 0; i < nprims; i++) {
            final Point3d[] p = mesh.getPrimPoints(i);
            faceN[i] = Util3D.simplePolygonNormal(Arrays.asList(p), true);
            for (int v = 0; v < vpp; v++) {
                // Edges are keyed without direction, so both faces of a shared edge collect under
                // one key.
                edgeFaces.computeIfAbsent(edgeKey(p[v], p[(v + 1) % vpp]), k -> new ArrayList<>()).add(i);
            }
        }
        final Boolean[] creases = new Boolean[mesh.indices.length];
        for (int i = 0; i < nprims; i++) {
            final Point3d[] p = mesh.getPrimPoints(i);
            for (int v = 0; v < vpp; v++) {
                final List<Integer> faces = edgeFaces.get(edgeKey(p[v], p[(v + 1) % vpp]));
                // An edge with one face, or with more than two, is always a crease.
                boolean crease = faces.size() != 2;
                if (!crease) {
                    final int j = faces.get(0) == i ? faces.get(1) : faces.get(0);
                    // Also a crease when the faces turn even slightly, have different props
                    // (compared by identity), or have different orientations.
                    crease = faceN[i].dot(faceN[j]) < 1 - 1e-9
                            || props != null && props.get(i) != props.get(j)
                            || orients.getPrimElement(i) != orients.getPrimElement(j);
                }
                creases[i * vpp + v] = crease;
            }
        }
        return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, creases, vpp);
    }

    /**
     * Makes the orientations of the faces of a mesh agree: faces joined by an edge must use it
     * in opposite directions. Each connected set of faces keeps the orientation of its first face.
     */
    public static IElemSource<Orient> fixFaceOrients(Mesh mesh, IElemSource<Orient> orients,
            IPropsSrc props)
    {
        final int vpp = mesh.getNumVertsPerPrim();
        final int nprims = mesh.indices.length / vpp;
        // directed edges (as stored) by their undirected key
        final Map<List<Point3d>, List<int[]>> uses = new HashMap<>();
        for (int i = 0; i < nprims; i++) {
            final Point3d[] p = mesh.getPrimPoints(i);
            for (int v = 0; v < vpp; v++) {
                final Point3d a = p[v];
                final Point3d b = p[(v + 1) % vpp];
                final List<Point3d> key = edgeKey(a, b);
                // The second entry is +1 when the face walks the edge in key order and -1
                // otherwise.
                uses.computeIfAbsent(key, k -> new ArrayList<>()).add(new int[] {i, key.get(0) == a ? 1 : -1});
            }
        }
        final Orient[] result = new Orient[nprims];
        boolean changed = false;
        // Each connected set is walked breadth first from its lowest-numbered unvisited face,
        // which keeps its given orientation.
        for (int start = 0; start < nprims; start++) {
            if (result[start] != null) {
                continue;
            }
            result[start] = orients.getPrimElement(start);
            final java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                final int f = queue.poll();
                final Point3d[] p = mesh.getPrimPoints(f);
                final int fs = result[f] == Orient.CW ? -1 : 1;
                for (int v = 0; v < vpp; v++) {
                    final List<int[]> es = uses.get(edgeKey(p[v], p[(v + 1) % vpp]));
                    // Only edges with exactly two uses connect faces.
                    if (es.size() != 2) {
                        continue;
                    }
                    final int[] mine = es.get(0)[0] == f ? es.get(0) : es.get(1);
                    final int[] other = es.get(0)[0] == f ? es.get(1) : es.get(0);
                    final int g = other[0];
                    // g == f when one face uses the same edge twice.
                    if (g == f || result[g] != null) {
                        continue;
                    }
                    // the neighbour's direction along the edge must be opposite to this face's
                    final boolean same = mine[1] == other[1];
                    final Orient want = same ? (fs > 0 ? Orient.CW : Orient.CCW) : (fs > 0 ? Orient.CCW : Orient.CW);
                    result[g] = want;
                    changed |= want != orients.getPrimElement(g);
                    queue.add(g);
                }
            }
        }
        if (!changed) {
            // With no change, the given source instance itself is returned.
            return orients;
        }
        return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM, result, vpp);
    }

    /**
     * Marks as creased each edge of a face mesh whose two faces have different normals at its
     * ends (or which has not exactly two faces). The element of corner v of a face is the crease
     * of its edge from v to v + 1.
     */
    public static IElemSource<Boolean> generateCreasesFromNormals(Mesh mesh, Object props,
            IElemSource<Vector3d> normals, IElemSource<Orient> orients)
    {
        final int vpp = mesh.getNumVertsPerPrim();
        final int nprims = mesh.indices.length / vpp;
        // Each use keeps its face and corner.
        final Map<List<Point3d>, List<int[]>> edgeFaces = new HashMap<>();
        for (int i = 0; i < nprims; i++) {
            final Point3d[] p = mesh.getPrimPoints(i);
            for (int v = 0; v < vpp; v++) {
                edgeFaces.computeIfAbsent(edgeKey(p[v], p[(v + 1) % vpp]), k -> new ArrayList<>()).add(new int[] {i, v});
            }
        }
        final Boolean[] creases = new Boolean[mesh.indices.length];
        for (int i = 0; i < nprims; i++) {
            final Point3d[] p = mesh.getPrimPoints(i);
            for (int v = 0; v < vpp; v++) {
                final List<int[]> fs = edgeFaces.get(edgeKey(p[v], p[(v + 1) % vpp]));
                boolean crease = fs.size() != 2;
                if (!crease) {
                    final int[] o = fs.get(0)[0] == i ? fs.get(1) : fs.get(0);
                    final Point3d[] q = mesh.getPrimPoints(o[0]);
                    // Both ends of the edge are checked; the matching corner of the other face is
                    // found by point equality.
                    for (int end = 0; end < 2 && !crease; end++) {
                        final Point3d pt = p[(v + end) % vpp];
                        final int qi = Arrays.asList(q).indexOf(pt);
                        final Vector3d n1 = normals.getPrimSource(i).getPrimElement((v + end) % vpp);
                        final Vector3d n2 = qi < 0 ? null : normals.getPrimSource(o[0]).getPrimElement(qi);
                        // A missing normal at either side, or normals more than 1e-6 apart, makes
                        // a crease.
                        crease = n1 == null || n2 == null || !n1.epsilonEquals(n2, 1e-6);
                    }
                }
                creases[i * vpp + v] = crease;
            }
        }
        return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, creases, vpp);
    }

    private static List<Point3d> edgeKey(Point3d a, Point3d b)
    {
        // Orders the two points by x, then y, then z, so (a, b) and (b, a) give the same key.
        final boolean less = a.x < b.x || a.x == b.x && (a.y < b.y || a.y == b.y && a.z <= b.z);
        return less ? Arrays.asList(a, b) : Arrays.asList(b, a);
    }

    /**
     * A source whose elements are those of another, mapped.
     */
    private static class MappedSource<T> implements IElemSource<T>
    {
        static final long serialVersionUID = 1L;

        /**
         * Serializable, so the function stored in a source is serialized along with it.
         */
        interface Fn<T> extends java.util.function.UnaryOperator<T>, java.io.Serializable {}

        private final IElemSource<T> d_base;
        private final Fn<T> d_fn;

        MappedSource(IElemSource<T> base, Fn<T> fn)
        {
            d_base = base;
            d_fn = fn;
        }

        @Override
        public T getPrimElement(int primIx)
        {
            return d_fn.apply(d_base.getPrimElement(primIx));
        }

        @Override
        public IElemSource<T> getPrimSource(int primIx)
        {
            // Each primitive's source gets the same mapping.
            return new MappedSource<>(d_base.getPrimSource(primIx), d_fn);
        }

        @Override
        public boolean isUniform()
        {
            // A mapped uniform source stays uniform, since every element maps through the same
            // function.
            return d_base.isUniform();
        }
    }
}
