/*
 * Imports an external file into the current model when the user picks the menu command.
 * actionPerformed builds the file chooser's filter list and routes on the chosen extension. FDS
 * input files go to an ImportFDSFile task after a save prompt. STL, Smokeview INI and CAD formats
 * are read on a low-priority worker thread under a wait cursor, and each of those paths hands its
 * model changes to the task manager through EventQueue.invokeLater. CAD import keeps its shared
 * state in an IPropertySet of options: getImportCard fills it, the wizard and convert read it, and
 * cleanupCad empties it in a finally block.
 */
package eltabex.gui.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Semaphore;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialCache;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.geom.Geometry;
import eltabex.gui.CancelledException;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.io.ImportFDSFile;
import eltabex.io.STLReader;
import eltabex.io.fds.INIReader;
import eltabex.io.fds.SMVReader;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.NewObjCache;

import melvotra.cad.in.CadImportUI;
import melvotra.cad.in.CadImporter;
import melvotra.cad.in.IGeomImportSession;
import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.WarningDlg;
import melvotra.gui.guiAction;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.wizard.AWizardCard;
import melvotra.gui.wizard.WizardDlg;
import melvotra.io.FilenameManager;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsUtil;
import melvotra.scene3d.geom.UniformProps;
import melvotra.scene3d.nativebuffered.BoundsCalculator;
import melvotra.units.UnitDouble;
import melvotra.util.CompositeTask;
import melvotra.util.DoubleVR;
import melvotra.util.FileWarning;
import melvotra.util.Global;
import melvotra.util.IPropertySet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.PropertySet;
import melvotra.util.Task;
import melvotra.util.Warning;
import melvotra.util.WarningReport;
import melvotra.util.theUtil;

/**
 * Swing action whose single entry point is actionPerformed; the private static helpers hold the
 * per-format conversion logic so they can run off the event thread.
 */
