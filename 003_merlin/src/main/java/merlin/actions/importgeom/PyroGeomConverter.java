package merlin.actions.importgeom;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.material.Material;
import merlin.data.material.MaterialCache;
import merlin.data.material.TexMappers;

import org.jscience.physics.units.SI;

import teltaria.IPyroDataStore;
import teltaria.IPyroGeom;
import teltaria.IPyroGeomNode;
import teltaria.IPyroGeomSrc;
import teltaria.IPyroPrimProps;
import teltaria.IPyroSurface;
import teltaria.PyroPoint2d;
import teltaria.PyroPoint3d;
import teltaria.PyroTexture;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Triangulation;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.elem.ElementBuilder;
import melvotra.geometry.objs.elem.ElementMesh;
import melvotra.geometry.objs.elem.ElementPoly;
import melvotra.geometry.objs.elem.ElementUniform;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.ElementsBuilder;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.image.HashableImage;
import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.image.ImageManager;
import melvotra.io.FileSystem;
import melvotra.io.streamsrc.ByteArrayStreamSrc;
import melvotra.io.streamsrc.DecryptStreamSrc;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.geom.Texture;
import melvotra.scene3d.geom.UniformProps;
import melvotra.units.UnitDouble;
import melvotra.util.HashPool;
import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;
import melvotra.util.ListMap;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Converts {@link IPyroGeom} instances into {@link IGeom} instances and
 * similar. The constructor is passed the {@link IPyroDataStore},
 * the getX() methods can then be called an arbitrary number of times. This
 * caches the converted geometry to discourage multiple conversions.
 */
public class PyroGeomConverter {
    private static final String OPEN_NAME = "OPEN";

    private final Map<IPyroSurface, Material> d_matMap;
    private final Map<PyroPoint3d, Point3d> d_pointMap = new IdentityHashMap();
    private final Map<IPyroGeom, Pair<IGeom, List<Pair<IGeom, /*numPrims*/Integer>>>> d_geomMap = new IdentityHashMap();
    private final HashPool<Vector3d> d_normalPool;
    private final HashPool<Point2d> d_uvPool;
    private final HashPool<IPrimProps> d_propsPool = new HashPool();
    private final Map<Matrix4d, ITransform> d_transformPool = new HashMap();
    private final Collection<IPyroGeomSrc> d_geomObjs;
    private final IPyroDataStore d_data;

    private static final IElemSource<Point2d> s_defUVMapper =
        (IElemSource<Point2d>)TexMappers.newPlanarCoordMapper(new Point3d());
    private static IPropsSrc s_defProps = new UniformProps(new IPrimProps.GenericProps(Color.WHITE, null, 1, IPrimProps.DEF_STIPPLE, 1, 0));

    /**
     * Constructs a new converter, that converts each element in {@code data}.
     *
     * @param ioptions the import options
     * @param data the data to convert
     */
    public PyroGeomConverter(IPropertySet ioptions, IPyroDataStore data) {
        // The identity matrix is seeded so untransformed nodes share the one identity transform.
        d_transformPool.put(GeomConstants.IDENTITY4d, TransformUtil.IDENTITY);
        d_normalPool = new HashPool<Vector3d>();
        d_uvPool = new HashPool<Point2d>();

        d_data = data;

        MaterialCache matCache = ioptions.get(ImportOptions.MAT_CACHE).get();
        d_matMap = convertMaterials(matCache, data.getSurfaces());

        d_geomObjs = data.getGeomObjs();
    }

    /**
     * Returns all the different types of materials converted by this.
     *
     * @return all the different types of materials converted by this
     */
    public Collection<Material> getMaterials() {
        return d_matMap.values();
    }

    /**
     * Returns the natural point from the PyroPlume point. Caches
     * repeated results.
     *
     * @param pp the pyro point
     * @return the corresponding natural point
     */
    private Point3d getPoint(PyroPoint3d pp) {
        Point3d p = d_pointMap.get(pp);
        if(p == null) {
            p = convert(pp);
            d_pointMap.put(pp, p);
        }
        return p;
    }

    /**
     * Returns the natural points from the PyroPlume points. Caches
     * repeated results.
     *
     * @param ppoints an array of pyro points
     * @return the corresponding natural points
     */
    private Point3d[] getPoints(PyroPoint3d[] ppoints) {
        Point3d[] points = new Point3d[ppoints.length];
        for(int m=0; m<points.length; m++) {
            points[m] = getPoint(ppoints[m]);
        }
        return points;
    }

    /**
     * Returns the natural axis-aligned bounding box from the PyroPlume AABB.
     *
     * @param pgeom the pyro geom
     * @return the axis-aligned bounding box
     */
    private static AABox getBounds(IPyroGeom pgeom) {
        PyroPoint3d[] corners = pgeom.getBoundingBox();
        return new AABox(convert(corners[0]), convert(corners[1]));
    }

    /**
     * Returns the natural point from the PyroPlume point.
     *
     * @param pp the pyro point
     * @return the corresponding natural point
     */
    private static Point3d convert(PyroPoint3d pp) {
        return new Point3d(pp.x, pp.y, pp.z);
    }

    /**
     * Returns the pyro geometry types that are supported.
     *
     * @return the supported pyro geometry types
     */
    public static int[] getSupportedPyroGeomTypes() {
        return new int[] { 4, 1, 3, 7, 5, 6 };
    }

