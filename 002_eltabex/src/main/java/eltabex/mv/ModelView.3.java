package eltabex.mv;
import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.vecmath.Vector3d;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.tasks.ViewPropTask;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.ViewMode;
import eltabex.geom.Geometry;
import eltabex.mv.manip.TransformMgr;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.mv.tools.ADrawTool;
import eltabex.mv.tools.DrawProps;
import eltabex.mv.tools.IPyroTool;
import eltabex.mv.tools.IToggleListener;
import eltabex.mv.tools.SmokeViewNavigationFunc;
import eltabex.mv.tools.constraint.IConstraintGen;
import eltabex.mv.tools.constraint.NoConstraintGen;
import eltabex.mv.tools.constraint.OffsetPointConstraint;
import eltabex.mv.tools.constraint.WorkingPlaneConstraintGen;
import eltabex.mv.tools.popupmenu.CameraMenuBuilder;
import eltabex.mv.tools.popupmenu.IPopupMenuBuilder;
import eltabex.mv.tools.popupmenu.SnapConstraintMenuBuilder;
import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiPanel;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.gui.RenderPrefs;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.nativebuffered.AxesScene;
import melvotra.scene3d.nativebuffered.BasicRenderer;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.OverlayLayout;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.RenderFile;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CompositeFunc;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.navtools.SelectionFunc;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.BitOptions;
import melvotra.util.CompositeTask;
import melvotra.util.IEventObserver;
import melvotra.util.Pair;
import melvotra.util.Task;
import melvotra.util.TeciProps;

public class ModelView implements ColorChangedListener, IEventObserver, IToolController {

    private final AxesScene d_axes = new AxesScene();

    private final ModelScene d_manipScene = new ModelScene();

    private final BasicRenderer d_toolLayer = new BasicRenderer();

    private final RenderComponent d_renderComp;
    private final RenderFile d_renderFile;
    private final View d_mainView;
    private final PyroMod d_mediator;
    private final SnapToGrid d_sketchGrid;

    private final ResetToSelectedObjectsAction d_resetToSelectedAction;
    private final ShowSolidOutlinesAction d_solidOutlinesAction;
    private final ShowRealisticAction d_realisticAction;
    private final ShowRealisticOutlinesAction d_realisticOutlinesAction;
    private final UseWireframeAction d_wireframeAction;
    private final UseWireframeAction d_solidAction;

    private JPanel d_3DPanel;
    private JPanel d_3DTopPanel;

    private final guiComboBox<Action> d_appearanceBox;

    private final ToolManager d_tools;

    private final GeomPicker d_snapper;
    private final ManipMgr d_manipMgr;
    private final TransformMgr d_xformMgr;

    private final NavToolInfo d_orbitTool;

    private final ADrawTool d_gridSplitterTool;
    private final CursorTool d_translateTool;
    private final CursorTool d_rotateTool;
    private final CursorTool d_mirrorTool;

    private final ViewMode3D d_mode3d;
    private final ViewMode2D d_mode2d;
    private IViewMode d_currViewMode;

    private static class NavToolInfo {
        public final CursorTool tool;
        public final eltabex.domain.view.View.NavTool type;

        public NavToolInfo(CursorTool tool, eltabex.domain.view.View.NavTool type) {
            this.tool = tool;
            this.type = type;
            // Each NavToolInfo adds itself to the static list when it is built. The list is shared
            // by every ModelView, and its order decides which entry setNavTool finds first.
            NAV_TOOLS.add(this);
        }
    }

    /**
     * This is static state. Entries added for one view stay visible to lookups from any other.
     */
    private static final List<NavToolInfo> NAV_TOOLS = new ArrayList<>();


    public interface IViewMode {
        public Camera getCamera(ModelView mv);
        public Tool getNavTool(ModelView mv);
        public void activate(ModelView mv);
        public void deactivate(ModelView mv);
        public void resetCurrentCamera(ModelView mv, AABox b, boolean init);
        public void resetAllCameras(ModelView mv, AABox b, boolean init);
        public ISceneRenderOptions getRenderOptions(ModelView mv);
        public JToolBar getCameraToolbar(ModelView mv);
        public void initGridFilterToolbar(ModelView mv, JToolBar tb);
        public void initLayout(ModelView mv, OverlayLayout lay, boolean onscreen);
        public void updateOffset();
        public Predicate<Tool> getToolFilter(ModelView mv);
    }

    
    public interface CameraChangeListener {
        public void cameraChanged(Camera oldCam, Camera newCam);
    }

