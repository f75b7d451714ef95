/*
 * Converts primitives that an importer hands over one call at a time into display geometry:
 * flat-array polygons, face-list shells with optional uv, normal and crease data, row-by-column
 * grids, polylines, circles, circular and elliptical arcs, and bulge polylines. Every call reads
 * the current transform from the supplier at that moment, maps coordinates through it, and draws
 * points from a shared pool. Colour and material set through setCurrentColor and setCurrentMatl
 * are held as prop objects and stamped onto each geometry as it is added. Geometry with faces
 * collects in one builder and all other geometry in another. Polylines are held back so that lines
 * meeting end to start can be joined. finish must come last: it flushes the pending polyline,
 * merges both builders and optimizes the result.
 */
package melvotra.cad.in;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.geometry.objs.SolidGeom;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.elem.ElementMesh;
import melvotra.geometry.objs.elem.ElementPoly;
import melvotra.geometry.objs.elem.ElementUniform;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.geom.DisplayGeomBuilder;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.IPropertySet;
import melvotra.util.ListMap;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Class usable by importing instances to convert received geometry into standard form.
 */
public class GeomImportHelper
{
    private static final Point3d[] EMPTY_ARRAY = new Point3d[0];

    /**
     * Each unflattened point, uv and normal passes through this pool, so equal tuples share one
     * instance; finish also hands it to optimize.
     */
    private final IPointOptimizer d_pointPool;
    /**
     * Queried again on each primitive call, so a transform change between calls affects only the
     * primitives that follow it.
     */
    private final Supplier<ITransform> d_transformSrc;
    /**
     * When true, finish wraps the merged face geometry in a SolidGeom, provided any face geometry
     * exists.
     */
    private final boolean d_solid;
    /**
     * Gives, for an importer material id, a pair: the first value is kept as the import material
     * and the second is applied as the display material.
     */
    private final IntFunction<Pair<GeomImportSession.Material, IMaterial>> d_matMap;
    private final boolean d_autoCorrectInvertedNormals;
    private final boolean d_importNormals;
    private final boolean d_importCreases;
    /**
     * Held in radians; a value of zero or below stops MeshBuilder.finalizeGeom from generating
     * normals for meshes that came without any.
     */
    private final double d_creaseAngle;
    private final IPropertySet d_importProps;

    /**
     * Only changes the value textProc returns; text never becomes geometry.
     */
    public boolean ignoreText = false;

    private GeomImportSession.Material d_currentImportMat;
    /**
     * Each of these prop objects is replaced, never edited in place, whenever colour or material
     * changes, and is read again at the moment geometry is added.
     */
    private IPrimProps.Face d_currentFaceProps;
    private IPrimProps.Edge d_currentEdgeProps;
    private IPrimProps.Vertex d_currentVertexProps;
    private IPrimProps.GenericProps d_currentGenericProps;
    /**
     * Takes single polygons and whole shellProc results; its contents become the face part of
     * finish.
     */
    private final DisplayGeomBuilder d_faceBuilder;
    /**
     * Takes lines, polylines and shape geometry; it is finished separately from the face builder
     * and then merged with it.
     */
    private final DisplayGeomBuilder d_nonFaceBuilder;
    /**
     * Holds the most recent polyline until a following polylineOut call or finish shows that it
     * will not be extended.
     */
    private Point3d[] d_lastPolyline;

    /** Constructor with import properties settings. */
    public GeomImportHelper(
        Supplier<ITransform> transformSrc,
        IPointOptimizer pointPool,
        boolean solid,
        IntFunction<Pair<GeomImportSession.Material, IMaterial>> matMap,
        IPropertySet importProps)
    {
        d_pointPool = pointPool;
        d_transformSrc = transformSrc;
        d_solid = solid;
        d_matMap = matMap;
        d_importProps = importProps;

        // Settings are read once here, so later changes to importProps have no effect on them;
        // RENAME_ABANDONED_UV_TO is the exception, because shellProc reads it for each face.
        d_autoCorrectInvertedNormals = importProps.get(IGeomImportSession.AUTO_CORRECT_NORMALS);
        d_importNormals = importProps.get(IGeomImportSession.IMPORT_NORMALS);
        d_importCreases = importProps.get(IGeomImportSession.IMPORT_CREASES);
        // The crease angle is converted to radians before it is stored, which is the unit
        // MeshBuilder.finalizeGeom receives.
        d_creaseAngle = importProps.get(IGeomImportSession.CREASE_ANGLE).get(SI.RADIAN);
        d_faceBuilder = new DisplayGeomBuilder();
        d_nonFaceBuilder = new DisplayGeomBuilder();
        d_lastPolyline = null;
        d_currentImportMat = null;
        // Every prim kind starts out white with no material until the importer sets a colour or
        // material.
        d_currentFaceProps = new IPrimProps.Face(Color.WHITE, null, 0);
        d_currentEdgeProps = new IPrimProps.Edge(Color.WHITE, 1.0, IPrimProps.DEF_STIPPLE, 0);
        d_currentVertexProps = new IPrimProps.Vertex(Color.WHITE, 1.0);
        d_currentGenericProps = new IPrimProps.GenericProps(Color.WHITE, null, 1.0, 0xff, 1.0, 0);
    }

    /** Sets current prim color. */
    public void setCurrentColor(Color color)
    {
        // All four prop kinds are updated, so the next geometry picks up the colour whichever
        // builder and prop type it ends up with.
        d_currentFaceProps = setColor(d_currentFaceProps, color);
        d_currentEdgeProps = setColor(d_currentEdgeProps, color);
        d_currentVertexProps = setColor(d_currentVertexProps, color);
        d_currentGenericProps = setColor(d_currentGenericProps, color);
    }

    /**
     * Sets current prim materialId. Interacts with material mapping function passed in
     * constructor to set material used by face props.
     */
    public void setCurrentMatl(int matId)
    {
        // The id is mapped once; the import material is stored for faces, and only face and
        // generic props receive the display material, so edge and vertex props keep whatever
        // material they already had.
        Pair<GeomImportSession.Material, IMaterial> mat = d_matMap.apply(matId);
        d_currentImportMat = mat.v1;
        d_currentFaceProps = setMaterial(d_currentFaceProps, mat.v2);
        d_currentGenericProps = setMaterial(d_currentGenericProps, mat.v2);
    }

    /** Generic color-setting method for props. */
    private static <T extends IPrimProps> T setColor(T props, Color color)
    {
        // When the colour is unchanged, the same instance comes back, so repeated calls with one
        // colour create no new prop objects; the caller must store the returned value.
        if (!theUtil.equal(props.getColor(), color))
        {
            return (T)props.setColor(color);
        }
        else
        {
            return props;
        }
    }

    /** Generic material-setting method for props. */
    private static <T extends IPrimProps> T setMaterial(T props, IMaterial matl)
    {
        // Works like setColor: the instance is returned unchanged when the material already
        // matches, otherwise setMaterial's result replaces it.
        if (!theUtil.equal(props.getMaterial(), matl))
        {
            return (T)props.setMaterial(matl);
        }
        else
        {
            return props;
        }
    }