    /**
     * Converts the grids into geometry objects, subtracted by the vents
     * (if any).
     *
     * @return the converted grid groups
     */
    public List<ICompElement> convertGrids() {
        List<IPyroGeomSrc> vents = getVents();
        List<IPyroGeomSrc> grids = getGrids();

        // remap as only boxes supported right now
        ArrayList<AABox> gridBBs = new ArrayList(grids.size());
        for(IPyroGeomSrc grid : grids) {
            IPyroGeomNode node = grid.getGeomRoot();
            // Grids must be single boxes with no children, because only their two corners are
            // read.
            assert(node.getChildren().length == 0 && node.getGeom().getType() == 4);
            IPyroGeom geom = node.getGeom();
            PyroPoint3d[] corners = geom.getCorners();
            gridBBs.add(new AABox(getPoint(corners[0]), getPoint(corners[1])));
        }

        // Initialize grid polygon faces
        Model mergedGrids = PyroUtil.mergeGrids(gridBBs);
        // Vents must be cut out of the merged grids before the faces are read per grid.
        subtractGridVents(mergedGrids, vents);

        List<ICompElement> result = new ArrayList(grids.size());

        // convert results into NMT mesh objects
        for (int m=0; m<gridBBs.size(); m++) {
            // Faces are looked up by the grid's index in gridBBs, which matches its index in
            // grids.
            List<Face> faces = PyroUtil.getGridFaces(mergedGrids, m);
            if(!faces.isEmpty()) {
                IPyroGeomSrc grid = grids.get(m);

                GeomComposite<ImportedGeom> gridGroup = new GeomComposite(grid.getName());
                Pair<IPrimProps, IElemSource<Point2d>> props = getGridMeta(grid, d_propsPool);
                Map<String, IElemSource<Point2d>> uvs = Collections.emptyMap();
                if(props.v1.getMaterial() != null) {
                    // The default UV mapper is shared by every UV set of the grid's material;
                    // without a material or a mapper no UVs are set.
                    if(props.v2 != Elements.NO_UV) {
                        uvs = new ListMap();
                        for(String uvset : props.v1.getMaterial().getAttributes().getUVSets()) {
                            uvs.put(uvset, props.v2);
                        }
                    }
                }

                // generate proper orientation
                Point3d gridCenter = gridBBs.get(m).getCenter();

                IPropsSrc propsSrc = new UniformProps(props.v1);

                int faceix = 1;
                for(Face face : faces) {
                    Triangulation tri = face.triangulate(0);
                    // A face that cannot be triangulated is skipped, and it does not take a number
                    // in the face names.
                    if(tri != null) {
                        Mesh mesh = new Mesh(tri.verts, tri.tris, (byte)2);
                        IElemSource<Elements.Orient> orient = face.plane.dot(gridCenter) < 0 ?
                                            Elements.CW : Elements.CCW;
                        IElemSource<Boolean> creases = Elements.generateCreasesFromFacets(mesh, propsSrc, orient);

                        IPropertySet elements = Elements.newElements();
                        elements.setIfNotDefault(Elements.UV, uvs);
                        elements.setIfNotDefault(Elements.CREASE, creases);
                        elements.setIfNotDefault(Elements.ORIENT, orient);
                        elements = Elements.finalizeElements(elements);

                        ImportedGeom ig = new ImportedGeom(
                            String.format(Intl.intl("%s face %d"),
                                grid.getName(), faceix++),
                            new DisplayGeom(GeomNodeUtil.newNode(mesh, elements), propsSrc));
                        gridGroup.add(ig);
                    }
                }

                if(!gridGroup.isEmpty()) {
                    result.add(gridGroup);
                }
            }
        }

        return result;
    }

