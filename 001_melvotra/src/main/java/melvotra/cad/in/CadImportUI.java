/*
 * Drives a wizard that opens a CAD file, lets the user edit importer properties, analyzes the
 * geometry and then turns the chosen options into a final node tree. All state is shared through
 * one IPropertySet: getFirstWizardCard stores a CADImportMgr under MGR, the cards read and write
 * the option props, and finalizeResult reads them back once the wizard is done. The open and
 * analyze steps run on background threads as Task objects owned by the manager, while Swing timers
 * poll their progress and re-enter the card's initFrom when they stop. finalizeResult filters,
 * splits, offsets, flattens and screens the analyzed nodes, and cleanup cancels the tasks and
 * frees the importer.
 */
package melvotra.cad.in;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import melvotra.Intl;
import melvotra.cad.bim.BIMType;
import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.ComponentGroup;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.gui.wizard.AWizardCard;
import melvotra.gui.wizard.WizardDlg;
import melvotra.io.FilenameManager;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.PropertySet;
import melvotra.util.TaskProgress;
import melvotra.util.Warning;
import melvotra.util.WarningReport;
import melvotra.util.theUtil;

public class CadImportUI
{

    /**
     * Source file; createWizard, the cards and Callback call methods on it directly, so it must be
     * set before the wizard is built.
     */
    public static final IPropertySet.Prop<File> FILE = new IPropertySet.Prop<>("SepImportCAD.FILE", null);
    /**
     * Unit source handed to the importer's property editors and to the offset fields; when it is
     * null the offset fields fall back to millimetres.
     */
    public static final IPropertySet.Prop<IUnitSrc> LENGTH_UNIT_SRC = new IPropertySet.Prop<>("SepImportCAD.LENGTH_UNIT_SRC", null);
    /**
     * Maps an imported material name and its attributes to a material; the default answers null
     * for every material.
     */
    public static final IPropertySet.Prop<BiFunction<String, IMatAttrs, IMaterial>> MAT_FACTORY = new IPropertySet.Prop<>("SepImportCAD.MAT_FACTORY", (BiFunction<String, IMatAttrs, IMaterial>) (name, attrs) -> null);
    /**
     * Z offset that Analysis.getConvertOptions gives to floorplans; defaults to 0 m.
     */
    public static final IPropertySet.Prop<UnitDouble> DEF_OFFSET = new IPropertySet.Prop<>("SepImportCAD.DEF_Z_LOC", new UnitDouble(0.0, SI.METER));
    /**
     * When false, finalizeResult and the options panel drop every node whose BIM type descends
     * from FeatureElementSubtraction, together with its whole subtree.
     */
    public static final IPropertySet.Prop<Boolean> INCLUDE_ELEMENT_SUBTRACTIONS = new IPropertySet.Prop<>("SepImportCAD.INCLUDE_ELEMENT_SUBTRACTIONS", false);
    /**
     * Optional report; removeUnsafeGeometry adds one warning per dropped node and skips reporting
     * when this is null.
     */
    public static final IPropertySet.Prop<WarningReport<Warning>> WARNINGS = new IPropertySet.Prop<>("CadImportUI.WARNINGS", null);

    /**
     * Holds the manager created by getFirstWizardCard; every card and finalizeResult read it back
     * from the same property set.
     */
    private static final IPropertySet.Prop<CADImportMgr> MGR = new IPropertySet.Prop<>("SepImportCAD.MGR", null);
    /**
     * This and the props below are written by Analysis.getConvertOptions and OptionsPnl.saveTo and
     * read by split and finalizeResult.
     */
    private static final IPropertySet.Prop<Boolean> IMPORT_LINES = new IPropertySet.Prop<>("IMPORT_LINES", false);
    private static final IPropertySet.Prop<Boolean> IMPORT_FACES = new IPropertySet.Prop<>("IMPORT_FACES", false);
    /**
     * Set to null for models by getConvertOptions; the options panel shows zero for null, and
     * saveTo writes the field value back.
     */
    private static final IPropertySet.Prop<UnitDouble> Z_OFFSET = new IPropertySet.Prop<>("Z_OFFSET", null);
    private static final IPropertySet.Prop<UnitDouble> X_OFFSET = new IPropertySet.Prop<>("X_OFFSET", null);
    private static final IPropertySet.Prop<UnitDouble> Y_OFFSET = new IPropertySet.Prop<>("Y_OFFSET", null);
    /**
     * When true, finalizeResult subtracts the import bounds minimum, so the lowest corner lands on
     * the entered X/Y/Z offsets.
     */
    private static final IPropertySet.Prop<Boolean> MOVE_TO_ORIGIN = new IPropertySet.Prop<>("MOVE_TO_ORIGIN", false);
    /**
     * When true and the import has height, finalizeResult projects all geometry onto a plane near
     * its lowest Z.
     */
    private static final IPropertySet.Prop<Boolean> FLATTEN = new IPropertySet.Prop<>("FLATTEN", false);
    /**
     * Null means no background quad; otherwise the colour createBackgroundQuad uses.
     */
    private static final IPropertySet.Prop<Color> BG_QUADS_COLOR = new IPropertySet.Prop<>("BG_QUADS_COLOR", null);
    /**
     * Supplier of the props the importer's editors handle, stored by OpenCard.saveTo; a supplier
     * is kept because a Stream can be consumed only once, so each caller gets a fresh one.
     * Defaults to an empty stream.
     */
    private static final IPropertySet.Prop<Supplier<Stream<? extends IPropertySet.Prop<?>>>> IMPORTER_PROPS = new IPropertySet.Prop<>("IMPORTER_PROPS", (Supplier) Collections.EMPTY_LIST::stream);

    public static String[] getFileFilters()
    {
        return CadImporter.getSupportedFileFormats();
    }

    /**
     * Stores a fresh CADImportMgr under MGR before building the open card, because the OpenCard
     * constructor reads the importer from it.
     */
    public static AWizardCard<IPropertySet> getFirstWizardCard(IPropertySet options)
    {
        options.set(MGR, new CADImportMgr());

        return new OpenCard(options);
    }

    /**
     * The title includes the file name, so FILE must already be set; the manager is installed by
     * getFirstWizardCard before wizard.init receives the options.
     */
    public static WizardDlg<IPropertySet> createWizard(Window parent, IPropertySet options)
    {
        WizardDlg<IPropertySet> wizard = new WizardDlg<>(parent, Intl.intl("Import"), String.format(Intl.intl("Import %s"), options.get(FILE).getName()), getFirstWizardCard(options));
        wizard.init(options);

        return wizard;
    }

    /**
     * Cancels the open and analyze tasks, frees the importer and then resets MGR; does nothing
     * when no manager is present.
     */
    public static void cleanup(IPropertySet options)
    {
        CADImportMgr mgr = options.get(MGR);
        if (mgr != null)
        {
            mgr.cleanup();
            options.setIfNotDefault(MGR, null);
        }
    }