    /**
     * Unflattens 3-space vectors or points into appropriate tuples, applying current
     * transform and removing duplicates.
     */
    private <T extends Tuple3d> T[] unflatten3d(
        TransformInfo ti, double[] flatverts, Class<T> type)
    {
        Matrix4d mat = ti.getMatrix();

        // The array element type comes from the class argument at runtime, and there is one entry
        // for every three doubles, so an empty input such as missing normals gives an empty array.
        T[] verts = (T[])Array.newInstance(type, flatverts.length/3);
        for (int i=0; i<flatverts.length; i+=3)
        {
            int j = i / 3;

            T p;
            try
            {
                // The tuple class must have a no-argument constructor; if it does not, the assert
                // fails, or with assertions off a RuntimeException is thrown.
                p = type.getDeclaredConstructor().newInstance();
            }
            catch (Throwable e)
            {
                assert false;
                throw new RuntimeException(e);
            }

            p.x = flatverts[i];
            p.y = flatverts[i+1];
            p.z = flatverts[i+2];

            // Apply transform
            if (p instanceof Vector3d)
            {
                // In vecmath, Matrix4d.transform on a Vector3d ignores the translation column; the
                // vector is then normalized again so any scale in the matrix does not change its
                // length.
                Vector3d v = (Vector3d)p;
                mat.transform(v);
                Util3D.safeNormalize(v, 0.0);
            }
            else if (p instanceof Point3d)
            {
                // Points receive the full transform, translation included.
                mat.transform((Point3d)p);
            }

            // Reuse a pooled tuple if one matches.
            p = d_pointPool.getExisting(p);
            verts[j] = p;
        }
        return verts;
    }

    /**
     * Converts a flattened array of xy coordinates into array of Point2d, caching points
     * and using existing ones if they match.<p>NOTE - no transform is applied.
     */
    private Point2d[] unflatten2d(double[] flatverts)
    {
        // Uvs take no transform; they stay in the importer's texture space.
        return unflatten2d(flatverts, 0, flatverts.length);
    }
    private Point2d[] unflatten2d(double[] flatverts, int offset, int length)
    {
        // The length counts doubles, so length 6 gives three points read from flatverts[offset]
        // through flatverts[offset+5].
        Point2d[] verts = new Point2d[length/2];
        for (int i=0; i<length; i+=2)
        {
            int j = i / 2;

            int off = offset + i;
            Point2d p = new Point2d(flatverts[off], flatverts[off+1]);
            p = d_pointPool.getExisting(p);
            verts[j] = p;
        }
        return verts;
    }

    private static boolean isEmpty(IGeom geom)
    {
        return GeomUtil.isEmpty(geom);
    }

    /** Add plain geom to composite. */
    protected void addGeom(IGeom geom)
    {
        // Geometry added this way carries no element data, whatever its prim type.
        addGeom(geom, p -> Elements.NONE);
    }

    /**
     * Adds non-empty geom to the face or non-face builder, according to its prim type.
     */
    protected void addGeom(IGeom geom, Function<IPrimProps,IPropertySet> elements)
    {
        if (!isEmpty(geom))
        {
            // The total count under mask 7 is compared with the counts under masks 1, 2 and 4 to
            // pick the builder and the props.
            int numPrims = geom.getNumPrims(7);

            int numFaces = geom.getNumPrims(1);
            if (numFaces > 0)
            {
                // Face geometry is assumed to consist of nothing else; mixed geometry would trip
                // this assert and still go to the face builder.
                assert numFaces == numPrims;
                // The elements function receives the same face props that are stored with the
                // geometry, so material-dependent elements such as uv sets match the material that
                // is shown.
                d_faceBuilder.add(geom, new UniformProps(d_currentFaceProps),
                    elements.apply(d_currentFaceProps));
            }
            else
            {
                assert numFaces == 0;
                // If all prims are edges then we add to edge polylist.
                IPrimProps props;
                // When every prim counts under mask 2 the edge props are used, when every prim
                // counts under mask 4 the vertex props are used, and any mix falls back to the
                // generic props.
                if (numPrims == geom.getNumPrims(2))
                {
                    props = d_currentEdgeProps;
                }
                else if (numPrims == geom.getNumPrims(4))
                {
                    props = d_currentVertexProps;
                }
                else
                {
                    props = d_currentGenericProps;
                }
                // The elements function is not consulted for non-face geometry; it always gets
                // Elements.NONE.
                d_nonFaceBuilder.add(geom, new UniformProps(props), Elements.NONE);
            }
        }
    }

    private TransformInfo getTransformInfo()
    {
        return d_transformSrc.get().getInfo();
    }

    /**
     * Generate single polygon from verts, with uv data packed into the element
     * structure.
     */
    public void polygonOut(
        double[] flatverts, double[] texuv, double[] normal)
    {
        assert (flatverts.length % 3 == 0);
        assert (normal.length == 0 || normal.length == 3);

        // The transform is fetched once, so the vertices and the negative-scale test below see the
        // same matrix.
        TransformInfo ti = getTransformInfo();
        Point3d[] verts = unflatten3d(ti, flatverts, Point3d.class);
        // Without texture coordinates the uv array is empty, and elemFunc then adds no uv element.
        Point2d[] uvverts = texuv != null
            ? unflatten2d(texuv)
            : new Point2d[0];

        // Negative transforms complicate things.
        if (ti.hasNegativeScale())
        {
            // A mirroring transform flips the winding; reversing the vertices restores it so the
            // CCW orientation recorded below still holds, and the uvs are reversed in step so each
            // stays paired with its vertex.
            theUtil.reverse(verts);
            theUtil.reverse(uvverts);
        }

        IPolygon poly = PolyUtil.newPoly(verts);

        // addGeom evaluates this lazily with the current face props, so the material checked is
        // the one current at the time of this call.
        Function<IPrimProps, IPropertySet> elemFunc = p ->
        {
            IPropertySet elems = Elements.newElements();

            // Elements as importer provides them are always pure CCW.
            elems.setIfNotDefault(Elements.ORIENT, Elements.CCW);

            IMaterial mat = p.getMaterial();
            // Every uv set the material names gets the same uv source; with sets "a" and "b", both
            // keys map to one ElementPoly built from the supplied uvs.
            if (mat != null && uvverts.length > 0)
            {
                IElemSource<Point2d> uv = new ElementPoly<Point2d>(uvverts);
                Set<String> uvsets = mat.getAttributes().getUVSets();
                Map<String, IElemSource<Point2d>> uvs = new ListMap<>();
                for (String uvset : uvsets)
                {
                    uvs.put(uvset, uv);
                }
                elems.setIfNotDefault(Elements.UV, uvs);
            }
            return Elements.finalizeElements(elems);
        };

        addGeom(poly, elemFunc);
    }

    /**
     * Save a polyline from the supplied verts. We postpone creating these in case a
     * following polyline joins onto it.
     */
    public void polylineOut(double[] flatverts)
    {
        assert (6 <= flatverts.length);
        assert (flatverts.length % 3 == 0);

        // The transform is applied here, before the join test, so joined points are compared in
        // world coordinates through the pooled, equal instances.
        Point3d[] verts = unflatten3d(getTransformInfo(), flatverts, Point3d.class);

        // A new polyline is joined only when its first point equals the saved line's last point;
        // its points after the shared one are appended as given, not reversed.
        if (d_lastPolyline != null
            && d_lastPolyline[d_lastPolyline.length-1].equals(verts[0]))
        {
            // A saved polyline always has at least two points, because polylineOut requires six or
            // more coordinates.
            assert 2 <= d_lastPolyline.length;
            // this polyline joins to end of last one.
            Point3d[] temp = new Point3d[d_lastPolyline.length + verts.length - 1];
            // The shared point is copied only once: a 3-point saved line followed by a 4-point new
            // line gives a 6-point line.
            System.arraycopy(d_lastPolyline, 0, temp, 0, d_lastPolyline.length);
            System.arraycopy(verts, 1, temp, d_lastPolyline.length, verts.length - 1);
            d_lastPolyline = temp;
        }
        else if (d_lastPolyline != null)
        {
            // Finished a polyline.
            finishPolyline(d_lastPolyline);
            // The previous line is emitted before the new one replaces it, so the output order
            // follows the input order.
            d_lastPolyline = verts;
        }
        else
        {
            d_lastPolyline = verts;
        }
    }

