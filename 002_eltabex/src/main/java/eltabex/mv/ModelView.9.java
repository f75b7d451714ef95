package eltabex.mv;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.Grid;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.tools.ADrawTool;
import eltabex.mv.tools.DrawToolBridge;

import melvotra.animate.IAnimSession;
import melvotra.animate.SwingAnimSession;
import melvotra.geometry.AABox;
import melvotra.gui.BooleanAction;
import melvotra.gui.DropDownButton;
import melvotra.gui.Utils;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.guiAction;
import melvotra.gui.tool.IDeviceManager;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.nativebuffered.BasicRenderer;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.OverlayLayout;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.SceneRenderOptions;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.IToolController;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.theUtil;

public class ModelView implements ColorChangedListener, IEventObserver, IToolController {

//layers
    //background layers
    private final ClearableBackground d_colorLayer = new ClearableBackground(true, true);

    private final ModelScene d_backgroundScene = new ModelScene();

    private final ModelScene d_gridScene = new ModelScene();
    private final ModelScene d_originScene = new ModelScene();
    
    private final GeomScenes d_mainScenes = new GeomScenes();
    
    //manip scene (not affected by transform)
    private final ModelScene d_manipScene = new ModelScene();
    
    //transformed geometry
    private final GeomScenes d_xformScenes = new GeomScenes();
    
    private final ModelScene d_manipToolScene = new ModelScene();
    
//renderer
    private final RenderComponent d_renderComp;
    
    private final SwingAnimSession d_animSession = new SwingAnimSession();
    
//mediator
    private final PyroMod d_mediator;
    
//filter visibility class
    private static class FilterActionInfo {
        private final BooleanAction action;
        private final boolean initState;
        
        public FilterActionInfo(BooleanAction action) {
            this.action = action;
            initState = action.isSelected();
        }
        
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
    
//filter visibility commands
    private final BooleanAction d_showGridOutlinesAction;
    private final FilterActionInfo[] d_filterActions;
    private final FilterActionInfo[] d_gridFilterActions;
    
//navigation tools
    private final ToolManager d_tools;
    
    private final NavToolInfo d_orbitTool;
    private final NavToolInfo d_modGameRoamTool;
    
//draw tools
    private final DrawToolBridge d_drawToolBridge;
    
    private final ADrawTool d_newWallObstTool;
    private final ADrawTool d_newWallHoleTool;
    private final ADrawTool d_newRoomTool;
    
//manip tool
    private final NavToolInfo d_manipTool3D;
    private final NavToolInfo d_manipTool2D;
    
//properties
    private DisplayManager d_dispMgr;
    
    public static class ModelViewFilterProps implements Serializable {
        static final long serialVersionUID = 1L;
        
        public final boolean showObstructions;
        public final boolean showHoles;
        public final boolean showVents;
        public final boolean showInit;
        public final boolean showClouds;
        public final boolean showDevices;
        public final boolean showHvac;
        public final boolean showZones;
        public final boolean showStats;
        public final boolean showSlices;
        public final boolean showLabels;
        public final boolean showCad;
        public final boolean showCameras;
        
        public ModelViewFilterProps() {
            // Defaults show everything except zones, stats and cameras; the argument order matches
            // the parameter list, so the eighth value is showZones.
            this(true, true, true, true, true, true, true, false, false, true, true, true, false);
        }
        
        public ModelViewFilterProps(boolean showObstructions, boolean showHoles, 
                boolean showVents, boolean showInit, boolean showClouds,
                boolean showDevices, boolean showHvac, boolean showZones, 
                boolean showStats, boolean showSlices, boolean showLabels,
                boolean showCad, boolean showCam) {
            this.showObstructions = showObstructions;
            this.showHoles = showHoles;
            this.showVents = showVents;
            this.showInit = showInit;
            this.showClouds = showClouds;
            this.showDevices = showDevices;
            this.showHvac = showHvac;
            this.showZones = showZones;
            this.showStats = showStats;
            this.showSlices = showSlices;
            this.showLabels = showLabels;
            this.showCad = showCad;
            this.showCameras = showCam;
        }
        