    private void detectVideoAdapter() {
        // Detection works on a copy of the prefs. The app prefs are replaced only when detection
        // reports a change.
        TeciProps tprops = (TeciProps)PyroPrefs.instance().clone();
        if (RenderPrefs.detectVideoAdapter(tprops, EltaBex.getApp().isSafeMode(),
                                      d_renderComp, false,
                                      ModelView::getLocalDefaultPrefs)) {
            EltaBex.setPrefs(tprops, true);
        }
    }

    private static void getLocalDefaultPrefs(TeciProps props, BitOptions caps) {
        props.set(
            PyroPrefs.PREF_DRAWCOLORBUFFER, caps.get(2L));
    }

    public TeciProps getDefaultPrefs() {
        return RenderPrefs.getDefaultPrefs(d_renderComp, ModelView::getLocalDefaultPrefs);
    }

    /** Displays Intel warning message. */
    public void showIntelWarning() {
        RenderPrefs.showIntelWarning(
            "EltaBex", d_renderComp, PyroPrefs.instance());
    }

    private enum PointToolConstraint {
        AUTO
    }

    /** Constrains to the drawing plane and offsets the snapped point by the drawing Z. */
    protected static class OffsetConstraintGen implements IConstraintGen {
        @Override public ISnapConstraint getConstraint(IPyroTool tool) {
            // The drawing Z is read in Geometry.LU units. The plane (0, 0, 1, -z) is z = const.
            // For z = 2.5 it is 0x + 0y + 1z - 2.5 = 0.
            double z = tool.getProps().get(DrawProps.LOCATION).getValue(Geometry.LU);
            ISnapConstraint rayConstraint = new PlanarConstraint(new Plane3d(0.0, 0.0, 1.0, -z));
            // The ray is snapped on the plane at z, and the point is then shifted by (0, 0, z).
            return new OffsetPointConstraint(rayConstraint, new Vector3d(0.0, 0.0, z));
        }
    }

    /** Constrains to the plane at the drawing Z. */
    protected static class WorkingZConstraintGen implements IConstraintGen {
        @Override public ISnapConstraint getConstraint(IPyroTool tool) {
            double z = tool.getProps().get(DrawProps.LOCATION).getValue(Geometry.LU);
            Plane3d plane = new Plane3d(0.0, 0.0, 1.0, -z);
            return new PlanarConstraint(plane);
        }
    }

    protected void initDeviceToolMenuBuilder(IPyroTool devcTool) {
        IConstraintGen fixedPlaneConstraint = new WorkingZConstraintGen();
        // free point devices are locked to the drawing plane, others are unconstrained
        IConstraintGen autoConstraint = new IConstraintGen() {
            @Override public ISnapConstraint getConstraint(IPyroTool tool) {
                // Only free point devices get a constraint. A null return leaves every other
                // device unconstrained.
                if (tool.getProps().get(DrawProps.DEVC) instanceof IFreePointDevice) {
                    return fixedPlaneConstraint.getConstraint(tool);
                }
                return null;
            }
        };
        initPointTool(devcTool, Intl.intl("Lock Z by device type"), autoConstraint);
    }

