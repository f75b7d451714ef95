package eltabex.mv;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToolBar;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.gui.ManageFloorsDlg;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.CompositeComboBox;
import eltabex.gui.tasks.ManageFloorsTask;
import eltabex.mv.gui.EditSnapToGridDlg;
import eltabex.mv.tools.SwitchingToolFunc;
import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.DecoratedIcon;
import melvotra.gui.MutuallyExclusiveAction;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.guiAction;
import melvotra.gui.guiStatusBar;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.navtools.IToolController;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.Predicates;
import melvotra.util.Task;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

/**
 * Container for model view.
 */
@SuppressWarnings({ "serial", "synthetic-access" })
public class ModelView implements ColorChangedListener, IEventObserver, IToolController {

    private final RenderComponent d_renderComp;

    private final BooleanAction d_showGridDivsAction, d_showGridBoundaryAction, d_showGridOutlinesAction;
    private final BooleanAction d_showGuidesAction;
    private final BooleanAction d_showPointerAction;
    private final EditSnapSize d_editGridSizeAction;
    private final BooleanAction d_showOriginAction;
    private final BooleanAction d_showBackgroundImages;
    private final ManageFloorsAction d_manageFloorsAction;
    private final BooleanAction d_useSVNavAction;
    private final ResetToAllObjectsAction d_resetToAllAction;
    private final ResetToSelectedObjectsAction d_resetToSelectedAction;
    private final FillViewAction d_fillViewAction;
    private final ShowSolidOutlinesAction d_solidOutlinesAction;
    private final ShowRealisticAction d_realisticAction;
    private final ShowRealisticOutlinesAction d_realisticOutlinesAction;
    private final UseWireframeAction d_wireframeAction;
    private final MutuallyExclusiveAction d_noSnapperAction;
    private final MutuallyExclusiveAction d_sketchGridAction;
    private final MutuallyExclusiveAction d_modelGridsAction;

    private final FilterActionInfo[] d_clipFilterActions;

    private final JToolBar d_viewOptionsToolbar;
    private final JToolBar d_floorToolbar;
    private final JToolBar d_editClipPlanesToolbar;
    private final JToolBar d_groupToolbar;
    private final JToolBar d_editToolbar;
    private final JToolBar d_createToolbar;
    private final JToolBar d_filterToolbar;

    private final guiStatusBar d_statusBar;

    private final CompositeComboBox<IModelObj> d_groupBox;

    private final ViewMode3D d_mode3d;
    private final ViewMode2D d_mode2d;
    private IViewMode d_currViewMode;
    private final PyroDrawProps d_drawProps;

    private static class FilterActionInfo {

        private final BooleanAction action;
        private final boolean initState;

        public FilterActionInfo(BooleanAction action) {
            this.action = action;
            // The selection at construction time is kept so reset() can restore it later.
            this.initState = action.isSelected();
        }

        /**
         * Restores the selection captured when this wrapper was constructed.
         */
        private void reset() {
            action.setSelected(initState);
        }

        public void setState(boolean state) {
            action.setSelected(state);
        }

        public boolean getState() {
            return action.isSelected();
        }

    }

    private class ManageFloorsAction extends guiAction {
        private static final long serialVersionUID = -7923470282395880358L;