    /**
     * Subtracts the area of the input vents from the faces described by the
     * input {@link Model}. The vent faces are added to the model in a
     * separate group, and every face of that group is then deleted.
     *
     * @param model the polygonal model of the grids
     * @param vents the vent polygons to subtract
     */
    private void subtractGridVents(Model model, List<IPyroGeomSrc> vents) {
        for(IPyroGeomSrc vent : vents) {
            DisplayGeom dg = convertGeomSrc(vent, null);
            for(IFace face : GeomUtil.explode(dg.node.flatten().getLocalGeom(), IFace.class)) {
                // Vent faces go into the highest group number so they can be found apart from grid
                // faces and removed as a whole.
                merlin.geom.GeomUtil.addFaceToModel(face, model, Integer.MAX_VALUE,
                    MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR),
                    MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));
            }
        }

        Model.Group delGroup = model.getGroup(Integer.MAX_VALUE, true, false, false);
        for(Face delFace : delGroup.faces) {
            // Deleting the vent group's faces leaves holes in the grid faces where the vents
            // overlapped.
            model.deleteFace(delFace, true, true);
        }
    }

    /**
     * Returns the material properties associated with this grid, with
     * {@code _OPTIONS} matching the value that should be passed to
     * convert{PrimProps,Elements} methods. In addition, all instances
     * of the returned material props are registered in propsPool ensuring
     * all meshes generated with the returned props can be combined.
     *
     * @param grid the grid to retrieve the grid properties
     * @param propsPool the pool to register any existing instances of props
     * @return the pair of material props and uv mapping used for the grid
     */
    private Pair<IPrimProps, IElemSource<Point2d>> getGridMeta(
            IPyroGeomSrc grid, HashPool<IPrimProps> propsPool) {
        IPyroPrimProps[] pprops = grid.getPrimProps();
        // A grid without props gets the default white props and no UVs.
        if(pprops.length == 0) {
            return new Pair<IPrimProps, IElemSource<Point2d>>(s_defProps.get(0), Elements.NO_UV);
        }

        IPrimProps props = convertPrimProps(pprops[0]);
        // Options are set before pooling, so the pooled instance includes them and equal grid
        // props share one instance.
        props = props.setOptions(2);
        props = propsPool.getExisting(props);
        return new Pair<IPrimProps, IElemSource<Point2d>>(props, s_defUVMapper);
    }

    /**
     * Returns the objects that are gridded to that are included.
     *
     * @return the gridded objects
     */
    public List<IPyroGeomSrc> getGrids() {
        return filterObjs(d_geomObjs, o -> o.getType() == 5);
    }

    /**
     * Returns the open ventilation objects that are included.
     *
     * @return the open vents
     */
    public List<IPyroGeomSrc> getOpenVents() {
        return filterObjs(d_geomObjs, o -> isOpenVent(o));
    }

    /**
     * Returns the ventilation objects that are included.
     *
     * @return the vents
     */
    public List<IPyroGeomSrc> getVents() {
        return filterObjs(d_geomObjs, o -> o.getType() == 2);
    }

    /**
     * Returns the obstruction objects that are included.
     *
     * @param allObjs the possible objects
     * @return the obstructions
     */
    public List<IPyroGeomSrc> getObstructions(Collection<IPyroGeomSrc> allObjs) {
        return filterObjs(allObjs, o -> o.getType() == 3);
    }

    /**
     * Returns true if the input object is a hole object.
     *
     * @param obj the object to test
     * @return true if it is a hole object
     */
    public static boolean isHole(IPyroGeomSrc obj) {
        return obj.getType() == 4;
    }

    /**
     * Returns true if the input object is an open vent object.
     *
     * @param obj the object to test
     * @return true if it is an open vent object
     */
    public static boolean isOpenVent(IPyroGeomSrc obj) {
        if((obj.getType() != 2)) {
            return false;
        }
        IPyroSurface[] surfs = obj.getSurfaces();
        // A vent without surfaces is never open; only the first surface's name decides.
        if(surfs == null || surfs.length == 0) {
            return false;
        }
        return surfs[0].getName().equals(OPEN_NAME);
    }

    /**
     * Returns the objects that match the filter, descending into composite
     * objects.
     *
     * @param allObjs the objects to filter
     * @param filter the filter to apply to each object
     * @return the filtered objects
     */
    public static List<IPyroGeomSrc> filterObjs(Collection<IPyroGeomSrc> allObjs,
            Predicate<IPyroGeomSrc> filter) {
        ArrayList<IPyroGeomSrc> result = new ArrayList();
        filterObjs(allObjs, filter, result);
        return result;
    }

    private static void filterObjs(Collection<IPyroGeomSrc> objs,
            Predicate<IPyroGeomSrc> filter, List<IPyroGeomSrc> result) {
        // Type 1 objects are containers: they are never tested themselves, only their children, at
        // any depth.
        for(IPyroGeomSrc geom : objs) {
            if(geom.getType() == 1) {
                filterObjs(geom.getChildren(), filter, result);
            } else if(filter.test(geom)) {
                result.add(geom);
            }
        }
    }

    /**
     * Converts the materials to natural world materials that can be displayed
     * in MerlinJ. This forwards the generation of images to MerlinJ's image
     * manager resources and packages the result.
     *
     * @param matCache the material cache for generated materials
     * @param surfaces the surfaces to convert
     * @return the converted materials
     */
    protected static Map<IPyroSurface, Material> convertMaterials(
            MaterialCache matCache, Collection<IPyroSurface> surfaces) {
        Map<Pair<String, byte[]>, IImage> imgCache = new HashMap();
        Map<IPyroSurface, Material> materials = new LinkedHashMap();
        Function<PyroTexture, Texture> texCvt = ptex -> {
            IImage img = getImage(imgCache, ptex.filename, ptex.data);
            if(img == null) {
                return null;
            } else {
                return new Texture(img, convert(ptex.mode), convert(ptex.wrap),
                                   ptex.borderColor, ptex.uvset);
            }
        };

        for(IPyroSurface surface : surfaces) {
            MatAttrs matAttrs = convert(surface, texCvt);
            double[] dim = surface.getDimensions();
            // Without dimensions the material is taken as one metre by one metre.
            if(dim == null) {
                dim = new double[] { 1, 1 };
            }
            UnitDouble width = new UnitDouble(dim[0], SI.METER);
            UnitDouble height = new UnitDouble(dim[1], SI.METER);
            Material mat = new Material(surface.getName(), matAttrs, width, height);

            // The cache may return an existing equal material in place of the new one, so the map
            // stores whatever the cache returns.
            mat = matCache.add(mat);
            materials.put(surface, mat);
        }

        return materials;
    }

    /**
     * If data is non-null and differs from the file on disk, returns the
     * saved image. Otherwise, loads the image from the file.
     */
    private static IImage getImage(Map<Pair<String, byte[]>, IImage> cache,
        String filename, byte[] imgData) {
        // The key holds the byte array itself, and arrays compare by identity, so only the same
        // array object reuses a cached image.
        return cache.computeIfAbsent(new Pair<String, byte[]>(filename, imgData), p -> {
            if(imgData != null) {
                // assume its ours
                try {
                    IStreamSrc src = new DecryptStreamSrc(
                        new ByteArrayStreamSrc(imgData));
                    Image img = Image.load(filename, src);
                    assert img != null;
                    // When no file exists at that path the embedded image is used as is.
                    if(!new File(filename).exists()) {
                        return img;
                    }

                    IStreamSrc existingSrc = FileSystem.INSTANCE.getStreamSrc(filename, 3);
                    Image existing = Image.loadUnchecked(filename, existingSrc);
                    // The embedded image is used only when it differs from the file on disk; when
                    // they match, the shared image from the image manager is returned so it is not
                    // held twice.
                    if(!new HashableImage(img).equals(existing)) {
                        return img;
                    }
                } catch(IOException ex) {
                    // A read failure is printed and then falls back to loading the file by name.
                    ex.printStackTrace();
                }
            }
            // Reached with no embedded data, when the embedded image matches the file, or after a
            // read error.
            return ImageManager.getImage(filename, 3, 0);
        });
    }

    /**
     * Returns the associated IMatAttrs value from the material.
     * Textures are cached to improve performance.
     */
    private static MatAttrs convert(IPyroSurface surf,
            Function<PyroTexture, Texture> texMapper) {
        Function<Double, Double> dmapper = d -> d;
        Function<Color, Color> cmapper = c -> c;

        List<Object> nprops = new ArrayList();

        BiConsumer<IPyroSurface.Prop<PyroTexture>, IPropertySet.Prop<Texture>> tconvert =
                (pprop, nprop) -> convert(surf, nprops, pprop, nprop, texMapper);
        BiConsumer<IPyroSurface.Prop<Color>, IPropertySet.Prop<Color>> cconvert =
                (pprop, nprop) -> convert(surf, nprops, pprop, nprop, cmapper);
        BiConsumer<IPyroSurface.Prop<Double>, IPropertySet.Prop<Double>> dconvert =
                (pprop, nprop) -> convert(surf, nprops, pprop, nprop, dmapper);
        BiConsumer<IPyroSurface.Prop<Integer>, IPropertySet.Prop<Integer>> iconvert =
                (pprop, nprop) -> convert(surf, nprops, pprop, nprop, i -> i);

        tconvert.accept(IPyroSurface.BUMP, IMatAttrs.BUMP);
        dconvert.accept(IPyroSurface.BUMP_SCALE, IMatAttrs.BUMP_SCALE);
        cconvert.accept(IPyroSurface.AMBIENT_COLOR, IMatAttrs.AMBIENT_COLOR);
        tconvert.accept(IPyroSurface.AMBIENT_TEXTURE, IMatAttrs.AMBIENT_TEXTURE);
        dconvert.accept(IPyroSurface.AMBIENT_FADE, IMatAttrs.AMBIENT_FADE);
        cconvert.accept(IPyroSurface.DIFFUSE_COLOR, IMatAttrs.DIFFUSE_COLOR);
        tconvert.accept(IPyroSurface.DIFFUSE_TEXTURE, IMatAttrs.DIFFUSE_TEXTURE);
        dconvert.accept(IPyroSurface.DIFFUSE_FADE, IMatAttrs.DIFFUSE_FADE);
        cconvert.accept(IPyroSurface.EMISSIVE_COLOR, IMatAttrs.EMISSIVE_COLOR);
        tconvert.accept(IPyroSurface.EMISSIVE_TEXTURE, IMatAttrs.EMISSIVE_TEXTURE);
        dconvert.accept(IPyroSurface.EMISSIVE_FADE, IMatAttrs.EMISSIVE_FADE);
        tconvert.accept(IPyroSurface.NORMAL, IMatAttrs.NORMAL);
        cconvert.accept(IPyroSurface.OPACITY_COLOR, IMatAttrs.OPACITY_COLOR);
        tconvert.accept(IPyroSurface.OPACITY_TEXTURE, IMatAttrs.OPACITY_TEXTURE);
        dconvert.accept(IPyroSurface.OPACITY_FADE, IMatAttrs.OPACITY_FADE);
        cconvert.accept(IPyroSurface.REFLECTION_COLOR, IMatAttrs.REFLECTION_COLOR);
        tconvert.accept(IPyroSurface.REFLECTION_TEXTURE, IMatAttrs.REFLECTION_TEXTURE);
        dconvert.accept(IPyroSurface.REFLECTION_FADE, IMatAttrs.REFLECTION_FADE);
        cconvert.accept(IPyroSurface.SPECULAR_COLOR, IMatAttrs.SPECULAR_COLOR);
        tconvert.accept(IPyroSurface.SPECULAR_TEXTURE, IMatAttrs.SPECULAR_TEXTURE);
        dconvert.accept(IPyroSurface.SPECULAR_FADE, IMatAttrs.SPECULAR_FADE);
        dconvert.accept(IPyroSurface.SHININESS, IMatAttrs.SHININESS);
        tconvert.accept(IPyroSurface.SHININESS_TEXTURE, IMatAttrs.SHININESS_TEXTURE);
        iconvert.accept(IPyroSurface.OPTIONS, IMatAttrs.OPTIONS);
        return new MatAttrs(nprops);
    }

    private static <PyroT, NatT> void convert(IPyroSurface surf, List<Object> nprops,
            IPyroSurface.Prop<PyroT> pprop, IPropertySet.Prop<NatT> nprop, Function<PyroT, NatT> mapper) {
        PyroT pval = surf.getAttribute(pprop);
        NatT nval = pval != null ? mapper.apply(pval) : null;
        // The property is always added, even with a null value, so the list keeps alternating key
        // and value pairs.
        nprops.add(nprop);
        nprops.add(nval);
    }

    private static Texture.Mode convert(PyroTexture.Mode mode) {
        switch(mode) {
            case BLEND: return Texture.Mode.BLEND;
            case DECAL: return Texture.Mode.DECAL;
            case MODULATE: return Texture.Mode.MODULATE;
            case REPLACE: return Texture.Mode.REPLACE;
            default:
                // An unknown mode fails when assertions are on; otherwise MODULATE is used.
                assert false;
                return Texture.Mode.MODULATE;
        }
    }

    private static Texture.Wrap convert(PyroTexture.Wrap wrap) {
        switch(wrap) {
            case CLAMP: return Texture.Wrap.CLAMP;
            case CLAMP_TO_EDGE: return Texture.Wrap.CLAMP_TO_EDGE;
            case REPEAT: return Texture.Wrap.REPEAT;
            default:
                // An unknown wrap fails when assertions are on; otherwise REPEAT is used.
                assert false;
                return Texture.Wrap.REPEAT;
        }
    }

    /**
     * Converts the top level objects into a composite of imported geometry.
     * Only obstructions and vents that are not open are converted.
     *
     * @param name the name of the resulting group
     * @return the converted group
     */
    public ICompElement convertObjects(String name) {
        return convertObjects(name, d_geomObjs);
    }

    private ICompElement convertObjects(String name, Collection<IPyroGeomSrc> allObjs) {
        GeomComposite<ICompElement> merGroup = new GeomComposite(name);
        for(IPyroGeomSrc obj : allObjs) {
            if(obj.getType() == 1) {
                merGroup.add(convertObjects(obj.getName(), obj.getChildren()));
                continue;
            }
            // Only obstructions and vents that are not open are converted; type 1 groups are
            // handled above by recursion.
            if(obj.getType() != 3 && (obj.getType() != 2 || isOpenVent(obj))) {
                continue;
            }

            DisplayGeom dg = convertGeomSrc(obj, d_propsPool);
            // Objects that produce no primitives are left out of the group.
            if(isEmpty(dg)) {
                continue;
            }
            ImportedGeom ig = new ImportedGeom(obj.getName(), dg);
            merGroup.add(ig);
        }
        return merGroup;
    }

    private IGeom convertAABox(IPyroGeom obj) {
        PyroPoint3d[] corners = obj.getCorners();
        return new AABoxGeom(getPoint(corners[0]), getPoint(corners[1]), 0);
    }

    /**
     * Returns the PrimProps instance that contains all the required
     * properties for displaying and selecting the corresponding pyro
     * geometry object.
     */
    private IPrimProps convertPrimProps(IPyroPrimProps pprops) {
        IPyroPrimProps.Type type = pprops.getType();
        switch(type) {
            case VERTEX:
                return new IPrimProps.Vertex(pprops.getColor(), pprops.getPointSize());
            case EDGE:
                return new IPrimProps.Edge(pprops.getColor(), pprops.getEdgeWidth(), pprops.getEdgeStipple(), 0);
            case FACE:
            default:
                IPyroSurface surf = pprops.getMaterial();
                IMaterial mat = surf != null ? d_matMap.get(surf) : null;
                if(type == IPyroPrimProps.Type.FACE) {
                    return new IPrimProps.Face(pprops.getColor(), mat, 0);
                } else {
                    return new IPrimProps.GenericProps(pprops.getColor(), mat,
                        pprops.getEdgeWidth(), pprops.getEdgeStipple(),
                        pprops.getPointSize(), 0);
                }
        }
    }

    /**
     * Converts the pyro geometry representing a polygon into the associated
     * geometry.
     */
    private IGeom convertPolygon(IPyroGeom pgeom) {
        PyroPoint3d[][] ploops = pgeom.getLoops();
        IGeom geom;
        // A polygon without loops, or whose outer loop has fewer than three points, becomes empty
        // geometry.
        if(ploops.length == 0 || ploops[0].length < 3) {
            geom = EmptyGeom.INSTANCE;
        } else {
            Point3d[][] loops = new Point3d[ploops.length][];
            for(int m=0; m<ploops.length; m++) {
                loops[m] = getPoints(ploops[m]);
            }
            geom = PolyUtil.newPoly(loops);
        }
        return geom;
    }

    private Pair<IGeom, List<Pair<IGeom, /*numPrims*/Integer>>> convertComposite(IPyroGeom pgeom) {
        Collection<? extends IPyroGeom> pchildren = pgeom.getChildren();

        List<Pair<IGeom, /*numPrims*/Integer>> children = new ArrayList(pchildren.size());
        ArrayList<IGeom> geoms = new ArrayList(pchildren.size());
        for(IPyroGeom child : pchildren) {
            Pair<IGeom, List<Pair<IGeom, Integer>>> converted = convert(child);
            children.addAll(converted.v2);
            // Empty children are left out of the group, but their entries are still kept so
            // primitive offsets stay aligned.
            if(converted.v1 != EmptyGeom.INSTANCE) {
                geoms.add(converted.v1);
            }
        }
        geoms.trimToSize();

        return new Pair(GeomUtil.group(geoms), children);
    }

    private static boolean areAllSame(Color[] colors) {
        if(colors == null || colors.length == 0) {
            return true;
        }
        Color c = colors[0];
        for(int m=1; m<colors.length; m++) {
            if(!colors[m].equals(c))
                return false;
        }
        return true;
    }

    private IGeom convertMesh(IPyroGeom pgeom) {
        byte type;
        switch(pgeom.getSubType()) {
            // Pyro mesh sub-types 1 to 4 map to mesh types 0 to 3; any other sub-type gives empty
            // geometry.
            case 1: type = 0; break;
            case 2: type = 1; break;
            case 3: type = 2; break;
            case 4: type = 3; break;
            default:
                return EmptyGeom.INSTANCE;
        }
        Point3d[] points = getPoints(pgeom.getVerts());
        int[] indices = pgeom.getIndices();
        return new Mesh(points, indices, type);
    }

    /**
     * Internal (cached) method to convert the geometry. It will recursively
     * traverse and return the result.
     */
    private Pair<IGeom, List<Pair<IGeom, /*numPrims*/Integer>>> convert(IPyroGeom pgeom) {
        // Results are cached by identity, so a geometry shared by several nodes is converted only
        // once and every node gets the same IGeom instances.
        return d_geomMap.computeIfAbsent(pgeom, pg -> {
            int numPrims = pg.getNumPrims();
            IGeom geom = null;
            switch(pg.getType()) {
                case 4: geom = convertAABox(pg); break;
                case 5: geom = convertPolygon(pg); break;
                case 3: geom = convertMesh(pg); break;
                // Composites return their own pair, with the children's entries flattened in
                // order, so the primitive counts of a composite are the sum over its leaves.
                case 1: return convertComposite(pg);
            }
            // A type not handled here is stored as EmptyGeom, but its entry keeps a null geometry
            // so the node conversion can drop its primitives and keep its count.
            return new Pair(geom == null ? EmptyGeom.INSTANCE : geom,
                    Collections.singletonList(new Pair(geom, numPrims)));
        });
    }

    /**
     * Returns the pooled transform for the given matrix elements.
     */
    private ITransform convertTransform(double[] xform) {
        Matrix4d pxform = new Matrix4d(xform);
        // Equal matrices share one transform instance.
        return d_transformPool.computeIfAbsent(pxform, p -> new MatrixXform(pxform));
    }

    private static <PType, NType> IElemSource<NType> getElemMesh(Class<NType> nclazz,
            List<PType[]> pelems, Function<PType, NType> mapper) {
        assert !pelems.isEmpty();
        int vertsPerPrim = pelems.get(0).length;
        assert vertsPerPrim > 0 && vertsPerPrim <= 4;

        Map<NType, Integer> elemIxMap = new LinkedHashMap();
        // The next index is the map's size before insertion, so values are numbered 0, 1, 2 in
        // first-seen order; for example values A, B, A give indices 0, 1, 0.
        Function<NType, Integer> newIx = n -> elemIxMap.size();
        // Every primitive in the group is assumed to have vertsPerPrim values, as the grouping by
        // length ensures.
        int[] elemIxes = new int[vertsPerPrim * pelems.size()];
        int uvix = 0;
        for(PType[] pelem : pelems) {
            for(int m=0; m<pelem.length; m++) {
                NType nval = mapper.apply(pelem[m]);
                elemIxes[uvix++] = elemIxMap.computeIfAbsent(nval, newIx);
            }
        }
        ElementMesh<NType> mesh = new ElementMesh(ElementMesh.Mapping.PER_PRIM_VERTEX,
            theUtil.toArray(elemIxMap.keySet(), nclazz), elemIxes, vertsPerPrim);
        return mesh.optimize(nclazz);
    }

    private static <PType, NType> IElemSource<NType> getElemPoly(Class<NType> nclazz,
            PType[] ppoly, Function<PType, NType> mapper) {
        NType[] nelems = (NType[])Array.newInstance(nclazz, ppoly.length);
        for(int m=0; m<ppoly.length; m++) {
            nelems[m] = mapper.apply(ppoly[m]);
        }

        // When every value is equal a single uniform value replaces the per-vertex array.
        return theUtil.isUniform(nelems) ? new ElementUniform<NType>(nelems[0]) : new ElementPoly<NType>(nelems);
    }

    private IPropsSrc convertPrimProps(HashPool<IPrimProps> propsPool, IPyroPrimProps[] pprops) {
        // A null pool means the geometry is only used for its shape, as with vents subtracted from
        // grids, so default props are enough.
        if(propsPool == null) {
            return s_defProps;
        }

        PropsBuilder src = new PropsBuilder();
        for(int m=0; m<pprops.length; m++) {
            IPrimProps props = convertPrimProps(pprops[m]);
            // Pooling makes equal props the same instance, so meshes built from them can be
            // merged.
            props = propsPool.getExisting(props);
            src.add(props);
        }

        return src.finalizeProps();
    }

    /**
     * Converts the per-primitive elements. Runs of primitives with the same
     * element count are grouped: without elements the default is used, with
     * up to four an element mesh is built, otherwise one polygon per primitive.
     */
    private <PType, NType> IElemSource<NType> convertElements(PType[][] pelems,
            IElemSource<NType> defElems, Class<NType> nclazz, Function<PType, NType> mapper) {
        List<PType[]> elemList = Arrays.asList(pelems);
        // A null element array counts as length zero and therefore takes the default.
        Function<PType[], Integer> lenFunc = arr -> arr == null ? 0 : arr.length;
        ElementBuilder<NType> builder = new ElementBuilder(defElems);
        // Runs of neighbouring primitives with the same element count are handled together, so a
        // mesh of triangles becomes one element mesh and not one source per triangle.
        theUtil.groupSequentialMatches(elemList, lenFunc, (group, start, end) -> {
            int len = lenFunc.apply(group.get(0));
            if(len == 0) {
                builder.add(defElems, group.size());
            } else if(len >= 1 && len <= 4) {
                builder.add(getElemMesh(nclazz, group, mapper), group.size());
            } else {
                for(PType[] pelem : group) {
                    builder.add(getElemPoly(nclazz, pelem, mapper), 1);
                }
            }
        });
        return builder.finish();
    }

    /**
     * Converts one kind of element of the node and stores it in
     * {@code elems} unless it is the default.
     */
    private <PType, NType> void convertElements(
            double[] parentXform, IPropertySet elems, IPyroGeomNode node,
            IPyroGeomNode.Elem<PType> pelem, Elements.ElemProp<NType> nelem,
            Function<PType, NType> mapper, List<IPyroPrimProps> props) {
        PType[][] pelems = node.getElements(parentXform, pelem, props);
        IElemSource<NType> result = convertElements(pelems, (IElemSource<NType>)nelem.defVal, nelem.type, mapper);
        elems.setIfNotDefault(nelem, result);
    }

    private Map<String, IElemSource<Point2d>> convertUVElements(
            double[] parentXform, IPyroGeomNode node, List<IPyroPrimProps> pprops,
            IPropsSrc nprops) {
        // need some required UV props to know in advance if any are required
        Set<IMaterial> closedMats = new IdentityHashSet();
        Set<String> requiredUVSets = new HashSet();
        Iterator<IPrimProps> propit = nprops.iterator();
        // The iterator walks the converted props one for one with pprops, so nprops must hold at
        // least pprops.size() entries.
        for(int m=0; m<pprops.size(); m++) {
            IPrimProps prop = propit.next();
            // closedMats is an identity set, so the UV sets of each material object are read once
            // even when many primitives share it.
            if(prop.getMaterial() != null && closedMats.add(prop.getMaterial())) {
                requiredUVSets.addAll(prop.getMaterial().getAttributes().getUVSets());
            }
        }

        // With no textured material, UVs are never read from the node.
        if(requiredUVSets.isEmpty()) {
            return Collections.emptyMap();
        }

        // if a UV set is required and exists, it must have the correct indices
        Function<PyroPoint2d, Point2d> uvMapper = puv -> {
            Point2d p = new Point2d(puv.x, puv.y);
            return d_uvPool.getExisting(p);
        };
        Map<String, PyroPoint2d[][]> puvs = node.getUVElements(parentXform, pprops);

        if(puvs.isEmpty()) {
            return Collections.emptyMap();
        }

        // The default UV set is added when it is the only set present or when a material asks for
        // a set the node lacks; in both cases the default stands in for what is missing.
        boolean needsDefault = (puvs.size() == 1 && puvs.keySet().iterator().next().equals("teciuv0x193fa")) ||
                               requiredUVSets.stream().anyMatch(uvset -> !puvs.containsKey(uvset));
        if(needsDefault) {
            requiredUVSets.add("teciuv0x193fa");
        }

        Map<String, IElemSource<Point2d>> uvs = new ListMap();
        for(Map.Entry<String, PyroPoint2d[][]> entry : puvs.entrySet()) {
            String uvsetName = entry.getKey();
            // Only UV sets that some material on the node uses are converted; any other set is
            // skipped.
            if(!requiredUVSets.contains(uvsetName)) {
                continue;
            }

            IElemSource<Point2d> uv = convertElements(entry.getValue(), s_defUVMapper, Point2d.class, uvMapper);
            // A UV source equal to NO_UV adds nothing, so it is left out of the map.
            if(!uv.equals(Elements.NO_UV)) {
                uvs.put(uvsetName, uv);
            }
        }

        return uvs;
    }

    private IPropertySet convertElements(double[] parentXform, IPyroGeomNode node,
            List<IPyroPrimProps> pprops, IPropsSrc nprops) {
        Function<Boolean, Elements.Orient> ccwMapper = b -> b ? Elements.Orient.CCW : Elements.Orient.CW;
        Function<PyroPoint3d, Vector3d> normMapper = (PyroPoint3d pnorm) -> {
            Vector3d n = new Vector3d(pnorm.x, pnorm.y, pnorm.z);
            return d_normalPool.getExisting(n);
        };

        IPropertySet elements = Elements.newElements();
        convertElements(parentXform, elements, node, IPyroGeomNode.CREASE, Elements.CREASE, b -> b, pprops);
        convertElements(parentXform, elements, node, IPyroGeomNode.CCW, Elements.ORIENT, ccwMapper, pprops);
        convertElements(parentXform, elements, node, IPyroGeomNode.NORMAL, Elements.NORMAL, normMapper, pprops);

        elements.setIfNotDefault(Elements.UV, convertUVElements(parentXform, node, pprops, nprops));

        return Elements.finalizeElements(elements);
    }

    private static double[] getElements(Matrix4d xform) {
        double[] elems = new double[16];
        for(int m=0; m<4; m++) {
            for(int n=0; n<4; n++) {
                elems[m * 4 + n] = xform.getElement(m, n);
            }
        }
        return elems;
    }

    private IGeomNode convert(double[] parentXform, IPyroGeomNode pnode,
            IPyroPrimProps[] pprops, IPropsSrc nprops,
            int propOffset, PropsBuilder propsBuilder) {
        ITransform xform = convertTransform(pnode.getTransform());
        Pair<IGeom, List<Pair<IGeom, /*numPrims*/Integer>>> geoms = convert(pnode.getGeom());
        int numPrims = pnode.getGeom().getNumPrims();

        // A single props entry applies to every primitive, so it is repeated numPrims times;
        // otherwise the array holds one entry per primitive in depth-first order and this node
        // takes its slice from propOffset.
        List<IPyroPrimProps> propsList = pprops.length == 1 ?
                Collections.<IPyroPrimProps>nCopies(numPrims, pprops[0]) :
                Arrays.asList(pprops).subList(propOffset, propOffset + numPrims);

        IPropertySet elems = convertElements(parentXform, pnode, propsList,
                nprops.subset(propOffset, numPrims));

        IGeom geom = geoms.v1;
        // Only when every child entry carries a geometry do the props and elements pass through
        // whole; any null entry means some primitives have no geometry to draw, so their slices
        // are dropped.
        if(geoms.v2.stream().noneMatch(p -> p.v1 == null)) {
            propsBuilder.add(nprops.subset(propOffset, numPrims), numPrims);
            propOffset += numPrims;
        } else {
            // generate for reduced set of data
            ElementsBuilder elemBuilder = new ElementsBuilder();
            // The element offset starts at zero because elems holds only this node's primitives,
            // while poffset indexes into nprops, which covers every primitive under the root.
            int eoffset = 0;
            int poffset = propOffset;
            for(Pair<IGeom, Integer> entry : geoms.v2) {
                if(entry.v1 != null) {
                    elemBuilder.add(Elements.subset(elems, eoffset, entry.v2), entry.v2);
                    propsBuilder.add(nprops.subset(poffset, entry.v2), entry.v2);
                }

                // Both offsets advance even for skipped entries, so later entries still line up
                // with their own slice of elements and props.
                eoffset += entry.v2;
                poffset += entry.v2;
            }

            // The entries' primitive counts must add up to this node's primitive count, otherwise
            // later siblings and children read the wrong props.
            assert poffset == propOffset + numPrims;
            propOffset = poffset;

            elems = elemBuilder.finish();
        }

        // The transform passed to the children is parent times this node's own transform, so a
        // point in a child frame is carried up to the root frame.
        Matrix4d wlxform = new Matrix4d(parentXform);
        wlxform.mul(new Matrix4d(pnode.getTransform()));
        double[] wlxformArr = getElements(wlxform);

        IPyroGeomNode[] pchildren = pnode.getChildren();
        List<IGeomNode> children = new ArrayList(pchildren.length);
        for(int m=0; m<pchildren.length; m++) {
            IPyroGeomNode pchild = pchildren[m];
            // propOffset is passed by value, so each child needs the offset that has already been
            // moved past its earlier siblings.
            IGeomNode cnode = convert(wlxformArr, pchild, pprops, nprops, propOffset, propsBuilder);

            if(cnode != GeomNodeUtil.EMPTY_NODE) {
                children.add(cnode);
            }

            // The offset advances by the whole subtree count of the child, not just the child's
            // own geometry, because the props array is laid out depth-first.
            propOffset += getNumPrims(pchild);
        }
        return GeomNodeUtil.newNode(xform, geom, elems, children);
    }

    private static int getNumPrims(IPyroGeomNode node) {
        int count = node.getGeom().getNumPrims();
        for(IPyroGeomNode child : node.getChildren()) {
            count += getNumPrims(child);
        }
        return count;
    }

    private DisplayGeom convertDisplay(IPyroGeomNode pgeom,
            IPyroPrimProps[] pprops, HashPool<IPrimProps> propsPool) {
        IPropsSrc nprops = convertPrimProps(propsPool, pprops);
        PropsBuilder propsBuilder = new PropsBuilder();
        IGeomNode node = convert(getElements(GeomConstants.IDENTITY4d), pgeom, pprops, nprops, 0, propsBuilder);
        return new DisplayGeom(node, propsBuilder.finalizeProps());
    }

    /**
     * Returns this converted to a import geom source.
     *
     * @param obj the object to convert
     * @param propsPool the props to reuse if possible
     * @return the converted object
     */
    private DisplayGeom convertGeomSrc(IPyroGeomSrc obj, HashPool<IPrimProps> propsPool) {
        return convertDisplay(obj.getGeomRoot(), obj.getPrimProps(), propsPool);
    }

    private static boolean isEmpty(DisplayGeom dg) {
        // Empty means the empty geom, the empty node, or a node with no primitives of any kind.
        return dg == DisplayGeom.EMPTY ||
               dg.node == GeomNodeUtil.EMPTY_NODE ||
               dg.node.getNumPrims(7) == 0;
    }
}