    /** Add poly/line from completed verts. */
    private void finishPolyline(Point3d[] verts)
    {
        // A two-point run becomes a LineSeg and anything longer becomes a PolyLine; both go
        // through addGeom with the edge or generic props current at flush time.
        ICurve lineGeom = verts.length == 2
            ? new LineSeg(verts[0], verts[1])
            : new PolyLine(verts);
        addGeom(lineGeom);
    }

    /**
     * Material / face iteration support. Each call to next() gives the face props and
     * import material for the next polygon.
     */
    private class FacePropSrc
    {
        /**
         * Material ids for the faces of one shell, in face order; an empty array means the props
         * current when the shell began are used throughout.
         */
        private final int[] materials;
        /**
         * Position of the next id to use when there is more than one id.
         */
        private int d_ix;
        private GeomImportSession.Material d_imat;
        private IPrimProps.Face d_currProps;

        /** Constructor. */
        public FacePropSrc(int[] materials)
        {
            this.materials = materials;
            d_ix = 0;
            // A snapshot taken at construction, so setCurrentMatl calls made during a shell do not
            // change it.
            d_imat = d_currentImportMat;
            d_currProps = d_currentFaceProps;
        }

        /**
         * Called once per face, so a face dropped later as a sliver still uses up one id.
         */
        public Pair<IPrimProps.Face, GeomImportSession.Material> next()
        {
            Pair<GeomImportSession.Material, IMaterial> newMat;
            switch (materials.length)
            {
                case 0:
                    // With no ids, every face gets the constructor snapshot.
                    return new Pair<>(d_currProps, d_imat);
                case 1:
                    // With a single id, the same id is mapped again for every face.
                    newMat = d_matMap.apply(materials[0]);
                    break;
                default:
                    // With several ids they are used in order, one per face, so there must be at
                    // least as many ids as faces in the face list.
                    int ix = d_ix++;
                    newMat = d_matMap.apply(materials[ix]);
                    break;
            }
            d_imat = newMat.v1;
            // Chaining on the previous props lets setMaterial return the same instance when
            // consecutive faces share a material.
            d_currProps = setMaterial(d_currProps, newMat.v2);
            return new Pair<>(d_currProps, d_imat);
        }
    }

    /** Maps a face, face list and polygon vertex index to an element index. */
    private interface IElementIx
    {
        /**
         * The arguments are the face number, the position in the face list, and the running count
         * of vertex slots over all faces so far.
         */
        public int apply(int polyix, int flix, int pvix);
    }

    private static IElementIx getElementIxes(
        IImportSession.MeshElementMapping mapping, int[] indices)
    {
        // Builds the index rule for normals or creases; for any other mapping it returns null, and
        // shellProc then gathers none of that data.
        switch (mapping)
        {
            case ALL_SAME:
                // All vertex slots share element 0.
                return (pix, flix, pvix) -> 0;
            case PER_FACE:
                if (indices.length > 0)
                    return (polyix, flix, pvix) -> indices[polyix];
                else
                    return (polyix, flix, pvix) -> polyix;
            case PER_INDEX:
                // PER_INDEX picks by face-list position when an index array is given, otherwise by
                // the running vertex slot; for example, the second vertex of the second triangle
                // is slot 4.
                if (indices.length > 0)
                    return (polyix, flix, pvix) -> indices[flix];
                else
                    return (polyix, flix, pvix) -> pvix;
            default:
                return null;
        }
    }

    private static final Point2d s_emptyUV = new Point2d(0,0);
    private static List<Point2d> newUVSet(int count)
    {
        List<Point2d> uvs = new ArrayList<Point2d>(count);
        for (int m=0; m<count; ++m)
        {
            uvs.add(s_emptyUV);
        }
        return uvs;
    }