        /**
         * Only equals is overridden, so hashCode stays identity-based and two equal instances can
         * land in different hash buckets.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof ModelViewFilterProps)) return false;
            ModelViewFilterProps mvfObj = (ModelViewFilterProps) obj;
            return 
                this.showObstructions == mvfObj.showObstructions &&
                this.showHoles == mvfObj.showHoles &&
                this.showVents == mvfObj.showVents &&
                this.showInit == mvfObj.showInit &&
                this.showClouds == mvfObj.showClouds &&
                this.showDevices == mvfObj.showDevices &&
                this.showHvac == mvfObj.showHvac &&
                this.showZones == mvfObj.showZones &&
                this.showStats == mvfObj.showStats &&
                this.showSlices == mvfObj.showSlices &&
                this.showLabels == mvfObj.showLabels &&
                this.showCad == mvfObj.showCad &&
                this.showCameras == mvfObj.showCameras;
        }
    }
    
    public ModelViewFilterProps getFilterProps() {
        // Filter slots 0, 8, 12 and 15 are skipped here and in setViewFilters; the indices must
        // stay in step with the constructor parameter order, e.g. slot 9 feeds showZones because
        // slot 8 has no matching field.
        return new ModelViewFilterProps(
            d_filterActions[1].getState(),
            d_filterActions[2].getState(),
            d_filterActions[3].getState(),
            d_filterActions[4].getState(),
            d_filterActions[5].getState(),
            d_filterActions[6].getState(),
            d_filterActions[7].getState(),
            d_filterActions[9].getState(),
            d_filterActions[10].getState(),
            d_filterActions[11].getState(),
            d_filterActions[13].getState(),
            d_filterActions[14].getState(),
            d_filterActions[16].getState()
        );
    }
    
    public void setViewFilters(ModelViewFilterProps props) {
        // Each index here must match the one read in getFilterProps for the same field, or a saved
        // state would restore into a different filter.
        d_filterActions[1].setState(props.showObstructions);
        d_filterActions[2].setState(props.showHoles);
        d_filterActions[3].setState(props.showVents);
        d_filterActions[4].setState(props.showInit);
        d_filterActions[5].setState(props.showClouds);
        d_filterActions[6].setState(props.showDevices);
        d_filterActions[7].setState(props.showHvac);
        d_filterActions[9].setState(props.showZones);
        d_filterActions[10].setState(props.showStats);
        d_filterActions[11].setState(props.showSlices);
        d_filterActions[13].setState(props.showLabels);
        d_filterActions[14].setState(props.showCad); 
        d_filterActions[16].setState(props.showCameras);
    }

    public void setViewFilterState(Class<?> objType, boolean state) {
        //check if we are updating Grid -> update GridVis.Divisions
        Class<?> typeToTest;
        // The test is objType.isAssignableFrom(Grid), so Object or any supertype of Grid is also
        // redirected to the grid divisions filter.
        if (objType.isAssignableFrom(Grid.class)) {
            typeToTest = GridVis.Divisions.class;
        } else {
            typeToTest = objType;
        }
        // Both arrays are scanned, and every entry whose filter type is a supertype of the tested
        // type is set, so one call can toggle several filters; entries that are null, not a
        // FilterAction, or have no filter type are skipped.
        Stream.concat(Arrays.stream(d_filterActions), Arrays.stream(d_gridFilterActions))
                .forEach((fInfo) -> {
            if (fInfo != null && fInfo.action != null &&
                    fInfo.action instanceof FilterAction && 
                    ((FilterAction<?>) fInfo.action).d_filterType != null &&
                    ((FilterAction<?>) fInfo.action).d_filterType.isAssignableFrom(typeToTest)) 
            {
                fInfo.setState(state);
            }
        });
    }
    
    //interactive objects
    
    public boolean isInteractive(Object queryObj) {
        return d_drawToolBridge.isInteractive(queryObj);
    }
    
//IToolController stuff

    @Override
    public IAnimSession getAnimSession() {
        return d_animSession;
    }
    
    @Override
    public IDeviceManager getDevices() {
        return d_tools.getDevices();
    }
    
//helper classes
    //mouse buttons
    private static class MouseButtons extends MouseAdapter {
        /**
         * Buttons are tracked by number in a set, so pressing one button twice before release
         * counts once, and a release whose press went elsewhere is ignored.
         */
        private final Set<Integer> d_pressedBtns = new HashSet<>();
        