    protected void initPointTool(IPyroTool tool, Object autoConstraintName, IConstraintGen autoConstraint) {
        IConstraintGen fixedPlaneConstraint = new WorkingZConstraintGen();
        IConstraintGen offsetConstraint = new OffsetConstraintGen();
        List<Pair<Object, IConstraintGen>> constraints = new ArrayList<>();
        // Without an auto constraint the menu holds only the three fixed entries.
        if (autoConstraint != null) {
            constraints.add(new Pair<>(autoConstraintName, autoConstraint));
        }
        constraints.add(new Pair<>(Intl.intl("Lock Z to drawing plane"), fixedPlaneConstraint));
        constraints.add(new Pair<>(Intl.intl("Lock Z to snap location"), NoConstraintGen.INSTANCE));
        constraints.add(new Pair<>(Intl.intl("Offset Z from snap location"), offsetConstraint));

        SnapConstraintMenuBuilder perspMenuBuilder = new SnapConstraintMenuBuilder(constraints);
        IPopupMenuBuilder menuBuilder = new CameraMenuBuilder(null, perspMenuBuilder);
        tool.setMenuBuilder(menuBuilder);

        // The default is the first entry: the auto constraint when one is given, otherwise the
        // drawing-plane lock.
        IConstraintGen defPerspConstraint = constraints.get(0).v2;
        tool.setConstraintGen(defPerspConstraint);

        tool.addToggleListener(new IToggleListener() {
            @Override public void toolToggled(IPyroTool tool) {
                // Toggling cycles constraints only under a perspective camera. In ortho the
                // working-plane constraint set by the camera listener stays.
                if (!isOrtho(tool.getView().getCamera())) {
                    perspMenuBuilder.toggleCurrentConstraint(tool);
                }
            }
        });

        // ortho cameras use the working plane; the perspective constraint is restored afterwards
        addCameraChangeListener(new CameraChangeListener() {
            private IConstraintGen d_perspConstraint = defPerspConstraint;

            // Only transitions between ortho and perspective act here. Ortho to ortho and
            // perspective to perspective leave the constraint as it is. The perspective constraint
            // is saved on entering ortho, then restored and cleared on leaving it.
            @Override public void cameraChanged(Camera oldCamera, Camera newCamera) {
                if (isOrtho(newCamera) && !isOrtho(oldCamera)) {
                    d_perspConstraint = tool.getConstraintGen();
                    tool.setConstraintGen(WorkingPlaneConstraintGen.INSTANCE);
                } else if (!isOrtho(newCamera) && isOrtho(oldCamera)) {
                    // This holds only if an entry into ortho came before this exit. The field
                    // starts with the default so that a first exit still has a value.
                    assert d_perspConstraint != null;
                    tool.setConstraintGen(d_perspConstraint);
                    d_perspConstraint = null;
                }
            }
        });
    }

    // ///
    // ///  Other convenience functions
    // ///

    private static boolean isOrtho(Camera c) {
        return c instanceof OrthoCamera;
    }

    /** @return Component that should be added to an enclosing component, e.g., a frame */
    public JPanel getViewComponent() {
        return d_3DPanel;
    }

    /** @return the tool manager associated with this view */
    public ToolManager getToolManager() {
        return d_tools;
    }

    /** Cancels the current tool, letting it know it has been canceled. */
    public void cancelCurrentTool() {
        d_tools.cancelCurrentTool();
    }

    /** @return the manipulator manager of this view */
    public ManipMgr getManipMgr() {
        return d_manipMgr;
    }

    /** @return the transform manager of this view */
    public TransformMgr getTransformMgr() {
        return d_xformMgr;
    }

    /** @return sketch grid spacing */
    public double getSketchGridSpacing() {
        return d_sketchGrid.getSpacing();
    }

    /** Sets the sketching grid spacing.
     *  @param s sketching spacing
     */
    public void setSketchGridSpacing(double s) {
        d_sketchGrid.setSpacing(s);
    }

    /** @return the sketch grid snapping model, see: {@link #getSketchGridSpacing()} */
    public SnapToGrid getSketchGrid() {
        return d_sketchGrid;
    }

    /** @return The scenes that contain the scenes with temporary
     *          graphic entities, such as tools and interaction elements.
     */
    @Override public ModelScene[] getToolScenes() {
        // The second slot is always null.
        return new ModelScene[] { d_manipScene, null };
    }

    /** @return graphic snapping/picking tools */
    @Override public GeomPicker getSnapper() {
        return d_snapper;
    }

