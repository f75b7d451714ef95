/*
 * Models an obstruction as a geometry node whose faces carry surfaces and colors, each stored
 * either as one shared entry or as one entry per face, along with a texture origin, a BIM type
 * fixed at construction and an optional bulk density. getDisplayGeom and intersectHoles both turn
 * it into display geometry, and when option 4 is set, nearby holes are cut out of it. To cut
 * holes, each flattened geometry leaf becomes a boolean Model, every overlapping hole leaf is
 * subtracted from it, and the node tree is rebuilt with per-face properties, crease flags and
 * default UVs. intersectHoles also collects the hole intersections and wraps each non-empty piece,
 * and the remaining geometry, in a clone of this obstruction. Surfaces are recorded as required
 * dependencies, so replacing a surface rewrites the face assignments, and the UVs when textures
 * differ, in one undoable task.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.PyroDisplayGeom;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.rasterization.IFragGenerator;
import eltabex.domain.rasterization.ObstFragGenerator;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.geom.IPyroDisplayProps;
import eltabex.geom.TexCoordGenerator;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.LWArray;
import eltabex.util.Util;

import melvotra.cad.bim.BIMType;
import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.BooleanOp;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.NmtUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.SolidGeom;
import melvotra.geometry.objs.elem.ElementBuilder;
import melvotra.geometry.objs.elem.ElementBuilders;
import melvotra.geometry.objs.elem.ElementMesh;
import melvotra.geometry.objs.elem.ElementPoly;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.ElementsBuilder;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.Containment;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.DisplayGeomBuilder;
import melvotra.scene3d.geom.FlattenedProps;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.geom.Texture;
import melvotra.scene3d.geom.UniformProps;
import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.EventChannel;
import melvotra.util.Filters;
import melvotra.util.IPropertySet;
import melvotra.util.ListMap;
import melvotra.util.Pair;
import melvotra.util.PropertySet;
import melvotra.util.Task;
import melvotra.util.TriConsumer;
import melvotra.util.theUtil;

/**
   An Obstruction is a geometry whose faces have surfaces and colors
   assigned to them. Holes near the obstruction can be cut out of it.
*/
public class Obstruction extends AFDSObject
    implements IObstruction
{
    /**
     * Fixed stream id; older stored layouts are told apart by the stream version number checked in
     * readObject, not by this value.
     */
    static final long serialVersionUID = 1L;

    /**
       Initial set options.
    */
    private static final int DEF_FLAGS = 0x8000005C;

    /**
       The geometry which is assigned to this obstruction. */
    private /* INIT */ Object d_geom; // IGeomNode
    /**
       The surface for the geometry. */
    private /* INIT */ Object d_surfaces; // LWArray<Surface>

    /**
       This obstruction's BIM classification. */
    private /* INIT NONNULL */ final BIMType d_bimType;

    /**
       UV mapper (for materials). */
    @Deprecated // no longer maintained
    private Object d_texMapper;

    /**
       Origin of the texture map. */
    @SkipDep
    private /* INIT */ TexOrigin d_texOrigin;

    /**
       FDS bulk density for this obstruction. May be null.
    */@SkipDep
    private /* INIT */ UnitDouble d_bulkDensity;

    /**
       Cached number of faces in the object. */
    private transient Integer d_cachedNumFaces = null;

    /**
       Special element IDs which are set in subtract and intersect operations
       to describe whether or not an edge is a crease edge.
    */
    private final static int CREASEID = Integer.MAX_VALUE - 2;
    /**
     * addDisplay reads these back: an edge counts as a crease if its id list holds CREASEID or
     * does not hold NOCREASEID.
     */
    private final static int NOCREASEID = Integer.MAX_VALUE - 3;

    /**
     * Uses BIMType.UNKNOWN, the same value readObject assigns to streams older than version 130.
     */
    public Obstruction(String name, IGeomNode geom,
        Surface[] surfs) {
      this(name, geom, surfs, BIMType.UNKNOWN);
    }

    /**
       Construct static obstruction from the specified geometry and
       corresponding surfaces. The array of surfaces must either contain one
       entry (which would be assigned to all of the faces) or one entry for
       each face in the mesh.
    */
    public Obstruction(String name, IGeomNode geom, Surface[] surfs,
        BIMType bimType) {
        super(name);
        d_geom = geom;
        // Surfaces are held as an LWArray and turned back into a Surface[] by getSurfaces on each
        // read.
        d_surfaces = LWArray.newArray(surfs);
        // New obstructions start with the default world texture origin; setTextureOrigin and
        // getDisplayGeom rely on this field never being null.
        d_texOrigin = TexOrigin.defaultWorld();
        d_bimType = bimType;
        // A null bulk density means none is assigned.
        d_bulkDensity = null;
        // The mask in filterOptions leaves 92 unchanged, since 92 has no bit 2 set and nothing
        // above 0xff (92 & 0xfd = 92).
        setOptions(92, true);
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // Fields are read first, so the version checks below can rewrite d_geom and d_texMapper
        // exactly as they were stored.
        in.defaultReadObject();

        int version = EltaBexObjectInputStream.getVersion(in);

        // Streams before version 87 kept UVs in d_texMapper and could hold d_geom as a bare IGeom;
        // both are moved into the node-based form here.
        if (version < 87) {
            IElemSource<Point2d> uvSrc = (IElemSource<Point2d>) d_texMapper;
            // The old mapper field is cleared once its value is captured in uvSrc.
            d_texMapper = null;

            if (d_geom instanceof IGeom) {
                // A bare geometry is wrapped in a node that has no element data yet.
                d_geom = GeomNodeUtil.newNode((IGeom) d_geom, Elements.NONE);
            }
            else
                assert d_geom instanceof IGeomNode;

            // Each primitive's UVs in the new "uvset" set are taken from the old source by
            // primitive index; the old UV values passed in are ignored.
            if (uvSrc != Elements.NO_UV) {
                // Create new UVs for the new node system
                final IElemSource<Point2d> uv = uvSrc;
                d_geom = ((IGeomNode) d_geom).applyUVElements(
                    "uvset", (pix, oldUV) ->
                    uv.getPrimSource(pix));
            }

            // The rebuilt node is pruned after the conversion.
            d_geom = ((IGeomNode) d_geom).prune();
        }

        // d_bimType is final and absent from streams before version 130, so it is set
        // reflectively; any failure surfaces as an IOException from deserialization.
        if (version < 130) {
          try {
            theUtil.assignFinalField(this, Obstruction.class, "d_bimType",
                BIMType.UNKNOWN);
          } catch (Exception ex) {
            throw new IOException(ex);
          }
        }
    }

    @Override
    public Object clone() {
      // After the superclass clone, the clone's surface storage is rebuilt from getSurfaces
      // instead of sharing this object's field value.
      Obstruction clone = (Obstruction) super.clone();

      Surface[] surfs = getSurfaces();
      clone.d_surfaces = LWArray.newArray(surfs);

      return clone;
    }

    @Override
    public void getCustomFDSTypes(Collection<String> recTypes) {
      recTypes.add("OBST");
    }

    @Override
    public boolean isControllable() {
      return true;
    }

    @Override
    public UnitDouble getBulkDensity() {
      return d_bulkDensity;
    }

    @Override
    public void setBulkDensity(UnitDouble dens) {
      // Setting an equal value returns early, so changedEvt fires only on a real change.
      if (theUtil.equal(dens, d_bulkDensity))
        return;
      d_bulkDensity = dens;
      changedEvt();
    }

    /**
     * The obstruction's BIMType. This value can only be set when the
     * obstruction is created.
     *
     * @return the BIMType
     */
    @Override
    public BIMType getBIMType() {
      return d_bimType;
    }

    /**
       Filter out disallowed options.
    */
    private static int filterOptions(int options) {
        // Clears the bit with value 2 and every bit above 0xff; for example, setOptions(0x106,
        // true) sets only 4.
        return options & 0xfd;
    }

    @Override
    public void setOptions(int options, boolean set) {
        options = filterOptions(options);
        // Every option read and write passes through the same mask, so masked bits can neither be
        // set nor reported by these methods.
        setFlags(options, set);
    }

    @Override
    public boolean getOptions(int options) {
        options = filterOptions(options);
        return testFlags(options);
    }

    @Override
    public int getSetOptions() {
        // Reports only the allowed option bits that are currently set.
        return filterOptions(super.getSetFlags());
    }

    @Override
    public TexOrigin getTextureOrigin() {
        return d_texOrigin;
    }

    @Override
    public void setTextureOrigin(TexOrigin origin) {
        // An equal origin returns early without an event.
        if (d_texOrigin.equals(origin))
            return;
        d_texOrigin = origin;
        changedEvt();
    }

    @Override
    public int getNumFaces() {
        // The face count is computed once and kept until setGeom clears it; after deserialization
        // the transient cache starts out null.
        if (d_cachedNumFaces == null)
            d_cachedNumFaces = getGeom().getNumPrims(1);
        return d_cachedNumFaces;
    }

    @Override
    public IFDSObjProps getFragGenerator() {
        // A new adapter is returned on each call, and it reads surfaces and colors from this
        // obstruction when asked, not at creation time.
        return new FragGen();
    }

    /**
     * Supplies the rasterizer with a fragment generator and per-face surface and color data.
     */
    private class FragGen implements IFDSObjProps {
        public FragGen() {
        }

        @Override
        public IFragGenerator getFragGenerator(
            RasterizationOptions rastOptions)
        {
          return new ObstFragGenerator(Obstruction.this, rastOptions);
        }

        @Override
        public FaceProps getFace(int ix) {
            Surface[] surfs = getSurfaces();
            // A single entry applies to every face; otherwise index ix selects the entry. For
            // example, 1 surface and 3 colors give face 2 surfs[0] with colors[2].
            Surface surf = surfs.length > 1 ? surfs[ix] : surfs[0];
            Color[] colors = getColors();
            Color color = colors.length == 1 ? colors[0] : colors[ix];

            return new FaceProps(surf, color);
        }

        @Override
        public boolean thickenEnabled() {
            // Thickening follows option bit 1.
            return getOptions(1);
        }
    }

    @Override
    public List<Pair<IObstruction, IHole>> intersectHoles(
        final Supplier<Collection<? extends IHole>> getNearHoles)
    {
        // Without a domain there is no surface manager for the inner properties, so nothing is
        // cut.
        if (getDomain() == null)
            return Collections.emptyList();

        final List<Pair<IObstruction, IHole>> result = new ArrayList<>();
        // Called once for each hole and each geometry leaf with the intersection piece, and once
        // at the end with the remaining geometry and a null hole.
        BiConsumer<IHole, DisplayGeom> addHole = (hole, display) -> {
            int numFaces = display.node.getNumPrims(1);
            // Empty pieces are dropped, for example when a hole's bounding box misses the leaf.
            if (numFaces == 0)
                return;

            // The clone keeps this obstruction's name, options and other state; only its geometry,
            // surfaces and colors are replaced.
            Obstruction clone = (Obstruction) clone();
            clone.setGeom(display.node);
            Pair<Surface[], Color[]> surfsAndColors =
                GeomUtil.getSurfsAndColors(numFaces, display.props);
            clone.setSurfaces(surfsAndColors.v1);
            clone.setColors(surfsAndColors.v2);

            result.add(new Pair<>(clone, hole));
        };

        // With addHole as the callback, subtractHoles also computes each hole's intersection with
        // the obstruction, not just the difference.
        DisplayGeom posGeom = constructIsectDisplay(getNearHoles,
            addHole, () -> getDisplayProps(true), 
            (oprops) -> getInnerProps((PyroMod) getDomain(), oprops, true));
        // A null result covers option 4 being off, no near holes, no actual change, or an error;
        // any pieces addHole already collected are discarded.
        if (posGeom == null)
            return Collections.emptyList();

        // The cut remainder is added last, paired with a null hole.
        addHole.accept(null, posGeom);
        return result;
    }

    @Override
    public DisplayGeom getDisplayGeom(final PyroMod domain,
        IDisplayProps drawProps)
    {
        IPyroDisplayProps pyroProps = drawProps instanceof IPyroDisplayProps ?
            (IPyroDisplayProps) drawProps : null;
        // A rasterized display, when FDSUtil provides one, takes precedence over the exact
        // geometry.
        DisplayGeom disp = FDSUtil.getRastDisplay(pyroProps, this,
            getTextureOrigin());
        if (disp == null) {
            // Without pyro display props, every near hole is allowed.
            final Predicate<IHole> holeFilter = pyroProps != null ? 
                pyroProps.getHoleFilter() : Filters.alwaysTrue();

            Supplier<Collection<? extends IHole>> getHoles;
            // The proximity query runs only inside constructIsectDisplay, after option 4 is
            // confirmed, and is skipped altogether when the filter rejects everything.
            if (domain != null && !Filters.alwaysFalse(holeFilter))
                getHoles = () -> theUtil.filter(
                    domain.getGeomProx().getNearObjs(this), IHole.class, 
                    holeFilter);
            else
                getHoles = () -> Collections.emptyList();

            // The properties are built once and shared by the cut path and the uncut fallback.
            IPropsSrc obstProps = getDisplayProps();
            if (domain != null) {
                disp = constructIsectDisplay(getHoles, null,
                    () -> obstProps, (oprops) -> 
                        getInnerProps(domain, oprops, false));
            }

            // If nothing was cut, the original geometry is shown with its UVs finalized for the
            // texture origin.
            if (disp == null) {
                IGeomNode node = FDSUtil.finalizeUVElements(getGeom(),
                    d_texOrigin);
                disp = new DisplayGeom(node, obstProps);
            }
        }

        // Inner properties are derived from whichever props the chosen display ended up with, so a
        // uniform display reuses its single property.
        IPrimProps innerProps = getInnerProps(domain, disp.props, false);
        
        int options = 0;
        // Option 32 turns on the display flag 1
        if (getOptions(32))
            options |= 1;
        
        // The extra wrapper carries the inner properties and the display option flags alongside
        // the geometry.
        disp = new PyroDisplayGeom(disp, innerProps, options);

        return disp;
    }

    /**
       Get inner properties (for back of surfaces and wireframes).
    */
    protected IPrimProps getInnerProps(PyroMod domain, IPropsSrc obstProps,
          boolean surfsAsMats)
    {
        // A uniform obstruction uses its own property for the inner side as well.
        if (obstProps instanceof UniformProps)
            return obstProps.get(0);
        else if (domain != null) { 
            // Otherwise the predefined INERT surface is used; with surfsAsMats the color is left
            // null, so the surface is stored without its color.
            Surface inert = domain.getSurfaceMgr().get(PredefSurf.INERT);
            Color color = surfsAsMats ? null : inert.getColor();
            return new IPrimProps.Face(color, inert, 0);
        }
        // Without a domain, black with no surface is used.
        return new IPrimProps.Face(Color.BLACK, null, 0);
    }

    /**
     * A hole paired with its geometry flattened into (transform, leaf) pairs, so each leaf can be
     * tested and modelled on its own.
     */
    private static class HoleInfo {
        public IHole hole;
        public final List<Pair<TransformInfo, IGeom>> geom;
        public HoleInfo(IHole hole, List<Pair<TransformInfo, IGeom>> geom) {
            this.hole = hole;
            this.geom = geom;
        }
    }
    
    /**
       Construct a display which represents the intersection of the
       obstruction with the near set of holes. May return null if none of the
       holes are near the obstruction.
    */
    private DisplayGeom constructIsectDisplay(
        Supplier<Collection<? extends IHole>> getNearHoles,
        BiConsumer<IHole, DisplayGeom> holeGeometry,
        Supplier<IPropsSrc> getObstProps,
        Function<IPropsSrc, IPrimProps> getInnerProps)
    {

        // Hole cutting is enabled by option bit 4.
        if (!getOptions(4)) 
            return null;

        try {
            // The hole collection is fetched only after the option check, which keeps the
            // proximity search out of the disabled path.
            Collection<? extends IHole> nearHoles = getNearHoles.get();
            if (nearHoles.isEmpty())
                return null;

            IPropsSrc obstProps = getObstProps.get();
            // Faces that hole cuts create all receive these inner properties.
            IPrimProps holeProps = getInnerProps.apply(obstProps);

            List<HoleInfo> holeGeoms = new ArrayList<>(nearHoles.size());
            for (IHole hole : nearHoles)
                holeGeoms.add(new HoleInfo(hole,
                    GeomUtil.flatten(hole.getGeom())));

            // This generator supplies the UVs for every face in a cut result, replacing the
            // per-face UVs of the original.
            IElemSource<Point2d> defPrimUV = 
                TexCoordGenerator.newGenerator(getGeom(), d_texOrigin);
            // Subtraction works on the node with UVs already finalized for the texture origin, so
            // untouched parts keep those UVs.
            IGeomNode node = FDSUtil.finalizeUVElements(getGeom(), d_texOrigin);

            // Starts at property offset 0, meaning obstProps covers the whole node tree in
            // depth-first order.
            DisplayGeom dispGeom = subtractHoles(defPrimUV, node,
                obstProps, 0, holeGeoms, holeProps, holeGeometry);
            if (dispGeom == null)
                return null;

            return dispGeom;
        }
        catch (Throwable t) {
            // Any failure, including errors, is logged with the obstruction name and treated as
            // "no cut".
            System.err.printf("Error subtracting holes: obst=%s%n", getName());
            t.printStackTrace();
            return null;
        }
    }

    private static Model toModel(TransformInfo xform, IGeom geom,
        Map<IPrimProps, Integer> propIdMap, IPropsSrc props, int propOffset,
        IPropertySet elements, int elemOffset)
    {
        // Converts one geometry leaf, after applying xform, into a boolean Model with one property
        // group id per face and one crease marker per edge.
        Model model = new Model();

        // The leaf is transformed first and then split into its individual faces.
        List<IFace> faces = GeomUtil.explode(geom.transform(xform,
            0), IFace.class);
        int nprims = faces.size();

        // Get the properties for the source model
        IPropertySet subElems = Elements.newElements();
        // Crease and orientation data are sliced to this leaf's faces, starting at elemOffset.
        subElems.setIfNotDefault(Elements.CREASE,
            elements.get(Elements.CREASE).subset(elemOffset, nprims));
        subElems.setIfNotDefault(Elements.ORIENT,
            elements.get(Elements.ORIENT).subset(elemOffset, nprims));
        // The sliced elements are transformed with the same xform as the faces.
        Elements.transformEq(subElems, xform);

        IElemSource<Boolean> creases = subElems.get(Elements.CREASE);
        IElemSource<Elements.Orient> orients = subElems.get(Elements.ORIENT);
        // Properties are sliced from propOffset; propit must advance exactly once per face to stay
        // aligned with the faces.
        IPropsSrc sprops = props.subset(propOffset, nprims);
        Iterator<IPrimProps> propit = sprops.iterator();

        // Single shared arrays: every crease edge points to the same id list, and so does every
        // non-crease edge.
        final int[] creaseid = new int[] { CREASEID };
        final int[] nocreaseid = new int[] { NOCREASEID };
        final List<int[]> edgeids = new ArrayList<>();
        // One loop of three points, reused for every triangle that is added.
        final Point3d[][] tpoints = new Point3d[1][3];

        // Assign source IDs to each part in the model, creating a new ID if
        // necessary
        final Function<IPrimProps, Integer> newPropFunc = p -> propIdMap.size();

        // Faces arrive in runs starting at index start; canPoly selects whether the run is added
        // as polygons or triangulated.
        Elements.processPolys(faces, (ufaces, start, canPoly) -> {
            final int ucount = ufaces.size();
            if (canPoly) {
                // Crease flags for the whole run are generated at once and then consumed edge by
                // edge across its faces.
                final List<Boolean> ucreases = creases.subset(start, ucount)
                    .generate(Boolean.class, ufaces, orients.subset(start,
                    ucount), sprops.subset(start, ucount));
                Iterator<Boolean> creaseit = ucreases.iterator();

                for (IFace face : ufaces) {
                    IPrimProps prop = propit.next();
                    // propIdMap is shared with the other models, so equal properties get the same
                    // id; a new one receives the map size before insertion, so ids are dense in
                    // insertion order (first 0, then 1), and addDisplay uses them as array
                    // indexes.
                    Integer id = propIdMap.computeIfAbsent(prop, newPropFunc);

                    IPolygon poly = (IPolygon) face;
                    Point3d[][] loops = PolyUtil.getLoops(poly, false);

                    // One edge per vertex, counting every loop, and exactly one crease flag is
                    // consumed per edge.
                    int nedges = PolyUtil.getNumVerts(poly);
                    edgeids.clear();
                    for (int n = 0; n < nedges; n++) {
                        boolean crease = creaseit.next();
                        edgeids.add(crease ? creaseid : nocreaseid);
                    }

                    // The face's single group is its property id; the plane comes from the
                    // polygon.
                    model.addPolygonFace(poly.getPlane(true), loops, new int[]
                        { id }, edgeids);
                }
            }

            else {
                int fix = start;
                for (IFace face : ufaces) {
                    IPrimProps prop = propit.next();
                    Integer id = propIdMap.computeIfAbsent(prop, newPropFunc);
                    // Faces that cannot be added as polygons are triangulated with tolerance 0.1.
                    Mesh mesh = face.triangulate(0.1);
                    // Crease flags are generated per triangle-mesh edge, using the original face
                    // index fix into the crease and orientation sources.
                    ElementMesh<Boolean> fcreases = creases.getPrimSource(fix)
                        .generate(Boolean.class, face, orients
                        .getPrimElement(fix), mesh, prop);
                    Iterator<Boolean> fcreaseit = fcreases.iterator();

                    // indices holds three entries per triangle, and each triangle consumes three
                    // crease flags.
                    for (int n = 0; n < mesh.indices.length; n += 3) {
                        edgeids.clear();

                        for (int o = 0; o < 3; o++) {
                            tpoints[0][o] = mesh.vertices[mesh.indices[n + o]];
                            edgeids.add(fcreaseit.next() ? creaseid : nocreaseid);
                        }
                        model.addPolygonFace(new Plane3d(true, tpoints[0]), tpoints,
                            new int[] { id }, edgeids);
                    }
                    // fix follows the face index within the leaf so later faces read their own
                    // crease and orientation entries.
                    fix++;
                }
            }
        });

        return model;
    }

    /**
     * Recursively cuts holes from a node and its children and returns a node with an identity
     * transform and matching flattened properties, or null when nothing in the subtree changed.
     * obstPropOffset is where this node's properties start within obstProps.
     */
    private static DisplayGeom subtractHoles(IElemSource<Point2d> defTexGen,
        IGeomNode obstGeom, IPropsSrc obstProps, int obstPropOffset,
        List<HoleInfo> holeGeoms, IPrimProps holeProps,
        BiConsumer<IHole, DisplayGeom> holeGeometry)
    {
        final int oPropOffset = obstPropOffset;

        // The builder records this node's local leaves and their property slice; each leaf must
        // later receive exactly one add or skip, in order.
        DisplayBuilder builder = new DisplayBuilder(obstGeom, obstProps,
            oPropOffset);

        // Convert the root geometry and tree geometry into display geometry
        // and elements

        TransformInfo ti = obstGeom.getLocalTransform().getInfo();

        // Element offsets are relative to the node's local elements, while property offsets are
        // relative to the whole tree.
        int obstElemOffset = 0;

        // Subtract holes from the root of the geometry
        for (IGeom geom : builder.oldGeoms) {
            // Each leaf is modelled in the node's own frame ti, and the leaf-level call records it
            // as modified or skipped.
            subtractHoles(ti, geom, obstProps, obstPropOffset, builder.oldElems,
                obstElemOffset, holeGeoms, holeProps, defTexGen, builder, holeGeometry);

            // Both offsets move past the leaf's faces so the next leaf reads its own slice.
            int nprims = geom.getNumPrims(1);
            obstPropOffset += nprims;
            obstElemOffset += nprims;
        }

        // Count the root props. This will not be modified when we're done,
        // so record the count here.
        int numGeomPrims = obstPropOffset - oPropOffset;

        // Transform the children into this node's frame and subtract holes
        // from each of them
        List<IGeomNode> tchildren = new ArrayList<>(obstGeom.getChildren().size());
        // Children are pre-transformed by ti, which is why the rebuilt node can use an identity
        // transform.
        for (IGeomNode child : obstGeom.getChildren())
            tchildren.add(child.quickTransform(ti));

        List<ModifiedChild> modChildren = null;
        for (int m = 0; m < tchildren.size(); m++) {
            IGeomNode child = tchildren.get(m);
            // A child's subtree starts at the current offset; a null result means the child is
            // unchanged.
            DisplayGeom mchild = subtractHoles(defTexGen, child, obstProps,
                obstPropOffset, holeGeoms, holeProps, holeGeometry);

            // The whole subtree's primitive count is the size of the property range the child
            // occupies.
            int ncprims = child.getNumPrims(7);
            if (mchild != null) {
                if (modChildren == null)
                    modChildren = new ArrayList<>();
                // Records where the child sits and which original property range (propBegin, of
                // length ncprims) its new properties replace.
                modChildren.add(new ModifiedChild(mchild.node, mchild.props,
                    m, obstPropOffset, ncprims));
            }

            obstPropOffset += ncprims;
        }

        // An untouched subtree returns null, so callers can keep the original geometry and
        // properties.
        if (!builder.isModified() && modChildren == null)
            return null;

        PropsBuilder newProps = new PropsBuilder();

        IPropertySet newElems;
        IGeom newGeom;

        // set the root display and elements (if they were updated)
        if (builder.isModified()) {
            // Leaf properties, elements and UV sets are concatenated in leaf order, and next
            // advances the element builder past each leaf.
            ElementsBuilder elemsBuilder = new ElementsBuilder();

            for (int m = 0; m < builder.geoms.size(); m++) {
                IGeom g = builder.geoms.get(m);
                int pcount = g.getNumPrims(7);
                IPropsSrc p = builder.props.get(m);
                newProps.add(p, pcount);

                for (Map.Entry<Elements.ElemProp<?>, IElemSource<?>> entry :
                    builder.elems.get(m).entrySet())
                    elemsBuilder.add(entry.getKey(), entry.getValue(), pcount);

                for (Map.Entry<String, IElemSource<Point2d>> entry :
                    builder.uvElems.get(m).entrySet())
                    elemsBuilder.addUV(entry.getKey(), entry.getValue(), pcount);
                
                elemsBuilder.next(pcount);
            }

            newElems = elemsBuilder.finish();
            // The modified leaves are regrouped into one geometry for the node.
            newGeom =
                melvotra.geometry.objs.GeomUtil.group(builder.geoms);
        }
        else {
            // An unmodified root is transformed directly into the same frame as the children, with
            // its original property slice.
            newGeom = obstGeom.getLocalGeom().transform(ti, 0);
            newElems = Elements.transform(obstGeom.getLocalElements(), ti);
            newProps.add(obstProps.subset(oPropOffset, numGeomPrims),
                numGeomPrims);
        }

        if (modChildren != null) {
            // Create the new set of children
            List<IGeomNode> newChildren = new ArrayList<>(tchildren.size());

            // For example, with a root of 4 props and children A(3), B(5, modified) and C(2), the
            // loop adds A with props 4 to 6, then B with its new props, skips to 12, and after the
            // loop adds C with props 12 and 13.
            int poffset = oPropOffset + numGeomPrims;
            int coffset = 0;
            for (ModifiedChild mchild : modChildren) {
                // Add all of the unmodified children between the last modified
                // child and this modified one.
                newChildren.addAll(tchildren.subList(coffset, mchild.childIx));
                // Add unmodified properties between
                int nuprops = mchild.propBegin - poffset;
                // Copies the original properties of the unmodified children lying between the
                // previous modified child and this one.
                newProps.add(obstProps.subset(poffset, nuprops), nuprops);
                poffset += nuprops;

                // Add the modified subtree and the new properties
                newChildren.add(mchild.node);
                newProps.add(mchild.props, mchild.node.getNumPrims(
                    7));
                // Start after the modified child next iteration
                coffset = mchild.childIx + 1;
                // Skips the replaced child's original property range.
                poffset += mchild.nSkippedProps;
            }
            // add remaining unmodified children and properties
            newChildren.addAll(tchildren.subList(coffset, tchildren.size()));
            // Whatever is left up to the end of the subtree belongs to the trailing unmodified
            // children.
            newProps.add(obstProps.subset(poffset, obstPropOffset - poffset),
                obstPropOffset - poffset);

            tchildren = newChildren;
        }
        else {
            // When no child changed, all child properties are copied as one block.
            int numChildPrims = obstPropOffset - numGeomPrims - oPropOffset;
            newProps.add(obstProps.subset(oPropOffset + numGeomPrims,
                numChildPrims), numChildPrims);
        }

        // Geometry and children are already in the parent's frame, so an identity transform is
        // used.
        IGeomNode newNode = GeomNodeUtil.newNode(TransformUtil.IDENTITY,
            newGeom, newElems, tchildren);
        return new DisplayGeom(newNode, newProps.finalizeProps());
    }

    /**
     * A rebuilt child subtree, with its position among the children and the original property
     * range it replaces.
     */
    private static class ModifiedChild {
        public final IGeomNode node;
        public final IPropsSrc props;
        public final int childIx;
        public final int propBegin;
        public final int nSkippedProps;

        public ModifiedChild(IGeomNode node, IPropsSrc props, int childIx,
            int propBegin, int nSkippedProps)
        {
            this.node = node;
            this.props = props;
            this.childIx = childIx;
            this.propBegin = propBegin;
            this.nSkippedProps = nSkippedProps;
        }
    }

    /**
     * Collects a node's local leaves, transformed into the node's frame, replacing modified ones
     * while keeping the others as they were.
     */
    private static class DisplayBuilder {
        public final ITransform oldXform;
        public final List<IGeom> oldGeoms;
        public final IPropertySet oldElems;
        public final IPropsSrc oldProps;

        private int geomIx = 0;

        public List<IGeom> geoms = null;
        public List<Map<Elements.ElemProp<?>, IElemSource<?>>> elems = null;
        public List<Map<String, IElemSource<Point2d>>> uvElems = null;
        public List<IPropsSrc> props = null;

        public DisplayBuilder(IGeomNode node, IPropsSrc oldProps,
            int propOffset)
        {
            oldXform = node.getLocalTransform();
            oldGeoms = melvotra.geometry.objs.GeomUtil.flatten(
                node.getLocalGeom());
            oldElems = node.getLocalElements();
            // The property slice for this node's local geometry only, indexed from 0 relative to
            // the node.
            this.oldProps = oldProps.subset(propOffset,
                node.getLocalGeom().getNumPrims(7));
        }

        /**
         * Stores the replacement for the current leaf; the first call copies every old leaf with
         * its properties, fixed elements and UV sets, so later unmodified leaves already have
         * entries.
         */
        public void add(IGeom geom, IPropertySet elems, IPropsSrc props) {
            if (this.geoms == null) {
                // Transform all of the old geometry
                this.geoms = new ArrayList<>(oldGeoms.size());
                assert this.elems == null && this.props == null &&
                    uvElems == null;
                this.elems = new ArrayList<>(oldGeoms.size());
                this.uvElems = new ArrayList<>(oldGeoms.size());
                this.props = new ArrayList<>(oldGeoms.size());

                int poffset = 0;
                TransformInfo ti = oldXform.getInfo();
                // Old elements are transformed once with the node transform, matching the
                // transformed leaves.
                IPropertySet telems = Elements.transform(oldElems, ti);

                for (int m = 0; m < oldGeoms.size(); m++) {
                    IGeom g = oldGeoms.get(m).transform(ti,
                        0);
                    this.geoms.add(g);
                    int numPrims = g.getNumPrims(7);
                    this.props.add(oldProps.subset(poffset, numPrims));
                    this.elems.add(toMap(telems, poffset, numPrims));
                    uvElems.add(toUVMap(telems, poffset, numPrims));
                    poffset += numPrims;
                }
            }

            // Overwrites the copy at geomIx, which add and skip advance once per old leaf.
            this.geoms.set(geomIx, geom);
            this.props.set(geomIx, props);

            int numPrims = geom.getNumPrims(7);
            // The new leaf's elements start at 0 because they describe only that leaf.
            this.elems.set(geomIx, toMap(elems, 0, numPrims));
            this.uvElems.set(geomIx, toUVMap(elems, 0, numPrims));
            geomIx++;
        }

        /**
         * Slices each fixed element property to one leaf's primitive range.
         */
        private static Map<Elements.ElemProp<?>, IElemSource<?>> toMap(
            IPropertySet telems, int poffset, int numPrims)
        {
            Map<Elements.ElemProp<?>, IElemSource<?>> elemMap =
                new HashMap<>();
            for (Elements.ElemProp<?> prop : Elements.FIXED)
                elemMap.put(prop, telems.get(prop).subset(poffset, numPrims));
            return elemMap;
        }

        /**
         * Slices every UV set to one leaf's primitive range, keeping the set names.
         */
        private static Map<String, IElemSource<Point2d>> toUVMap(
            IPropertySet telems, int poffset, int numPrims)
        {
            Map<String, IElemSource<Point2d>> elemMap =
                new HashMap<>();
            for (Map.Entry<String, IElemSource<Point2d>> entry :
                telems.get(Elements.UV).entrySet())
            {
                elemMap.put(entry.getKey(), entry.getValue().subset(poffset,
                    numPrims));
            }
            return elemMap;
        }

        /**
         * Leaves the current leaf as it is; if add is never called, nothing is copied and
         * isModified stays false.
         */
        public void skip() {
            geomIx++;
        }

        /**
         * True once any leaf has been replaced.
         */
        public boolean isModified() {
            return geoms != null;
        }
    }

    /**
     * Cuts every overlapping hole leaf out of one obstruction leaf, then calls result.add with the
     * rebuilt leaf or result.skip if nothing changed. When holeGeometry is given, each hole's
     * intersection with this leaf is also passed on.
     */
    private static void subtractHoles(TransformInfo obstXform, IGeom obstGeom,
        IPropsSrc obstProps, int obstPropsOffset, IPropertySet obstElems,
        int obstElemsOffset, List<HoleInfo> holeGeoms, IPrimProps holeProps,
        IElemSource<Point2d> defUVPrim, DisplayBuilder result,
        BiConsumer<IHole, DisplayGeom> holeGeometry)
    {
        // Create a model for processing. All of the models have the intersection
        // property for the holes set to the same ids if the hole shares the same
        // properties as a face.
        Map<IPrimProps, Integer> propIdMap = new LinkedHashMap<>();

        boolean modified = false;
        Model obstModel = null;

        // The bounding box is updated after each successful cut, so later holes are tested against
        // the shape that remains.
        AABox obstbb = obstXform.getBounds(obstGeom, new AABox());
        // Solidity is also downgraded once the model has fewer than 4 faces.
        boolean obstSolid = !obstGeom.isShell();

        for (HoleInfo holeInfo : holeGeoms) {
            DisplayGeomBuilder holeGeomBuilder = holeGeometry != null ?
                new DisplayGeomBuilder() : null;
            for (Pair<TransformInfo, IGeom> holeGeom : holeInfo.geom) {
                // Only boxes found completely outside are skipped; any overlap leads to the
                // boolean work.
                Containment contains = obstbb.test(holeGeom.v1.getBounds(
                    holeGeom.v2, new AABox()));
                if (contains == Containment.OUTSIDE)
                    continue;

                // Transform the obstruction geometry into a model. This is
                // cached so we don't process it again without a need to do so. 
                if (obstModel == null)
                    obstModel = toModel(obstXform, obstGeom, propIdMap,
                        obstProps, obstPropsOffset, obstElems, obstElemsOffset);

                // Enclosed solids must be at least tetrahedrons.
                obstSolid = obstSolid && obstModel.getFaces().size() >= 4;

                // Process the holes in the display geometry. All of its
                // transformations have already been taken care of.
                Model holeModel = toModel(holeGeom.v1, holeGeom.v2, 
                    propIdMap, new UniformProps(holeProps), 0,
                    Elements.NONE, 0);
                // A hole leaf counts as solid only if it is not a shell and has at least 4 faces.
                boolean holeSolid = !holeGeom.v2.isShell() &&
                    holeModel.getFaces().size() >= 4;

                Model newModel;
                if (holeGeomBuilder == null)
                    newModel = BooleanOp.subtract(obstModel, obstSolid, holeModel, 
                        holeSolid);
                else {
                    // Returns both the difference and the intersection; a null intersection adds
                    // nothing for this leaf.
                    Pair<Model, Model> iresult = BooleanOp.subtractAndIntersect(
                        obstModel, obstSolid, holeModel, holeSolid);
                    newModel = iresult.v1;
                    // Intersection pieces get no UV sets because an empty property set is passed
                    // as the source elements.
                    if (iresult.v2 != null)
                        addDisplay(iresult.v2, holeSolid, new PropertySet(), defUVPrim,
                            propIdMap, (g, elems, props) -> holeGeomBuilder.add(g,
                            props, elems));
                }

                // A null or identical result leaves the current model in place, so a hole that cut
                // nothing does not mark the leaf modified.
                if (newModel != obstModel && newModel != null) {
                    obstModel = newModel;
                    obstbb = obstModel.getBoundingBox();
                    modified = true;
                }
            }

            // Each hole's builder is finished and handed over even when it collected nothing,
            // which yields an empty display.
            if (holeGeomBuilder != null)
                holeGeometry.accept(holeInfo.hole, holeGeomBuilder
                    .finish().toDisplay());
        }

        // Only a changed model is rebuilt; otherwise the builder keeps the leaf as it was.
        if (modified) {
            assert obstModel != null;
            addDisplay(obstModel, obstSolid, obstElems, defUVPrim, propIdMap,
                result::add);
        }
        else
            result.skip();
    }

    /**
     * Turns a boolean Model back into polygon geometry with one property per face, crease flags
     * per edge, and the default UV generator for every UV set name of srcElems.
     */
    private static void addDisplay(Model srcModel, boolean isSolid,
        IPropertySet srcElems, IElemSource<Point2d> defUVPrim,
        Map<IPrimProps, Integer> propIdMap,
        TriConsumer<IGeom, IPropertySet, IPropsSrc> result)
    {
        // Properties are placed by their dense id, so props[id] is a property that toModel
        // registered.
        IPrimProps[] props = new IPrimProps[propIdMap.size()];
        for (Map.Entry<IPrimProps, Integer> entry : propIdMap.entrySet()) {
            IPrimProps prop = entry.getKey();
            // Clear option 2 on the resulting properties
            if (prop.testOptions(2)) {
                // Bit 2, which getDisplayProps sets for cull geometry, is removed from every
                // resulting property.
                prop = prop.setOptions(prop.getOptions() &
                    ~2);
            }
            props[entry.getValue()] = prop;
        }

        IPrimProps[] resultProps = new IPrimProps[srcModel.getFaces().size()];
        List<IGeom> geoms = new ArrayList<>(resultProps.length);

        int ix = 0;
        ElementBuilder<Boolean> creaseBuilder = ElementBuilders.crease();
        List<Boolean> creaseList = new ArrayList<>();
        for (Face face : srcModel.getFaces()) {
            creaseList.clear();
            // Edges tagged only NOCREASEID become smooth; edges with no tag, or with CREASEID,
            // become creases. For example, {NOCREASEID} gives false, {} gives true and {CREASEID,
            // NOCREASEID} gives true.
            IPolygon poly = GeomUtil.toPoly(face, eids -> {
                // Assume it's a crease if it has any of these flags. It may
                // have both in which case the edge came from both a crease and
                // non-crease edge which have become connected as a result of
                // merging.
                boolean crease = NmtUtil.findGroup(eids, CREASEID) ||
                    !NmtUtil.findGroup(eids, NOCREASEID);
                creaseList.add(crease);
            });

            // Only the first group of a face is used as its property id.
            int groupid = face.groups[0];
            IPrimProps prop = props[groupid];
            resultProps[ix++] = prop;
            geoms.add(poly);

            // Each polygon contributes one primitive with its list of edge crease flags.
            creaseBuilder.add(new ElementPoly<>(theUtil.toArray(creaseList,
                Boolean.class)), 1);
        }

        IGeom geom = melvotra.geometry.objs.GeomUtil.group(geoms);
        // The solidity computed for the boolean operation is carried into the geometry.
        if (isSolid)
            geom = new SolidGeom(geom);

        // use the default UV mapper for each UV set of the source elements
        Map<String, IElemSource<Point2d>> uvsets = new ListMap<>();
        // UV set names are kept, but every set uses the default generator.
        for (String uvset : srcElems.get(Elements.UV).keySet())
            uvsets.put(uvset, defUVPrim);

        IPropertySet elems = Elements.newElements();
        elems.setIfNotDefault(Elements.UV, uvsets);
        elems.setIfNotDefault(Elements.CREASE, creaseBuilder.finish());
        elems = Elements.finalizeElements(elems);

        // Properties line up one-to-one with the grouped polygons.
        result.accept(geom, elems, new FlattenedProps(resultProps));
    }

    /**
       Get the geometry assigned to this obstruction. The geometry will be
       a face list.
    */
    @Override
    public IGeomNode getGeom() {
      // Cast from the untyped field; readObject converts older stored forms before this is called.
      return (IGeomNode) d_geom;
    }

    /**
       Assign a new geometry to this object. The geometry should contain
       only faces.

       @param geom the new geometry
    */
    @Override
    public void setGeom(IGeomNode geom) {
        // Assigning the same node is a no-op, so the face-count cache and event stay untouched.
        if (d_geom == geom)
            return;

        // Count 6 is asserted to be zero, matching the rule that only faces are allowed.
        assert geom.getNumPrims(6) == 0 : "Geometry assigned to" +
          " an obstruction should contain only faces.";
        d_geom = geom;
        // Clears the cached face count so getNumFaces recounts the new geometry.
        d_cachedNumFaces = null;
        changedEvt();
    }

    @Override
    public void setSurfaces(Surface[] surfs) {
        // Requires one shared surface or exactly one per face of the current geometry.
        assert surfs.length == 1 || surfs.length == getGeom().getNumPrims(
            1);
        d_surfaces = LWArray.newArray(surfs);
        changedEvt();
    }

    @Override
    public Surface[] getSurfaces() {
        return LWArray.toArray(d_surfaces, Surface.class);
    }

    public IPropsSrc getDisplayProps() {
      return getDisplayProps(false);
    }

    /**
     * Builds one display property per face (or a uniform one) from surfaces and colors, marked
     * with option 2 when the geometry is cull geometry.
     */
    private IPropsSrc getDisplayProps(boolean surfsAsMats) {
        Surface[] surfs = getSurfaces();
        Color[] colors = getColors();

        int options = GeomUtil.isCullGeom(getGeom()) ? 2 : 0;

        BiFunction<Color, Surface, IPrimProps> newProps;
        // With surfsAsMats, plain Face properties holding the Surface are used; otherwise FDSUtil
        // builds obstruction face properties.
        if (surfsAsMats)
          newProps = (c, s) -> new IPrimProps.Face(c, s, options);
        else
          newProps = (c, s) -> FDSUtil.newObstFaceProps(c, s, options);

        // A single surface with a single color becomes a uniform property.
        if (surfs.length == 1 && colors.length == 1) {
          IPrimProps prop = newProps.apply(colors[0], surfs[0]);
          return new UniformProps(prop);
        }

        // The longer array sets the count and length-1 arrays are broadcast; for example, 1
        // surface and 4 colors give 4 properties, all with surfs[0].
        int numProps = Math.max(surfs.length, colors.length);
        IPrimProps[] props = new IPrimProps[numProps];
        for (int m = 0; m < numProps; m++) {
            Surface surf = surfs.length == 1 ? surfs[0] : surfs[m];
            Color color = colors.length == 1 ? colors[0] : colors[m];
            props[m] = newProps.apply(color, surf);
        }
        return new FlattenedProps(props);
    }

    /**
     * Rejects the predefined OPEN, MIRROR, HVAC and PERIODIC surfaces.
     */
    private static final Predicate<Surface> s_surfFilter = new
      Predicate<Surface>() {
        @Override
        public boolean test(Surface surf) {
            return !surf.isPredefined(PredefSurf.OPEN) && 
                !surf.isPredefined(PredefSurf.MIRROR) &&
                !surf.isPredefined(PredefSurf.HVAC) && 
                !surf.isPredefined(PredefSurf.PERIODIC);
        }
    };

    static {
      // Registers Surface with the tree view's referenced update types when the class loads.
      TVEntryPoint.registerReferencedUpdateTypes(Surface.class);
    }

    @Override
    public Predicate<Surface> getSurfFilter() {
      return s_surfFilter;
    }

    public static Predicate<Surface> getSurfaceFilter() {
      return s_surfFilter;
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        super.takeDepSnapshot(deps);

        Surface[] surfs = getSurfaces();
        // Every assigned surface is a required dependency.
        deps.add(DLink.REQUIRED, surfs);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old,
        Set<T> objs)
    {
        // When a surface is being replaced, candidates are filtered with Util.keepIfNullOr and a
        // predicate that accepts only surfaces passing s_surfFilter.
        if (old instanceof Surface)
            Util.keepIfNullOr(objs, o -> o instanceof Surface &&
                s_surfFilter.test((Surface) o));
        else
            super.removeInvalidReplacements(old, objs);
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        // Goes to the superclass only when the dependency is not a Surface and none of the three
        // events is present; a surface dependency, or any listed event, leads to
        // GeomUtil.taskChanged.
        if (!(dep instanceof Surface) && !Util.containsAny(changes,
            Surface.EVT_APPEARANCE, Surface.EVT_COLOR, EventChannel.EVT_GENERAL))
        {
            return super.taskUpdateDep(dep, changes);
        }
        else
            return GeomUtil.taskChanged(this);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // Surface replacement swaps the affected face assignments and can reset UVs, all inside
        // one undoable task.
        if (!(old instanceof Surface))
            return super.taskReplaceDep(old, replacement);
        else
            return new AUndoableTask() {
                // Set by run and read by undo: the previous geometry and the surface indices that
                // were replaced.
                private IGeomNode d_oldNode = null;
                private int[] d_ixes = null;

                @Override
                public void undo() {
                    // Restores the old surface at the same indices and the saved node; the fields
                    // are cleared only after setData has used d_ixes.
                    setData((Surface) old, d_oldNode);
                    d_ixes = null;
                    d_oldNode = null;
                }

                /**
                   If the replacement uses the same textures as the target,
                   then keep UV coordinates.
                */
                private boolean keepUV() {
                    // Same object, or a shared material (including both null), keeps the UVs; a
                    // material on only one side resets them.
                    if (old == replacement)
                        return true;
                    else if (old == null || replacement == null)
                        return false;

                    // Can only copy if a material is assigned to both
                    Surface sold = (Surface) old;
                    Surface srepl = (Surface) replacement;
                    Material mold = sold.getAppearance();
                    Material mrepl = srepl.getAppearance();

                    if (mold == mrepl)
                        return true;
                    else if (mold == null || mrepl == null)
                        return false;
                    else {
                        // Check that all texture set are equivalent
                        for (MatChannel channel : MatChannel.values()) {
                            // Textures are compared channel by channel with Objects.equals, so two
                            // missing textures count as equal.
                            Texture told = mold.getAttributes().getTexture(
                                channel);
                            Texture trepl = mrepl.getAttributes().getTexture(
                                channel);
                            if (!Objects.equals(told, trepl))
                                return false;
                        }
                        return true;
                    }
                }

                @Override
                public void run() {
                    // Decided before anything changes, from the old and the replacement surfaces.
                    boolean keepUV = keepUV();

                    ArrayList<Integer> ixes = new ArrayList<>();

                    // Reassign all of the surfaces with automatic UV mapping
                    // for this one
                    BitSet bits = new BitSet();
                    // Finds every index that holds the old surface; with per-face surfaces, these
                    // indices are face indices.
                    Surface[] surfs = getSurfaces();
                    for (int m = 0; m < surfs.length; m++) {
                        if (surfs[m] == old) {
                            ixes.add(m);
                            bits.set(m);
                        }
                    }
                    // Saved before any change so undo can restore exactly these slots and the old
                    // node.
                    d_ixes = theUtil.toIntArray(ixes);
                    d_oldNode = getGeom();

                    // The node stays unchanged when UVs are kept.
                    IGeomNode newNode = d_oldNode;

                    // Only replace the UV data if the textures of the
                    // replacement differ from the old ones.
                    if (!keepUV) {
                        // With several surfaces, reset the UVs only on the
                        // faces of the replaced surface.
                        if (surfs.length > 1) {
                            // Only faces whose index is in bits get the default mapper; other
                            // faces keep their UVs.
                            newNode = d_oldNode.applyUVElements(
                                (uvset, prim, oldEl) -> 
                                bits.get(prim) ? FDSUtil.getDefaultTexMapper() :
                                    oldEl);
                        }
                        else {
                            // Replace with the default
                            newNode = d_oldNode.applyUniformProp(
                                Elements.UV, FDSUtil.getDefaultTexMapperSets());
                        }
                    }

                    // Applies the replacement at the recorded indices along with the possibly
                    // updated geometry.
                    setData((Surface) replacement, newNode);
                }

                // Writes surf into every recorded index of a copy of the surface array, then sets
                // surfaces and geometry.
                private void setData(Surface surf, IGeomNode node) {
                    Surface[] surfs = getSurfaces();
                    // The array from getSurfaces is cloned before it is changed.
                    Surface[] newSurfs = surfs.clone();
                    for (int m = 0; m < d_ixes.length; m++)
                        newSurfs[d_ixes[m]] = surf;

                    // Both setters run between pauseUpdates and resumeUpdates.
                    pauseUpdates();
                    setSurfaces(newSurfs);
                    setGeom(node);
                    resumeUpdates();
                }
            };
    }
}