        @Override
        public void mousePressed(MouseEvent e) {
            d_pressedBtns.add(e.getButton());
        }
        
        @Override
        public void mouseReleased(MouseEvent e) {
            d_pressedBtns.remove(e.getButton());
        }
        
        public boolean getAnyPressed() {
            return !d_pressedBtns.isEmpty();
        }
    }
    
    //view modifications
    private class ViewModifiedListener {
        
        public ViewModifiedListener() {
            
        }
        
        /**
         * A model change takes precedence: the view is fully reinitialized and a camera change in
         * the same batch is not handled separately.
         */
        public void update(Events events) {
            if (events.getEvents(PyroMod.class)
                    .hasChangedObjs(PyroMod.EVT_MODEL_CHANGED)) 
            {
                //new model -> reinitialize the active view
                initActiveView();
            } else {
                //let the active view update the camera if present in events
                if (eltabex.domain.view.View.isCamChanged(d_mediator, events)) {
                    ModelView.this.updateActiveView();
                }
            }
        }
    }
    
    public interface IViewMode {
        
        /**
        Returns the camera to be used with this mode.
        @return the camera to be used with this mode.
        */
        Camera getCamera(ModelView mv);
        
        /**
        Returns the navigation tool to be used with this mode
        @return the navigation tool to be used with this mode.
        */
        Tool getNavTool(ModelView mv);
        
        /**
        Initializes the view to this mode.
        */
        void activate(ModelView mv);
        
        /** 
        Disables this mode.
        */
        void deactivate(ModelView mv);
        
        /**
        Resets the current camera to show the given bounds.
        @param bounds the scene bounds
        */
        void resetCurrentCamera(ModelView mv, AABox bounds, boolean modelBounds);
        
        /**
        Resets all cameras to show the given bounds.
        @param bounds the scene bounds
        */
        void resetAllCameras(ModelView mv, AABox bounds, boolean modelBounds);
        
        /**
        Returns the render options for this view mode.
        @return the render options for this view mode.
        */
        ISceneRenderOptions getRenderOptions(ModelView mv);
        
        /**
        Returns the toolbar used to manipulate the model view camera.
        @return the toolbar used to manipulate the model view camera.
        */
        JToolBar getCameraToolbar(ModelView mv);
        
        /**
        Initializes the grid display filter toolbar for this mode.
        @param mv the model view
        @param toolbar the toolbar to initialize
        */
        void initGridFilterToolbar(ModelView mv, JToolBar toolbar);
        
        /**
        Initializes the view layout using the main layers.
        @param layout the layout to add layers to
        */
        void initLayout(ModelView mv, OverlayLayout layout, boolean includeRestoreLayer);
        
        /**
        Updates layer projection offset.
        */
        void updateOffset();
        
        /**
        Returns a tool filter for this mode.
        @param mv the model view
        @return a tool filter for this mode.
        */
        Predicate<Tool> getToolFilter(ModelView mv);
        
    }
    
    public static class ViewMode2D extends AViewMode {
        private final Map<PredefCam, ChangeViewListener2d> d_cameraActionMap;
        private PredefCam d_currCam = null;
        public ViewMode2D(ModelView mv) {
            // createRenderOptions is static because it runs before this instance is constructed
            // and reads the 2D preferences only once, at creation.
            super(createRenderOptions());
            d_currCam = PredefCam.TOP_2D;
            // Identity map keyed by PredefCam; the constructor fills it with every 2D camera, so
            // lookups in createCameraToolbar do not return null for those cameras.
            d_cameraActionMap = new IdentityHashMap<>();
            for (PredefCam cam : getCams()) {
                ChangeViewListener2d listener = new ChangeViewListener2d(mv, cam);
                d_cameraActionMap.put(cam, listener);
            }
        }
        
        @Override
        public Camera getCamera(ModelView mv) {
            return d_currCam.cam;
        }
        
