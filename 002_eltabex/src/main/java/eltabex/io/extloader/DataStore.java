/*
 * Loads a fire-model file into a single model and exposes its contents through the teltaria
 * data-store interfaces. The read methods store the load options, construct the application
 * object, then fill the model from the native format, from one of two older formats, or from an
 * FDS text file. Accessors wrap model objects on demand and cache the wrappers in maps keyed by
 * the source object, so repeated requests return the same wrapper. A read call must set the load
 * options before any method that consults them runs, such as include or the display properties.
 */
package eltabex.io.extloader;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import teltaria.IPyroDataStore;
import teltaria.IPyroGeom;
import teltaria.IPyroGeomNode;
import teltaria.IPyroGeomSrc;
import teltaria.IPyroPrimProps;
import teltaria.IPyroSurface;
import teltaria.PyroLoadOptions;
import teltaria.PyroPoint3d;
import teltaria.PyroTexture;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IPyroDisplayProps;
import eltabex.io.ImportFDSFile;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.mv.displays.ClippingManager;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.image.IImage;
import melvotra.io.IOUtil;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.Texture;
import melvotra.util.Filters;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

public class DataStore implements IPyroDataStore
{
    /**
     * The 4x4 identity matrix as 16 values; for the identity, row and column order give the same
     * layout.
     */
    public static final double[] IDENTITY_XFORM = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

    /**
     * The single model that every read call fills and every accessor reads from.
     */
    private final PyroMod d_model = new PyroMod(true);

    /**
     * Identity maps compare keys by reference, so two equal but distinct source objects get
     * separate wrappers.
     */
    private final Map<IGeomNode,IPyroGeom> d_nodeToGeomMap = new IdentityHashMap<>();

    private final Map<IGeom,IPyroGeom> d_geomMap = new IdentityHashMap<>();

    private final Map<IGeomNode,IPyroGeomNode> d_nodeMap = new IdentityHashMap<>();

    private final Map<Surface,IPyroSurface> d_surfMap = new IdentityHashMap<>();

    /**
     * A value-keyed HashMap, unlike the other caches, so points with equal coordinates share one
     * PyroPoint3d.
     */
    private final Map<Point3d,PyroPoint3d> d_pMap = new HashMap<>();

    private final Map<IPrimProps,IPyroPrimProps> d_propsMap = new IdentityHashMap<>();

    /**
     * The inverse of d_propsMap, filled in the same step, so that getNativeProps can map a wrapper
     * back to its source.
     */
    private final Map<IPyroPrimProps,IPrimProps> d_revPropsMap = new IdentityHashMap<>();

    /**
     * Loaded image bytes per image; an image whose bytes could not be loaded gets no entry.
     */
    private final Map<IImage,byte[]> d_imgDataMap = new IdentityHashMap<>();

    private PyroLoadOptions d_loadOptions;

    /**
     * Computed lazily by the display properties and then kept for the life of this store.
     */
    private GridMergeUtil.MergeResult d_mergedGridsCache;

    @Override
    public String getEltaBexRevision()
    {
        return "2020.3.0826";
    }

    /**
     * Reads d_loadOptions, so it must run after the options are assigned.
     */
    private void initApp()
    {
        new EltaBex(d_loadOptions.getAppName(), d_loadOptions.getInstallDir(), d_loadOptions.getActiveFrame());
    }

    @Override
    public void readEltaBex(String filename, PyroLoadOptions options) throws Exception
    {
        readEltaBex(null, filename, options);
    }

    /**
     * Prints only when there are warnings, and skips any report of 262,144 characters (256 * 1024)
     * or more.
     */
    private static void printWarnings(WarningReport<Warning> warnings)
    {
        if(!warnings.isEmpty())
        {
            System.out.println("Import warnings:");
            String report = warnings.prepareReport();
            if(report.length() < 256 * 1024)
                System.out.println(report);
            else
                System.out.println("Warning report too long to print.");
        }
    }