    /**
     * Accumulates the node's geometry into bounds under its transform; the transformer wrapping
     * bounds is passed on to the children, so their transforms are applied inside the parent's and
     * everything lands in one shared box.
     */
    private static void getBounds(IGeomImportSession.Node node, AABox bounds)
    {
        AABox btransformer = GeomUtil.getBoundsTransformer(node.transform.getInfo(), bounds);
        node.dg.node.getBoundingBox(btransformer);
        for (IGeomImportSession.Node child : node.children)
        {
            getBounds(child, btransformer);
        }
    }

    /**
     * Requires a finished analysis, since analyze.get() must hold the Analysis. The steps run in
     * order: drop subtraction elements, split each node into face and line parts by IMPORT_FACES
     * and IMPORT_LINES, measure the bounds of what remains, wrap each top node in the offset and
     * flatten transform, and finally drop leaves with unsafe bounds. Bounds are measured before
     * any offset, so MOVE_TO_ORIGIN works from the untranslated minimum.
     */
    public static Collection<IGeomImportSession.Node> finalizeResult(IPropertySet options)
    {
        Collection<IGeomImportSession.Node> result = options.get(MGR).analyze.get().importedNodes;

        Predicate<IGeomImportSession.Node> nodeFilter = Predicates.alwaysTrue();
        if (!options.get(INCLUDE_ELEMENT_SUBTRACTIONS))
        {
            nodeFilter = Predicates.and(nodeFilter, n -> !n.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction));
        }
        result = CadImportUI.filter(result, nodeFilter);

        List<IGeomImportSession.Node> result2 = new ArrayList<>();
        CadSplitter splitter = new CadSplitter();
        for (IGeomImportSession.Node node : result)
        {
            result2.add(split(options, splitter, node));
        }
        result = result2;

        // The raw values are summed only to decide whether any offset was entered; the offsets
        // actually applied are read below in the destination length unit.
        double totalOffset = options.get(X_OFFSET).getRawValue() + options.get(Y_OFFSET).getRawValue() + options.get(Z_OFFSET).getRawValue();
        boolean isOffset = !theUtil.eq0(totalOffset, 1e-9);
        AABox importBounds = new AABox();

        for (IGeomImportSession.Node node : result)
        {
            getBounds(node, importBounds);
        }

        Matrix4d xform = new Matrix4d(GeomConstants.IDENTITY4d);

        if (isOffset || options.get(MOVE_TO_ORIGIN))
        {
            double z = options.get(Z_OFFSET).getValue(options.get(IGeomImportSession.DST_LENGTH_UNIT));
            double x = options.get(X_OFFSET).getValue(options.get(IGeomImportSession.DST_LENGTH_UNIT));
            double y = options.get(Y_OFFSET).getValue(options.get(IGeomImportSession.DST_LENGTH_UNIT));

            if (options.get(MOVE_TO_ORIGIN))
            {
                // Example: a bounds minimum of (2, 3, 5) with offsets (0, 0, 1) gives a
                // translation of (-2, -3, -4), putting the minimum corner at (0, 0, 1).
                z -= importBounds.getMinZ();
                x -= importBounds.getMinX();
                y -= importBounds.getMinY();
            }

            // Each step multiplies on the right, so the matrix multiplied last is the first one
            // applied to points.
            xform.mul(Util.translateMat(x, y, z));
        }
        // Flattening is skipped when the import is already flat within 1e-6, which also avoids a
        // projection that would change nothing.
        if (options.get(FLATTEN) && !theUtil.eq0(importBounds.getHeight(), 1e-6))
        {
            // squash all z values onto the lowest z of the import
            Matrix4d projectionXform = new Matrix4d(
                    1.0, 0.0, 0.0, 0.0,
                    0.0, 1.0, 0.0, 0.0,
                    0.0, 0.0, 1e-9, importBounds.getMinZ(),
                    0.0, 0.0, 0.0, 1.0);
            // Because the projection is multiplied after the translation, it acts on points first:
            // z becomes 1e-9·z + minZ, and then the translation adds its own z. With minZ 2 and a
            // point at z 5 the projected z is 2.000000005; with MOVE_TO_ORIGIN the translation
            // then subtracts 2 and adds the Z offset, leaving the point just above that offset.
            xform.mul(projectionXform);
        }

        // Only top-level nodes get the new transform, combined with each one's own transform
        // through concatenate; their children inherit it through their parents.
        if (!xform.equals(GeomConstants.IDENTITY4d))
        {
            ITransform transform = new MatrixXform(xform);
            List<IGeomImportSession.Node> xformed = new ArrayList<>(result.size());
            for (IGeomImportSession.Node node : result)
            {
                xformed.add(new IGeomImportSession.Node(node.id, node.name, transform.concatenate(node.transform), node.props, node.dg, node.children));
            }
            result = xformed;
        }

        // Runs last so the unsafe-bounds test sees final world positions, including the offset and
        // flatten transform on the top nodes.
        result = removeUnsafeGeometry(result, options);