    private static QuickSaveRestoreLayer createQuickRestoreLayout() {
        EltaBex app = EltaBex.getApp();

        // NOTE: color prefs decide whether color restoration is enabled and
        // depth prefs decide whether depth restoration is enabled.
        boolean colorEnabled = app.getPrefs().getBoolean(PyroPrefs.PREF_DRAWCOLORBUFFER);
        // Each buffer's restoration follows its own pref, independently of the other.
        boolean depthEnabled = app.getPrefs().getBoolean(PyroPrefs.PREF_DRAWDEPTHBUFFER);

        QuickSaveRestoreLayer layer = new QuickSaveRestoreLayer();
        layer.setColorEnabled(colorEnabled);
        layer.setDepthEnabled(depthEnabled);
        return layer;
    }

    private void initLayouts(IViewMode mode) {
        OverlayLayout mainLayout = new OverlayLayout();
        OverlayLayout screenshotLayout = new OverlayLayout();
        // The same mode lays out both the on-screen and the screenshot layouts. The axes and tool
        // layer are added only to the on-screen one, so screenshots leave them out.
        mode.initLayout(this, mainLayout, true);
        mode.initLayout(this, screenshotLayout, false);
        mainLayout.add(d_axes, 13, 0.15f, 0.15f);
        mainLayout.add(d_toolLayer);

        d_renderComp.getRootPanel().setLayoutManager(mainLayout);
        d_renderFile.getRootPanel().setLayoutManager(screenshotLayout);
    }

    private static IToolFunction<CursorTool> makeSVNavFunc(SelectionFunc sel) {
        CompositeFunc<CursorTool> tool = new CompositeFunc<>();

        tool.setToolEvents(new SmokeViewNavigationFunc(), 0, 1, 4);

        tool.setToolEvents(sel, 2, 8, 5);
        return tool;
    }

    private void updateToolsThatTargetSelectedObjects() {
        // update tools and actions that target selected objects

        EltaBexSelectionModel sel = d_mediator.getSelectionModel();
        // The move, rotate, mirror and reset-to-selected actions need at least one selected
        // geometry source. The grid splitter needs a selected grid.
        Collection<IPyroGeomSrc> selObjs = sel.flatten(IPyroGeomSrc.class);
        boolean enable = !selObjs.isEmpty();
        d_resetToSelectedAction.setEnabled(enable);
        d_tools.getToolAction(d_translateTool).setEnabled(enable);
        d_tools.getToolAction(d_rotateTool).setEnabled(enable);
        d_tools.getToolAction(d_mirrorTool).setEnabled(enable);
        d_tools.getToolbarButton(d_gridSplitterTool).
            setEnabled(!sel.flatten(Grid.class).isEmpty());
    }

    private void initActiveView() {
        // An active view with no stored mode uses the default mode here. updateActiveView instead
        // does nothing in that case.
        ViewMode mode = d_mediator.getViews().getActiveView().getViewMode().
                orElse(ViewMode.getDefault());

        // set camera to active camera, setting the view mode automatically.
        updateActiveViewMode(mode);
        updateActiveViewCam();
    }
    private void updateActiveView() {
        d_mediator.getViews().getActiveView().getViewMode().ifPresent(vm -> {
            updateActiveViewMode(vm);
            updateActiveViewCam();
        });
    }

    /** Applies the view mode and camera state and, if given, the navigation tool.
     *  @param camera camera state
     *  @param navTool navigation tool
     */
    public void setView(CameraState camera, eltabex.domain.view.View.NavTool navTool) {
        updateActiveViewMode(camera.getViewMode());
        setCameraState(camera);
        if (navTool != null) {
            setNavTool(navTool);
        }
    }

    /** Does not commit changes. Stores the camera and navigation tool of the
     *  current view mode in the given views.
     *  @param mod PyroMod
     *  @param views List of views
     *  @return Task
     */
    public Task taskSaveViewState(PyroMod mod, List<eltabex.domain.view.View> views) {
        // Any mode other than the 2D mode is saved as 3D.
        ViewMode mode = d_currViewMode == d_mode2d ? ViewMode.MV_2D : ViewMode.MV_3D;
        return taskSaveViewState(mod, views, mode);
    }