    /**
     * Generate a face with texture and normal data - includes decoding from faceList
     * format and converting to Mesh.
     */
    public void shellProc(
        IImportSession.FaceOrient faceOrient,
        double[] flatverts,
        int[] faceList,
        double[] flatUVs,
        String[] uvSetNames,
        int[] flatUVSets,
        IImportSession.MeshElementMapping normalMapping,
        double[] flatNormals,
        int[] normalFaceList,
        IImportSession.MeshElementMapping creaseMapping,
        boolean[] creases,
        int[] creaseFaceList,
        int[] materials)
    {
        // flatUVSets holds one block per uv set name, each as long as the face list, so uv indices
        // are addressed by face-list position.
        assert (flatverts.length % 3 == 0);
        assert (flatUVs.length % 2 == 0);
        assert (faceList != null);
        assert flatUVSets != null;
        assert flatUVSets.length == 0 || flatUVSets.length == uvSetNames.length*faceList.length;

        // Overrule any of this data in case of import setting.
        if (!d_importNormals)
        {
            normalMapping = IImportSession.MeshElementMapping.NONE;
        }
        if (!d_importCreases)
        {
            creaseMapping = IImportSession.MeshElementMapping.NONE;
        }

        TransformInfo ti = getTransformInfo();
        // Vertices are transformed and pooled once, then looked up by the indices in the face
        // list.
        Point3d[] verts = unflatten3d(ti, flatverts, Point3d.class);

        // Map uv set names to uv coordinate indexes.
        Map<String, int[]> uvSets = new ListMap<>();
        for (int m=0; m<uvSetNames.length; ++m)
        {
            String uvSetName = uvSetNames[m];
            // Block m covers positions m*L up to (m+1)*L, where L is the face-list length; with
            // two names and L of 9, the second block is flatUVSets[9..17].
            int[] uvSet = Arrays.copyOfRange(flatUVSets, m*faceList.length, (m+1)*faceList.length);
            // When a uv set name appears twice, only the first block is kept.
            uvSets.putIfAbsent(uvSetName, uvSet);
        }

        // Pre-parse other data
        Point2d[] uvVerts = flatUVs.length > 0 ? unflatten2d(flatUVs) : null;
        if (uvVerts == null)
        {
            flatUVSets = null; // can only be non-null when we have real uvs
        }
        // Normals pass through the same transform as the vertices, then are normalized; with no
        // normals this yields an empty array.
        Vector3d[] normalVerts = unflatten3d(ti, flatNormals, Vector3d.class);
        IElementIx normalIxes = getElementIxes(normalMapping, normalFaceList);
        IElementIx creaseIxes = getElementIxes(creaseMapping, creaseFaceList);

        // These lists gather one face at a time and are cleared after each face, whether or not
        // that face produced output.
        List<Point3d> facePts = new ArrayList<>();
        List<Integer> loopOffsets = new ArrayList<>();
        Map<String, List<Point2d>> tempUVSets = new LinkedHashMap<>();
        for (String uvSetName : uvSets.keySet())
        {
            tempUVSets.put(uvSetName, new ArrayList<>());
        }
        Map<String, List<Point2d>> faceUVSets = new LinkedHashMap<>();
        // Uv set names are cached per material instance, so each material's attributes are read
        // once per shell.
        Map<IMaterial, Set<String>> matUVSets = new IdentityHashMap<>();
        Function<IMaterial, Set<String>> getUVSet = m -> m.getAttributes().getUVSets();
        List<Vector3d> faceNormal = new ArrayList<>();
        List<Boolean> faceCrease = new ArrayList<>();
        // Triangles go to the builder with primitive type 2 and quads to the one with type 3; all
        // other polygons are kept separately as single geometry.
        MeshBuilder triBuilder = new MeshBuilder((byte) 2);
        MeshBuilder quadBuilder = new MeshBuilder((byte) 3);
        List<DisplayGeomBuilder.Rep> gpolyDisplays = new ArrayList<>();

        // Face property source. Switches between Material definitions if multiple are
        // present, else issues single set (ourself).
        FacePropSrc propSrc = new FacePropSrc(materials);

        // A mirroring transform reverses the importer's stated winding.
        boolean ccw = faceOrient == IImportSession.FaceOrient.CCW;
        if (ti.hasNegativeScale())
            ccw = !ccw;

        // Counts of faces with inverted normals and of non-degenerate faces.
        int inormCount = 0;
        // Counts faces with a non-zero polygon normal; compared with inormCount after the loop.
        int validCount = 0;

        // One count per face built, including faces later dropped as slivers, which keeps PER_FACE
        // lookups aligned with the face list.
        int iFace = 0;
        for (int i=0, polyix=0; i<faceList.length;)
        {
            // Each loop in the face list is a vertex count followed by that many vertex indices; a
            // face starts with a positive count, and a loop whose count is negative or zero adds
            // to the same face. For example, [4,0,1,2,3,-3,4,5,6] is one polygon with loops
            // starting at 0 and 4.
            int n = faceList[i++];
            // Only hole loops may find vertices already gathered, and their counts are negative.
            assert facePts.isEmpty() || n < 0;
            int nverts = Math.abs(n);

            // Records where this loop starts among the gathered points, for PolyUtil.newPoly.
            loopOffsets.add(facePts.size());

            for (int j=0; j<nverts; ++j, ++polyix)
            {
                // The face-list position of this vertex; uv, PER_INDEX normal and crease lookups
                // all use it.
                int flix = i+j;
                facePts.add(verts[faceList[flix]]);
                if (uvVerts != null)
                {
                    for (Map.Entry<String, int[]> entry : uvSets.entrySet())
                    {
                        int[] uvSet = entry.getValue();
                        // Each uv set looks up its own uv index at the same face-list position.
                        tempUVSets.get(entry.getKey()).add(uvVerts[uvSet[flix]]);
                    }
                }
                if (normalIxes != null)
                {
                    faceNormal.add(normalVerts[normalIxes.apply(iFace, flix, polyix)]);
                }
                if (creaseIxes != null)
                {
                    faceCrease.add(creases[creaseIxes.apply(iFace, flix, polyix)]);
                }
            }
            i += nverts;

            // When the next count is not positive, the next loop belongs to this face, so building
            // waits; at the end of the list the face is always built.
            if (faceList.length > i && 0 >= faceList[i])
            {
                continue;
            }

            // build face. Triangles and quads go to mesh builders, other polygons are
            // added directly.
            Point3d[] points = theUtil.toArray(facePts, Point3d.class);
            // The offsets mark the start of each loop, so a single-loop face has offsets [0].
            int[] offs = theUtil.toIntArray(loopOffsets);
            IPolygon poly = PolyUtil.newPoly(points, offs);
            // Props are taken before the sliver test, so material ids stay aligned with the faces
            // in the face list.
            Pair<IPrimProps.Face, GeomImportSession.Material> nextProps = propSrc.next();

            // Orientation detection. Detect sliver polygons and discard.
            Vector3d pnormal = poly.getNormal(ccw);
            // A zero-length normal marks a degenerate face; it is skipped, and its gathered data
            // is still cleared below.
            if (pnormal.lengthSquared() > 0.0)
            {
                ++validCount;

                // Massage UVs based on material information. Detects abandoned uvs and
                // fits the first available uv set to the material's uv sets.
                faceUVSets.clear();
                // The lists in faceUVSets are the same objects as in tempUVSets; the builders copy
                // their values before the lists are cleared at the end of the face.
                faceUVSets.putAll(tempUVSets);
                if (nextProps.v1.material != null && ! tempUVSets.isEmpty())
                {
                    boolean uvReplaced = false;
                    // The first uv set, in the order the names were given, serves as the source
                    // for any set the material wants but the face lacks.
                    Map.Entry<String,List<Point2d>> defaultUV = tempUVSets.entrySet().iterator().next();
                    Set<String> matuv = matUVSets.computeIfAbsent(nextProps.v1.material, getUVSet);
                    for (String uvset : matuv)
                    {
                        // Sets the material names but the face lacks are filled with the default
                        // list, and uvReplaced records whether any was added.
                        uvReplaced |= faceUVSets.putIfAbsent(uvset, defaultUV.getValue()) == null;
                    }
                    // If a face has only "map1" and the material wants "a" and "b", both are
                    // filled from "map1", and "map1" is dropped because the material does not name
                    // it.
                    if (uvReplaced && ! matuv.contains(defaultUV.getKey()))
                    {
                        faceUVSets.remove(defaultUV.getKey());
                    }
                    // A material with no uv sets gets the default list under the configured name,
                    // in place of its original name.
                    if (matuv.isEmpty() && d_importProps.get(IGeomImportSession.RENAME_ABANDONED_UV_TO) != null)
                    {
                        String defuvname = d_importProps.get(IGeomImportSession.RENAME_ABANDONED_UV_TO);
                        faceUVSets.remove(defaultUV.getKey());
                        faceUVSets.put(defuvname, defaultUV.getValue());
                    }
                }

                // A face counts as inverted when every normal has negative dot with the
                // polygon normal.
                if (d_autoCorrectInvertedNormals && ! faceNormal.isEmpty()
                    && faceNormal.stream().allMatch(v -> v.dot(pnormal) < 0.0))
                {
                    // A face is counted only when it has normals and every one of them points away
                    // from the polygon normal.
                    ++inormCount;
                }

                if (poly instanceof Triangle || poly instanceof Quad)
                {
                    MeshBuilder faceBuilder = poly instanceof Triangle
                        ? triBuilder
                        : quadBuilder;
                    // The builder stores value indices, so clearing the shared lists afterwards
                    // does not affect what it holds.
                    faceBuilder.addPrim(nextProps.v1, facePts, faceUVSets, faceNormal, faceCrease);
                }
                else
                {
                    IPropertySet elems = Elements.newElements();
                    // finalizePolyElems turns an empty list into the property default and a list
                    // of identical values into a uniform element.
                    elems.setIfNotDefault(Elements.NORMAL, finalizePolyElems(Elements.NORMAL, faceNormal));
                    elems.setIfNotDefault(Elements.CREASE, finalizePolyElems(Elements.CREASE, faceCrease));

                    // Elements are always pure CCW from this source.
                    elems.setIfNotDefault(Elements.ORIENT, Elements.CCW);

                    Map<String,IElemSource<Point2d>> uvs = new ListMap<>();
                    for (Map.Entry<String, List<Point2d>> entry : faceUVSets.entrySet())
                    {
                        // A face's uv list is gathered in the same order as its vertices, so each
                        // uv lines up with its vertex.
                        uvs.put(entry.getKey(), finalizePolyElems(Point2d.class, Elements.NO_UV, entry.getValue()));
                    }
                    elems.setIfNotDefault(Elements.UV, uvs);
                    elems = Elements.finalizeElements(elems);

                    // General polygons are held until the loop ends, because the final orientation
                    // is only known after every face has been counted.
                    gpolyDisplays.add(new DisplayGeomBuilder.Rep(poly, elems, new UniformProps(nextProps.v1)));
                }
            }

            // Resetting all per-face buffers gives the next face a fresh start, including after a
            // dropped sliver.
            facePts.clear();
            loopOffsets.clear();
            for (List<Point2d> uvSet : tempUVSets.values())
            {
                uvSet.clear();
            }
            faceNormal.clear();
            faceCrease.clear();
            ++iFace;
        }

        // When every valid face counted as inverted, the winding is flipped for the whole shell;
        // with auto-correction off inormCount stays 0, so this flips only when there are no valid
        // faces, and then nothing is output.
        if (inormCount == validCount)
            ccw = !ccw;

        DisplayGeomBuilder builder = new DisplayGeomBuilder();

        // First add pre-fixed geoms
        for (DisplayGeomBuilder.Rep dg : gpolyDisplays)
        {
            if (!ccw)
            {
                // The stored elements say CCW, so for a clockwise result they are copied, set to
                // CW and finalized again.
                IPropertySet elems = Elements.makeMutable(dg.elements);
                elems.setIfNotDefault(Elements.ORIENT, Elements.CW);
                elems = Elements.finalizeElements(elems);
                dg = new DisplayGeomBuilder.Rep(dg.geom, elems, dg.props);
            }
            builder.add(dg);
        }

        // Compute mesh geometry and add.
        if (!triBuilder.isEmpty())
        {
            // Each mesh builder receives the final orientation together with the crease angle and
            // auto-correct setting.
            DisplayGeomBuilder.Rep triGeom = triBuilder.finalizeGeom(ccw, d_creaseAngle, d_autoCorrectInvertedNormals);
            builder.add(triGeom);
        }
        if (!quadBuilder.isEmpty())
        {
            DisplayGeomBuilder.Rep quadGeom = quadBuilder.finalizeGeom(ccw, d_creaseAngle, d_autoCorrectInvertedNormals);
            builder.add(quadGeom);
        }

        // The whole shell is merged into a single rep, so the face builder receives it as one
        // entry.
        DisplayGeomBuilder.Rep dg = builder.finish();
        d_faceBuilder.add(dg);
    }