        public ManageFloorsAction() {
            super(Intl.intl("Manage Floors..."), PyroGuiUtil.loadEltaBexIcon("managefloors16_2.gif"));
            putValue(SHORT_DESCRIPTION, Intl.intl("Define Floor Locations"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The image action is released right after the dialog is constructed, before the
            // dialog is shown.
            EditModelImageAction action = new EditModelImageAction();
            ManageFloorsDlg dlg = new ManageFloorsDlg(Application.getApp().getMainFrame(), d_mediator, action);
            action.release();

            // A result of 1 means the dialog was accepted; the floor changes are then run as a
            // named task through the task manager, and a cancelled dialog changes nothing.
            if (dlg.doModal() == 1) {
                Task tsk = new ManageFloorsTask(dlg);
                d_mediator.getTaskManager().exec(tsk, Intl.intl("Edit Floors"));
            }
        }
    }

    private class ResetToAllObjectsAction extends guiAction {
        private static final long serialVersionUID = 575148560236721658L;

        public ResetToAllObjectsAction() {
            super(Intl.intl("Reset View to All Objects"), PyroGuiUtil.loadTeciIcon("ZoomFit16.gif"));
            putValue(SHORT_DESCRIPTION, Intl.intl("Reset View to All Visible Objects"));
            putValue(ACCELERATOR_KEY, Accelerators.RESET_VIEW);

        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            resetCurrentCamera();
            d_renderComp.repaint();
        }
    }

    private class FillViewAction extends guiAction {
        private static final long serialVersionUID = 4134387244026864947L;

        public FillViewAction() {
            super(Intl.intl("Fill View"), PyroGuiUtil.loadEltaBexIcon("fillview16.gif"));
            putValue(SHORT_DESCRIPTION, Intl.intl("Fill view without resetting view angle"));

        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            fillCamera();
            d_renderComp.repaint();
        }
    }

    // The cast requires every item in the group box to be a ModelComposite.
    public ModelComposite getNewObstructionGroup() {
        return (ModelComposite) d_groupBox.getSelectedItem();
    }

    public MutuallyExclusiveAction getNoGridAction() {
        return d_noSnapperAction;
    }

    public MutuallyExclusiveAction getSketchGridAction() {
        return d_sketchGridAction;
    }

    public MutuallyExclusiveAction getModelGridsAction() {
        return d_modelGridsAction;
    }

    public guiStatusBar getStatusBar() {
        return d_statusBar;
    }

    public BooleanAction getShowGuidesAction() {
        return d_showGuidesAction;
    }

    // Returns the underlying actions in array order, so index 0 is the enable-section-boxes action
    // and index 1 the show-section-boxes action, as the two getters below rely on.
    public Collection<BooleanAction> getClipFilterActions() {
        return theUtil.map(Arrays.asList(d_clipFilterActions), ai -> ai.action);
    }

    public Action getEnableSectionBoxesAction() {
        return d_clipFilterActions[0].action;
    }

    public Action getShowSectionBoxesAction() {
        return d_clipFilterActions[1].action;
    }

    public BooleanAction getShowPointerAction() {
        return d_showPointerAction;
    }

    public EditSnapSize getEditSnapSizeAction() {
        return d_editGridSizeAction;
    }

    public BooleanAction getShowOriginAction() {
        return d_showOriginAction;
    }

    public ManageFloorsAction getManageFloorsAction() {
        return d_manageFloorsAction;
    }

    public BooleanAction getShowBGImagesAction() {
        return d_showBackgroundImages;
    }

    public BooleanAction getUseSVNavAction() {
        return d_useSVNavAction;
    }

    public ResetToAllObjectsAction getResetToAllAction() {
        return d_resetToAllAction;
    }

    public ResetToSelectedObjectsAction getResetToSelectedAction() {
        return d_resetToSelectedAction;
    }

    public FillViewAction getFillViewAction() {
        return d_fillViewAction;
    }

    public guiAction getSolidOutlinesAction() {
        return d_solidOutlinesAction;
    }

    public guiAction getRealisticAction() {
        return d_realisticAction;
    }

    public guiAction getRealisticOutlinesAction() {
        return d_realisticOutlinesAction;
    }

    public BooleanAction getDrawWireframeAction() {
        return d_wireframeAction;
    }

    // Stores the toggle states and the 2D and 3D render options as separate preferences, so each
    // view mode restores its own drawing style.
    public void savePreferences() {
        PyroPrefs.set(PyroPrefs.ShowGridProp, Boolean.valueOf(d_showGridDivsAction.isSelected()), false);
        PyroPrefs.set(PyroPrefs.ShowBoundaryProp, Boolean.valueOf(d_showGridBoundaryAction.isSelected()), false);
        PyroPrefs.set(PyroPrefs.ShowBoundaryLinesProp, Boolean.valueOf(d_showGridOutlinesAction.isSelected()), false);
        PyroPrefs.set(PyroPrefs.ShowSystemMouseProp, Boolean.valueOf(getShowPointerAction().isSelected()), false);
        PyroPrefs.set(PyroPrefs.ShowGuidesProp, Boolean.valueOf(getShowGuidesAction().isSelected()), false);
        PyroPrefs.set(PyroPrefs.ShowOriginProp, Boolean.valueOf(getShowOriginAction().isSelected()), false);
        PyroPrefs.set(PyroPrefs.UseSVNavProp, Boolean.valueOf(getUseSVNavAction().isSelected()), false);

        ISceneRenderOptions ro2d = d_mode2d.getRenderOptions(this);
        ISceneRenderOptions ro3d = d_mode3d.getRenderOptions(this);

        PyroPrefs.set(PyroPrefs.DrawWireframeProp2D, ro2d.get(ISceneRenderOptions.DRAW_WIREFRAME), false);
        PyroPrefs.set(PyroPrefs.DrawWireframeProp3D, ro3d.get(ISceneRenderOptions.DRAW_WIREFRAME), false);

        PyroPrefs.set(PyroPrefs.ShowAppearancesProp2D, ro2d.get(ISceneRenderOptions.DRAW_MATERIALS), false);
        PyroPrefs.set(PyroPrefs.ShowAppearancesProp3D, ro3d.get(ISceneRenderOptions.DRAW_MATERIALS), false);

        PyroPrefs.set(PyroPrefs.ShowOutlinesProp2D, ro2d.get(ISceneRenderOptions.DRAW_OUTLINES), false);
        PyroPrefs.set(PyroPrefs.ShowOutlinesProp3D, ro3d.get(ISceneRenderOptions.DRAW_OUTLINES), false);

        // Smooth lighting is saved as true only when the light model is LOCAL_CAMERA; any other
        // light model is stored as false.
        PyroPrefs.set(PyroPrefs.UseSmoothLightingProp2D,
                (ro2d.get(ISceneRenderOptions.LIGHTMODEL) == ISceneRenderOptions.LightModel.LOCAL_CAMERA), false);
        PyroPrefs.set(PyroPrefs.UseSmoothLightingProp3D,
                (ro3d.get(ISceneRenderOptions.LIGHTMODEL) == ISceneRenderOptions.LightModel.LOCAL_CAMERA), false);

        PyroPrefs.set(PyroPrefs.PREF_CUT_HOLES, Boolean.valueOf(d_drawProps.cutHoles()), false);
    }

    public JToolBar getViewOptionsToolbar() {
        return d_viewOptionsToolbar;
    }

    public JToolBar getFloorToolbar() {
        return d_floorToolbar;
    }

    public JToolBar getClipPlanesToolbar() {
        return d_editClipPlanesToolbar;
    }

    public JToolBar getGroupToolbar() {
        return d_groupToolbar;
    }

    public JToolBar getEditToolbar() {
        return d_editToolbar;
    }

    // Returns the camera toolbar of whichever view mode is current, so the result changes after a
    // 2D/3D switch.
    public JToolBar getViewToolbar() {
        return d_currViewMode.getCameraToolbar(this);
    }

    public JToolBar getCreateToolbar() {
        return d_createToolbar;
    }

    public JToolBar getFilterToolbar() {
        return d_filterToolbar;
    }

    // Builds a new toolbar on every call instead of returning a stored one.
    public JToolBar getGridFilterToolbar() {
        return createGridFilterToolbar();
    }

    public class EditSnapSize extends guiAction {
        private static final long serialVersionUID = -7765942993335129025L;

        public EditSnapSize() {
            super(Intl.intl("Set Sketch Grid Spacing") + "...");
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            EditSnapToGridDlg dlg = new EditSnapToGridDlg(Application.getApp().getActiveFrame(), d_sketchGrid.getSpacing());
            // The spacing is written back and the view repainted only when the dialog is accepted.
            if (dlg.doModal() == 1) {
                d_sketchGrid.setSpacing(dlg.getSpacing());
                d_renderComp.repaint();
            }
        }
    }

    private class ShowOriginAction extends BooleanAction {
        private static final long serialVersionUID = 2802752637431449227L;

        public ShowOriginAction(boolean initValue) {
            super(Intl.intl("Show Origin"), initValue);
        }

        @Override
        protected void stateChanged() {
            updateOriginVisibility();
            d_renderComp.repaint();
        }
    }

    private static final Icon s_lbOnIcon = PyroGuiUtil.loadEltaBexIcon("lightbulb16.png", 8);
    private static final Icon s_lbOffIcon = PyroGuiUtil.loadEltaBexIcon("lightbulb_off16.png", 8);

    // Returns null when there is no base icon; otherwise the base icon is decorated with the
    // light-bulb icon.
    private static Icon newVisIcon(Icon baseIcon, Icon decIcon) {
        return baseIcon == null ? null : new DecoratedIcon(baseIcon, decIcon, 3);
    }

    private class FilterAction<T> extends BooleanAction implements IEventObserver {
        private static final long serialVersionUID = -574190459864692128L;
        private final Class<T> d_filterType;
        private final Predicate<? super T> d_hideFilter;
        private final Predicate<? super T> d_showFilter;
        private final Icon d_visIcon;
        private final Icon d_hiddenIcon;
        private final Function<Events, Boolean> d_eventTester;

        // show/hide everything
        public FilterAction(String tooltip, String label, Class<T> filterType, boolean initShow) {
            // The label doubles as the description and no icon is used; the hide filter is
            // alwaysFalse, so the deselected state hides every object of the type.
            this(label, null, filterType, Predicates.alwaysFalse(), initShow);
            putValue(SHORT_DESCRIPTION, tooltip);
        }

        public FilterAction(String desc, Icon baseIcon, Class<T> filterType, TypedProp<Boolean> boolPrefKey) {
            // The initial shown state is read from the stored boolean preference at construction.
            this(desc, baseIcon, filterType, PyroPrefs.getBoolean(boolPrefKey));
        }

        public FilterAction(String desc, Icon baseIcon, Class<T> filterType, boolean initShow) {
            this(desc, baseIcon, filterType, Predicates.alwaysFalse(), initShow);
        }

        // specify filter for hide state
        public FilterAction(String desc, Icon baseIcon, Class<T> filterType, Predicate<? super T> hideFilter,
                boolean initShow) {
            // With an alwaysTrue show filter the selected state removes the filter entirely
            // instead of registering one, and a null event tester means no event observer is
            // added.
            this(desc, baseIcon, filterType, hideFilter, Predicates.alwaysTrue(), (Function<Events, Boolean>) null,
                    initShow);
        }

        public FilterAction(String desc, Icon baseIcon, Class<T> filterType, Predicate<? super T> hideFilter,
                Predicate<? super T> showFilter, Function<Events, Boolean> eventTester, boolean initShow) {
            // The decorated icons are built once here and swapped in updateIcon(); with a null
            // base icon both stay null, so a label-only action never shows an icon.
            super(desc, initShow, baseIcon);
            d_visIcon = newVisIcon(baseIcon, s_lbOnIcon);
            d_hiddenIcon = newVisIcon(baseIcon, s_lbOffIcon);
            d_filterType = filterType;
            d_hideFilter = hideFilter;
            d_showFilter = showFilter;
            d_eventTester = eventTester;
            // Observers are added only when there is an event tester, because update() calls the
            // tester without a null check.
            if (d_eventTester != null) {
                EltaBex.getApp().getMediator().getEvents().addObserver(this);
            }
            // Icon and filter state are applied immediately so the display matches the initial
            // selection before any toggle happens.
            updateIcon();
            updateState();
        }

        @Override
        public void update(Events events) {
            // Only reached when an event tester was given, since the observer is registered only
            // in that case; a true result marks the filter type as changed so the display filter
            // re-evaluates objects of that type.
            if (d_eventTester.apply(events)) {
                d_dispMgr.d_dispFilter.changed(d_filterType);
            }
        }

        /**
         * Translates the toggle into the display filter: when deselected, objects of the filter
         * type are judged by the hide predicate; when selected with an always-true show predicate
         * the filter is removed outright rather than registered, and otherwise the show predicate
         * is registered instead.
         */
        private void updateState() {
            if (!isSelected()) {
                // hide filter
                d_dispMgr.d_dispFilter.registerFilter(d_filterType, d_hideFilter);
            } else if (Predicates.alwaysTrue(d_showFilter)) {
                // no show filter
                d_dispMgr.d_dispFilter.removeFilter(d_filterType);
            } else {
                // show filter
                d_dispMgr.d_dispFilter.registerFilter(d_filterType, d_showFilter);
            }
        }

        private void updateIcon() {
            if (isSelected()) {
                putValue(SMALL_ICON, d_visIcon);
            } else {
                putValue(SMALL_ICON, d_hiddenIcon);
            }
        }

        @Override
        protected void stateChanged() {
            // Icon, filter and repaint are updated between the wait-cursor calls because
            // re-filtering may touch many objects.
            EltaBex.getApp().beginWaitCursor();
            updateIcon();
            updateState();
            getRenderComponent().repaint();
            EltaBex.getApp().endWaitCursor();
        }
    }

    private class FDSPreviewAction extends FilterAction {
        /**
         * Empty marker type used only as the filter key for the preview toggle, so its filter
         * registration cannot collide with that of any real model type.
         */
        private final class Filter {
        }

        private static final long serialVersionUID = 6411840680811353808L;

        public FDSPreviewAction() {
            // By default, start in the "off" state
            super(Intl.intl("Preview FDS Blocks"), PyroGuiUtil.loadEltaBexIcon("rasterized16.gif"), Filter.class, false);
        }

        @Override
        protected void stateChanged() {
            super.stateChanged();
            // The rasterizer swap and display rebuild are posted to the event queue, so they run
            // after the filter and icon updates in the superclass have finished and the render
            // component has been asked to repaint once already.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // A null rasterizer marks the preview as off; updateRasterizableObjs() reads
                    // that null to decide whether the search tree is enabled.
                    FDSRasterization rasterizer = isSelected() ? d_mediator.getRasterizations() : null;
                    getDrawProps().setRasterizer(rasterizer);
                    updateRasterizableObjs();
                    getRenderComponent().repaint();
                }
            });
        }
    }

    // Rebuilds the displays of every FDS object in the obstruction tree so they reflect whether a
    // rasterizer is currently set in the draw properties.
    private void updateRasterizableObjs() {
        EltaBex.getApp().beginWaitCursor();
        Collection<FDSObject> fdsObjs = d_mediator.getObstructions().flatten(FDSObject.class);
        boolean rasterizing = getDrawProps().getRasterizer() != null;
        // The search tree is enabled only while a rasterizer is set, and must be switched before
        // the displays are updated so they are rebuilt under the new setting.
        d_dispMgr.d_geomDispMan.setSearchTreeEnabled(rasterizing, false);
        d_dispMgr.d_geomDispMan.updateDisplays(fdsObjs);
        EltaBex.getApp().endWaitCursor();
    }

    private class ShowGuidesAction extends BooleanAction {
        private static final long serialVersionUID = 5435063418982919330L;

        public ShowGuidesAction(boolean initValue) {
            super(Intl.intl("Show Cursor Guides"), initValue);
        }

        @Override
        protected void stateChanged() {
            updateCurrentTool();
            d_renderComp.repaint();
        }
    }

    private class ShowSystemMouseAction extends BooleanAction {
        private static final long serialVersionUID = -8774518959151462077L;

        public ShowSystemMouseAction(boolean initValue) {
            super(Intl.intl("Show System Mouse"), initValue);
        }

        @Override
        protected void stateChanged() {
            updateCurrentTool();
            d_renderComp.repaint();
        }
    }

    private class UseSVNavigationAction extends BooleanAction {
        private static final long serialVersionUID = 1969470262773663277L;

        public UseSVNavigationAction(boolean initValue) {
            super(Intl.intl("Use Smokeview-like Navigation"), initValue);
        }

        @Override
        protected void stateChanged() {
            ((SwitchingToolFunc) d_orbitTool.tool.getFunction()).setCurrentFunc(isSelected() ? 1 : 0);
        }

    }

    private class ShowSolidOutlinesAction extends guiAction {
        private static final long serialVersionUID = 1L;

        public ShowSolidOutlinesAction(boolean initValue) {
            super(Intl.intl("Solid with Outlines"),
                    new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/outlines.png")));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Show Objects as Solids with Outlines"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Solid with outlines means outlines on and both wireframe and materials off, applied
            // only to the current view mode's render options.
            getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_WIREFRAME, false);
            getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_OUTLINES, true);
            getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_MATERIALS, false);
            d_renderComp.repaint();
        }
    }

    private class ShowRealisticAction extends guiAction {
        private static final long serialVersionUID = 1L;

        public ShowRealisticAction(boolean initValue) {
            super(Intl.intl("Realistic"), PyroGuiUtil.loadEltaBexIcon("textures.png"));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Show Objects Using Surface Appearances"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Realistic means materials on with wireframe and outlines off, applied to the current
            // view mode only.
            getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_WIREFRAME, false);
            getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_OUTLINES, false);
            getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_MATERIALS, true);
            d_renderComp.repaint();
        }

    }

    private class ShowRealisticOutlinesAction extends guiAction {
        private static final long serialVersionUID = 1L;

        public ShowRealisticOutlinesAction(boolean initValue) {
            super(Intl.intl("Realistic with Outlines"),
                    new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/texturesOutline.png")));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Show Objects Using Surface Appearance with Outlines"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Realistic with outlines means materials and outlines on with wireframe off, applied
            // to the current view mode only.
            getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_WIREFRAME, false);
            getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_OUTLINES, true);
            getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_MATERIALS, true);
            d_renderComp.repaint();
        }

    }

}