    /** Does not commit changes. Stores the camera and navigation tool of the
     *  given view mode in the given views.
     *  @param mod PyroMod
     *  @param views List of views
     *  @param mode view mode
     *  @return Task
     */
    public Task taskSaveViewState(PyroMod mod, List<eltabex.domain.view.View> views, ViewMode mode) {
        IViewMode vmode;
        switch (mode) {
            case MV_2D: vmode = d_mode2d; break;
            case MV_3D: vmode = d_mode3d; break;
            // View modes other than MV_2D and MV_3D are treated as 3D.
            default: vmode = d_mode3d;
        }
        // The camera of the requested mode is captured, which need not be the mode now shown.
        CameraRecord rec = vmode.getCamera(this).capture();
        Tool navTool = vmode.getNavTool(this);
        // A nav tool not found in NAV_TOOLS is saved as the orbit tool's type.
        NavToolInfo nti = NAV_TOOLS.stream().filter(t -> t.tool == navTool).findFirst()
                .orElse(d_orbitTool);
        eltabex.domain.view.View.NavTool type = nti.type;

        CompositeTask<PyroMod> task = new CompositeTask<>(mod);
        task.addTask(ViewPropTask.set(views, eltabex.domain.view.View.PROP_CAMERA,
                                      (v,i) -> new CameraState(rec)));
        task.addTask(ViewPropTask.set(views, eltabex.domain.view.View.PROP_NAV_TOOL, (v,i) -> type));
        return task;
    }

    private void updateActiveViewCam() {
        eltabex.domain.view.View aview = d_mediator.getViews().getActiveView();
        CameraState cstate = aview.get(eltabex.domain.view.View.PROP_CAMERA);
        // The nav tool is applied only when a camera state is stored.
        if (cstate != null) {
            setCameraState(cstate);
            eltabex.domain.view.View.NavTool ntool = aview.get(eltabex.domain.view.View.PROP_NAV_TOOL);
            if (ntool != null) {
                setNavTool(ntool);
            }
        }
    }
    
    /**
     * An ortho record is first matched against the predefined 2D cameras by up vector and view
     * direction, each within 1.0e-6. A match selects that camera in the 2D mode before the full
     * record is applied, so location, reference and frustum still come from the record. With no
     * match, the 2D mode keeps its camera and the record is applied anyway.
     */
    private void setCameraState(CameraState cstate) {
        if (cstate.get().frustum instanceof OrthoCamera.FrustumRecord) {
            PredefCam cam2d = null;
            for (PredefCam cam : PredefCam.values()) {
                if (cam.is2D()) {
                    Vector3d cup = cstate.get().up;
                    Vector3d cview = Util3D.vectorN(cstate.get().loc, cstate.get().ref);
                    
                    Vector3d pup = cam.cam.getUpVector();
                    // The predefined view vector is normalized so that only direction is compared
                    // with the loc-to-ref vector of the record.
                    Vector3d pview = cam.cam.getViewVector();
                    pview.normalize();
                    
                    // The first matching 2D camera wins, and the loop breaks there.
                    if (cup.epsilonEquals(pup, 1.0e-6) &&
                            cview.epsilonEquals(pview, 1.0e-6)) {
                        cam2d = cam;
                        break;
                    }
                }
            }
            
            if (cam2d != null) {
                d_mode2d.setCamera(this, cam2d);
            }
        }
        d_mainView.getCamera().apply(cstate.get());
    }

    /**
     * Picks the first registered tool of the given type that the current mode's filter accepts. If
     * none qualifies, the current tool is left unchanged.
     */
    public void setNavTool(eltabex.domain.view.View.NavTool ntool) {
        NavToolInfo newTool = null;
        Predicate<Tool> toolFilter = getCurrentViewMode().getToolFilter(this);
        for (NavToolInfo navTool : NAV_TOOLS) {
            if (navTool.type == ntool && toolFilter.test(navTool.tool)) {
                newTool = navTool;
                break;
            }
        }
        if (newTool != null) {
            d_tools.setCurrentTool(newTool.tool);
        }
    }