    private <ElemT> IElemSource<ElemT> finalizePolyElems(
        Elements.ElemProp<ElemT> prop, List<ElemT> elements)
    {
        // The property supplies both the element type and the default returned when there is no
        // data.
        return finalizePolyElems(prop.type, prop.defVal, elements);
    }

    private <ElemT> IElemSource<ElemT> finalizePolyElems(
        Class<ElemT> type, IElemSource<ElemT> defVal, List<ElemT> elements)
    {
        if (elements.isEmpty())
        {
            // No data yields the default, such as no normal or no uv.
            return defVal;
        }
        else if (elements.size() == 1)
        {
            return new ElementUniform<>(elements.get(0));
        }
        else if (isUniform(elements))
        {
            // For example, four equal normals on a pentagon become one uniform element instead of
            // a per-vertex array.
            return new ElementUniform<>(elements.get(0));
        }
        else
        {
            // Differing values keep one entry per polygon vertex, in vertex order.
            return new ElementPoly<>(theUtil.toArray(elements, type));
        }
    }

    private static <T> boolean isUniform(List<T> items)
    {
        // Values are compared with Objects.equals, so nulls are compared too.
        if (items.isEmpty())
        {
            return true;
        }
        T first = items.get(0);
        int count = items.size();
        for (int m=1; m<count; ++m)
        {
            if (! Objects.equals(first, items.get(m)))
            {
                return false;
            }
        }
        return true;
    }

    /** Generate a simple mesh based on rows & cols. */
    public void meshProc(
        IImportSession.FaceOrient faceOrient,
        int rows,
        int cols,
        double[] flatverts,
        boolean[] creases)
    {
        // Build good indices/elements.
        int[] indices = new int[(rows-1)*(cols-1)*5];
        // For a grid of r rows and c columns, indices holds (r-1)*(c-1) quads of five ints each: a
        // count of 4 followed by four vertex numbers.
        int ix = 0;
        for (int i=0; i<rows-1; ++i)
        {
            for (int j=0; j<cols-1; ++j)
            {
                // Vertices are numbered row by row; for 2 rows and 3 columns, cell (0,1) gives 4,
                // 1, 4, 5, 2.
                int n = i*cols+j;
                indices[ix++] = 4;
                indices[ix++] = n;
                indices[ix++] = n + cols;
                indices[ix++] = n + cols + 1;
                indices[ix++] = n + 1;
            }
        }

        // With no crease data, shellProc receives an empty crease set and no mapping.
        IImportSession.MeshElementMapping creaseMapping = IImportSession.MeshElementMapping.NONE;
        boolean[] creaseElements = new boolean[0];
        int[] creaseIxes = new int[0];

        if (creases.length > 0)
        {
            // The crease slots below hold 0 or 1, which select false or true from this array.
            creaseElements = new boolean[]
            {
                false,
                true
            };
            creaseMapping = IImportSession.MeshElementMapping.PER_INDEX;
            // Same length as indices, so each slot lines up with the face-list position shellProc
            // passes to PER_INDEX lookups.
            creaseIxes = new int[indices.length];

            ix = 0;
            for (int i=0; i<rows-1; ++i)
            {
                for (int j=0; j<cols-1; ++j)
                {
                    // The creases array lists the edges along each row first, (c-1) per row with m
                    // = row*(c-1) + segment, then the edges along each column, (r-1) per column
                    // starting at (c-1)*r.
                    int m = i*(cols-1)+j;
                    int n = (cols-1)*rows + j*(rows-1) + i;
                    // The slot at the count position is never read, because vertex lookups skip
                    // the counts.
                    creaseIxes[ix++] = 4;
                    // Each slot holds the crease of the edge leaving that vertex toward the next
                    // one; for 2 rows and 3 columns, cell (0,1) reads edges 5, 3, 6 and 1.
                    creaseIxes[ix++] = creases[n] ? 1 : 0;
                    creaseIxes[ix++] = creases[m+(cols-1)] ? 1 : 0;
                    creaseIxes[ix++] = creases[n+(rows-1)] ? 1 : 0;
                    creaseIxes[ix++] = creases[m] ? 1 : 0;
                }
            }
        }

        // The grid goes through shellProc with no uvs, normals or materials, so normals are
        // generated from the crease angle.
        shellProc(faceOrient, flatverts, indices,
            new double[0], new String[0], new int[0], IImportSession.MeshElementMapping.NONE, new double[0], new int[0],
            creaseMapping, creaseElements, creaseIxes, new int[0]);
    }

    /** Circle. */
    public boolean circleProc(double[] center, double radius, double[] normal, double[] extrusion)
    {
        // A false return tells the caller this circle was not taken; only circles with an all-zero
        // extrusion are accepted.
        if (!isNullExtrusion(extrusion))
        {
            return false;
        }

        // The circle is drawn at the origin of the plane through the origin with the given normal,
        // then moved to the centre by the local-to-world matrix.
        Matrix4d lwXform = getLWXform(center, null, new Plane3d(normal[0], normal[1],
            normal[2], 0.0));
        Shape circle = ShapeUtil.newCircle(radius);
        ShapeGeom geom = new ShapeGeom(circle, lwXform);
        addGeom(geom);
        return true;
    }