        private static SceneRenderOptions createRenderOptions() {
            SceneRenderOptions ro = new SceneRenderOptions();
            ro.setDrawWireframe(PyroPrefs.getBoolean(PyroPrefs.DrawWireframeProp2D));
            ro.setShowMaterials(PyroPrefs.getBoolean(PyroPrefs.ShowAppearancesProp2D));
            ro.setDrawOutlines(PyroPrefs.getBoolean(PyroPrefs.ShowOutlinesProp2D));
            ro.setLightModel(ISceneRenderOptions.LightModel.LOCAL_CAMERA);
            return ro;
        }
        
        @Override
        public void initLayout(ModelView mv, OverlayLayout layout, boolean includeRestore) {
            // With the restore layer, the scene layers go into a nested layout owned by the
            // QuickSaveRestoreLayer, while the manip tool layers and the Z-fit pass are always
            // added to the outer layout.
            OverlayLayout mainLayout;
            if (includeRestore) {
                QuickSaveRestoreLayer qsrComp = createQuickRestoreLayout();
                mainLayout = new OverlayLayout();
                qsrComp.setLayoutManager(mainLayout);
                layout.add(qsrComp);
            } else {
                mainLayout = layout;
            }
            
            List<IRenderable> scenes = new ArrayList<>();
            mv.d_mainScenes.getRenderScenes(scenes);
            mv.d_xformScenes.getRenderScenes(scenes);
            scenes.add(mv.d_manipScene);
            
            // Order is draw order: color clear, background, grid with origin, then a depth-only
            // clear so the model is not hidden by grid depth, then the model scenes.
            mainLayout.add(mv.d_colorLayer);
            mainLayout.add(new BasicRenderer(mv.d_backgroundScene));
            mainLayout.add(new BasicRenderer(mv.d_gridScene.getCamera(), mv.d_gridScene, mv.d_originScene));
            mainLayout.add(new ClearableBackground(false, true));
            mainLayout.add(new BasicRenderer(mv.d_mainScenes.getCamera(), theUtil.toArray(scenes, IRenderable.class)));
            // A second depth clear keeps the manip tool scene drawn over the model regardless of
            // depth.
            layout.add(new ClearableBackground(false, true));
            layout.add(new BasicRenderer(mv.d_manipToolScene));
            // The manip tool scene is added only after the main renderer is built, so it joins the
            // Z-fit pass but is not drawn twice with the model.
            scenes.add(mv.d_manipToolScene);
            BasicRenderer zfitAll = new BasicRenderer(mv.d_mainScenes.getCamera(), theUtil.toArray(scenes, IRenderable.class));
            // This renderer only fits the depth range to every scene, including the tool scene,
            // and draws nothing.
            zfitAll.setMode(BasicRenderer.Mode.Z_FIT_ONLY);
            layout.add(zfitAll);
        }
        
        @Override
        public void initGridFilterToolbar(ModelView mv, JToolBar tb) {
            tb.add(createToggleButton(mv.d_showGridOutlinesAction));
        }

        @Override
        public JToolBar createCameraToolbar(ModelView mv) {
            JToolBar toolbar = new JToolBar();
            toolbar.setFloatable(false);
            
            //create drop down button
            ArrayList<ChangeViewListener2d> listeners = new ArrayList<>();
            for (PredefCam cams : getCams()) {
                listeners.add(d_cameraActionMap.get(cams));
                // Each camera hotkey is bound to its name in the focused-window input map, so the
                // keys work while focus is anywhere in the window.
                toolbar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(cams.hotkey, cams.name);
                toolbar.getActionMap().put(cams.name, d_cameraActionMap.get(cams));
            }
            
            DropDownButton button = new DropDownButton(listeners) {
                private static final long serialVersionUID = 1L;
                
                @Override
                protected Dimension getActionPreferredSize() {
                    Dimension dh = super.getActionPreferredSize();
                    Dimension dmenu = getMenu().getPreferredSize();
                    
                    // Subtracting 20 from the menu width leaves room for the drop-down arrow, e.g.
                    // a 120 px menu gives a 100 px action area.
                    int width = dmenu.width - 20; //miss the menu arrow
                    
                    return new Dimension(width, dh.height);
                }
            };
            toolbar.add(button);
            Utils.noToolBarFocus(toolbar);
            return toolbar;
        }

        @Override
        protected Tool getDefaultTool(ModelView mv) {
            return mv.d_manipTool2D.tool;        
        }
       