    // sets the active view mode to be used based on the current view mode
    private void updateActiveViewMode(ViewMode mode) {
        IViewMode vmode;
        switch (mode) {
            case MV_2D: vmode = d_mode2d; break;
            case MV_3D: vmode = d_mode3d; break;
            default: vmode = d_mode3d;
        }
        // The running tool is canceled before the old mode is deactivated, so no tool keeps
        // working across a mode switch. Activation and focus happen only on an actual change.
        if (d_currViewMode != vmode) {
            // cancel any active tool in progress
            cancelCurrentTool();

            if (d_currViewMode != null) {
                d_currViewMode.deactivate(this);
            }
            d_currViewMode = vmode;
            d_currViewMode.activate(this);
            d_renderComp.requestFocus();
        }

        // The toolbars and status bar are rebuilt on every call, even when the mode did not
        // change.
        clear3dPanels();
        JToolBar toolbar1 = new JToolBar();
        toolbar1.setFloatable(false);
        toolbar1.add(getViewToolbar());
        toolbar1.addSeparator();
        toolbar1.add(getViewOptionsToolbar());
        toolbar1.addSeparator();
        toolbar1.add(getEditToolbar());
        toolbar1.addSeparator();
        toolbar1.add(getGroupToolbar());

        JToolBar toolbar2 = new JToolBar();
        toolbar2.setFloatable(false);
        toolbar2.add(getFloorToolbar());
        toolbar2.addSeparator();
        toolbar2.add(getGridFilterToolbar());
        toolbar2.addSeparator();
        toolbar2.add(getFilterToolbar());

        guiPanel topToolbar = new guiPanel();
        topToolbar.add(toolbar1, BorderLayout.NORTH);
        topToolbar.add(new JSeparator(JSeparator.HORIZONTAL));
        topToolbar.add(toolbar2, BorderLayout.SOUTH);

        d_3DTopPanel.add(topToolbar, BorderLayout.NORTH);
        d_3DPanel.add(getStatusBar(), BorderLayout.SOUTH);
        getCreateToolbar().setOrientation(SwingConstants.VERTICAL);
        d_3DTopPanel.add(getCreateToolbar(), BorderLayout.WEST);

        // This runs after the mode is activated, since the combo reads the current mode's render
        // options.
        initAppearanceComboFromPrefs();

        d_3DPanel.validate();
        getRenderComponent().repaint();
        getRenderComponent().requestFocus();
    }

    private void clear3dPanels() {
        // removeAll() is not used: the top panel and the render component are kept
        Component[] comps = d_3DPanel.getComponents();
        for (int m = 0; m < comps.length; m++) {
            // The comparison is by identity. Only this exact panel instance is kept.
            if (comps[m] == d_3DTopPanel) continue;
            d_3DPanel.remove(comps[m]);
        }
        comps = d_3DTopPanel.getComponents();
        for (int m = 0; m < comps.length; m++) {
            if (comps[m] == getRenderComponent()) continue;
            d_3DTopPanel.remove(comps[m]);
        }
    }

    private void initAppearanceComboFromPrefs() {
        boolean wireframe = 
            getCurrentRenderOptions().get(ISceneRenderOptions.DRAW_WIREFRAME);
        boolean outline = 
            getCurrentRenderOptions().get(ISceneRenderOptions.DRAW_OUTLINES);
        boolean materials = 
            getCurrentRenderOptions().get(ISceneRenderOptions.DRAW_MATERIALS);

        Action item;
        // The three render flags map onto the appearance actions. Wireframe together with outlines
        // or materials falls back to realistic outlines.
        if (!wireframe && !outline && !materials) {
            item = d_solidAction;
        } else if (!wireframe && outline && !materials) {
            item = d_solidOutlinesAction;
        } else if (!wireframe && !outline && materials) {
            item = d_realisticAction;
        } else if (!wireframe && outline && materials) {
            item = d_realisticOutlinesAction;
        } else if (wireframe && !outline && !materials) {
            item = d_wireframeAction;
        } else {
            item = d_realisticOutlinesAction;
        }
        d_appearanceBox.setSelectedItem(item);
    }
}