    /** Test if extrusion vector is 0,0,0. */
    private static boolean isNullExtrusion(double[] extrusion)
    {
        for (double ext : extrusion)
        {
            if (ext != 0.0)
                return false;
        }
        return true;
    }

    /** Flattened vert polyline with bulges; only flat, zero-width polylines are handled. */
    public boolean plineProc(
        double elevation,
        double[] verts2d,
        double[] bulges,
        double[] widths,
        int[] segTypes,
        double thickness,
        double[] normal,
        boolean isClosed,
        double[] planeXform,
        int segStart, int numSegs)
    {
        // Returning false leaves the polyline for the caller to handle; only polylines with zero
        // thickness and at least one vertex are taken, and only when segStart and numSegs are both
        // zero.
        if (thickness != 0 || verts2d.length == 0
            || segStart != 0 || numSegs != 0)
            return false;

        // skip anything with widths specified
        for (double width: widths) {
            if (width != 0)
                return false;
        }

        // Vertices are not pooled or transformed here; the whole path is placed by one matrix
        // further down.
        int numVerts = verts2d.length/2;
        Point2d[] verts = new Point2d[numVerts];

        for (int m=0; m<verts.length; ++m)
        {
            int offset = m*2;
            double x = verts2d[offset  ];
            double y = verts2d[offset+1];
            verts[m] = new Point2d(x, y);
        }

        // These must be parallel
        assert bulges.length == numVerts;
        // There are one bulge and one segment type per vertex.
        assert widths.length == 0 || widths.length/2 == numVerts;
        assert segTypes.length == numVerts;

        ShapeUtil.PolyLineBuilder builder = new ShapeUtil.PolyLineBuilder();
        for (int m=0; m<numVerts; ++m)
        {
            Point2d p1 = verts[m];

            // The path starts at the first vertex; each step then adds the segment from vertex m
            // to vertex m+1.
            if (m == 0)
            {
                builder.moveTo(p1);
            }

            // The wrap to index 0 supplies the closing segment from the last vertex.
            Point2d p2 = verts[(m+1)%numVerts];
            // The closing segment is added only for a closed polyline whose last vertex differs
            // from its first, so a repeated end point does not add a zero-length segment.
            if (m == numVerts-1 && (!isClosed || p1.equals(p2)))
                break;

            int type = segTypes[m];
            switch (type)
            {
                // Type 0 adds a straight segment; type 1 adds an arc controlled by the bulge; any
                // other type adds nothing for that step.
                case 0: // line
                    builder.lineTo(p2);
                    break;
                case 1: // arc
                    double bulge = bulges[m];
                    builder.bulgeTo(p2, bulge);
                    break;
            }
        }

        // produce curve and put on xy plane (or otherwise with optional extra xform).
        Path2D.Double path = builder.getPath();
        // The plane's offset is -elevation, so the path lies at the given elevation along the
        // normal.
        Plane3d plane = new Plane3d(normal[0], normal[1], normal[2], -elevation);
        // The matrices are applied in order: current transform, then the optional plane transform,
        // then the plane's local-to-world matrix, which the path coordinates meet first.
        Matrix4d lwXform = d_transformSrc.get().toMatrix(true);
        if (planeXform != null)
        {
            lwXform.mul(new Matrix4d(planeXform));
        }
        lwXform.mul(CadImporterUtil.getLocalToWorldXform(plane));

        addGeom(new ShapeGeom(path, lwXform));
        return true;
    }

    public void metafileProc(double[] origin, double[] u, double[] v)
    {
        // Prints the three vectors and adds no geometry.
        System.out.printf("Origin: %s%n", Arrays.toString(origin));
        System.out.printf("U: %s%n", Arrays.toString(u));
        System.out.printf("V: %s%n", Arrays.toString(v));
    }

    /**
     * Essential transformation to place local coordinates into world. Offset and extra
     * transform are optional and skipped if null.
     */
    private Matrix4d getLWXform(double[] offset, double[] extraXform, Plane3d plane)
    {
        // Turns the plane into its local-to-world matrix and then applies the shared composition.
        return getLWXform(offset, extraXform, CadImporterUtil.getLocalToWorldXform(plane));
    }

    private Matrix4d getLWXform(double[] offset, double[] extraXform, Matrix4d planeXform)
    {
        // Builds current transform times translation times extra transform times plane matrix, so
        // local shape coordinates meet the plane matrix first and the current transform last.
        Matrix4d xform = d_transformSrc.get().toMatrix(true);
        if (offset != null)
        {
            xform.mul(Util.translateMat(offset[0], offset[1], offset[2]));
        }
        if (extraXform != null)
        {
            xform.mul(new Matrix4d(extraXform));
        }
        xform.mul(planeXform);
        return xform;
    }

    /** Circular arc. */
    public boolean circularArcProc(
        double[] center,
        double radius,
        double[] normal,
        double[] startVector,
        double sweepAngle,
        int arcType,
        double[] extrusion)
    {
        // Only arc type 0 with an all-zero extrusion is taken; a false return leaves the arc to
        // the caller.
        if (arcType != 0 || !isNullExtrusion(extrusion))
        {
            return false;
        }

        Plane3d plane = new Plane3d(normal[0], normal[1], normal[2], 0.0);
        Matrix4d lpXform = CadImporterUtil.getLocalToWorldXform(plane);
        Matrix4d lwXform = getLWXform(center, null, lpXform);

        // Start and end angles are defined by the start vector, then the sweep.
        Vector3d xAxis = Util3D.xform(lpXform, GeomConstants.VEC3D_XPOS);
        // The start angle is measured from the plane's local x axis to startVector around the
        // plane normal, in the range 0 to 2π; a start vector along that axis gives 0, and a sweep
        // of π/2 then gives a quarter arc.
        double a1Rad = Util3D.angle0To2PI(xAxis, new Vector3d(startVector), plane.getNormal());
        double a2Rad = a1Rad + sweepAngle;
        // The arc is built around the local origin with the given radius; lwXform moves it to the
        // centre.
        Arc2D.Double arc = ShapeUtil.newCircularArc(0.0, 0.0, radius, a1Rad, a2Rad, true);
        ShapeGeom geom = new ShapeGeom(arc, lwXform);
        addGeom(geom);
        return true;
    }

    public boolean circularArcProc(
        double[] firstPoint,
        double[] secondPoint,
        double[] thirdpoint,
        int arcType,
        double[] extrusion)
    {
        // Prints a message and returns false, so the caller keeps this arc and nothing is added
        // here.
        System.out.println("circularArcProc() - simplifying");
        return false;
    }