        @Override
        public Predicate<Tool> getToolFilter(ModelView mv) {
            //disable 3D tools
            return Filters.reject(new Tool[]{
                mv.d_manipTool3D.tool,
                mv.d_orbitTool.tool,
                mv.d_modGameRoamTool.tool
            });
        }
        
        @Override
        public void activate(ModelView mv) {
            // The display manager is updated before the base activation so layers built there see
            // the 2D mode; the camera is set last.
            mv.d_dispMgr.updateMode(this);
            super.activate(mv);
            // setCamera also re-enables or disables the drawing tools for the remembered camera.
            setCamera(mv, d_currCam);
        }
        
        @Override
        public void deactivate(ModelView mv) {
            // Drawing tools are re-enabled on exit because a side view may have disabled them and
            // other modes expect them available.
            setDrawingToolsEnabled(mv, true);
            super.deactivate(mv);
        }

        @Override
        public void resetAllCameras(ModelView mv, AABox bounds, boolean modelBounds) {
            resetCameras(mv, bounds, modelBounds, getCams());
        }

        @Override
        public void resetCurrentCamera(ModelView mv, AABox bounds, boolean modelBounds) {
            resetCameras(mv, bounds, modelBounds, d_currCam);
        }

        
        protected Collection<PredefCam> getCams() {
            return PredefCam.get(cam -> cam.is2D());
        }
        
        public void setCamera(ModelView mv, PredefCam cam) {
            // The previous camera is kept only to decide whether the running tool must be
            // cancelled; reselecting the same camera keeps it.
            PredefCam oldCam = d_currCam;
            d_currCam = cam;
            // Room, wall obstruction and wall hole drawing is only allowed in the top and bottom
            // views.
            boolean wallSketchCamera = cam == PredefCam.TOP_2D || cam == PredefCam.BOTTOM_2D;
            setDrawingToolsEnabled(mv, wallSketchCamera);
            
            if (oldCam != cam) {
                mv.cancelCurrentTool();
            } 
            
            mv.setMainCamera(cam.cam);
        }
        
        public Map<PredefCam, AChangeViewListener> getViewActionMap() {
            // Values are ChangeViewListener2d, exposed through the base type; the map is
            // read-only, but the listeners are shared.
            return Collections.unmodifiableMap(d_cameraActionMap);
        }
        
        
        private void setDrawingToolsEnabled(ModelView mv, boolean enabled) {
            mv.d_tools.getToolAction(mv.d_newRoomTool).setEnabled(enabled);
            mv.d_tools.getToolAction(mv.d_newWallObstTool).setEnabled(enabled);
            mv.d_tools.getToolAction(mv.d_newWallHoleTool).setEnabled(enabled);
        }
        
    
        private class ChangeViewListener2d extends AChangeViewListener {
            private static final long serialVersionUID = 1L;
            
            public ChangeViewListener2d(ModelView mv, PredefCam c) {
                super(mv, c);
                
                putValue(Action.SHORT_DESCRIPTION, getDescriptionString());
            }
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // The render component is repainted after changing the camera so the new view
                // appears without waiting for another repaint.
                setCamera(getModelView(), getCam());
                getModelView().d_renderComp.repaint();
            }
           
            @Override
            protected String getDescriptionString() {
                // The format pattern is localized first, then the camera name is inserted.
                return String.format(Intl.intl("Show %s View"), getCam().name);
            }
        }

    }
    
    /**
     * Base action for a camera choice: its name and icon come from the PredefCam, and subclasses
     * supply the tooltip text.
     */
    public abstract static class AChangeViewListener extends guiAction {
        private static final long serialVersionUID = 1L;
        private final ModelView d_mv;    
        private PredefCam d_camera;
        
        public AChangeViewListener(ModelView mv, PredefCam c) {
            super(c.name, c.icon);
            d_mv = mv;
            d_camera = c;
        }

        protected abstract String getDescriptionString();
        
        protected ModelView getModelView() {
            return d_mv;
        }
        
        public PredefCam getCam() {
            return d_camera;
        }
   
    }
    
    public interface CameraChangeListener {
        public void cameraChanged(Camera oldCam, Camera newCam);
    }
}
