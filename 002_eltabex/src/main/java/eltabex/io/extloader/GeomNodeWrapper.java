/*
 * Adapts a geometry node into the IPyroGeomNode form that external loaders read. It exposes the
 * node's local transform as a flat row-major array, wraps its children lazily, and turns
 * per-primitive element sources (UVs, orientation, normals, creases) into arrays with one row per
 * primitive. Element extraction runs through a chain of static getElements overloads. Each
 * overload narrows the request until the private one walks the primitives, the primitive
 * properties and the orientation sources in lockstep. The primitives are exploded and transformed
 * once per wrapper and then reused.
 */
package eltabex.io.extloader;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import teltaria.IPyroGeom;
import teltaria.IPyroGeomNode;
import teltaria.IPyroPrimProps;
import teltaria.PyroPoint2d;
import teltaria.PyroPoint3d;

import eltabex.domain.boundcond.surf.Surface;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.elem.ElementMesh;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.MappedIterator;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

public class GeomNodeWrapper implements IPyroGeomNode {
    private final DataStore d_store;
    private final IGeomNode d_node;
    /**
     * Filled by the first getCachedPrims call and never cleared, so every later extraction on this
     * wrapper sees the same primitive list.
     */
    private List<IPrimitive> d_cachedPrims;

    public GeomNodeWrapper(final DataStore store, final IGeomNode node) {
        d_store = store;
        d_node = node;
    }