    /** Elliptical arc. */
    public boolean ellipticalArcProc(
        double[] center,
        double[] majorAxis,
        double majorRadius,
        double[] minorAxis,
        double minorRadius,
        double[] normal,
        double startAngle,
        double endAngle,
        double[] endPointOverrides,
        int arcType,
        double[] extrusion)
    {
        // Arcs with end point overrides, a non-zero extrusion or an arc type other than 0 are
        // refused.
        if (arcType != 0 || ! isNullExtrusion(extrusion) || endPointOverrides.length > 0)
        {
            return false;
        }

        // The columns are the major axis, the minor axis and the normal, so local x maps along the
        // major axis, local y along the minor axis, and local z along the normal.
        Matrix4d pwXform = new Matrix4d(
            majorAxis[0], minorAxis[0], normal[0], 0.0,
            majorAxis[1], minorAxis[1], normal[1], 0.0,
            majorAxis[2], minorAxis[2], normal[2], 0.0,
            0.0, 0.0, 0.0, 1.0
        );

        Matrix4d lwXform = getLWXform(center, null, pwXform);
        // The shape gets both full axis lengths, twice each radius, with its centre at the local
        // origin.
        Arc2D.Double arc = ShapeUtil.newArc(0.0, 0.0, majorRadius*2.0, minorRadius*2.0, startAngle, endAngle, true);
        ShapeGeom geom = new ShapeGeom(arc, lwXform);
        addGeom(geom);
        return true;
    }

    public boolean textProc(
        double[] position,
        double[] direction,
        double[] upVector,
        String msg,
        boolean raw,
        int style,
        double[] extrusion)
    {
        // Text is never imported; reports it as handled only when ignoring text.
        if (ignoreText)
        {
            // The message is printed only when text is being ignored.
            System.out.println("textProc() - ignoring: " + msg);
        }
        // Returning ignoreText tells the caller the text counts as handled only in that mode.
        return ignoreText;
    }

    public DisplayGeomBuilder.Rep finish()
    {
        // The pending polyline must reach the non-face builder before that builder is finished
        // below.
        if (d_lastPolyline != null)
        {
            finishPolyline(d_lastPolyline);
        }

        DisplayGeomBuilder.Rep faceDG = d_faceBuilder.finish();
        // The test compares against the EMPTY_REP instance, so an empty face result is never
        // wrapped.
        if (d_solid && faceDG != DisplayGeomBuilder.EMPTY_REP)
        {
            faceDG = new DisplayGeomBuilder.Rep(new SolidGeom(faceDG.geom), faceDG.elements, faceDG.props);
        }
        DisplayGeomBuilder.Rep nonFaceDG = d_nonFaceBuilder.finish();

        // Face geometry comes first in the merged result, then non-face geometry.
        DisplayGeomBuilder.Rep dg = DisplayGeomBuilder.merge(Arrays.asList(faceDG, nonFaceDG));

        // Optimize geometry during import.
        IGeom finalGeom = dg.geom.optimize(d_pointPool);

        // Geometry that optimizes down to no prims is reported as EMPTY_REP.
        if (finalGeom.getNumPrims(7) == 0)
        {
            return DisplayGeomBuilder.EMPTY_REP;
        }
        else if (finalGeom == dg.geom)
        {
            // When optimize returns the same object, the merged rep is reused as it is; otherwise
            // a new rep pairs the optimized geometry with the original elements and props.
            return dg;
        }
        else
        {
            return new DisplayGeomBuilder.Rep(finalGeom, dg.elements, dg.props);
        }
    }

    private static int countPrims(Collection<? extends IGeom> geoms)
    {
        return new GeomGroup(geoms).getNumPrims(7);
    }

    /** Builds mesh geometry with element data. */
    private static class MeshBuilder
    {
        /**
         * Primitive type passed to Mesh for the vertex index list; it is also used for element
         * index lists that differ from the vertex indices.
         */
        private final byte d_primType;
        private final PropsBuilder d_props = new PropsBuilder();
        private final VertBuilder<Point3d> d_verts = new VertBuilder<>();
        private final Map<String, VertBuilder<Point2d>> d_uvs = new ListMap<>();
        private final VertBuilder<Vector3d> d_normals = new VertBuilder<>();
        private final VertBuilder<Boolean> d_creases = new VertBuilder<>();

        /** Member that builds vertex-specific data, prim ixes track to vertex positions. */
        private static class VertBuilder<T>
        {
            /**
             * Each distinct value's index is the order in which it was first added, so the key set
             * in iteration order forms the value array.
             */
            public final Map<T,Integer> verts = new LinkedHashMap<>();
            /**
             * Holds one value index per vertex slot over all prims added so far, in slot order.
             */
            public final List<Integer> prims = new ArrayList<>();

            @Override
            public boolean equals(Object obj)
            {
                // Two builders are equal when both their values and their slot indices match.
                return obj == this || obj instanceof VertBuilder
                    && verts.equals(((VertBuilder<?>)obj).verts)
                    && prims.equals(((VertBuilder<?>)obj).prims);
            }

            public void add(T p)
            {
                prims.add(indexOf(p));
            }

            public void add(List<T> points)
            {
                for (T p : points)
                {
                    add(p);
                }
            }

            public void add(List<T> points, int prePrimCount, T defVal)
            {
                // A face with no data of this kind adds nothing; the gap is filled later by
                // padding.
                if (points.isEmpty())
                    return;

                // Earlier slots that had no data are filled with the default first, so this face's
                // values line up with its vertices; for example, a first quad with no normals gets
                // four ZPOS normals before the second quad's normals are added.
                matchSize(prePrimCount, defVal);
                add(points);
            }

            private void matchSize(int count, T defVal)
            {
                // Apply default for any pre-existing prims.
                if (prims.size() < count)
                {
                    // The default value is added to the value map if it is missing, and all padded
                    // slots share its index.
                    int i = indexOf(defVal);
                    for (int m=prims.size(); m<count; ++m)
                    {
                        prims.add(i);
                    }
                }
            }

            /** Force data to match prim count. */
            public void finish(int desiredPrimCount, T defVal)
            {
                // A builder that never received data stays empty, and finishElem then returns the
                // property's default.
                if (prims.isEmpty())
                    return;

                matchSize(desiredPrimCount, defVal);
            }

            public boolean isEmpty()
            {
                return prims.isEmpty();
            }

            private Integer indexOf(T v)
            {
                // A value already present keeps its first index, so repeated values are stored
                // once.
                Integer result = verts.get(v);
                if (result == null)
                {
                    result = verts.size();
                    verts.put(v, result);
                }
                return result;
            }
        }

        public MeshBuilder(byte primType)
        {
            d_primType = primType;
        }

        /**
         * The uv value used for padding, at the origin.
         */
        private static final Point2d s_uv0 = new Point2d();

        public void addPrim(
            IPrimProps props,
            List<Point3d> points,
            Map<String, List<Point2d>> elemUVMap,
            List<Vector3d> normal,
            List<Boolean> crease)
        {
            // The slot count before this prim is added tells the element builders how many slots
            // to pad.
            int prePrimCount = d_verts.prims.size();
            assert ! points.isEmpty();
            d_verts.add(points);
            // Padding uses ZPOS for missing normals and TRUE for missing creases.
            d_normals.add(normal, prePrimCount, GeomConstants.VEC3D_ZPOS);
            d_creases.add(crease, prePrimCount, Boolean.TRUE);
            for (Map.Entry<String, List<Point2d>> entry : elemUVMap.entrySet())
            {
                VertBuilder<Point2d> builder = d_uvs.computeIfAbsent(entry.getKey(), prop -> new VertBuilder<>());
                builder.add(entry.getValue(), prePrimCount, s_uv0);
            }
            // One props entry is added per prim, in the same order as the prims.
            d_props.add(props);
        }

        /**
         * Adds vertices and props only; the element builders fill the gaps when finalizeGeom pads
         * them.
         */
        public void addPrim(IPrimProps props, Point3d... points)
        {
            for (Point3d p : points)
            {
                d_verts.add(p);
            }
            d_props.add(props);
        }