        return result;
    }

    /**
     * Builds the world transform of n from its ancestor path by recursion: the parent's transform
     * comes from the cache or is computed from the shorter path, then n's own transform is
     * concatenated. Example: for path [A, B] and leaf C, B's entry is A.transform concatenated
     * with B.transform, and C gets that concatenated with C.transform. Only ancestors are cached,
     * so sibling leaves reuse their parent's result.
     */
    private static ITransform computeTransform(List<IGeomImportSession.Node> path, IGeomImportSession.Node n, Map<IGeomImportSession.Node, ITransform> cache)
    {
        if (path.isEmpty())
        {
            return n.transform;
        }

        IGeomImportSession.Node parent = path.get(path.size() - 1);
        ITransform parentXform = cache.computeIfAbsent(parent, p -> computeTransform(path.subList(0, path.size() - 1), p, cache));

        return parentXform.concatenate(n.transform);
    }

    /**
     * Keeps every node with children and every leaf whose transformed bounds are invalid, and
     * drops leaves whose world-space box reports hasUnsafeBounds. A parent stays even when all of
     * its leaves are dropped.
     */
    private static Collection<IGeomImportSession.Node> removeUnsafeGeometry(Collection<IGeomImportSession.Node> nodes, IPropertySet options)
    {
        WarningReport warningReport = options.get(WARNINGS);

        // Keyed by identity; the path holds the incoming nodes rather than the rebuilt copies, so
        // the same objects are looked up throughout the walk.
        Map<IGeomImportSession.Node, ITransform> xformCache = new IdentityHashMap<>();
        BiPredicate<List<IGeomImportSession.Node>, IGeomImportSession.Node> unsafeGeomFilter = (path, n) ->
        {
            if (!n.children.isEmpty())
            {
                return true; //don't filter at this point
            }

            ITransform nxform = computeTransform(path, n, xformCache);
            AABox importBounds = new AABox();
            AABox boundsCalc = GeomUtil.getBoundsTransformer(nxform.getInfo(), importBounds);
            n.dg.node.getBoundingBox(boundsCalc);

            // A leaf whose box stays invalid is kept, since there are no bounds to judge.
            if (!importBounds.isValid())
            {
                return true;
            }

            boolean unsafe = importBounds.hasUnsafeBounds();
            if (unsafe && warningReport != null)
            {
                warningReport.addWarning(new Warning(String.format(Intl.intl("Geometry \"%s\" is unsafe - excessively large bounds."), n.name), Intl.intl("Geometry was ignored during import.")));
            }

            return !unsafe;
        };

        return filter(nodes, unsafeGeomFilter);
    }

    /**
     * The bounds supplier is called only when a colour is set, so the caller's bounds work is
     * skipped when no background is wanted.
     */
    public static DisplayGeom createBackgroundQuad(IPropertySet options, Supplier<AABox> modelBounds)
    {
        if (options.get(BG_QUADS_COLOR) != null)
        {
            AABox importBounds = modelBounds.get();

            return createBackgroundQuad(importBounds, options.get(BG_QUADS_COLOR));
        }

        return null;
    }

    /**
     * Builds a flat quad at the minimum Z of the box scaled by 1.05, with its corners running
     * min-min, max-min, max-max, min-max in X and Y, shaded as a face in the given colour.
     */
    public static DisplayGeom createBackgroundQuad(AABox geomBounds, Color color)
    {
        AABox bb = geomBounds.scale(1.05);

        Quad quad = new Quad(new Point3d(bb.getMinX(), bb.getMinY(), bb.getMinZ()),
                new Point3d(bb.getMaxX(), bb.getMinY(), bb.getMinZ()),
                new Point3d(bb.getMaxX(), bb.getMaxY(), bb.getMinZ()),
                new Point3d(bb.getMinX(), bb.getMaxY(), bb.getMinZ()));

        IPrimProps props = new IPrimProps.Face(color, null, 0);

        return new DisplayGeom(GeomNodeUtil.newNode(quad), props);
    }

    /**
     * Short-circuits when the predicate is the known always-true one, returning the input
     * collection itself instead of rebuilding the tree; otherwise adapts the predicate to the
     * path-aware form, ignoring the path.
     */
    public static Collection<IGeomImportSession.Node> filter(Collection<IGeomImportSession.Node> nodes, Predicate<IGeomImportSession.Node> nodeFilter)
    {
        if (Predicates.alwaysTrue(nodeFilter))
        {
            return nodes;
        }
        return filter(nodes, (path, node) -> nodeFilter.test(node));
    }

    /**
     * Returns newly built top-level nodes; a rejected node removes its whole subtree. One path
     * list is shared across the walk and holds the ancestors of the node under test.
     */
    public static Collection<IGeomImportSession.Node> filter(Collection<IGeomImportSession.Node> nodes, BiPredicate<List<IGeomImportSession.Node>, IGeomImportSession.Node> nodeFilter)
    {
        List<IGeomImportSession.Node> result = new ArrayList<>();
        List<IGeomImportSession.Node> path = new ArrayList<>();
        for (IGeomImportSession.Node node : nodes)
        {
            IGeomImportSession.Node fnode = filter(path, node, nodeFilter);
            if (fnode != null)
            {
                result.add(fnode);
            }
        }
        return result;
    }

    /**
     * A node is tested before its children, so the predicate only ever sees accepted ancestors in
     * path. The node is pushed while its children are filtered and popped afterwards, keeping path
     * balanced for the next sibling. The rebuilt node keeps id, name, transform, props and
     * geometry and swaps in only the surviving children.
     */
    private static IGeomImportSession.Node filter(List<IGeomImportSession.Node> path, IGeomImportSession.Node node, BiPredicate<List<IGeomImportSession.Node>, IGeomImportSession.Node> filter)
    {
        if (!filter.test(path, node))
        {
            return null;
        }
        path.add(node);

        List<IGeomImportSession.Node> newChildren = new ArrayList<>();
        for (IGeomImportSession.Node child : node.children)
        {
            IGeomImportSession.Node fchild = filter(path, child, filter);
            if (fchild != null)
            {
                newChildren.add(fchild);
            }
        }

        path.remove(path.size() - 1);

        return new IGeomImportSession.Node(node.id, node.name, node.transform, node.props, node.dg, newChildren);
    }

    /**
     * Replaces node geometry with separate face and line parts. Example: a leaf holding both faces
     * and lines with both options on becomes an EMPTY group with children named with the [Faces]
     * and [Lines] suffixes and identity transforms. The suffix is added whenever the splitter
     * produced both parts, even if only one is imported. Nodes with children always become EMPTY
     * groups whose children are the kept parts followed by the split children.
     */
    private static IGeomImportSession.Node split(IPropertySet options, CadSplitter splitter, IGeomImportSession.Node node)
    {
        List<IGeomImportSession.Node> objs = new ArrayList<>();
        if (node.dg != DisplayGeom.EMPTY)
        {
            Pair<DisplayGeom, DisplayGeom> split = splitter.splitDisplay(node.dg);
            // v1 is used as the face part and v2 as the rest; a part is kept only when its option
            // is on and the splitter produced it.
            boolean faces = options.get(IMPORT_FACES) && split.v1 != null;
            boolean nonFaces = options.get(IMPORT_LINES) && split.v2 != null;

            if (faces)
            {
                String name = split.v2 != null ? String.format(Intl.intl("%s [Faces]"), node.name) : node.name;
                IGeomImportSession.Node fnode = new IGeomImportSession.Node(node.id, name, TransformUtil.IDENTITY, node.props, split.v1, Collections.emptyList());

                objs.add(fnode);
            }

            if (nonFaces)
            {
                String name = split.v1 != null ? String.format(Intl.intl("%s [Lines]"), node.name) : node.name;
                IGeomImportSession.Node nfnode = new IGeomImportSession.Node(node.id, name, TransformUtil.IDENTITY, node.props, split.v2, Collections.emptyList());

                objs.add(nfnode);
            }

            // A leaf that ends up with exactly one part collapses into that part, folding the
            // identity transform into the node's own; with zero or two parts it stays a group.
            if (node.children.isEmpty() && objs.size() == 1)
            {
                IGeomImportSession.Node obj = objs.get(0);
                return new IGeomImportSession.Node(obj.id, obj.name, node.transform.concatenate(obj.transform), obj.props, obj.dg, obj.children);
            }
        }

        for (IGeomImportSession.Node child : node.children)
        {
            objs.add(split(options, splitter, child));
        }

        return new IGeomImportSession.Node(node.id, node.name, node.transform, node.props, DisplayGeom.EMPTY, objs);
    }

    /**
     * Runs a function on a new thread as soon as it is constructed and keeps its result or
     * failure. Inside the lambda, this is the Task, so its synchronized blocks use the same
     * monitor as the synchronized methods, and get, cancel and validate see the worker's writes.
     * Progress is cancelled in the finally block, so isRunning turns false on success and failure
     * alike, which is what the polling timers wait for.
     */
    private static class Task<T>
    {

        public final TaskProgress progress;
        /**
         * Holds the cause of the caught RuntimeException, because the subclasses wrap every
         * failure in one; validate rethrows it.
         */
        private Throwable d_caughtError;
        private T d_data;
        /**
         * Cleared only by the worker's finally block; cancel waits until it is false.
         */
        private boolean d_running = true;

        public Task(Function<TaskProgress, T> tsk)
        {
            progress = new TaskProgress();
            Runnable task = () ->
            {
                try
                {
                    T result = tsk.apply(progress);
                    synchronized (this)
                    {
                        d_data = result;
                    }
                }
                catch (RuntimeException e)
                {
                    synchronized (this)
                    {
                        d_caughtError = e.getCause();
                    }
                }
                finally
                {
                    synchronized (this)
                    {
                        progress.cancel();
                        d_running = false;
                        notifyAll();
                    }
                }
            };

            new Thread(task).start();
        }

        /**
         * Null until the worker stores a result, and stays null after a failure or cancellation.
         */
        public synchronized T get()
        {
            return d_data;
        }

        /**
         * Blocks the caller until the worker has finished: it asks the progress to cancel, then
         * waits for the finally block's notifyAll. An interrupt only sends the loop round again,
         * so this returns only once the worker's task has ended.
         */
        public synchronized void cancel()
        {
            while (d_running)
            {
                progress.cancel();
                try
                {
                    wait();
                }
                catch (InterruptedException ex)
                {
                }
            }
        }

        /**
         * True only when progress has stopped and a result exists, so a failed or cancelled task
         * never counts as finished.
         */
        public boolean isFinished()
        {
            return !progress.isRunning() && get() != null;
        }

        public boolean isRunning()
        {
            return progress.isRunning();
        }

        /**
         * Example: a worker that failed with an IOException ends here as an ExecutionException
         * wrapping it, because OpenTask and AnalyzeTask wrap every Throwable in a RuntimeException
         * whose cause Task keeps. A cancellation is rethrown as a new CancellationException so
         * callers can tell it apart from an error.
         */
        public synchronized void validate() throws ExecutionException, CancellationException
        {
            if (d_caughtError instanceof CancellationException)
            {
                throw new CancellationException();
            }
            if (d_caughtError != null)
            {
                throw new ExecutionException(d_caughtError);
            }
        }
    }

    /**
     * Opens the file with the manager's importer on the worker thread, then fills a new
     * PropertySet with the importer's initial properties, which becomes the task result. Every
     * failure, checked or not, is wrapped so Task records its cause.
     */
    private static class OpenTask extends Task<PropertySet>
    {

        public final String filename;

        public OpenTask(IPropertySet options)
        {
            super(progress ->
            {
                CADImportMgr mgr = options.get(MGR);
                try
                {
                    mgr.importer.openCad(progress, options.get(FILE).getAbsolutePath());
                }
                catch (Throwable t)
                {
                    throw new RuntimeException(t);
                }

                PropertySet result = new PropertySet();
                mgr.importer.initProperties(result, true);
                return result;
            });
            // Absolute path used by CADImportMgr.open to decide whether an existing task can be
            // reused.
            filename = options.get(FILE).getAbsolutePath();
        }
    }

    /**
     * Result of the analyze step: the imported node tree and whether it looks like a flat
     * floorplan or a 3D model.
     */
    private static class Analysis
    {
        public final Collection<IGeomImportSession.Node> importedNodes;

        public enum Type
        {
            FLOORPLAN(Intl.intl("2D Floorplan")),
            MODEL(Intl.intl("3D Model"));

            public final String name;

            Type(String name)
            {
                this.name = name;
            }
        }

        public final Type detectedType;

        public Analysis(Collection<IGeomImportSession.Node> importedNodes)
        {
            this.importedNodes = importedNodes;
            detectedType = detectType(importedNodes);
        }

        /**
         * A single node with height makes the whole import a model; only when none has height is
         * it a floorplan, which includes an empty import.
         */
        private static Type detectType(Collection<IGeomImportSession.Node> nodes)
        {
            for (IGeomImportSession.Node node : nodes)
            {
                if (isModel(node))
                {
                    return Type.MODEL;
                }
            }
            return Type.FLOORPLAN;
        }

        private static boolean isModel(IGeomImportSession.Node node)
        {
            if (isModel(node.dg.node))
            {
                return true;
            }
            for (IGeomImportSession.Node child : node.children)
            {
                if (isModel(child))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Each primitive's own box is measured in local coordinates, with no node transforms
         * applied, and counts as height when theUtil.gt0 accepts its height under a 0.01
         * tolerance. Children of the geometry node are searched recursively, and the first hit
         * ends the search.
         */
        private static boolean isModel(IGeomNode node)
        {
            AABox bounds = new AABox();
            for (IPrimitive prim : GeomUtil.explode(node.getLocalGeom(), IPrimitive.class))
            {
                // Reset for each primitive so each one is judged alone rather than by the combined
                // extent.
                bounds.reset();
                prim.getBoundingBox(bounds);
                if (theUtil.gt0(bounds.getHeight(), 0.01))
                {
                    return true;
                }
            }
            for (IGeomNode child : node.getChildren())
            {
                if (isModel(child))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Writes defaults into opts by type: floorplans import lines only, get DEF_OFFSET as their
         * Z offset, are flattened and get a black background unless a colour is already set;
         * models import faces only and clear the Z offset, flattening and background.
         */
        public void getConvertOptions(IPropertySet opts)
        {
            switch (detectedType)
            {
                case FLOORPLAN:
                {
                    opts.set(IMPORT_FACES, false);
                    opts.set(IMPORT_LINES, true);
                    opts.set(Z_OFFSET, opts.get(DEF_OFFSET));
                    opts.set(FLATTEN, true);
                    if (opts.get(BG_QUADS_COLOR) == null)
                    {
                        opts.set(BG_QUADS_COLOR, Color.BLACK);
                    }
                    break;
                }

                case MODEL:
                {
                    opts.set(IMPORT_LINES, false);
                    opts.set(IMPORT_FACES, true);
                    opts.set(Z_OFFSET, null);
                    opts.set(FLATTEN, false);
                    opts.set(BG_QUADS_COLOR, null);
                    break;
                }

                default:
                {
                    break;
                }
            }
        }

    }

    /**
     * Runs the import proper on a worker thread: builds a geometry target with the supplied
     * callback, applies the options to the importer, imports, and wraps the finalized nodes in an
     * Analysis. A null target becomes an IOException, and every failure is wrapped so Task records
     * the cause.
     */
    private static class AnalyzeTask extends Task<Analysis>
    {
        private static final List<? extends IPropertySet.Prop<?>> INPUT_PROPS = IGeomImportSession.PROPS;
        /**
         * Snapshot of the input props, copied from the options after the worker has started;
         * CADImportMgr.analyze compares it with the current options to decide whether to run
         * again.
         */
        public final PropertySet props = new PropertySet();

        public AnalyzeTask(IPropertySet options, Function<IPropertySet, GeomImportSession.ICallback> callbackSupplier)
        {
            super(progress ->
            {
                try
                {
                    CADImportMgr mgr = options.get(MGR);
                    IGeomImportSession cadGeom = mgr.importer.createCompatibleGeomTarget(callbackSupplier.apply(options), options);
                    if (cadGeom == null)
                    {
                        throw new IOException(String.format(Intl.intl("Could not create importer for %s"), options.get(FILE).getName()));
                    }

                    mgr.importer.setProperties(options);
                    mgr.importer.importCad(progress, cadGeom);
                    return new Analysis(cadGeom.finalizeGeom());
                }
                catch (Throwable t)
                {
                    throw new RuntimeException(t);
                }
            });
            props.merge(options, getInputProps(options));
        }

        /**
         * The importer editors' props stored by OpenCard.saveTo, followed by
         * IGeomImportSession.PROPS; a new stream is built on each call.
         */
        public static Stream<? extends IPropertySet.Prop<?>> getInputProps(IPropertySet options)
        {
            return Stream.concat(options.get(IMPORTER_PROPS).get(), INPUT_PROPS.stream());
        }
    }

    private static class ConvertOptions implements Cloneable
    {
        public boolean importLines;
        public boolean importFaces;
        public UnitDouble zOffset;
        public boolean flatten;
        public Color backgroundQuadsColor;

        @Override
        public ConvertOptions clone()
        {
            try
            {
                return (ConvertOptions) super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    }

    /**
     * Owns the importer and at most one open task and one analyze task for a wizard run. open and
     * analyze reuse a task whose inputs match, and otherwise cancel it, waiting for its thread,
     * before starting a new one.
     */
    public static class CADImportMgr
    {
        /**
         * Exactly the five props that Analysis.getConvertOptions writes.
         */
        public static final List<? extends IPropertySet.Prop<?>> ANALYZE_PROPS = Arrays.asList(IMPORT_LINES, IMPORT_FACES, FLATTEN, Z_OFFSET, BG_QUADS_COLOR);

        public CadImporter importer;
        public OpenTask open = null;
        public AnalyzeTask analyze = null;

        public CADImportMgr()
        {
            this.importer = new CadImporter();
        }

        /**
         * Tasks are cancelled, which waits for their threads, before the importer they use is
         * freed. Afterwards importer is null, so open and analyze must not be called again.
         */
        public void cleanup()
        {
            if (open != null)
            {
                open.cancel();
                open = null;
            }

            if (analyze != null)
            {
                analyze.cancel();
                analyze = null;
            }

            if (importer != null)
            {
                importer.freeData();
                importer = null;
            }
        }

        public void open(IPropertySet options)
        {
            if (open != null)
            {
                File file = options.get(FILE);
                assert file != null;
                // Paths are compared case-insensitively; a match keeps the running or finished
                // task and its result.
                if (open.filename.equalsIgnoreCase(file.getAbsolutePath()))
                {
                    //this is the same as before
                    return;
                }

                open.cancel();
                open = null;
            }

            assert importer != null;
            open = new OpenTask(options);
        }

        public void analyze(IPropertySet options, Function<IPropertySet, GeomImportSession.ICallback> callbackSupplier)
        {
            if (analyze != null)
            {
                // Reused only when every input prop matches the snapshot; otherwise the old task
                // is cancelled and waited for before a new one starts.
                if (analyze.props.compare(options, AnalyzeTask.getInputProps(options)))
                {
                    return;
                }

                analyze.cancel();
                analyze = null;
            }

            assert importer != null;
            analyze = new AnalyzeTask(options, callbackSupplier);
        }
    }

    /**
     * One wizard page per importer editor, chained by index, with the last one leading to
     * AnalyzeCard; initFrom and saveTo hand the property set straight to that page's editor.
     */
    private static class ImporterPropCard extends AWizardCard<IPropertySet>
    {

        private final List<CadImporter.Editor> d_editors;
        private final int d_ix;
        private final IPropertySet d_options;

        public ImporterPropCard(IPropertySet options, List<CadImporter.Editor> editors, int ix)
        {
            super(editors.get(ix).desc);
            d_options = options;
            d_editors = editors;
            d_ix = ix;

            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addFilledRow(editors.get(ix).editor.getEditorPanel());
            gb.finalizeRows();
        }

        @Override
        public boolean isActionEnabled(IPropertySet data, int action)
        {
            switch (action)
            {
                // Action 4 is always disabled on this page; every other action is enabled.
                case 4:
                    return false;
                default:
                    return true;
            }
        }

        @Override
        public void initFrom(IPropertySet data)
        {
            d_editors.get(d_ix).editor.init(data);
        }

        @Override
        public void saveTo(IPropertySet data)
        {
            d_editors.get(d_ix).editor.commit(data);
        }

        /**
         * Sized to at least the preferred size of an AnalyzeCard built here only for measuring, so
         * this page is never smaller than the analysis page.
         */
        @Override
        public Dimension getPreferredSize()
        {
            return getMaxDimension(super.getPreferredSize(), new AnalyzeCard(d_options).getPreferredSize());
        }

        @Override
        public AWizardCard getNext()
        {
            if (d_ix < d_editors.size() - 1)
            {
                return new ImporterPropCard(d_options, d_editors, d_ix + 1);
            }
            else
            {
                return new AnalyzeCard(d_options);
            }
        }

        @Override
        public void cancel()
        {
        }
    }

    /**
     * First wizard page: starts or reuses the open task, shows its progress, and moves on once the
     * file is open.
     */
    private static class OpenCard extends AWizardCard<IPropertySet>
    {

        private final CadImporter d_importer;
        private final ProgressPnl d_progPnl;
        private final IPropertySet d_options;
        private Timer d_progTimer;

        public OpenCard(IPropertySet options)
        {
            super(Intl.intl("Import Settings"));
            setSubTitle(Intl.intl("Opening File"));
            d_options = options;

            d_importer = options.get(MGR).importer;

            d_progPnl = new ProgressPnl();
            add(d_progPnl);
        }

        @Override
        public boolean isActionEnabled(IPropertySet data, int action)
        {
            CADImportMgr mgr = data.get(MGR);
            switch (action)
            {
                case 0:
                {
                    return true;
                }

                case 1:
                {
                    // Action 1 becomes enabled only after the open task has produced a result.
                    return mgr.open != null && mgr.open.isFinished();
                }

                case 4:
                {
                    return false;
                }
                default:
                    return false;
            }
        }

        /**
         * Re-entered by the progress timer when the task stops; mgr.open reuses the task for the
         * same file, so the second call finds it stopped and goes on to validate. A cancellation
         * returns silently, an error is shown and leaves the card in place, and success marks the
         * card modified and asks the wizard to skip.
         */
        @Override
        public void initFrom(IPropertySet data)
        {
            CADImportMgr mgr = data.get(MGR);
            mgr.open(data);

            if (mgr.open.progress.isRunning())
            {
                d_progTimer = startProgressTimer(mgr.open.progress, d_progPnl, () -> initFrom(data));
            }
            else
            {
                d_progTimer = null;
                try
                {
                    mgr.open.validate();
                }
                catch (CancellationException e)
                {
                    return;
                }
                catch (Throwable t)
                {
                    guiUtil.showError(SwingUtilities.getWindowAncestor(this), Intl.intl("File Error"), String.format(Intl.intl("Error opening file: %s"), data.get(FILE).getAbsolutePath()), t);
                    return;

                }
                setModified(true);
                WizardDlg<IPropertySet> wizard = getWizard();
                if (wizard != null)
                {
                    wizard.skip();
                }
            }
        }

        @Override
        public Dimension getPreferredSize()
        {
            return getMaxDimension(super.getPreferredSize(), new AnalyzeCard(d_options).getPreferredSize());
        }

        /**
         * Stops polling only; the open task keeps running and stays with the manager.
         */
        @Override
        public void cancel()
        {
            if (d_progTimer != null)
            {
                d_progTimer.stop();
                d_progTimer = null;
            }
        }

        private List<CadImporter.Editor> createEditors(IPropertySet options)
        {
            return d_importer.createPropertyEditors(true, true, options, options.get(LENGTH_UNIT_SRC));
        }

        /**
         * Records which props the importer editors handle, then copies just those props from the
         * open task's result into data, so the importer's initial values reach the editor pages.
         * Needs a finished open task, since open.get() supplies them.
         */
        @Override
        public void saveTo(IPropertySet data)
        {
            List<CadImporter.Editor> editors = createEditors(data);
            List<IPropertySet.Prop<?>> editorProps = editors.stream().flatMap(ed -> ed.props.stream()).collect(Collectors.toList());
            Supplier<Stream<? extends IPropertySet.Prop<?>>> propsSrc = editorProps::stream;
            data.set(IMPORTER_PROPS, propsSrc);

            PropertySet oprops = data.get(MGR).open.get();
            data.merge(oprops, propsSrc.get());
        }

        /**
         * The editors are created again from the same options; when there are none the wizard goes
         * straight to the analysis page.
         */
        @Override
        public AWizardCard getNext()
        {
            List<CadImporter.Editor> editors = createEditors(d_options);
            if (editors.isEmpty())
            {
                return new AnalyzeCard(d_options);
            }
            else
            {
                return new ImporterPropCard(d_options, editors, 0);
            }
        }
    }

    /**
     * Last wizard page: a CardLayout switches between the progress panel while the analyze task
     * runs and the options panel once it has finished.
     */
    private static class AnalyzeCard extends AWizardCard<IPropertySet>
    {

        private static final String PROGRESS_CARD = "Progress";
        private static final String OPTIONS_CARD = "Options";

        private final CardLayout d_layout;
        private final ProgressPnl d_progPnl = new ProgressPnl();
        private final OptionsPnl d_optsPnl;
        private Timer d_progTimer;

        public AnalyzeCard(IPropertySet options)
        {
            super("");
            d_optsPnl = new OptionsPnl(options);
            d_layout = new CardLayout();
            setLayout(d_layout);
            add(d_progPnl, PROGRESS_CARD);
            add(d_optsPnl, OPTIONS_CARD);
        }

        @Override
        public boolean isActionEnabled(IPropertySet data, int action)
        {
            CADImportMgr mgr = data.get(MGR);
            switch (action)
            {
                case 0:
                {
                    return true;
                }

                case 1:
                {
                    return false;
                }

                case 4:
                {
                    // Action 4 is enabled only when the analysis has a result, while action 1
                    // stays disabled because no page follows this one.
                    return mgr.analyze != null && mgr.analyze.isFinished();
                }
                default:
                    return false;
            }
        }

        /**
         * Starts or reuses the analyze task with a Callback bound to this wizard, shows the
         * progress panel while it runs, and polls until initFrom is re-entered. Once it has
         * finished, getConvertOptions writes the type-based defaults into data before the panel
         * reads them, so those defaults replace values the same props held before.
         */
        @Override
        public void initFrom(IPropertySet data)
        {
            CADImportMgr mgr = data.get(MGR);
            mgr.analyze(data, options -> new Callback<>(getWizard(), options));

            if (mgr.analyze.isRunning())
            {
                setSubTitle(Intl.intl("Analyzing File"));

                d_layout.show(this, PROGRESS_CARD);
                d_progTimer = startProgressTimer(mgr.analyze.progress, d_progPnl, () -> initFrom(data));
            }
            else
            {
                d_progTimer = null;
                try
                {
                    mgr.analyze.validate();
                }
                catch (CancellationException e)
                {
                    return;
                }
                catch (Throwable e)
                {
                    String msg = String.format(Intl.intl("Error reading %s."), data.get(FILE).getAbsolutePath());
                    guiUtil.showError(this, Intl.intl("Import Error"), msg, e);
                    return;
                }
                setSubTitle(Intl.intl("Import Options"));

                Analysis analysis = mgr.analyze.get();
                Collection<IGeomImportSession.Node> nodes = analysis.importedNodes;

                assert nodes != null;

                analysis.getConvertOptions(data);

                d_optsPnl.initFrom(analysis, data);
                d_layout.show(this, OPTIONS_CARD);
                setModified(true);
            }
        }

        @Override
        public void saveTo(IPropertySet data)
        {
            d_optsPnl.saveTo(data);
        }

        @Override
        public AWizardCard getNext()
        {
            // No page follows this one.
            return null;
        }

        @Override
        public void cancel()
        {
            if (d_progTimer != null)
            {
                d_progTimer.stop();
                d_progTimer = null;
            }
        }

        /**
         * Shows the detected type and primitive counts and edits the offsets, geometry types,
         * flattening and background; saveTo writes them to the same props that finalizeResult
         * reads.
         */
        private static class OptionsPnl extends guiPanel
        {
            private final guiLabel d_typeLbl = new guiLabel(Analysis.Type.FLOORPLAN.name);
            private final guiCheckBox d_linesCB;
            private final guiCheckBox d_facesCB;
            private final ComponentGroup d_geomTypeGroup;
            private final guiLabel d_geomBoundsMinLabel;
            private final ValueField<UnitDouble> d_offsetZ;
            private final ValueField<UnitDouble> d_offsetX;
            private final ValueField<UnitDouble> d_offsetY;
            private final guiCheckBox d_moveToOrigin;
            private final guiCheckBox d_flattenCB;
            private final guiCheckBox d_makeBoxesCB;
            private final ColorButton d_makeBoxesColor;

            public OptionsPnl(IPropertySet options)
            {
                d_typeLbl.setFont(d_typeLbl.getFont().deriveFont(Font.BOLD));

                guiLabel geomTypeLbl = new guiLabel(Intl.intl("Geometry types to import:"));
                d_linesCB = new guiCheckBox(Intl.intl("Lines"));
                d_facesCB = new guiCheckBox(Intl.intl("Faces"));
                d_geomTypeGroup = new ComponentGroup<>(geomTypeLbl, d_linesCB, d_facesCB);

                d_moveToOrigin = new guiCheckBox(Intl.intl("Move geometry to origin (0,0,0)"));
                guiLabel offsetLabel = new guiLabel(Intl.intl("Geometry Offset: "));
                // The offset fields use the caller's length unit source, or millimetres when none
                // is given.
                IUnitSrc offsetUnit = options.get(LENGTH_UNIT_SRC) != null ? options.get(LENGTH_UNIT_SRC) : new ConstantUnitSrc(SI.MILLI(SI.METER));
                guiLabel offsetXLabel = new guiLabel("X: ");
                d_offsetX = ValueFields.udFld(offsetUnit);
                guiLabel offsetYLabel = new guiLabel("Y: ");
                d_offsetY = ValueFields.udFld(offsetUnit);
                guiLabel offsetZLabel = new guiLabel("Z: ");
                d_offsetZ = ValueFields.udFld(offsetUnit);

                d_flattenCB = new guiCheckBox(Intl.intl("Flatten so geometry lies in one plane"));
                d_makeBoxesCB = new guiCheckBox(Intl.intl("Add a blank rectangle to obscure lower floors"));
                d_makeBoxesColor = new ColorButton();
                guiLabel colorLbl = new guiLabel(Intl.intl("Color:"));
                LinkStatus.link2(d_makeBoxesCB, new Component[]{d_makeBoxesColor, colorLbl});

                GridBagHelper gb = new GridBagHelper(this, true);

                gb.addRow(Intl.intl("Detected Geometry Type:"), d_typeLbl);
                gb.addRow(geomTypeLbl, 0);
                gb.addIdentRow(d_linesCB, 0);
                gb.addIdentRow(d_facesCB, 0);
                gb.addRowSpace(0);
                d_geomBoundsMinLabel = new guiLabel(Intl.intl("Geometry bounds minimum: "));
                gb.addRow(d_geomBoundsMinLabel, 0);
                gb.addRow(d_moveToOrigin, 0);
                {
                    guiPanel offsetPanel = new guiPanel(new FlowLayout(FlowLayout.LEFT, gb.d_colSpace, 0));
                    offsetPanel.add(offsetXLabel);
                    offsetPanel.add(d_offsetX);
                    offsetPanel.add(offsetYLabel);
                    offsetPanel.add(d_offsetY);
                    offsetPanel.add(offsetZLabel);
                    offsetPanel.add(d_offsetZ);

                    gb.addRow(offsetLabel, 0.3, offsetPanel, 0);
                }
                gb.addRowSpace(0);

                gb.addRow(d_flattenCB, 0);
                gb.addRow(d_makeBoxesCB, 0);
                gb.indent();
                {
                    guiPanel colorPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, gb.d_colSpace, 0));
                    colorPnl.add(colorLbl);
                    colorPnl.add(d_makeBoxesColor);

                    gb.addRow(colorPnl, 0);
                }
                gb.finalizeRows();
            }

            /**
             * The Z offset field starts at Z_OFFSET, or zero when it is unset; X and Y start at
             * zero. The flatten and background boxes start cleared whatever the analysis chose.
             */
            public void initFrom(Analysis analysis, IPropertySet co)
            {
                d_offsetZ.setValue(co.get(Z_OFFSET) != null ? co.get(Z_OFFSET) : new UnitDouble(0.0, SI.METER));
                d_offsetX.setValue(new UnitDouble(0.0, SI.METER));
                d_offsetY.setValue(new UnitDouble(0.0, SI.METER));
                d_linesCB.setSelected(co.get(IMPORT_LINES));
                d_facesCB.setSelected(co.get(IMPORT_FACES));

                d_flattenCB.setSelected(false);
                d_makeBoxesCB.setSelected(false);

                Color bgColor = co.get(BG_QUADS_COLOR) != null ? co.get(BG_QUADS_COLOR) : Color.BLACK;
                d_makeBoxesColor.setColor(bgColor);

                // Two counters shared by the recursive countPrims: faces first, then lines.
                int[] counts =
                {
                    0, 0
                };

                // Repeats the first two steps of finalizeResult, the subtraction filter and the
                // split, so the bounds below describe the geometry that would be imported with the
                // default line and face choices.
                Collection<IGeomImportSession.Node> filteredSplitNodes = analysis.importedNodes;
                Predicate<IGeomImportSession.Node> nodeFilter = Predicates.alwaysTrue();
                if (!co.get(INCLUDE_ELEMENT_SUBTRACTIONS))
                {
                    nodeFilter = Predicates.and(nodeFilter, n -> !n.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction));
                }
                filteredSplitNodes = CadImportUI.filter(filteredSplitNodes, nodeFilter);
                List<IGeomImportSession.Node> splitNodes = new ArrayList<>();
                CadSplitter splitter = new CadSplitter();
                for (IGeomImportSession.Node node : filteredSplitNodes)
                {
                    splitNodes.add(CadImportUI.split(co, splitter, node));
                }
                filteredSplitNodes = splitNodes;
                AABox importBounds = new AABox();

                // The counts use the unfiltered, unsplit nodes, while the bounds use the filtered
                // and split ones.
                for (IGeomImportSession.Node node : analysis.importedNodes)
                {
                    countPrims(node, counts);
                }
                for (IGeomImportSession.Node node : filteredSplitNodes)
                {
                    CadImportUI.getBounds(node, importBounds);
                }

                // Shows the minimum corner before any offset or move to origin, with six decimals
                // from %f.
                d_geomBoundsMinLabel.setText(String.format("%s %f, %f, %f", d_geomBoundsMinLabel.getText(), (Double) importBounds.getMinX(), (Double) importBounds.getMinY(), (Double) importBounds.getMinZ()));

                int numFaces = counts[0];
                int numLines = counts[1];
                // The type choice stays hidden unless the defaults leave out a kind that is
                // present. Example: a floorplan with 10 faces has IMPORT_FACES false and numFaces
                // 10, so the checkboxes appear; a model with no lines keeps them hidden.
                boolean showGeomTypeGroup = false;
                showGeomTypeGroup |= !co.get(IMPORT_LINES) && numLines != 0;
                showGeomTypeGroup |= !co.get(IMPORT_FACES) && numFaces != 0;

                d_geomTypeGroup.setVisible(showGeomTypeGroup);
                d_linesCB.setText(String.format(Intl.intl("Lines (%d detected)"), (Integer) numLines));
                d_facesCB.setText(String.format(Intl.intl("Faces (%d detected)"), (Integer) numFaces));
                d_typeLbl.setText(analysis.detectedType.name);
            }

            private void countPrims(IGeomImportSession.Node node, int[] counts)
            {
                // counts[0]: faces, counts[1]: lines
                counts[0] += node.dg.node.getNumPrims(1);
                counts[1] += node.dg.node.getNumPrims(-2);

                for (IGeomImportSession.Node ent : node.children)
                {
                    countPrims(ent, counts);
                }
            }

            public void saveTo(IPropertySet data)
            {
                data.set(IMPORT_FACES, d_facesCB.isSelected());
                data.set(IMPORT_LINES, d_linesCB.isSelected());
                data.set(MOVE_TO_ORIGIN, d_moveToOrigin.isSelected());
                data.set(Z_OFFSET, d_offsetZ.getValue());
                data.set(X_OFFSET, d_offsetX.getValue());
                data.set(Y_OFFSET, d_offsetY.getValue());
                data.set(FLATTEN, d_flattenCB.isSelected());
                // A cleared checkbox stores null, which createBackgroundQuad treats as no
                // background.
                data.set(BG_QUADS_COLOR, d_makeBoxesCB.isSelected() ? d_makeBoxesColor.getColor() : null);
            }

            /**
             * Fails when the base panel rejects its fields or when neither lines nor faces is
             * chosen, and warns only when showWarn is set.
             */
            @Override
            public boolean validateData(boolean showWarn, boolean allowModify)
            {
                if (!super.validateData(showWarn, allowModify))
                {
                    return false;
                }

                if (!d_linesCB.isSelected() && !d_facesCB.isSelected())
                {
                    if (showWarn)
                    {
                        String msg = Intl.intl("At least lines or faces must be imported.");
                        guiDialog.showInvalidEntryMessage(this, msg);
                    }
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * Connects the importer to the wizard during analysis: it resolves referenced files, asking
     * the user when the base class cannot find one, and builds materials through MAT_FACTORY. The
     * skip and cancel choices last as long as this callback object.
     */
    private static class Callback<T> extends GeomImportSession.ACallback
    {
        private final WizardDlg<T> d_parent;
        private final IPropertySet d_options;
        private boolean d_cancelled = false;
        private boolean d_skipAllMissing = false;
        private File d_lastAddedDir = null;
        private Set<String> d_skippedPaths = new HashSet<>();

        public Callback(WizardDlg<T> parent, IPropertySet options)
        {
            // The base class receives the file's directory and a path in it named by the first
            // part that splitFilename returns for the file name.
            super(options.get(FILE).getParentFile(),
                    new File(options.get(FILE).getParentFile(), FilenameManager.splitFilename(options.get(FILE).getName())[0]));
            d_parent = parent;
            d_options = options;
            d_lastAddedDir = options.get(FILE).getParentFile();
        }

        /**
         * Dialogs run only on the Swing thread: a worker call re-enters this method there through
         * invokeAndWait and blocks for the answer, and an interrupt ends with null after restoring
         * the flag. On the Swing thread the loop tries the base lookup, returns null for skipped
         * paths, and otherwise asks; choosing a directory adds it and retries the lookup.
         */
        @Override
        public File resolvePath(String path)
        {
            if (!SwingUtilities.isEventDispatchThread())
            {
                // Once cancelled, the Swing thread may be waiting for this worker to end.
                if (d_cancelled)
                {
                    return null;
                }
                File[] res = new File[1];
                try
                {
                    SwingUtilities.invokeAndWait(() -> res[0] = resolvePath(path));
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return null;
                }
                catch (InvocationTargetException e)
                {
                    throw new RuntimeException(e.getCause());
                }
                return res[0];
            }

            while (!d_cancelled)
            {
                File result = super.resolvePath(path);
                if (result != null)
                {
                    return result;
                }

                if (d_skipAllMissing || d_skippedPaths.contains(path))
                {
                    return null;
                }

                String CHOOSE_DIR = Intl.intl("Choose another search location.");
                String SKIP_FILE = Intl.intl("Skip this file.");
                String SKIP_ALL = Intl.intl("Skip all missing files.");
                Object sel = JOptionPane.showInputDialog(d_parent,
                        "<html>" + String.format(Intl.intl("The following file was referenced in the import but could not be found:<br>%s<br>What would you like to do?"), path),
                        Intl.intl("Missing File"),
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        new Object[]
                        {
                            CHOOSE_DIR, SKIP_FILE, SKIP_ALL
                        },
                        CHOOSE_DIR);

                // Identity comparison works because the dialog returns one of the option objects
                // passed in, or null when it is closed.
                if (sel == CHOOSE_DIR)
                {
                    guiFileChooser chooser = new guiFileChooser();
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    chooser.setAcceptAllFileFilterUsed(false);
                    chooser.setCurrentDirectory(d_lastAddedDir);
                    if (chooser.showOpenDialog(d_parent) == JFileChooser.APPROVE_OPTION)
                    {
                        File file = chooser.getSelectedFile();
                        addLibDir(file);
                        // The chooser opens next time at the chosen directory's parent, where that
                        // directory is listed.
                        d_lastAddedDir = file.getParentFile();
                    }
                }
                else if (sel == SKIP_FILE)
                {
                    d_skippedPaths.add(path);
                    return null;
                }
                else if (sel == SKIP_ALL)
                {
                    d_skipAllMissing = true;
                    return null;
                }
                else if (d_parent.cancel())
                {
                    //parent canceled
                    d_cancelled = true;
                    return null;
                }
            }

            return null;
        }

        @Override
        public IMaterial createMaterial(GeomImportSession.Material imat, IMatAttrs attrs)
        {
            // Only the imported material's name and the attributes reach the factory.
            return d_options.get(MAT_FACTORY).apply(imat.name, attrs);
        }
    }

    /**
     * Message label above a bar; startProgressTimer updates both on each tick.
     */
    private static class ProgressPnl extends guiPanel
    {
        private final JProgressBar d_progBar = new JProgressBar(0, 100);
        private final guiLabel d_msg = new guiLabel("");

        public ProgressPnl()
        {
            GridBagHelper gb = new GridBagHelper(this, true);

            gb.addRow(d_msg, 0);
            gb.addFilledRow(d_progBar);
        }
    }

    /**
     * Polls on the Swing thread every 16 ms. When progress stops, the timer stops itself before
     * running whenDone, so whenDone can start a new timer without two polling together. While
     * running, a null progress array switches the bar to indeterminate; otherwise element 0 is the
     * value and element 1 the maximum, so [30, 120] fills a quarter of the bar.
     */
    private static Timer startProgressTimer(TaskProgress progress, ProgressPnl progPnl, Runnable whenDone)
    {
        Timer timer = new Timer(16, e ->
        {
            if (!progress.isRunning())
            {
                Timer ltimer = (Timer) e.getSource();
                ltimer.stop();
                whenDone.run();
            }
            else
            {
                int[] prog = progress.getProgress();
                boolean indeterminate = prog == null;
                // The indeterminate flag is set only when it changes, so an unchanged bar is left
                // alone on each tick.
                if (indeterminate != progPnl.d_progBar.isIndeterminate())
                {
                    progPnl.d_progBar.setIndeterminate(indeterminate);
                }
                if (!indeterminate)
                {
                    progPnl.d_progBar.setMaximum(prog[1]);
                    progPnl.d_progBar.setValue(prog[0]);
                }
                progPnl.d_msg.setText(progress.getMessage());
            }
        });
        timer.start();

        return timer;
    }
}