public class ImportAction extends guiAction
    {
    private static final long serialVersionUID = 2465596277560605809L;

    public ImportAction()
        {
        // The label passes through Intl.intl for translation, and the same translated name becomes
        // the tooltip below.
        super(Intl.intl("Import FDS/CAD File..."), PyroGuiUtil.loadTeciIcon("Import16.gif"));

        putValue(SHORT_DESCRIPTION, getName());
        }


    @Override
    public void actionPerformed(ActionEvent evt)
        {
        EltaBex pySim = EltaBex.getApp();
        JFrame mf = pySim.getMainFrame();
        Set<String> cadExt = new HashSet<>();
        // The filter list is a flat sequence of extension/description pairs, which is the form
        // getOpenFile receives after conversion to an array.
        List<String> filters = new ArrayList<> (Arrays.asList(
                new String[]{ "fds", Intl.intl("FDS 5/6 Input Files"),
                              "data", Intl.intl("FDS 4 Input Files"),
                              "txt", Intl.intl("FDS 4 Input Files") }));
        
        String[] cadFilters = CadImporter.getSupportedFileFormats();

        // cadFilters alternates extension and description
        for (int i=0;i<cadFilters.length;i++)
            {
            // Only even indices are extensions, so only they go into cadExt. They are lowercased
            // because the later lookup lowercases the chosen extension, which makes the match
            // case-insensitive.
            if (i%2 == 0)
                cadExt.add (cadFilters[i].toLowerCase());

            // Both the extension and its description are appended, so the pairs stay in order
            // after the FDS entries and before the STL and INI entries.
            filters.add(cadFilters[i]);
            }

        filters.addAll(Arrays.asList(new String[] {  
                "stl", Intl.intl("STereoLithography"), 
                "ini", Intl.intl ("Smokeview INI Files") } ));
      
        File f = EltaBex.getFilenames().getOpenFile (mf, theUtil.toArray(filters, String.class) );

        // A null file means the chooser was dismissed, so nothing is imported.
        if (f == null)
            return;

        pySim.savePreferences();

        final String ext =  FilenameManager.getExtension(f.getAbsolutePath());

        // These three extensions replace the whole model, so the user is first offered a chance to
        // save; a false result from promptSaveIfModified aborts the import.
        if (ext.equalsIgnoreCase("fds") || ext.equalsIgnoreCase("data") || ext.equalsIgnoreCase("txt"))
            {
            if (!pySim.promptSaveIfModified (true))
                return;
            
            PyroMod pyMod = pySim.getMediator();
            Task tsk = new ImportFDSFile (pySim, pyMod, f.getAbsolutePath());
            pyMod.getTaskManager().exec (tsk, Intl.intl("Import FDS File"), 2);
            }
        else
            {
            // The checks run in order: STL, then INI, then the CAD extension set. Any other
            // extension falls through to an IOException, which the IOException handler below
            // reports as "Could not import file."
            Runnable r = () -> {
                    pySim.beginWaitCursor();
                    
                    try
                        {
                        if (ext.equalsIgnoreCase("stl"))
                            {
                            importSTL (pySim, f);
                            return;
                            }

                        if (ext.equalsIgnoreCase("ini"))
                            {
                            importINI (pySim, f);
                            return;
                            }
                        
                        if (cadExt.contains (ext.toLowerCase()) )
                            {
                            importCad (pySim, pySim.getMediator(), f);
                            return;
                            }

                        String msg = String.format(Intl.intl("%s files are not supported."), ext);
                        throw new IOException(msg);
                        }
                    catch (CancellationException | CancelledException e)
                        {
                        // do nothing
                        }
                    catch (ParseException e)
                        {
                        // The ParseException's error offset is shown as the line number in the
                        // message.
                        PyroGuiUtil.showError(pySim, Intl.intl("File Error"),
                                String.format(Intl.intl("Error on line %d."), e.getErrorOffset()),
                                e);
                        }
                    catch (IOException e)
                        {
                        PyroGuiUtil.showError(pySim, Intl.intl("File Error"),
                                Intl.intl("Could not import file."),
                                e);
                        }
                    catch (final Throwable t)
                        {
                        // Unexpected throwables are rethrown on the event dispatch thread inside a
                        // RuntimeException, so they surface through that thread's exception
                        // handling instead of ending only this worker thread.
                        EventQueue.invokeLater(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                throw new RuntimeException(t);
                                }
                            });
                        }
                    finally
                        { pySim.endWaitCursor(); }
                };
            
            Thread t = new Thread(r);
            // The worker runs at minimum priority so the reading and conversion work competes less
            // with the user interface.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            }
        }


    /**
     * Keys under which getImportCard stores the material and surface caches in the options set.
     * Their default is null, and cleanupCad removes both.
     */
    private static final IPropertySet.Prop<MaterialCache> PROP_MAT_CACHE        = new IPropertySet.Prop<> ("ImportAction.MAT_CACHE", null);
    private static final IPropertySet.Prop<NewObjCache<SurfKey, Surface>> PROP_SURF_CACHE = new IPropertySet.Prop<> ("ImportAction.SURF_CACHE", null);

    /**
     * Prepares the options set for the CAD wizard and returns its first card. Both caches are
     * seeded with every appearance and surface already in the model. The material factory
     * registered here is what turns each CAD material into a Surface, and getFaceProps later
     * relies on that when it casts primitive materials to Surface.
     */
    private static AWizardCard<IPropertySet> getImportCard (PyroMod pyroMod, File file, IPropertySet options)
        {
        MaterialCache matCache = new MaterialCache(pyroMod.getAppearances().flatten());
        // Surfaces are keyed by SurfKey, so two surfaces count as the same entry when they share a
        // name and have pseudo-equal appearances.
        NewObjCache<SurfKey, Surface> surfCache = new NewObjCache<> (pyroMod.getSurfaceMgr().flatten(), s -> new SurfKey (s) );
        options.setIfNotDefault(PROP_SURF_CACHE, surfCache);
        options.setIfNotDefault(PROP_MAT_CACHE, matCache);
        
        options.setIfNotDefault(IGeomImportSession.DST_LENGTH_UNIT, Geometry.LU);
        options.setIfNotDefault(CadImportUI.LENGTH_UNIT_SRC,        UnitSystem.getSource (0));
        // For each CAD material, the name is trimmed and a Material is built and passed through
        // matCache. A Surface with the same name is then created from the resulting appearance's
        // diffuse colour with opacity. The object returned by the surface cache's add is what the
        // importer receives.
        options.setIfNotDefault(CadImportUI.MAT_FACTORY, (BiFunction<String, IMatAttrs, IMaterial>) (name,attrs) ->
            {
            String matName = name.trim();
            
            Material appearance = new Material(matName, attrs);
            appearance = matCache.add(appearance);
            
            String surfName = matName;
            Surface surf = new Surface (surfName, appearance.getAttributes().getDiffuseColorWithOpacity(), appearance);
            
            // The surface cache is read back from options at call time rather than captured, so
            // the factory only works while PROP_SURF_CACHE is still set, that is, before
            // cleanupCad.
            return options.get(PROP_SURF_CACHE).add(surf);
            });

        Floor floor = EltaBex.getApp().get3DView().getCurrentFloor();

        // When a floor is current, its elevation becomes the default vertical offset offered by
        // the wizard; otherwise DEF_OFFSET is left unset.
        if (floor != null)
            options.set(CadImportUI.DEF_OFFSET, floor.getElevation());

        options.set (CadImportUI.FILE, file);

        return CadImportUI.getFirstWizardCard(options);
        }

    
    /**
     * Cache key for surfaces. Equality requires equal names and either both appearances null or
     * the first appearance pseudoEquals the second.
     */
    private static class SurfKey
        {
        public final Surface surface;
        public final int hash;
        
        public SurfKey (Surface surface)
            {
            this.surface = surface;
            // The hash is fixed at construction from the name's hash plus the appearance's
            // pseudoHashCode, or 0 without an appearance. A surface renamed after being cached
            // would still hash by its old name.
            this.hash = surface.getName().hashCode() + ( (surface.getAppearance() != null) ? surface.getAppearance().pseudoHashCode() : 0);
            }
        
        @Override
        public int hashCode()
            { return hash; }
        
        @Override
        public boolean equals(Object obj)
            {
            Material appearance = surface.getAppearance();
            return obj == this || (obj instanceof SurfKey &&
                surface.getName().equals(((SurfKey)obj).surface.getName()) &&
                (appearance == null ? ((SurfKey)obj).surface.getAppearance() == null : appearance.pseudoEquals(((SurfKey)obj).surface.getAppearance())));
            }
        }
    
    
    /**
     * Removes every key that getImportCard and importCad put into the options set, then lets
     * CadImportUI clear its own entries. It is called from a finally block, so it also runs after
     * a cancelled wizard or a failed conversion.
     */
    private static void cleanupCad (IPropertySet options)
        {
        options.remove (PROP_SURF_CACHE);
        options.remove (PROP_MAT_CACHE);
        options.remove (IGeomImportSession.DST_LENGTH_UNIT);
        options.remove (CadImportUI.FILE);
        options.remove (CadImportUI.LENGTH_UNIT_SRC);
        options.remove (CadImportUI.DEF_OFFSET);
        options.remove (CadImportUI.MAT_FACTORY);
        options.remove (CadImportUI.WARNINGS);

        CadImportUI.cleanup(options);
        }


    /**
     * Runs on the worker thread. It shows the CAD wizard modally, converts the accepted result
     * into one ModelComposite, and works out which newly created surfaces and materials the result
     * uses. It then adds them to the model through a task on the event thread, waits for that
     * task, and finally shows any collected warnings.
     */
    private void importCad (EltaBex pySim, PyroMod pyroMod, File f) throws IOException, CancelledException
        { 
        // The semaphore starts with zero permits, so acquire below blocks until the event-thread
        // runnable has executed the task and released it.
        Semaphore waitSema = new Semaphore(0);

        IPropertySet options = new PropertySet();
        // The warning report is placed in options before the wizard starts, so the import session
        // can add to it and it can be checked afterwards.
        options.set(CadImportUI.WARNINGS, new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(),
            Warning.getWarningInfoDescriptions(), 0));
        
        AWizardCard<IPropertySet> importCard = getImportCard(pyroMod, f, options);

        try
            {
            WizardDlg<IPropertySet> wizard = new WizardDlg<>(pySim.getActiveFrame(), Intl.intl("Import"), String.format(Intl.intl("Import %s"), f.getName()), importCard);
            wizard.init(options);

            // Any dialog result other than 1 ends the import without changing the model; cleanup
            // still runs.
            if (wizard.doModal() != 1)
                return;
            
            ModelComposite importGroup = convert(pyroMod, f, options, CadImportUI.finalizeResult(options));

            /*
             * We need to resolve what surfaces and materials were used by importGroup, then just use those during the AddTask.
             */
            Set<Surface> usedSurfs = new LinkedIdentityHashSet<>();
            
            // The surfaces of every obstruction in the imported tree are gathered into an identity
            // set, so duplicates collapse while equal-but-distinct objects stay separate.
            for (IObstruction obst : importGroup.flatten(IObstruction.class))
                {
                Surface[] surfs = obst.getSurfaces ();
                
                usedSurfs.addAll(Arrays.asList(surfs));
                }
            
            // Only surfaces that the surface cache lists as added are kept, so surfaces that were
            // seeded into the cache are not added again.
            usedSurfs.retainAll(options.get(PROP_SURF_CACHE).getAddedObjects());
            
            Set<IMaterial> usedMats = new LinkedIdentityHashSet<>();

            for (Surface surf : usedSurfs)
                {
                Material mat = surf.getAppearance();
                
                if (mat != null)
                    usedMats.add (mat);
                }

            // Generic geometry carries display properties rather than surfaces, so the materials
            // it references are collected separately into the same set.
            for (GenericGeomSrc geom : importGroup.flatten (GenericGeomSrc.class))
                PropsUtil.getReferencedMaterials(geom.getGeom(), geom.getDisplayProps(), usedMats);
            
            usedMats.retainAll(options.get(PROP_MAT_CACHE).getAddedMaterials());

            // The subtasks follow the reference chain: appearances first, then the surfaces that
            // use them, then the group whose obstructions use those surfaces.
            CompositeTask<PyroMod> tsk = new CompositeTask<>(pyroMod);
            tsk.addTask (new AddAutoRenameTask<> (pyroMod.getAppearances(), usedMats));
            tsk.addTask (new AddAutoRenameTask<> (pyroMod.getSurfaceMgr(),  usedSurfs));
            tsk.addTask (new AddTask<> (pyroMod.getObstructions(), importGroup));

            EventQueue.invokeLater(new Runnable()
                {
                @Override
                public void run()
                    {
                    pyroMod.getTaskManager().exec(tsk, Intl.intl("Import CAD"), 2);
                    // The release happens only after exec returns, so the warning check and
                    // cleanupCad below run after the task has executed.
                    waitSema.release();
                    }
                });

            // An interrupt while waiting is ignored, and the method carries on to the warning
            // check.
            try { waitSema.acquire(); } catch (InterruptedException ex) { }

            WarningReport warningReport = options.get(CadImportUI.WARNINGS);

            if (!warningReport.isEmpty())
                {
                new WarningDlg<> (EltaBex.getApp().getActiveFrame(), Intl.intl("Import Warning"), Intl.intl("Problem importing model."), options.get(CadImportUI.WARNINGS)).doModal();
                }
            }
        finally
            {
            cleanupCad(options);
            }
        }
    
    
    /**
     * Converts the wizard's top-level nodes into model objects and wraps them in a ModelComposite
     * named after the file. An empty collection raises an IOException, which actionPerformed
     * reports as a file error.
     */
    private ModelComposite convert (PyroMod pyroMod, File file, IPropertySet options, Collection<IGeomImportSession.Node> inodes) throws IOException
        {
        if (inodes.isEmpty())
            throw new IOException (Intl.intl("File contains no geometric data."));
        
        List<IPyroObject> cobjs = new ArrayList<>();
        
        for (IGeomImportSession.Node node : inodes)
             cobjs.add(convert(pyroMod, TransformUtil.IDENTITY_INFO, node));
        
        // The supplier computes the union of the bounds of every geometry source in the converted
        // objects. It is handed to createBackgroundQuad, which may return null when no background
        // is wanted.
        DisplayGeom bgquad = CadImportUI.createBackgroundQuad (options, () -> 
            {
            AABox importBounds = new AABox();
            
            for (IPyroGeomSrc gobj : Hierarchy.flatten(cobjs, IPyroGeomSrc.class))
                importBounds.add(gobj.getBounds());
            
            return importBounds;
            });
        
        if (bgquad != null)
            {
            GenericGeomSrc background = new GenericGeomSrc (Intl.intl("background"), bgquad.node, bgquad.props);
            
            // A background with infinite bounds is dropped. Otherwise it is inserted at index 0,
            // so it precedes the imported objects in the group.
            if (!background.getBounds().isInfinite())
                cobjs.add(0, background);
            }
        
        ModelComposite mresult = new ModelComposite(file.getName());
        mresult.addAll(cobjs);
        
        return mresult;
        }
    
    
    /**
     * Recursively converts one import node. The node's transform is combined with its parent's
     * world transform, and the result is applied to the node's geometry. A node with geometry but
     * no children yields a single Obstruction or GenericGeomSrc. A node with children yields a
     * group named after the node, holding its own object first (if any) and then the converted
     * children. A node with neither yields an empty group.
     */
    private static IPyroObject convert (PyroMod pyroMod, TransformInfo parentToWorldXform, IGeomImportSession.Node node)
        {
        List<IPyroObject> objs = new ArrayList<> ();
        TransformInfo nodeToWorld = parentToWorldXform.concatenate (node.transform);
            
        if (node.dg != DisplayGeom.EMPTY)
            {
            DisplayGeom dg = node.dg.transform (nodeToWorld);
            int nfaces = dg.node.getNumPrims (1);
            
            IPyroObject obj;
            
            // Geometry with at least one face becomes an obstruction with per-face surfaces and
            // colours. Geometry without faces, such as lines or points, is kept as a display-only
            // GenericGeomSrc.
            if (nfaces > 0)
                {
                Pair<Color[],Surface[]> faceProps = getFaceProps(dg.props, nfaces, pyroMod.getDefaultSurface());
                Obstruction obst = new Obstruction(node.name, dg.node, faceProps.v2, node.props.getBIMType());

                obst.setColors(faceProps.v1);

                obj = obst;
                }
            else
                obj = new GenericGeomSrc (node.name, dg.node, dg.props, node.props.getBIMType());
            
            objs.add(obj);
            
            if (node.children.isEmpty())
                return objs.get(0);
            }
        
        for (IGeomImportSession.Node child : node.children)
            objs.add(convert (pyroMod, nodeToWorld, child));
        
        ModelComposite group = new ModelComposite (node.name);
        group.addAll(objs);

        return group;
        }
    
    
    /**
     * Returns parallel colour and surface arrays for the faces, collapsed to one entry when every
     * face shares a value; a primitive with no material gets the default surface. For example,
     * three faces all red but with surfaces A, A and B give colours [red] and surfaces [A, A, B].
     */
    private static Pair<Color[],Surface[]> getFaceProps (IPropsSrc props, int primCount, Surface defSurf)
        {
        if (primCount == 0)
            return new Pair<>(new Color[0], new Surface[0]);
            
        // When the properties report all primCount primitives as uniform, only primitive 0 is read
        // and single-element arrays are returned without a per-face loop.
        if (props.getUniformCount (0, primCount) == primCount)
            {
            IPrimProps pprops = props.get (0);
            
            Surface surf = (Surface) pprops.getMaterial ();
            
            if (surf == null)
                surf = defSurf;
            
            return new Pair<>(new Color[]{ pprops.getColor() }, new Surface[]{surf});
            }
        
        Color[] colors = new Color[primCount];
        Surface[] surfs = new Surface[primCount];
        
        for (int i=0;i<primCount;i++)
            {
            IPrimProps pprops = props.get(i);
            
            colors[i] = pprops.getColor();
            surfs[i] = (pprops.getMaterial() == null) ? defSurf : ((Surface)pprops.getMaterial());
            }
        
        return new Pair<>(finalizeColors(colors), finalizeSurfs(surfs));
        }


    /**
     * Collapses to a one-element array when every entry is equal according to GeomUtil.isUniform;
     * an empty array is returned unchanged.
     */
    private static Color[] finalizeColors (Color[] colors)
        { return (colors.length > 0 && GeomUtil.isUniform(colors) ? new Color[]{colors[0]} : colors); }
    
    
    private static Surface[] finalizeSurfs (Surface[] surfs)
        { return (surfs.length > 0 && GeomUtil.isUniform(surfs) ? new Surface[]{surfs[0]} : surfs); }
    
    
    /**
     * Runs on the worker thread. It asks for STL options (null means cancelled), reads the file,
     * and converts each geometry into an obstruction or hole. Geometries that cannot be made solid
     * are collected rather than aborting the import. One converted object is added as is, several
     * go into a composite named after the file, and none means nothing is added.
     */
    private void importSTL (EltaBex pySim, File f) throws IOException
        { 
        STLOptions options = getSTLOptions (pySim);
        if (options == null)
            return;
        
        STLReader reader = new STLReader (f, options.getReaderOptions ());
        reader.read ();
        
        String name = reader.getName ();
        // The solid name stored in the STL file is used when present; an empty name falls back to
        // the file name.
        if (name.isEmpty ())
            name = f.getName ();
        
        List<? extends IGeom> geoms = reader.getGeometry ();
        
        if (geoms.isEmpty ())
            {
            // An empty geometry list only produces a warning; the method continues with obj left
            // null, so no object is added.
            String msg = Intl.intl("Warning: The STL file contained no valid triangles.  The weld tolerance may be set too high.");
            JOptionPane.showMessageDialog(pySim.getActiveFrame(), msg, Intl.intl("Warning"), JOptionPane.WARNING_MESSAGE);
            }
        
        final List<Pair<IGeom,GeomNotSolidifiableException>> invalidGeom = new ArrayList<>();

        IPyroObject obj = null;
        
        if (geoms.size () == 1)
            {
            try
                {
                IGeom g = geoms.get (0);
                obj = constructObj (name, g, options);
                }
            catch (GeomNotSolidifiableException e)
                { invalidGeom.add(new Pair<>(geoms.get (0), e)); }
            }
        else
            {
            List<FDSObject> children = new ArrayList<> (geoms.size ());
            
            for (IGeom geom : geoms)
                {
                try
                    {
                    FDSObject child = constructObj (name, geom, options);
                    children.add (child);
                    }
                catch (GeomNotSolidifiableException e)
                    { invalidGeom.add(new Pair<>(geom, e)); }
                }

            if (children.size () == 1)
                obj = children.get (0);
            else if (children.size () > 1)
                {
                ModelComposite comp = new ModelComposite (name);
                comp.addAll (children);
                
                obj = comp;
                }
            }
        
        final IPyroObject result = obj;
        
        // Model changes and the solidification warning run on the event thread. Only the first
        // failure's message is shown, even when several geometries failed.
        EventQueue.invokeLater(() ->
            {
            if (result != null)
                {
                CompositeTask ct = new SelectTask (pySim.getMediator(), result);
                ct.addTask(new AddTask<> (pySim.getMediator().getObstructions(), result));
                
                pySim.getMediator().getTaskManager().exec (ct, Intl.intl("Import STL File"), 2);
                }
            
            if (!invalidGeom.isEmpty ())
                {
                GeomNotSolidifiableException exc = invalidGeom.get (0).v2; 
                
                String msg = String.format (Intl.intl("Warning: Could not construct a solid out of the geometry:%n%s"), exc.getLocalizedMessage ());
                JOptionPane.showMessageDialog(pySim.getActiveFrame(), msg, Intl.intl("Warning"), JOptionPane.WARNING_MESSAGE);
                }
            });
        }


    /**
     * Builds one model object from STL geometry. Every facet gets white colour and the chosen
     * surface, and creases are generated from the facets using counter-clockwise winding. A hole
     * is always converted to a solid. An obstruction is converted only when the solid option is
     * set, so an unsolidified obstruction never throws GeomNotSolidifiableException.
     */
    private static FDSObject constructObj (String name, IGeom geom, STLOptions options) throws GeomNotSolidifiableException
        {
        IPropsSrc props = new UniformProps (new IPrimProps.Face(Color.WHITE, options.surf, 0));

        IElemSource<Boolean> creases = Elements.generateCreasesFromFacets(geom, props, Elements.CCW);

        IPropertySet elements = Elements.newElements (Elements.CREASE, creases);
        
        IGeomNode node = GeomNodeUtil.newNode (geom, elements);
        
        if (options.type == STLOptions.ObjType.OBSTRUCTION)
            {
            if (options.solid)
                {
                IGeomNode fnode = node.flatten ();
                // The node is flattened first so its local geometry is a single IGeom that toSolid
                // can test and convert.
                node = fnode.applyLocalGeom (toSolid (fnode.getLocalGeom ()));
                }
            
            Obstruction obstr = new Obstruction (name, node, new Surface[]{options.surf});        
            return obstr;
            }
        else if (options.type == STLOptions.ObjType.HOLE)
            {
            IGeomNode fnode = node.flatten ();
            node = fnode.applyLocalGeom (toSolid (fnode.getLocalGeom ()));
            Hole hole = new Hole (name, node);
            return hole;
            }
        
        return null;
        }


    /**
     * Only a Mesh whose closed test reports CLOSED is converted. Every other result throws with a
     * message built from the test's kind; a kind the switch does not handle throws with an empty
     * message.
     */
    private static IGeom toSolid (IGeom geom) throws GeomNotSolidifiableException
        {
        if (!(geom instanceof Mesh))
            throw new GeomNotSolidifiableException (Intl.intl("Geometry is not a mesh."));

        Mesh mesh = (Mesh)geom;
        Pair<Mesh.ClosedTest, Object> closedTest = mesh.testClosed ();
        
        if (closedTest.v1 != Mesh.ClosedTest.CLOSED)
            {
            String msg = "";
            
            switch (closedTest.v1)
                {
                case ONE_FACE:
                    msg = Intl.intl("Geometry contains only one face.");
                    break;
                case WRONG_TYPE:
                    msg = Intl.intl("Geometry is not composed of faces.");
                    break;
                case EDGE_OPEN:
                    // For an open edge, the test's second value carries the edge's two end points,
                    // which are formatted in the user's length unit.
                    Point3d[] edge = (Point3d[]) closedTest.v2;
                    msg = String.format (Intl.intl("Geometry contains a hole next to edge %s -> %s.%nTry increasing the weld tolerance to properly close the solid."), format(edge[0]), format(edge[1]));
                    break;
                }
            
            throw new GeomNotSolidifiableException (msg);
            }
        
        return mesh.toSolid ();
        }


    /**
     * Converts a point from the internal length unit to the application's current length unit. For
     * instance, if the internal unit were metres and the display unit centimetres, a coordinate of
     * 0.25 would print as 25.
     */
    private static String format (Point3d p)
        {
        Unit ulen = EltaBex.getApp ().getUnitSystem ().getLengthUnit ();
        
        return String.format ("(%s, %s, %s) %s", 
                Global.format( UnitDouble.convert(p.x, Geometry.LU, ulen) ), 
                Global.format( UnitDouble.convert(p.y, Geometry.LU, ulen) ), 
                Global.format( UnitDouble.convert(p.z, Geometry.LU, ulen) ),
                ulen);
        }


    private static class GeomNotSolidifiableException extends Exception
        {
        private static final long serialVersionUID = -7793338533512539995L;

        public GeomNotSolidifiableException(String msg)
            { super (msg); }
        }


    /**
     * Immutable result of the STL options dialog; getReaderOptions turns it into reader settings.
     */
    private static class STLOptions
        {
        public enum ObjType
            { OBSTRUCTION, HOLE }

        public final ObjType type;
        public final Surface surf;
        public final boolean solid;
        public final UnitDouble weldTol;
        public final Unit srcUnit;
        public final Unit dstUnit;

        public STLOptions (Unit srcUnit, Unit dstUnit, UnitDouble weldTol, ObjType type, Surface surf, boolean solid)
            {
            this.srcUnit = srcUnit;
            this.dstUnit = dstUnit;
            this.weldTol = weldTol;
            this.type = type;
            this.surf = surf;
            this.solid = solid;
            }

        public STLReader.Options getReaderOptions ()
            {
            // The scale is the number of destination units in one source unit. For an inch file
            // read into metres it is 0.0254, giving a uniform scale matrix. For a metre file it is
            // exactly 1, and the transform is left null.
            double scale = srcUnit.getConverterTo(dstUnit).convert(1);
            Matrix4d lwXform = (scale == 1) ? null : Util.scaleMat(scale, scale, scale);
            // The weld tolerance is expressed in the destination unit, so the reader compares
            // vertex distances after scaling.
            double dstTol = weldTol.getValue(dstUnit);
            
            return new STLReader.Options (lwXform, dstTol);
            }
        }


    /**
     * Shows the modal STL options dialog and returns null when it is not accepted. File units
     * default to inches, the weld tolerance defaults to 1e-5 metres and is range-checked against
     * 0, and "Obstruction" is preselected. The destination unit is always metres.
     */
    private static STLOptions getSTLOptions (EltaBex pySim)
        {
        guiDialog dlg = new guiDialog(pySim.getActiveFrame(), Intl.intl("STL Import Options"), 9);

        guiPanel pnl = dlg.getDialogPane ();
        pnl.setLayout(new GridBagLayout ());

        guiComboBox<Unit> lengthUnitCB = new guiComboBox<> (SI.MILLI(SI.METER), SI.CENTI(SI.METER), SI.METER, SI.KILO(SI.METER), NonSI.INCH, NonSI.FOOT, NonSI.YARD);
        lengthUnitCB.setSelectedItem(NonSI.INCH);

        ValueField<UnitDouble> weldTolFld = ValueFields.udFld(1e-5, DoubleVR.above(0, true), SI.METER, UnitSystem.getSource(0));

        guiRadioButton obstBtn = new guiRadioButton (Intl.intl("Obstruction"));
        guiRadioButton holeBtn = new guiRadioButton (Intl.intl("Hole"));
        new guiButtonGroup(obstBtn, holeBtn);
        obstBtn.setSelected(true);
        
        TitleSeparator obstSep = new TitleSeparator(Intl.intl("Obstruction Properties"));
        SurfaceComboBox surfCB = new SurfaceComboBox (pySim.getMediator().getSurfaceMgr(), pySim.getMediator().getDefaultSurface ());
        guiLabel surfLbl = new guiLabel (Intl.intl("Surface:"));
        guiCheckBox solidCB = new guiCheckBox (Intl.intl("Convert to solid obstructions."), true);
        
        // The surface selector, its label and the solid checkbox are linked to the obstruction
        // button, since they apply only to obstructions.
        LinkStatus.link(obstBtn, new Component[]{obstSep, surfCB, surfLbl, solidCB});
        
        GridBagHelper gb = new GridBagHelper (pnl);
        gb.addRow (Intl.intl("File Units:"), lengthUnitCB);
        gb.addRow (Intl.intl("Vertex weld tolerance:"), weldTolFld);
        gb.addFilledRow (Intl.intl("What type of geometry should the STL data be imported as?"));
        gb.addIdentRow (obstBtn, GridBagHelper.REMAINING);
        gb.addIdentRow (holeBtn, GridBagHelper.REMAINING);
        
        gb.addFilledRow (obstSep);
        gb.addIdentRow (surfLbl, surfCB);
        gb.addIdentRow (solidCB, GridBagHelper.REMAINING);
        gb.finalizeRows ();
        
        if (dlg.doModal () != 1)
            return null;

        STLOptions.ObjType type = obstBtn.isSelected () ? STLOptions.ObjType.OBSTRUCTION : STLOptions.ObjType.HOLE;

        return new STLOptions(lengthUnitCB.getSelectedItem (), SI.METER, weldTolFld.getValue (), type, surfCB.getSelectedItem (), solidCB.isSelected ());
        }
    

    /**
     * Reads a Smokeview file and returns the union of all its mesh bounds; a file with no meshes
     * yields an empty box. Any failure, including runtime errors, is rethrown as an IOException
     * naming the file, with the original as the cause.
     */
    private AABox readSMVBounds (File smvFile) throws IOException
        {
        try (InputStream in = new BufferedInputStream(new FileInputStream(smvFile))) 
            {
            SMVReader reader = new SMVReader();
            SMVReader.SMVInfo smv = reader.read(in);
            AABox meshBounds = new AABox();
            
            for (SMVReader.MeshInfo mi : smv.meshes)
                meshBounds.add(mi.bounds);
            
            System.out.printf("Read mesh bounds from SMV file, %s:%n%s%n", smvFile.getAbsolutePath(), meshBounds);
            return meshBounds;
            }
        catch (Throwable t)
            { throw new IOException(String.format(Intl.intl("Could not read mesh bounds from \"%s\"."), smvFile.getAbsolutePath()), t); }        
        }
    

    /**
     * Runs on the worker thread. It gets mesh bounds from a matching SMV file, a user-chosen one,
     * or the enabled grids, then computes scene bounds from the clipping scenes and parses the INI
     * file. Only the View objects found are added, as one new view group that is also selected.
     */
    private void importINI (EltaBex pySim, File f) throws IOException, ParseException
        {
        PyroMod pyMod = pySim.getMediator();

        /*
         * Find an SMV file.
         */
        File smvFile = new File(FilenameManager.changeExtension(f.getAbsolutePath(), "smv"));
        AABox meshBounds;
        
        // The SMV file looked for first has the INI file's path with its extension changed to smv.
        if (!smvFile.exists())
            {
            String chooseFile = Intl.intl("Choose SMV File");
            String useModelBounds = Intl.intl("Use model bounds");
            
            // The dialog runs through PyroGuiUtil.ui because this method runs off the event
            // thread. Index 0 picks a file, index 1 uses grid bounds, and Cancel or closing the
            // dialog returns without importing.
            int option = (Integer)PyroGuiUtil.ui(() -> JOptionPane.showOptionDialog(pySim.getActiveFrame(), Intl.intl("An SMV file is needed to calculate the mesh bounds, but one cannot\nbe found. What would you like to do?"),
                            Intl.intl("Missing SMV File"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                            null, new Object[] {chooseFile, useModelBounds, Intl.intl("Cancel") }, chooseFile));
            
            if (option == 0)
                {
                File initialFile = smvFile;
                
                smvFile = PyroGuiUtil.ui(() -> EltaBex.getFilenames().getOpenFile(pySim.getActiveFrame(), initialFile, "smv", Intl.intl("Smokeview Files")));
                
                if (smvFile == null)
                    return;
                
                meshBounds = readSMVBounds(smvFile);
                }
            else if (option == 1)
                {
                meshBounds = new AABox();
                
                // Only enabled grids contribute, and their bounds are merged into one box.
                for (Grid g : pyMod.getGridManager().flatten(g -> g.isEnabled()))
                    meshBounds.add (g.getBounds());
                }
            else
                return;
            }
        else
            {
            meshBounds = readSMVBounds(smvFile);
            }

        BoundsCalculator boundsCalc = new BoundsCalculator();
        
        Stream.of(pySim.getModelView().getClipManager().getClippingScenes()).forEach(s -> s.getBounds(boundsCalc));
        
        AABox sceneBounds = boundsCalc.getBounds();
        
        // An invalid scene box, for example when no clipping scene reported bounds, is replaced by
        // one with a guaranteed size before the reader uses it.
        if (!sceneBounds.isValid())
            sceneBounds = sceneBounds.ensureValidSize(5, 5);
 
        INIReader reader = new INIReader(sceneBounds, meshBounds);
        Collection<IPyroObject> objs;
        
        try (InputStream in = new BufferedInputStream(new FileInputStream(f))) 
            { objs = reader.read(in); }
        
        final int numObjs;
        int objCount = 0;
        
        CompositeTask<PyroMod> task = new CompositeTask<>(pyMod);
        
        // Only View objects from the parsed result are imported. They go into a new group named
        // after the INI file, and numObjs counts only these views.
        Collection<View> views = theUtil.filter(objs, View.class);
        
        if (!views.isEmpty())
            {
            ViewList group = pyMod.getViews().newGroup(f.getName());
            group.addAll(views);
            
            task.addTask(new AddTask<> (pyMod.getViews(), new ViewList[]{group}));
            task.addTask(new SelectTask (pyMod, group));
            
            objCount += views.size();
            }
        
        // The count is copied into a final variable so the event-thread lambda can use it.
        numObjs = objCount;
        
        // The task, the warning dialog and the summary message all run on the event thread in that
        // order, so the count appears after any warnings. With zero views the summary is titled
        // "No Objects Imported".
        EventQueue.invokeLater(() ->
            {
            pyMod.getTaskManager().exec (task, Intl.intl("Import INI File"));
            
            if (!reader.getWarnings().isEmpty())
                {
                WarningDlg<FileWarning> dlg = new WarningDlg<> (pySim.getActiveFrame(), Intl.intl("Import Warnings"), Intl.intl("There were some problems importing the INI file:"), reader.getWarnings());
                dlg.doModal();
                }
            
            JOptionPane.showMessageDialog(pySim.getActiveFrame(),
                    String.format(Intl.intl("Imported %d object(s)."), numObjs),
                    numObjs == 0 ? Intl.intl("No Objects Imported") : Intl.intl("Objects Imported"),
                    JOptionPane.INFORMATION_MESSAGE);
            });
        }
    
    }