        public boolean isEmpty()
        {
            return d_verts.isEmpty();
        }

        public DisplayGeomBuilder.Rep finalizeGeom(boolean ccw, double creaseAngle, boolean fixOrients)
        {
            int desiredPCount = d_verts.prims.size();

            // Padding at the end covers prims added after the last one that carried data, so every
            // non-empty element builder has one index per vertex slot.
            d_normals.finish(desiredPCount, GeomConstants.VEC3D_ZPOS);
            d_creases.finish(desiredPCount, Boolean.TRUE);
            for (Map.Entry<String, VertBuilder<Point2d>> entry : d_uvs.entrySet())
            {
                entry.getValue().finish(desiredPCount, s_uv0);
            }

            Point3d[] points = theUtil.toArray(d_verts.verts.keySet(), Point3d.class);
            int[] prims = theUtil.toIntArray(d_verts.prims);

            // The mesh is built from the distinct points and their slot indices, then corrected;
            // element data is corrected to match below.
            Mesh mesh = new Mesh(points, prims, d_primType);
            final Mesh.Fixer corrections = mesh.getFixes();
            mesh = corrections.fix(mesh);

            // Build element sources, applying the mesh corrections to them.
            Map<String, IElemSource<Point2d>> uvSources = new ListMap<>();
            for (Map.Entry<String, VertBuilder<Point2d>> entry : d_uvs.entrySet())
            {
                Mesh m = mesh;
                VertBuilder<Point2d> vb = entry.getValue();
                // Uvs use a property with NO_UV as its default.
                IElemSource<Point2d> uv = finishElem(m, new Elements.ElemProp<>(0, Point2d.class, Elements.NO_UV),
                    vb.verts.keySet(), vb.prims, el -> corrections.fixVertElements(el)
                );
                uvSources.put(entry.getKey(), uv);
            }
            IElemSource<Vector3d> normals = finishElem(mesh, Elements.NORMAL, d_normals.verts.keySet(),
                d_normals.prims, el -> corrections.fixVertElements(el)
            );
            Function<ElementMesh<Boolean>, ElementMesh<Boolean>> creaseCorrector = el -> el;
            if (corrections.needsMeshCorrection() && ! d_creases.isEmpty())
            {
                // A false crease value is added if missing; it is read here before finishElem
                // takes the key set, so the value exists when edges added by the correction refer
                // to it.
                int nocreaseIx = d_creases.verts.computeIfAbsent(false, b -> d_creases.verts.size());
                // Edges that the mesh correction introduces get the no-crease value.
                creaseCorrector = el -> corrections.fixEdgeElements(el, i -> nocreaseIx);
            }
            IElemSource<Boolean> creases = finishElem(mesh, Elements.CREASE, d_creases.verts.keySet(),
                d_creases.prims, creaseCorrector);
            PropsBuilder props = d_props;
            // When the correction changes the prims, the props are rebuilt through it so that each
            // prim keeps the right props.
            if (corrections.needsPropFix())
            {
                PropsBuilder newBuilder = new PropsBuilder();
                corrections.fixProps(d_props.iterator(), newBuilder::add);
                props = newBuilder;
            }
            IPropsSrc propsSrc = props.finalizeProps();

            // Generate missing normals and creases, using the face orientation.
            IElemSource<Elements.Orient> faceOrients = ccw ? Elements.CCW : Elements.CW;
            // Normals are generated only when none were supplied and the crease angle is positive;
            // face orientations are corrected first when auto-correction is on.
            if (normals == Elements.NO_NORMAL && creaseAngle > 0.0)
            {
                if (fixOrients)
                {
                    faceOrients = Elements.fixFaceOrients(mesh, faceOrients, propsSrc);
                }
                normals = Elements.generateNormals(mesh, faceOrients, creaseAngle);
            }
            // Without supplied creases, creases are derived from normals; if none exist yet,
            // normals are generated for this purpose even when the crease angle is zero or below.
            if (d_creases.isEmpty())
            {
                IElemSource<Vector3d> creaseNormals = normals;
                if (creaseNormals == Elements.NO_NORMAL)
                {
                    creaseNormals = Elements.generateNormals(mesh, faceOrients, creaseAngle);
                }
                creases = Elements.generateCreasesFromNormals(mesh, props, creaseNormals, faceOrients);
            }

            IPropertySet elements = Elements.newElements();
            elements.setIfNotDefault(Elements.UV, uvSources);
            elements.setIfNotDefault(Elements.NORMAL, normals);
            elements.setIfNotDefault(Elements.CREASE, creases);
            elements.setIfNotDefault(Elements.ORIENT, faceOrients);
            elements = Elements.finalizeElements(elements);

            // A mesh with a single prim is returned as that primitive rather than as a mesh.
            int numPrims = mesh.getNumPrims(7);
            IGeom geom = mesh;
            if (numPrims == 0)
            {
                return DisplayGeomBuilder.EMPTY_REP;
            }
            else if (numPrims == 1)
            {
                geom = mesh.getPrimitive(0);
            }

            return new DisplayGeomBuilder.Rep(geom, elements, propsSrc);
        }

        private <ElemT> IElemSource<ElemT> finishElem(
            Mesh geomMesh,
            Elements.ElemProp<ElemT> prop,
            Collection<ElemT> elements,
            List<Integer> ixes,
            Function<ElementMesh<ElemT>, ElementMesh<ElemT>> fixer)
        {
            // Element data is used only when it has exactly one index per vertex slot; otherwise
            // it falls back to the default.
            if (d_verts.prims.size() == ixes.size())
            {
                // A single distinct value becomes a uniform element, whatever its slot indices.
                if (elements.size() == 1)
                {
                    return new ElementUniform<>(elements.iterator().next());
                }
                ElemT[] elems = theUtil.toArray(elements, prop.type);
                int[] elemPrims;
                byte primtype;
                // When the element indices equal the vertex indices, the corrected mesh indices
                // and prim type are used, which already reflect the correction, so no fixer is
                // applied.
                if (d_verts.prims.equals(ixes))
                {
                    elemPrims = geomMesh.indices;
                    primtype = geomMesh.primtype;
                }
                else
                {
                    elemPrims = theUtil.toIntArray(ixes);
                    primtype = d_primType;
                }
                ElementMesh<ElemT> elmesh = new ElementMesh<ElemT>(
                    ElementMesh.Mapping.PER_PRIM_VERTEX, elems, elemPrims,
                    Mesh.getNumVertsPerElement(primtype)
                );
                // Only index lists that differ from the vertex indices still need the mesh
                // correction applied.
                if (elemPrims != geomMesh.indices)
                {
                    elmesh = fixer.apply(elmesh);
                }
                // When there are exactly as many indices as values, the mesh is rebuilt through
                // the constructor that takes no index array.
                if (elmesh.indices.length == elmesh.elements.length)
                {
                    elmesh = new ElementMesh<>(elmesh.mapping, elmesh.elements, elmesh.vertsPerPrim);
                }
                // The result is optimized using the element type of the property.
                return elmesh.optimize(prop.type);
            }
            else if (!elements.isEmpty())
            {
                // Data that does not cover every slot is reported on standard error and replaced
                // by the default.
                System.err.println("GeomImportHelper.MeshBuilder missing element coordinates for some faces.");
            }
            return prop.defVal;
        }
    }
}