    @Override
    public double[] getTransform() {
        // An identity transform returns the shared DataStore.IDENTITY_XFORM array rather than a
        // fresh copy, so callers must not modify the returned array.
        if (d_node.getLocalTransform().isIdentity()) {
            return DataStore.IDENTITY_XFORM;
        }
        double[] result = new double[16];
        Matrix4d xform = d_node.getLocalTransform().toMatrix(false);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                // Fills row by row: element (row, col) lands at row*4 + col, so the translation
                // column ends up at indexes 3, 7 and 11.
                result[row*4 + col] = xform.getElement(row, col);
            }
        }
        return result;
    }

    @Override
    public IPyroGeom getGeom() {
        return d_store.getGeom(d_node.getLocalGeom());
    }

    @Override
    public <T> T[][] getElements(final double[] parentXform, final Elem<T> elem, final List<IPyroPrimProps> props) {
        IGeomNode fnode = d_node;
        // new Matrix4d(double[]) reads the first 16 values of parentXform in row-major order,
        // matching the layout getTransform produces.
        List<IPrimitive> prims = getCachedPrims(new MatrixXform(new Matrix4d(parentXform)));
        return getElements(d_store, fnode, prims, elem, getPropIterator(props));
    }

    public static enum Mapping {
        FACE_VERT, PRIM;
    }

    /**
     * The iterator is lazy: each next() converts one loader-side props object to its native form
     * through the store, on demand.
     */
    private Iterator<IPrimProps> getPropIterator(final List<IPyroPrimProps> props) {
        return new MappedIterator<IPyroPrimProps, IPrimProps>(
                props.iterator(),
                p -> d_store.getNativeProps(p));
    }

    /**
     * Get the primitives for this geometry element, transformed by the
     * parent transform concatenated with the local transform.
     *
     * The result is computed on the first call and cached afterwards.
     */
    protected List<IPrimitive> getCachedPrims(final ITransform parentXform) {
        // Only the parentXform of the first call is used; later calls return the cached list
        // whatever transform they pass.
        if (d_cachedPrims == null) {
            TransformInfo ti = parentXform.concatenate(d_node.getLocalTransform()).getInfo();
            // Explodes the local geometry into its primitives, then transforms each by the
            // concatenated parent and local transform, so the list order is the primitive index
            // used by every element source.
            d_cachedPrims = GeomUtil.explode(d_node.getLocalGeom(), IPrimitive.class);
            d_cachedPrims = new ArrayList<>(
                    theUtil.map(d_cachedPrims, g -> g.transform(ti, 0)));
        }
        return d_cachedPrims;
    }

    @Override
    public Map<String, PyroPoint2d[][]> getUVElements(final double[] parentXform, final List<IPyroPrimProps> props) {
        // One output entry is made per named UV set. Sets are not chosen by material here, unlike
        // the UV branch of the static dispatcher.
        Map<String, IElemSource<Point2d>> uvsets = d_node.getLocalElements().get(Elements.UV);
        if (uvsets.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, PyroPoint2d[][]> result = new HashMap<>();

        List<IPrimitive> prims = getCachedPrims(new MatrixXform(new Matrix4d(parentXform)));
        for (Map.Entry<String, IElemSource<Point2d>> entry : uvsets.entrySet()) {
            IElemSource<Point2d> uvset = entry.getValue();

            // A fresh map per UV set, so equal UV points within a set share one PyroPoint2d
            // instance but are not shared across sets.
            Map<Point2d, PyroPoint2d> map = new HashMap<>();
            Function<Point2d, PyroPoint2d> maker = p -> new PyroPoint2d(p.x, p.y);

            PyroPoint2d[][] uvsetElems = getElements(d_store,
                    d_node, prims,
                    PyroPoint2d.class,
                    getPropIterator(props),
                    Point2d.class,
                    (i, p) -> uvset.getPrimSource(i),
                    uv -> map.computeIfAbsent(uv, maker),
                    Mapping.FACE_VERT,
                    p -> { Surface surf = (Surface) p.getMaterial(); return surf != null && surf.getAppearance() != null; });
            result.put(entry.getKey(), uvsetElems);
        }

        return result;
    }



    @SuppressWarnings("unchecked")
    public static <T, NT> T[][] getElements(final DataStore store, final IGeomNode fnode,
                                            final List<IPrimitive> prims,
                                            final Elem<T> elem, final Iterator<IPrimProps> props) {
        // Dispatches on the requested element kind. An unrecognised kind yields an empty 0x0 array
        // of elem.type instead of failing.
        if (elem.equals(UV)) {
            Map<Point2d, PyroPoint2d> map = new HashMap<>();
            Function<Point2d, PyroPoint2d> maker = p -> new PyroPoint2d(p.x, p.y);
            Map<String, IElemSource<Point2d>> uvs = fnode.getLocalElements().get(Elements.UV);
            return (T[][]) getElements(store,
                    fnode, prims,
                    PyroPoint2d.class,
                    props,
                    Point2d.class,
                    (i, p) -> {
                        // use the uv set of the material's diffuse texture
                        Texture diffTex = (p.getMaterial() != null) ? p.getMaterial().getAttributes().getTexture(MatChannel.DIFFUSE) : null;
                        if (diffTex != null) {
                            IElemSource<Point2d> puv = uvs.get(diffTex.uvSet);
                            if (puv == null) {
                                // When the diffuse texture names a UV set the node lacks, this
                                // fixed set name is tried next; if that is also absent the
                                // primitive gets no UVs.
                                puv = uvs.get("teciuv0x193fa");
                                if (puv == null) {
                                    return Elements.NO_UV;
                                }
                            }
                            return puv.getPrimSource(i);
                        } else {
                            return Elements.NO_UV;
                        }
                    },
                    uv -> map.computeIfAbsent(uv, maker),
                    Mapping.FACE_VERT,
                    p -> { Surface surf = (Surface) p.getMaterial(); return surf != null && surf.getAppearance() != null; });
        } else if (elem.equals(CCW)) {
            // Orientation is one value per primitive. PRIM mapping repeats it across every vertex,
            // e.g. a CCW triangle gives [TRUE, TRUE, TRUE].
            return getElements(store,
                    fnode, prims, elem, props,
                    Elements.ORIENT,
                    o -> (T) ((o == Elements.Orient.CCW) ? Boolean.TRUE : Boolean.FALSE),
                    Mapping.PRIM, Predicates.alwaysTrue());
        } else if (elem.equals(NORMAL)) {
            // Deduplicates normals so identical Vector3d values map to a single PyroPoint3d
            // instance within this call.
            Map<Vector3d, PyroPoint3d> map = new HashMap<>();
            Function<Vector3d, PyroPoint3d> maker = p -> new PyroPoint3d(p.x, p.y, p.z);
            return getElements(store,
                    fnode, prims, elem, props,
                    Elements.NORMAL,
                    n -> (T) map.computeIfAbsent(n, maker),
                    Mapping.FACE_VERT, Predicates.alwaysTrue());
        } else if (elem.equals(CREASE)) {
            return getElements(store,
                    fnode, prims, elem, props,
                    Elements.CREASE,
                    c -> (T) c,
                    Mapping.FACE_VERT, Predicates.alwaysTrue());
        } else {
            return (T[][]) Array.newInstance(elem.type, 0, 0);
        }
    }


    public static <T, NT> T[][] getElements(final DataStore store,
                                            final IGeomNode fnode,
                                            final List<IPrimitive> prims,
                                            final Elem<T> elem,
                                            final Iterator<IPrimProps> props,
                                            final Elements.ElemProp<NT> nelem,
                                            final Function<NT, T> convert,
                                            final Mapping mapping,
                                            final Predicate<IPrimProps> requiresElems) {
        // Resolves the node's element source once; the lambda then ignores the props and selects
        // each primitive's source by its index alone.
        IElemSource<NT> elems = fnode.getElements(nelem);
        return getElements(store,
                fnode, prims, elem.type, props,
                nelem.type, (i, p) -> elems.getPrimSource(i), convert,
                mapping, requiresElems);
    }

    @SuppressWarnings("unchecked")
    private static <T, NT> T[][] getElements(final DataStore store,
            final IGeomNode fnode,
            final List<IPrimitive> prims,
            final Class<T> ttype, final Iterator<IPrimProps> props,
            final Class<NT> nttype, final BiFunction<Integer, IPrimProps, IElemSource<NT>> elems,
            final Function<NT, T> convert, final Mapping mapping, final Predicate<IPrimProps> requiresElems) {

        // Reads orientation from the local elements of fnode. It is consumed one source per
        // primitive in parallel with props, so both iterators must yield at least prims.size()
        // entries.
        Iterator<IElemSource<Elements.Orient>> orientit = fnode.getLocalElements().get(
                Elements.ORIENT).getPrimIterator();
        Iterator<IPrimProps> propIt = props;

        // The outer length always equals prims.size(); rows start empty and are each replaced by
        // either an array or null.
        T[][] uvPrims = (T[][]) Array.newInstance(ttype, prims.size(), 0);
        for (int m = 0; m < prims.size(); m++) {
            IPrimitive prim = prims.get(m);
            // props and orientation are advanced before the skip test, so a skipped primitive
            // still consumes its entries and the next primitive stays aligned with its own.
            IPrimProps nprops = propIt.next();
            IElemSource<NT> uvprim = elems.apply(m, nprops);
            IElemSource<Elements.Orient> oprim = orientit.next();
            // Non-polygon primitives and those rejected by requiresElems get a null row, not an
            // empty one.
            if (!(prim instanceof IPolygon)
                    || !requiresElems.test(nprops)) {
                uvPrims[m] = null;
                continue;
            }
            IPolygon poly = (IPolygon) prim;
            int numVerts = PolyUtil.getNumVerts(poly);

            // no elements of the kind (for the normals as for the uvs): a null row
            if (uvprim == Elements.NO_UV || uvprim == Elements.NO_NORMAL) {
                uvPrims[m] = null;
            } else {
                // Generates elements for this one polygon in isolation, sized to its vertex count,
                // so the mesh queries below always use primitive 0.
                ElementMesh<NT> uvmesh = uvprim.generate(
                        nttype,
                        Collections.singletonList(poly),
                        oprim, new UniformProps(nprops),
                        numVerts, false);
                switch (mapping) {
                case PRIM: {
                    T[] faceUV = (T[]) Array.newInstance(ttype, numVerts);
                    T item = convert.apply(uvmesh.getPrimElement(0));
                    Arrays.fill(faceUV, item);
                    uvPrims[m] = faceUV;
                    break;
                }
                case FACE_VERT: {
                    // FACE_VERT converts each vertex element in order, giving a row of numVerts
                    // converted values.
                    T[] faceUV = (T[]) Array.newInstance(ttype, numVerts);
                    for (int n = 0; n < numVerts; n++) {
                        NT uv = uvmesh.getPrimVertElement(0, n);
                        faceUV[n] = convert.apply(uv);
                    }
                    uvPrims[m] = faceUV;
                    break;
                }
                }
            }
        }
        return uvPrims;
    }

    @Override
    public IPyroGeomNode[] getChildren() {
        Collection< ? extends IGeomNode> children = d_node.getChildren();
        IPyroGeomNode[] result = new IPyroGeomNode[children.size()];
        int ix = 0;
        for (IGeomNode node : children) {
            result[ix++] = new GeomNodeWrapper(d_store, node);
        }
        return result;
    }
}