    @Override
    public void readEltaBex(Component parent, String filename, PyroLoadOptions options) throws Exception
    {
        d_model.updateGeomSearchesEnabled(options.cutHoles());

        d_loadOptions = options;

        initApp();

        // Keeps this value unless the current-format reader reports an older version that it
        // cannot open.
        int version = Integer.MAX_VALUE;
        try (EltaBexObjectInputStream ois = new EltaBexObjectInputStream(
                new BufferedInputStream(new FileInputStream(filename))))
        {
            // A file newer than the supported revision is refused rather than partly read.
            if(ois.isNewer())
            {
                String msg = String.format(
                        Intl.intl("This file was created with %s, which is newer\nthan this importer supports."),
                        "EltaBex " + ois.getRevision());

                throw new IOException(msg);
            }

            // Current-format files are read in full here and return early; the try block closes
            // the stream.
            if(ois.canOpenVersion())
            {
                d_model.openModel(ois, true);
                printWarnings(ois.getWarnings());
                // the objects read are added to the searches that cut the holes
                d_model.updateGeomSearchesEnabled(options.cutHoles());
                return;
            }
            else
                version = ois.getVersion();
        }

        // Reached only for older files: the first stream is already closed, and the file is
        // reopened with a legacy reader chosen by version.
        String[] infoDescriptions = { Intl.intl("Record"), Intl.intl("Action") };
        WarningReport<Warning> warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), infoDescriptions,
                0);

        // Versions 20 and above use the 2012 legacy reader, and lower versions use the 2006
        // reader. Both convert into d_model through fromLegacy and collect their warnings into the
        // same report.
        if(version >= 20)
        {
            try (eltabex.legacy_2012_1.io.EltaBexObjectInputStream leg_2012_OIS = new eltabex.legacy_2012_1.io.EltaBexObjectInputStream(
                    new BufferedInputStream(new FileInputStream(filename)), Collections.emptySet()))
            {

                eltabex.legacy_2012_1.PyroMod data = new eltabex.legacy_2012_1.PyroMod();
                data.openModel(leg_2012_OIS, true);
                d_model.fromLegacy(null, data, warnings);
                printWarnings(warnings);
            }
        }
        else
        {
            try (eltabex.legacy_2006_2.EltaBexObjectInputStream leg_2006_OIS = new eltabex.legacy_2006_2.EltaBexObjectInputStream(
                    new BufferedInputStream(new FileInputStream(filename))))
            {
                eltabex.legacy_2006_2.PyroMod data = new eltabex.legacy_2006_2.PyroMod();
                data.openModel(leg_2006_OIS, true);
                d_model.fromLegacy(null, data, warnings);
                printWarnings(warnings);
            }
        }
        d_model.updateGeomSearchesEnabled(options.cutHoles());
    }

    /**
     * Reads an FDS text input file
     * 
     * @param filename the filename
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void readFDS(String filename, PyroLoadOptions options) throws Exception
    {
        readFDS(null, filename, options);
    }

    @Override
    public void readFDS(Component parent, String filename, PyroLoadOptions options) throws Exception
    {
        d_model.updateGeomSearchesEnabled(options.cutHoles());
        d_loadOptions = options;

        initApp();
        // A false result is treated as a cancelled import and reaches the caller as a
        // CancellationException.
        if(!ImportFDSFile.readFDSFile(parent, null, filename, d_model, false))
            throw new CancellationException();
        // the objects read are added to the searches that cut the holes
        d_model.updateGeomSearchesEnabled(options.cutHoles());
    }

    public PyroMod getModel()
    {
        return d_model;
    }

    public IPyroDisplayProps getDisplayProps()
    {
        return new IPyroDisplayProps()
        {
            @Override
            public Predicate<IHole> getHoleFilter()
            {
                // Gives the same answer for every hole, taken from the load options at the time of
                // the call.
                return Filters.always(d_loadOptions.cutHoles());
            }

            @Override
            public double getCurveError()
            {
                return 0.1;
            }

            @Override
            public double getFaceError()
            {
                return 0.1;
            }

            @Override
            public FDSRasterization getRasterizer()
            {
                return null;
            }

            @Override
            public ClippingManager getClippingManager()
            {
                return null;
            }

            @Override
            public GridMergeUtil.MergeResult getMergedMeshes()
            {
                // Merges only the grids that include accepts, and does so once; later calls from
                // any display-props instance reuse the result.
                if(d_mergedGridsCache == null)
                    d_mergedGridsCache = GridMergeUtil.mergeGrids(d_model.getGridManager().flatten(g -> include(g)),
                            Collections.emptyList());

                return d_mergedGridsCache;
            }

            @Override
            public boolean getVentOrientVisible()
            {
                return false;
            }
        };
    }

    @Override
    public Collection<IPyroSurface> getSurfaces()
    {
        List<IPyroSurface> surfaces = new ArrayList<>();

        for(Surface surf : d_model.getSurfaceMgr().flatten())
            surfaces.add(getSurface(surf));

        return surfaces;
    }

    /**
     * Creates the wrapper on first request and returns the cached one afterwards.
     */
    public IPyroSurface getSurface(Surface surf)
    {
        IPyroSurface psurf = d_surfMap.get(surf);

        if(psurf == null)
        {
            psurf = new SurfWrapper(this, surf);
            d_surfMap.put(surf, psurf);
        }

        return psurf;
    }

    /**
     * Keyed by node in a map separate from getGeom's, so a node passed here and a geometry passed
     * there never share a wrapper.
     */
    public IPyroGeom getNodeAsGeom(IGeomNode node)
    {
        IPyroGeom pgeom = d_nodeToGeomMap.get(node);
        if(pgeom == null)
        {
            pgeom = new GeomWrapper(this, node);
            d_nodeToGeomMap.put(node, pgeom);
        }

        return pgeom;
    }


    public IPyroGeomNode getNode(IGeomNode node)
    {
        return d_nodeMap.computeIfAbsent(node, n -> new GeomNodeWrapper(this, n));
    }

    /**
     * Records both directions at once so that the two maps stay consistent.
     */
    public IPyroPrimProps getProps(IPrimProps props)
    {
        IPyroPrimProps result = d_propsMap.get(props);

        if(result == null)
        {
            result = new PrimPropWrapper(this, props);
            d_propsMap.put(props, result);
            d_revPropsMap.put(result, props);
        }
        return result;
    }

    /**
     * Returns null for any wrapper that getProps on this store did not create.
     */
    public IPrimProps getNativeProps(IPyroPrimProps p)
    {
        return d_revPropsMap.get(p);
    }

    /**
     * On first request, wraps a new node built around the geometry; later requests for the same
     * geometry return that same wrapper.
     */
    public IPyroGeom getGeom(IGeom geom)
    {
        return d_geomMap.computeIfAbsent(geom, g -> new GeomWrapper(this, GeomNodeUtil.newNode(geom)));
    }

    /**
     * Maps each texture mode one-to-one. The default branch fails when assertions are enabled and
     * otherwise falls back to MODULATE.
     */
    private static PyroTexture.Mode convert(Texture.Mode mode)
    {
        switch (mode)
        {
            case BLEND:
                return PyroTexture.Mode.BLEND;
            case DECAL:
                return PyroTexture.Mode.DECAL;
            case MODULATE:
                return PyroTexture.Mode.MODULATE;
            case REPLACE:
                return PyroTexture.Mode.REPLACE;
            default:
                assert false;
                return PyroTexture.Mode.MODULATE;
        }
    }

    /**
     * Follows the same pattern for wrap modes, falling back to REPEAT.
     */
    private static PyroTexture.Wrap convert(Texture.Wrap wrap)
    {
        switch (wrap)
        {
            case CLAMP:
                return PyroTexture.Wrap.CLAMP;
            case CLAMP_TO_EDGE:
                return PyroTexture.Wrap.CLAMP_TO_EDGE;
            case REPEAT:
                return PyroTexture.Wrap.REPEAT;
            default:
                assert false;
                return PyroTexture.Wrap.REPEAT;
        }
    }

    /**
     * Builds a new PyroTexture on each call; only the image bytes are shared, through the cache.
     */
    public PyroTexture getTexture(Texture t)
    {
        byte[] data = getImageData(t.image);

        return new PyroTexture(t.image.getFilename(), t.uvSet, convert(t.mode), convert(t.wrap), t.borderColor, data);
    }

    /**
     * Loads only images that report isCached; other images and load failures yield null. Because
     * computeIfAbsent records nothing for a null result, such images are tried again on the next
     * call.
     */
    private byte[] getImageData(IImage i)
    {
        return d_imgDataMap.computeIfAbsent(i, img ->
        {
            byte[] data = null;

            if(img.isCached())
            {
                IStreamSrc src = img.getSource();
                try
                {
                    ByteBuffer buffer = (ByteBuffer) IOUtil.loadData(src, 1, false, ByteOrder.nativeOrder()).v1;

                    // An array-backed buffer hands over its backing array without copying;
                    // otherwise the contents are copied into a new array sized to the buffer's
                    // capacity.
                    if(buffer.hasArray())
                        data = buffer.array();
                    else
                    {
                        data = new byte[buffer.capacity()];
                        buffer.get(data);
                    }
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
            return data;
        });
    }

    public PyroPoint3d getPoint(Point3d p)
    {
        PyroPoint3d pp = d_pMap.get(p);

        if(pp == null)
        {
            pp = new PyroPoint3d(p.x, p.y, p.z);
            d_pMap.put(p, pp);
        }

        return pp;
    }

    /**
     * Keeps the input order, and equal points map to the same object through getPoint.
     */
    public PyroPoint3d[] getPoints(Point3d... points)
    {
        PyroPoint3d[] ppoints = new PyroPoint3d[points.length];
        for(int m = 0; m < points.length; ++m)
            ppoints[m] = getPoint(points[m]);
        return ppoints;
    }

    public PyroLoadOptions getLoadOptions()
    {
        return d_loadOptions;
    }

    /**
     * Counts the flattened obstructions that match the given type.
     */
    private int count(Class<? extends IModelObj> type)
    {
        return d_model.getObstructions().flatten(type).size();
    }

    public void printSummary(PrintStream out)
    {
        out.println("Num Grids: " + d_model.getGridManager().flatten().size());
        out.println("Num Generic: " + count(GenericGeomSrc.class));
        out.println("Num Vents: " + count(Vent.class));
        out.println("Num Obstructions: " + count(IObstruction.class));
        out.println("Num Holes: " + count(IHole.class));
    }

    /**
     * A disabled object passes only when the load options ask for disabled objects; this needs a
     * prior read call.
     */
    public boolean include(IPyroObject obj)
    {
        return obj.isEnabled() || d_loadOptions.includeDisabled();
    }

    @Override
    public Collection<IPyroGeomSrc> getGeomObjs()
    {
        // The capacity is only a size hint, taken from the grid count and the top-level
        // obstruction count.
        List<IPyroGeomSrc> objs = new ArrayList<>(
                d_model.getGridManager().flatten().size() + d_model.getObstructions().getMembers().size());

        // Grids come first, then obstructions; each call makes new wrappers.
        for(Grid grid : d_model.getGridManager().flatten())
        {
            if(!include(grid))
                continue;

            objs.add(new GeomSrcWrapper(this, grid));
        }

        for(IPyroObject obj : d_model.getObstructions().getMembers())
        {
            if(!include(obj))
                continue;

            objs.add(new GeomSrcWrapper(this, obj));
        }

        return objs;
    }
}
