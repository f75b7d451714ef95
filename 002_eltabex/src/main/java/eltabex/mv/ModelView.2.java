package eltabex.mv;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.util.function.Function;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBexColors;
import eltabex.domain.Floor;
import eltabex.domain.ModelImage;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Slice;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.ViewMgr;
import eltabex.domain.view.ViewMode;
import eltabex.domain.zones.Zone;
import eltabex.gui.MenuBuilder;
import eltabex.gui.MouseSelectionLogic;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.CompositeComboBox;
import eltabex.mv.displays.ClippingManager;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.LabelMgr;
import eltabex.mv.manip.ManipHook;
import eltabex.mv.manip.TransformMgr;
import eltabex.mv.snappers.CompositeModelGridSnapper;
import eltabex.mv.snappers.IGridSnapper;
import eltabex.mv.snappers.OriginSnapper;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.mv.tools.ADrawTool;
import eltabex.mv.tools.DefaultIsectFilter;
import eltabex.mv.tools.DrawAABoxGeomTool;
import eltabex.mv.tools.DrawAARectangleTool;
import eltabex.mv.tools.DrawExtrudedPolyTool;
import eltabex.mv.tools.DrawGridCellTool;
import eltabex.mv.tools.DrawGridGeomTool;
import eltabex.mv.tools.DrawHvacDuctTool;
import eltabex.mv.tools.DrawPlaneGeomTool;
import eltabex.mv.tools.DrawPointTool;
import eltabex.mv.tools.DrawProps;
import eltabex.mv.tools.DrawRoomTool;
import eltabex.mv.tools.DrawToolBridge;
import eltabex.mv.tools.DrawWallGeomTool;
import eltabex.mv.tools.IPyroTool;
import eltabex.mv.tools.ManipFunc;
import eltabex.mv.tools.MeasureTool;
import eltabex.mv.tools.MeshAutoAxisChooser;
import eltabex.mv.tools.MirrorTool;
import eltabex.mv.tools.Pyro3DSelector;
import eltabex.mv.tools.RotateTool;
import eltabex.mv.tools.SurfacePainterTool;
import eltabex.mv.tools.SurfacePickerTool;
import eltabex.mv.tools.SwitchingToolFunc;
import eltabex.mv.tools.ToolMeta;
import eltabex.mv.tools.ToolNames;
import eltabex.mv.tools.ToolUtil;
import eltabex.mv.tools.TranslateTool;
import eltabex.mv.tools.popupmenu.IPopupMenuBuilder;
import eltabex.treeview.TVEntryPoints;
import melvotra.geometry.AABox;
import melvotra.gui.AbstractComponentListener;
import melvotra.gui.ActionGroup;
import melvotra.gui.BooleanAction;
import melvotra.gui.MutuallyExclusiveAction;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiStatusBar;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.gui.RenderPrefs;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.RenderFile;
import melvotra.scene3d.nativebuffered.SurfaceProps;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CompositeFunc;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.DragFunc;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.navtools.MultiFunc;
import melvotra.scene3d.navtools.NavtoolUtil;
import melvotra.scene3d.navtools.OrbitFunc;
import melvotra.scene3d.navtools.RoamFunc;
import melvotra.scene3d.navtools.SelectionFunc;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.navtools.ZoomBoxFunc;
import melvotra.scene3d.navtools.ZoomFunc;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.GeomType;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;

public class ModelView implements ColorChangedListener, IEventObserver,
        IToolController {
        
    /* 
     * Scenes rendered by the view.
     */
	private final ModelScene d_backgroundScene = new ModelScene();
	private final ModelScene d_gridScene = new ModelScene();
	private final ModelScene d_originScene = new ModelScene();
    private final GeomScenes d_mainScenes = new GeomScenes();
    private final GeomScenes d_xformScenes = new GeomScenes();
    private final ModelScene d_manipToolScene = new ModelScene();
    private final RenderComponent d_renderComp;
    private final RenderFile d_renderFile;
    private final View d_mainView;
    private final MouseSelectionLogic d_selLogic;
    private final ClippingManager d_clipMgr;
	
    /* 
     * The mediator and the color scheme.
     */
	private final PyroMod d_mediator;
	private final EltaBexColors d_colors;
    
    /* 
     * Floor selection.
     */
	private Floor d_currentFloor;
	private Floor d_allFloorsFloor = new Floor(Intl.intl("All Floors"));
	
	/* Toggle actions that control 3D display. */
	private final BooleanAction d_showGridDivsAction;
	private final BooleanAction d_showGridBoundaryAction;
	private final BooleanAction d_showGridOutlinesAction;
	private final BooleanAction d_showGuidesAction;
	private final BooleanAction d_showPointerAction;
	private final EditSnapSize d_editGridSizeAction;
	private final BooleanAction d_showOriginAction;
	private final BooleanAction d_showBackgroundImages;
    private final ConfigureBGImageAction d_configureBGImageAction;
    private final ManageFloorsAction d_manageFloorsAction;
    private final BooleanAction d_useSVNavAction;
    
    private final ResetToAllObjectsAction d_resetToAllAction;
    private final ResetToSelectedObjectsAction d_resetToSelectedAction;    
    private final FillViewAction d_fillViewAction;	
	  
    private final ShowSolidOutlinesAction d_solidOutlinesAction;
    private final ShowRealisticAction d_realisticAction;
    private final ShowRealisticOutlinesAction d_realisticOutlinesAction;
    private final UseWireframeAction d_wireframeAction;
    private final UseWireframeAction d_solidAction;
    private final CutHolesAction d_cutHolesAction;

	private final MutuallyExclusiveAction d_noSnapperAction;
	private final MutuallyExclusiveAction d_sketchGridAction;
	private final MutuallyExclusiveAction d_modelGridsAction;
	
    /* Filter actions that control 2D and 3D model visibility. */
    private final FilterActionInfo d_clipFilterActions[];
	private final FilterActionInfo d_filterActions[];
	private final FilterActionInfo d_gridFilterActions[];

	private JPanel d_3DPanel;
	private JPanel d_3DTopPanel;
	
	private final JToolBar d_viewOptionsToolbar;
	private final JToolBar d_floorToolbar;
    private final JToolBar d_editClipPlanesToolbar;
    private final JToolBar d_groupToolbar;
	private final JToolBar d_editToolbar;
	private final JToolBar d_createToolbar;
	private final JToolBar d_filterToolbar;
	
	private final guiStatusBar d_statusBar;
    private final guiLabel d_statusSelection;
    private final guiStatusMessage d_statusMessage;
	
	private final JComboBox d_floorBox;
    private final CompositeComboBox<IModelObj> d_groupBox;
    private final guiComboBox<Action> d_appearanceBox;
	
    // Tool stuff
    private final ToolManager d_tools;
    private final ToolPropsAction d_toolPropsAction;
    
    /* 
     * Pickers for picking objects in the model.
     */
	private final GeomPicker d_snapper;
	private final GeomPicker d_manipSnapper;

    /*
     * Manipulator stuff.
     */
    private final ManipMgr d_manipMgr;
    private final ManipHook d_manipListener;
    private final TransformMgr d_xformMgr;

    /* 
     * Snappers registered with the mediator's geometry locator.
     */
	private final OriginSnapper d_origin = new OriginSnapper();
	private final SnapToGrid d_sketchGrid;
    private final CompositeModelGridSnapper d_modelGridSnapper;
    private IGridSnapper d_currentSnapper;

    // Navigation tool definitions (cursor definitions).
    private final NavToolInfo d_orbitTool;
    private final NavToolInfo d_modGameRoamTool;
    private final NavToolInfo d_dragTool;
    private final NavToolInfo d_zoomTool;
    private final NavToolInfo d_zoomBoxTool;
	
	// Drawing/editing tools (cursor definitions)
    private final DrawToolBridge d_drawToolBridge;

    private final ADrawTool d_newSlabObstTool;
    private final ADrawTool d_newSlabHoleTool;
    private final ADrawTool d_newWallObstTool;
    private final ADrawTool d_newWallHoleTool;
    private final ADrawTool d_newGridObstTool;
    private final ADrawTool d_newGridHoleTool;
    private final ADrawTool d_gridSplitterTool;
    private final ADrawTool d_newRoomTool;
    private final ADrawTool d_newVentTool;
    private final ADrawTool d_newZoneTool;
    private final ADrawTool d_newPartCloudTool;
    private final ADrawTool d_newPartLocTool;
    private final ADrawTool d_newDevcTool;
    private final ADrawTool d_newInitTool;
    private final ADrawTool d_newGridTool;
    private final ADrawTool d_draw3dSliceTool;
    private final ADrawTool d_drawPlanarSliceTool;
    private final ADrawTool d_newHvacNodeTool;
    private final ADrawTool d_newHvacDuctTool;

    private final SurfacePainterTool d_surfPainterTool;
    private final SurfacePickerTool d_surfPickerTool;
    
    private final MeasureTool d_measureTool;
    
    /*
     * Builds the model view with its scenes, actions, toolbars and tools.
     */
	public ModelView(PyroMod mediator, EltaBexColors colors) {
	
		d_mediator = mediator;
		d_colors = colors;
		
		SurfaceProps sprops = RenderPrefs.getDefaultSurfaceProps(PyroPrefs.instance());
		d_renderComp = new RenderComponent(sprops);
        d_renderFile = new RenderFile(d_renderComp);
        d_mainView = new View(d_renderComp, d_mainScenes.scene);
		d_3DPanel = new JPanel(new BorderLayout());
		d_3DTopPanel = new JPanel(new BorderLayout());
		d_3DTopPanel.add(d_renderComp,BorderLayout.CENTER);
		d_3DPanel.add(d_3DTopPanel,BorderLayout.CENTER);
		
	    // Setup draw props.
		boolean cutHoles = PyroPrefs.getBoolean(PyroPrefs.PREF_CUT_HOLES);
		d_nDrawProps = new PyroNativeProps();
		d_drawProps = new PyroDrawProps(d_nDrawProps,
		    () -> d_dispMgr.getMergedGrids());
		d_drawProps.setCutHoles(cutHoles);

		// Setup view-specific rendering behaviors.
        d_mode2d = new ViewMode2D(this);
        d_mode3d = new ViewMode3D(this);
        d_currViewMode = null;
        
        initDisplayManagers();
        // The clipping manager takes the display filter from the display manager, so
        // initDisplayManagers() must run before this line or d_dispMgr is still unset.
        d_clipMgr = new ClippingManager(mediator, this, d_dispMgr.d_dispFilter);
		d_cameraChangeListeners = new LinkedIdentityHashSet<>();
		d_cameraModifiedListener = new ViewModifiedListener();
		
		PyroPickRoot pickRoot = new PyroPickRoot(d_mediator, this);
		d_snapper = new GeomPicker(pickRoot, d_mainView);
		d_manipSnapper = new GeomPicker(pickRoot, d_mainView);

		// Manipulator picks ignore occlusion.
		d_manipSnapper.setOcclusionFilteringEnabled(false);
		
        d_selLogic = new MouseSelectionLogic(d_mediator, d_renderComp);
        // The manipulator manager and its hook depend on d_dispMgr, so they must be built after
        // initDisplayManagers().
        d_manipMgr = new ManipMgr(d_dispMgr);
        d_manipListener = new ManipHook(d_mediator, this, d_manipMgr,
            d_manipToolScene, d_dispMgr.d_dispFilter);
        
        // Setup draw/edit props for particular ModelObj types.
        d_paintProps = new DrawProps(d_mediator);
        d_wallProps = new DrawProps(d_mediator);
        d_holeProps = new DrawProps(d_mediator);
        d_gridProps = new DrawProps(d_mediator);
        
        d_blockProps = new DrawProps(d_mediator);
        d_partLocProps = new DrawProps(d_mediator);
        // Point particle placement starts with a constant droplet count of 1, so each click drops
        // a single particle unless the props are changed.
        d_partLocProps.set(DrawProps.DROP_COUNT, new PartCloud.ConstDropletCount(1));
        
        d_slabProps = new DrawProps(d_mediator);
        d_ventProps = new DrawProps(d_mediator);

        d_devcProps = new DrawProps(d_mediator);
        d_hvacNodeProps = new DrawProps(d_mediator);
        d_hvacDuctProps = new DrawProps(d_mediator);
        
        // All draw props
        d_allProps = new DrawProps[] {
            d_paintProps,
            d_wallProps,
            d_holeProps,
            d_gridProps,
            d_blockProps,
            d_slabProps,
            d_ventProps,
            d_devcProps,
            d_hvacNodeProps,
            d_hvacDuctProps,
            d_partLocProps,
        };
        
        // Setup 3D snappers.
        d_sketchGrid = new SnapToGrid(d_mainView, PyroPrefs.getDouble(
            PyroPrefs.DefaultSnapSpacing));
        d_modelGridSnapper = new CompositeModelGridSnapper(d_dispMgr.d_gridDispMan);
        // The sketch grid is the starting snapper, matching d_sketchGridAction, which is the only
        // grid action built as selected.
        d_currentSnapper = d_sketchGrid;
		
		// Register snappers into the model.
        d_mediator.getGeomLocator().add(d_modelGridSnapper);
        d_mediator.getGeomLocator().add(d_sketchGrid);
        d_mediator.getGeomLocator().add(d_origin);
		
		// Setup menu actions to show/hide various objects.
		d_showGridDivsAction = new FilterAction<>(
			Intl.intl("Show Mesh Divisions"),
			PyroGuiUtil.loadEltaBexIcon("gridlines16.png"),
			GridVis.Divisions.class,
			PyroPrefs.ShowGridProp);
		d_showGridBoundaryAction = new FilterAction<>(
			Intl.intl("Show Mesh Boundaries"),
			PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif"),
			GridVis.Boundary.class,
			PyroPrefs.ShowBoundaryProp);
		d_showGridOutlinesAction = new FilterAction<>(
			Intl.intl("Show Mesh Outlines"),
			PyroGuiUtil.loadEltaBexIcon("boundary16.gif"),
			GridVis.Outline.class,
			PyroPrefs.ShowBoundaryLinesProp);
		d_showGuidesAction = new ShowGuidesAction(PyroPrefs.getBoolean(
		    PyroPrefs.ShowGuidesProp));
		d_showPointerAction = new ShowSystemMouseAction(PyroPrefs.getBoolean(
		    PyroPrefs.ShowSystemMouseProp));
		d_editGridSizeAction = new EditSnapSize();
		d_showOriginAction = new ShowOriginAction(PyroPrefs.getBoolean(
		    PyroPrefs.ShowOriginProp));
        d_showBackgroundImages = new FilterAction<>(Intl.intl("Show Background Images"),
            PyroGuiUtil.loadEltaBexIcon("ConfigureBackgroundImage16.gif"),
            ModelImage.class, true);
        d_configureBGImageAction = new ConfigureBGImageAction();
        d_manageFloorsAction = new ManageFloorsAction();
        d_useSVNavAction = new UseSVNavigationAction(PyroPrefs.getBoolean(
            PyroPrefs.UseSVNavProp));
        d_resetToAllAction = new ResetToAllObjectsAction();
        d_resetToSelectedAction = new ResetToSelectedObjectsAction();
        d_fillViewAction = new FillViewAction();
        d_solidOutlinesAction = new ShowSolidOutlinesAction(false);
        d_realisticAction = new ShowRealisticAction(false);
        d_realisticOutlinesAction = new ShowRealisticOutlinesAction(false);
        d_wireframeAction = new UseWireframeAction(Intl.intl("Wireframe Rendering"),
            Intl.intl("Show Object Outlines Only"), false,
            "eltabex/icons/wireframe.png", true);
        d_solidAction = new UseWireframeAction(Intl.intl("Solid Rendering"),
            Intl.intl("Show Objects as Solids"), true,
            "eltabex/icons/solid.png", false);
            
        // The integer passed to SelectGridAction picks the snapper: 0 none, 1 sketch grid, 2 model
        // grids. The ActionGroup keeps at most one selected.
        d_noSnapperAction = new SelectGridAction(0, false);
        d_sketchGridAction = new SelectGridAction(1, true);
        d_modelGridsAction = new SelectGridAction(2, false);
        ActionGroup gridGroup = new ActionGroup();
        gridGroup.add(d_noSnapperAction);
        gridGroup.add(d_sketchGridAction);
        gridGroup.add(d_modelGridsAction);
            
        d_cutHolesAction = new CutHolesAction();
        
        d_filterActions = new FilterActionInfo[] {

            new FilterActionInfo(new FDSPreviewAction()),
            new FilterActionInfo(new FilterAction<>(
                Intl.intl("Show Obstructions"),
                TVEntryPoints.ModelObjEP.ABLOCK_ICON,
                IObstruction.class, true)),
            new FilterActionInfo(new FilterAction<>(
                Intl.intl("Show Holes"),
                TVEntryPoints.ModelObjEP.AHOLE_ICON,
                IHole.class, true)),
            new FilterActionInfo(new FilterAction<>(
                Intl.intl("Show Vents"),
                TVEntryPoints.ModelObjEP.VENT_ICON,
                Vent.class, true)),
            new FilterActionInfo(new FilterAction<>(
                Intl.intl("Show Init Regions"), 
                TVEntryPoints.ModelObjEP.INIT_REGION_ICON, 
                InitRegion.class, true)),
            new FilterActionInfo(new FilterAction<>(
                Intl.intl("Show Particle Clouds"),
                TVEntryPoints.ModelObjEP.PART_CLOUD_ICON,
                PartCloud.class, true)),
            new FilterActionInfo(new FilterAction<>(
                Intl.intl("Show Devices"),
                PyroGuiUtil.loadEltaBexIcon("sprk3.gif"),
                IDevice.class, true)),

            new FilterActionInfo(new FilterAction<>(
                Intl.intl("Show HVAC Components"),
                PyroGuiUtil.loadEltaBexIcon("hvac_fan16.png"),
                IHvacGeomComp.class, true)),
                
            null,
                
            new FilterActionInfo(new FilterAction<>(
            	    Intl.intl("Show Zones"),
            	    PyroGuiUtil.loadEltaBexIcon("zones16.png"),
            	    Zone.class, false)),
            new FilterActionInfo(new FilterAction<>(
            	    Intl.intl("Show Statistics Regions"),
            	    PyroGuiUtil.loadEltaBexIcon("stat16.png"),
            	    IMeasurementStat.class, false)),
            
            new FilterActionInfo(new FilterAction<>(
            	Intl.intl("Show Slices"),
            	PyroGuiUtil.loadEltaBexIcon("slices16.png"),
            	Slice.class,
            	true)),

	    null,
	    
        new FilterActionInfo(new FilterAction<>(
        Intl.intl("Show Labels"),
        Intl.intl("LBL"),
        LabelMgr.Filter.class,
        true)),
        
        new FilterActionInfo(new FilterAction<>(
            Intl.intl("Show Imported CAD Lines"),
            Intl.intl("CAD"),
            GenericGeomSrc.class,
            true)),
             
        null, // separator
        
        new FilterActionInfo(new FilterAction<>(
            Intl.intl("Show Cameras"),
            TVEntryPoints.CameraStateEP.ICON,
            CameraState.class,
                // Global predicate
                Predicates.alwaysFalse(),
               // Per-object predicate
                cs -> {
                    return (d_mediator.getViews().getActiveView() != cs.getParent());
                },
               // Change invalidator
                events -> {
                    return events.getEvents(ViewMgr.class).hasChangedObjs(ViewMgr.EVT_ACTIVE_VIEW)
                        || events.getEvents(eltabex.domain.view.View.class).hasChangedObjs(eltabex.domain.view.View.PROP_CAMERA)
                        || events.getEvents(CameraState.class).isModified();
                }, false)),
	    };

        d_gridFilterActions = new FilterActionInfo[] {
            new FilterActionInfo(d_showGridDivsAction),
			new FilterActionInfo(d_showGridBoundaryAction),
			new FilterActionInfo(d_showGridOutlinesAction),
		};
        
        d_clipFilterActions = new FilterActionInfo[] {
            new FilterActionInfo(new FilterAction<>(
                Intl.intl("Enable Section Boxes"),
                (Icon)null, ClippingManager.EnableClipping.class, true)),
            new FilterActionInfo(new FilterAction<>(
                Intl.intl("Show Section Boxes"),
                (Icon)null, SectionBox.class,
                // global predicate
                Predicates.alwaysFalse(),
                // per-object predicate
                sbox -> {
                    return (d_mediator.getViews().getActiveView() == sbox.getParent());
                },
                // change invalidator
                events -> {
                    return events.getEvents(ViewMgr.class).hasChangedObjs(ViewMgr.EVT_ACTIVE_VIEW);
                }, true)),
        };
        
        // Index 0 is the enable-clipping action and index 1 the show-section-boxes action;
        // reordering the array would swap their shortcuts.
        d_clipFilterActions[0].action.putValue(Action.ACCELERATOR_KEY,
            Accelerators.ENABLE_SECTION_BOXES);
        d_clipFilterActions[1].action.putValue(Action.ACCELERATOR_KEY,
            Accelerators.SHOW_SECTION_BOXES);

		// Build status bar panels
        d_statusBar = new guiStatusBar();
        d_statusMessage = new guiStatusMessage();
        d_statusBar.setStatusMessage(d_statusMessage);
		d_statusSelection = new guiLabel("");
		d_statusBar.addNextPane(d_statusSelection, 0.0);
		// Pane 1 is the selection label added just above; it starts hidden.
		d_statusBar.togglePane(1, false);
		
		// Build floor toolbar box with floors list renderer.
		d_floorBox = new JComboBox<>();
		d_floorBox.setRenderer(new FloorBoxRenderer());

		d_floorBox.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
				Object selectedFloor = d_floorBox.getSelectedItem();
				// Reselecting the current floor, or a null selection while the list is rebuilt, is
				// ignored so no redundant floor change or repaint happens.
				if (selectedFloor != null && selectedFloor != d_currentFloor) {
					// The "All Floors" entry is a placeholder floor; choosing it maps to a null
					// floor, meaning no floor restriction.
					if (selectedFloor.equals(d_allFloorsFloor)) {
						setFloor(null);
					} else {
						setFloor((Floor)selectedFloor);
					}
					
					d_renderComp.repaint();
				}
			}
		});

		// Heavyweight popups keep the dropdown visible above the native render component, which
		// would otherwise paint over a lightweight popup.
		d_floorBox.setLightWeightPopupEnabled(false);
		
        // Building group toolbar box.
        d_groupBox = new CompositeComboBox<IModelObj>(d_mediator.getObstructions());
        d_groupBox.setLightWeightPopupEnabled(false);
        
        d_appearanceBox = new guiComboBox<Action>(new Action[] {
            d_wireframeAction,
            d_solidAction,
            d_solidOutlinesAction,
            d_realisticAction,
            d_realisticOutlinesAction
            });
        d_appearanceBox.setRenderer(new PyroGuiUtil.ActionCellRenderer());
        d_appearanceBox.addActionListener(e -> {
            // Each appearance entry is an Action; choosing it runs that action with the combo box
            // event.
            d_appearanceBox.getSelectedItem().actionPerformed(e);
        });

        d_tools = new ToolManager(getRenderComponent());
        d_drawToolBridge = new DrawToolBridge(d_mediator, this, d_dispMgr, d_tools);
        
        d_toolPropsAction = new ToolPropsAction();

		IPopupMenuBuilder holeMenuBuilder = new IPopupMenuBuilder() {
            @Override
            public void buildMenu(IPyroTool tool, MenuBuilder menuBuilder) {
    			menuBuilder.addSeparator();
                ToolUtil.addColorSubmenu(d_mediator, tool.getProps(), menuBuilder);
    			menuBuilder.addSeparator();
            }
        };
        // Meshes reuse the hole menu: a color submenu only, with no surface choice.
        IPopupMenuBuilder gridMenuBuilder = holeMenuBuilder;
        IPopupMenuBuilder obstMenuBuilder = new IPopupMenuBuilder() {
            @Override
            public void buildMenu(IPyroTool tool, MenuBuilder menuBuilder) {
    			menuBuilder.addSeparator();
                ToolUtil.addSurfSubmenu(d_mediator, tool.getProps(),
                    Obstruction.getSurfaceFilter(), menuBuilder);
                ToolUtil.addColorSubmenu(d_mediator, tool.getProps(), menuBuilder);
    			menuBuilder.addSeparator();
            }
        };
        IPopupMenuBuilder ventMenuBuilder = new IPopupMenuBuilder() {
            @Override
            public void buildMenu(IPyroTool tool, MenuBuilder menuBuilder) {
    			menuBuilder.addSeparator();
                ToolUtil.addSurfSubmenu(d_mediator, tool.getProps(),
                    Vent.getSurfaceFilter(), menuBuilder);
                ToolUtil.addColorSubmenu(d_mediator, tool.getProps(), menuBuilder);
    			menuBuilder.addSeparator();
            }
        };
        
        d_newGridTool = new DrawGridGeomTool(this, d_gridProps);
        d_newGridTool.setMenuBuilder(gridMenuBuilder);
        d_tools.addTool(d_newGridTool, ToolNames.NEW_MESH, Intl.intl("Draw a Mesh"),
            PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif"), true,
            new ToolMeta(true, DrawProps.ObjType.MESH));

        d_newWallObstTool = new DrawWallGeomTool(this, d_wallProps);
        d_newWallObstTool.setMenuBuilder(obstMenuBuilder);
        d_tools.addTool(d_newWallObstTool, ToolNames.NEW_WALL,
            Intl.intl("Draw a Wall Obstruction"),
            PyroGuiUtil.loadEltaBexIcon("block16_2.gif"), true,
            new ToolMeta(true, DrawProps.ObjType.OBSTRUCTION));

        d_newWallHoleTool = new DrawWallGeomTool(this, d_holeProps);
        d_newWallHoleTool.setMenuBuilder(holeMenuBuilder);
        d_tools.addTool(d_newWallHoleTool, ToolNames.NEW_WALL_HOLE,
            Intl.intl("Draw a Wall Hole"),
            PyroGuiUtil.loadEltaBexIcon("wall_hole16.png"), true,
            new ToolMeta(true, DrawProps.ObjType.HOLE));

        d_newGridObstTool = new DrawGridCellTool(this, d_blockProps);
        d_newGridObstTool.setMenuBuilder(obstMenuBuilder);
        d_tools.addTool(d_newGridObstTool, ToolNames.NEW_BLOCK,
            Intl.intl("Draw a Block Obstruction"), 
            PyroGuiUtil.loadEltaBexIcon("cube16.png") , true,
            new ToolMeta(true, DrawProps.ObjType.OBSTRUCTION));

        // Holes use the same draw props as block obstructions; the ToolMeta object type, not the
        // props, tells them apart.
        d_newGridHoleTool = new DrawGridCellTool(this, d_blockProps);
        d_newGridHoleTool.setMenuBuilder(holeMenuBuilder);
        d_tools.addTool(d_newGridHoleTool, ToolNames.NEW_BLOCK_HOLE,
            Intl.intl("Draw a Block Hole"),
            PyroGuiUtil.loadEltaBexIcon("hole16.gif"), true,
            new ToolMeta(true, DrawProps.ObjType.HOLE));

        d_newSlabObstTool = new DrawExtrudedPolyTool(this, d_slabProps);
        d_newSlabObstTool.setMenuBuilder(obstMenuBuilder);
        d_tools.addTool(d_newSlabObstTool, ToolNames.NEW_SLAB,
            Intl.intl("Draw a Slab Obstruction"),
            PyroGuiUtil.loadEltaBexIcon("floor16.png"), true,
            new ToolMeta(true, DrawProps.ObjType.OBSTRUCTION));

        d_newSlabHoleTool = new DrawExtrudedPolyTool(this, d_slabProps);
        d_newSlabHoleTool.setMenuBuilder(holeMenuBuilder);
        d_tools.addTool(d_newSlabHoleTool, ToolNames.NEW_SLAB_HOLE,
            Intl.intl("Draw a Slab Hole"),
            PyroGuiUtil.loadEltaBexIcon("floor_hole.png"), true,
            new ToolMeta(true, DrawProps.ObjType.HOLE));

        d_newRoomTool = new DrawRoomTool(this, d_wallProps);
        d_newRoomTool.setMenuBuilder(obstMenuBuilder);
        d_tools.addTool(d_newRoomTool, ToolNames.NEW_ROOM, Intl.intl("Draw a Room"),
            PyroGuiUtil.loadEltaBexIcon("room16_2.png"), true,
            new ToolMeta(true, DrawProps.ObjType.OBSTRUCTION));

        d_newZoneTool = new DrawAABoxGeomTool(this, d_blockProps);
        d_tools.addTool(d_newZoneTool, ToolNames.NEW_ZONE, Intl.intl("Draw a Zone"),
            PyroGuiUtil.loadEltaBexIcon("zones16.png"), true,
            new ToolMeta(true, DrawProps.ObjType.ZONE));
            
        d_newVentTool = new DrawAARectangleTool(this, d_ventProps);
        d_newVentTool.setMenuBuilder(ventMenuBuilder);
        // Vent drawing snaps only to faces, face edges and face vertices, in a filtered two-pass
        // mode, so vents land on existing surfaces.
        DefaultIsectFilter drawVentFilter = DrawAARectangleTool.getDefaultFilter();
        drawVentFilter.geomType = DefaultIsectFilter.acceptGeomTypes(
            GeomType.FACE, GeomType.FACE_EDGE, GeomType.FACE_VERTEX);
        d_newVentTool.setSnapInfo(SnapMode.FILTERED_TWO_PASS, drawVentFilter);
        d_tools.addTool(d_newVentTool, ToolNames.NEW_VENT, Intl.intl("Draw a Vent"),
            PyroGuiUtil.loadEltaBexIcon("vent16.gif"), true,
            new ToolMeta(true, DrawProps.ObjType.VENT));

        d_newPartCloudTool = new DrawAABoxGeomTool(this, d_blockProps);
        d_tools.addTool(d_newPartCloudTool, ToolNames.NEW_PARTICLE_CLOUD,
            Intl.intl("Draw a Particle Cloud"),
            PyroGuiUtil.loadEltaBexIcon("partCloud16.gif"), true,
            new ToolMeta(true, DrawProps.ObjType.PART_CLOUD));

        /*
         * Tool for placing particles at a single point.
         */
        d_newPartLocTool = new DrawPointTool(this, d_partLocProps);
        initPointTool(d_newPartLocTool, null, null);
        d_tools.addTool(d_newPartLocTool, ToolNames.NEW_PARTICLE_LOCATION,
            Intl.intl("Draw Particles at a Point"),
            PyroGuiUtil.loadEltaBexIcon("single_part16.gif"), true,
            new ToolMeta(true, DrawProps.ObjType.PART_CLOUD));

        d_draw3dSliceTool = new DrawAABoxGeomTool(this, d_blockProps);
        d_tools.addTool(d_draw3dSliceTool, ToolNames.NEW_3D_SLICE,
            Intl.intl("Draw a 3D Slice"),
            PyroGuiUtil.loadEltaBexIcon("slices3d.png"), true,
            new ToolMeta(true, DrawProps.ObjType.SLICE3D));
            
        d_newInitTool = new DrawAABoxGeomTool(this, d_blockProps);
        d_tools.addTool(d_newInitTool, ToolNames.NEW_INIT, Intl.intl("Draw an Init Region"), 
            PyroGuiUtil.loadEltaBexIcon("init16.png"), true,
            new ToolMeta(true, DrawProps.ObjType.INIT_REGION));
            
        d_newDevcTool = new DrawPointTool(this, d_devcProps);
        initDeviceToolMenuBuilder(d_newDevcTool);
        d_tools.addTool(d_newDevcTool, ToolNames.NEW_DEVICE, Intl.intl("Draw a Device"),
            PyroGuiUtil.loadEltaBexIcon("sprk3.gif"), true, 
            new ToolMeta(true, DrawProps.ObjType.POINT_DEVC));

        d_newHvacNodeTool = new DrawPointTool(this, d_hvacNodeProps);
        initPointTool(d_newHvacNodeTool, null, null);
        d_tools.addTool(d_newHvacNodeTool, ToolNames.NEW_HVAC_NODE,
            Intl.intl("Draw an HVAC Node"),
            PyroGuiUtil.loadEltaBexIcon("hvac_node16.png"), true,
            new ToolMeta(true, DrawProps.ObjType.HVAC_NODE));

        d_newHvacDuctTool = new DrawHvacDuctTool(this, d_hvacDuctProps);
        d_tools.addTool(d_newHvacDuctTool, ToolNames.NEW_HVAC_DUCT,
            Intl.intl("Draw an HVAC Duct"),
            PyroGuiUtil.loadEltaBexIcon("hvac_duct16.png"), true,
            new ToolMeta(true, DrawProps.ObjType.HVAC_DUCT));

        d_surfPainterTool = new SurfacePainterTool(d_mediator, this, d_dispMgr,
            d_paintProps);
        d_tools.addTool(d_surfPainterTool, ToolNames.SURFACE_PAINTER,
            Intl.intl("Paint Obstruction Surfaces"),
            PyroGuiUtil.loadEltaBexIcon("paint_bucket16.png"), true,
            new ToolMeta(true, null));

        // The picker gets every props object whose surface or color can be set from a picked
        // obstruction, so a picked surface reaches all those tools at once.
        d_surfPickerTool = new SurfacePickerTool(d_mediator, this, d_paintProps,
            d_paintProps, d_gridProps, d_devcProps,
            d_wallProps, d_blockProps, d_ventProps, d_slabProps,
            d_partLocProps);
        d_tools.addTool(d_surfPickerTool, ToolNames.SURFACE_PICKER,
            Intl.intl("Pick a Surface from an Obstruction"),
            PyroGuiUtil.loadEltaBexIcon("eye_dropper16.png"), true,
            new ToolMeta(true, null));
        
        d_drawPlanarSliceTool = new DrawPlaneGeomTool(this, d_blockProps, false, true,
            new MeshAutoAxisChooser(mediator, false));
        d_tools.addTool(d_drawPlanarSliceTool, ToolNames.NEW_PLANAR_SLICE,
            Intl.intl("Draw a Planar Slice"),
            PyroGuiUtil.loadEltaBexIcon("slices16.png"), true, 
            new ToolMeta(true, DrawProps.ObjType.SLICE));
            
        d_gridSplitterTool = new DrawPlaneGeomTool(this, d_wallProps, true, true,
            new MeshAutoAxisChooser(mediator, true));
        d_tools.addTool(d_gridSplitterTool, ToolNames.SPLIT_MESH,
            Intl.intl("Split selected meshes along a grid division"),
            PyroGuiUtil.loadEltaBexIcon("splitmesh3_16.png"), true, 
            new ToolMeta(false, DrawProps.ObjType.MESH_SPLIT));

        d_measureTool = new MeasureTool(this, d_blockProps);
        d_tools.addTool(d_measureTool, ToolNames.MEASURE, Intl.intl("Measure"),
            PyroGuiUtil.loadEltaBexIcon("ruler16.png"), true,
            new ToolMeta(false, null));
        
        // Funcs
        OrbitFunc orbit = new OrbitFunc();
        DragFunc drag = new DragFunc();
        ZoomFunc zoom = new ZoomFunc();
        ZoomBoxFunc zoomBox = new ZoomBoxFunc();
        ManipFunc manipFunc = new ManipFunc(this, d_manipMgr, d_manipSnapper, d_manipToolScene);
        SelectionFunc selFunc = new SelectionFunc(d_snapper, 
            new Pyro3DSelector(d_selLogic)
        );
        Function<IToolFunction, CursorTool> createTool = tf -> new CursorTool(this, tf);
        
		// Setup transform tools.
        d_xformMgr = new TransformMgr(d_mediator, d_dispMgr,
            new DisplayManager(mediator, this,
                d_xformScenes.scene, null, d_xformScenes.patch, d_backgroundScene, d_gridScene,
                d_xformScenes.noclip, d_xformScenes.excludedNoClip));
        
        d_translateTool = new TranslateTool(this, d_xformMgr, d_manipToolScene, d_slabProps);
        d_tools.addTool(d_translateTool, ToolNames.MOVE, Intl.intl("Move Objects"),
            PyroGuiUtil.loadEltaBexIcon("move.png"), true,
            new ToolMeta(false, null));

        d_rotateTool = new RotateTool(this, d_xformMgr, d_manipToolScene, d_slabProps);
        d_tools.addTool(d_rotateTool, ToolNames.ROTATE, Intl.intl("Rotate Objects"),
            PyroGuiUtil.loadEltaBexIcon("rotateObj.png"), true,
            new ToolMeta(false, null));

        d_mirrorTool = new MirrorTool(this, d_xformMgr, d_manipToolScene, d_slabProps);
        d_tools.addTool(d_mirrorTool, ToolNames.MIRROR, Intl.intl("Mirror Objects"),
            PyroGuiUtil.loadEltaBexIcon("mirror16.png"), true,
            new ToolMeta(false, null));

        // 3D Navigation Tools
        MultiFunc pickFunc3d = new MultiFunc(manipFunc, selFunc, orbit, drag);
        d_manipTool3D = new NavToolInfo(
            createTool.apply(pickFunc3d),
            eltabex.domain.view.View.NavTool.SELECT
        );
        d_tools.addTool(d_manipTool3D.tool, ToolNames.SELECT,
            Intl.intl("Select and Manipulate Objects"),
            PyroGuiUtil.loadTeciIcon("pointer16.gif"));

        // 2D Navigation Tools
        MultiFunc pickFunc2d = new MultiFunc(manipFunc, selFunc, drag, drag);
        d_manipTool2D = new NavToolInfo(
            createTool.apply(pickFunc2d),
            eltabex.domain.view.View.NavTool.SELECT
        );
        d_tools.addTool(d_manipTool2D.tool, ToolNames.SELECT,
            Intl.intl("Select and Manipulate Objects"),
            PyroGuiUtil.loadTeciIcon("pointer16.gif"));
        
        RoamFunc<CursorTool> roamFunc = new RoamFunc<CursorTool>(selFunc); 
            
        d_modGameRoamTool = new NavToolInfo(
            createTool.apply(roamFunc),
           eltabex.domain.view.View.NavTool.ROAM
        );
        d_tools.addTool(d_modGameRoamTool.tool, ToolNames.ROAM, Intl.intl("Roam"),
            RoamFunc.ICON);
        
        d_dragTool = new NavToolInfo(
            createTool.apply(drag),
           eltabex.domain.view.View.NavTool.PAN);
        d_tools.addTool(d_dragTool.tool, ToolNames.PAN, Intl.intl("Pan View"),
            DragFunc.ICON);
        
        d_zoomTool = new NavToolInfo(
            createTool.apply(zoom),
            eltabex.domain.view.View.NavTool.ZOOM);
        d_tools.addTool(d_zoomTool.tool, ToolNames.ZOOM, Intl.intl("Zoom"),
            ZoomFunc.ICON);

        d_zoomBoxTool = new NavToolInfo(
            createTool.apply(zoomBox),
            eltabex.domain.view.View.NavTool.ZOOM_BOX);
        d_tools.addTool(d_zoomBoxTool.tool, ToolNames.ZOOM_BOX, Intl.intl("Zoom Box"),
            ZoomBoxFunc.ICON);
       
        // Function to switch between 2d (SV) vs 3d navigation
        IToolFunction<CursorTool> svNav = makeSVNavFunc(selFunc);

        CompositeFunc<CursorTool> compFunc3d = NavtoolUtil.newCompositeNav3DTool(
          orbit, zoom, drag, selFunc);

        // Index 0 of the switching function is the normal 3D composite and index 1 the SV-style
        // function; the preference below picks the index.
        d_orbitTool = new NavToolInfo(
            createTool.apply(
	            new SwitchingToolFunc<>(
  	                0, // use normal composite function
  	                compFunc3d,
  	                svNav
            )
            ), eltabex.domain.view.View.NavTool.ORBIT);
        d_tools.addTool(d_orbitTool.tool, ToolNames.ORBIT, Intl.intl("3D Orbit Navigation"),
            OrbitFunc.ICON);
        
        // Update the current tool on tool change
        d_tools.addToolChangeListener((oldTool, newTool) -> {
            updateCurrentTool();
            // A null new tool means no tool is active, so there is no meta to read.
            if (newTool != null) {
                Object meta = d_tools.getProps(newTool).meta;
                if (meta instanceof ToolMeta
                    && ((ToolMeta)meta).clearSelection) {
                    // clear selection for creation tools, later on the event queue
                    EventQueue.invokeLater(() -> {
                        d_mediator.getSelectionModel().clearSelection();
                    });
                }
            }
        });
        
        // Pick SV or 3D orbit navigation from the preference
        ((SwitchingToolFunc)d_orbitTool.tool.getFunction())
            .setCurrentFunc(d_useSVNavAction.isSelected()? 1 : 0);

        // Create toolbars from actions.
        d_floorToolbar = createFloorToolbar();
        d_editClipPlanesToolbar = createClipToolbar();
        d_groupToolbar = createGroupToolbar();
        d_editToolbar = createEditToolbar();
        d_createToolbar = createCreationToolbar();
        d_viewOptionsToolbar = createViewOptionsToolbar();
        d_filterToolbar = createFilterToolbar();
        
        // Particle tools are enabled only when particle types exist
        d_tools.getToolbarButton(d_newPartCloudTool).setEnabled(
            d_mediator.getPartList().flatten().size() > 0);
        d_tools.getToolbarButton(d_newPartLocTool).setEnabled(
            d_mediator.getPartList().flatten().size() > 0);

        // Update colors to reflect global color scheme.
        updateColors();
        
        // Set 3D view mode
        setMode(ViewMode.MV_3D);

        // Init the floor box, group box, and preferences
        resetFloorBox(true);
        updateGroupBox();
        updatePrefs();
        updateToolsThatTargetSelectedObjects();
                
        // Add the sketch grid and the origin to their scenes.
        d_gridScene.addRenderableObjects(d_sketchGrid);
        d_originScene.addRenderableObjects(d_origin);
        
		// Reset the cameras when the view is first resized.
		d_renderComp.addComponentListener(new AbstractComponentListener() {
			@Override
            public void componentResized(ComponentEvent e) {
				// The listener removes itself so cameras are reset only on the first resize, when
				// the component first has a real size; later resizes keep the user's camera.
				d_renderComp.removeComponentListener(this);
				AABox bounds = getModelSceneBounds();
				d_mode2d.resetAllCameras(ModelView.this, bounds, true);
				d_mode3d.resetAllCameras(ModelView.this, bounds, true);
				d_renderComp.repaint();
			}
			@Override
            public void componentShown(ComponentEvent e) {
			    // Activate the current tool when shown.
			    d_tools.getCurrentTool().activate();
			}
		});
		
        // Listeners are registered last so no color or model event reaches a partly built view.
        d_colors.addColorChangedListener(this);
        d_mediator.getEvents().addObserver(this);
        
        d_renderComp.addKeyListener(new GCListener());
        
        /*
         * Detect the video adapter when render resources are ready.
         */
        d_renderComp.addResourceInitListener(comp -> detectVideoAdapter());
	}


}
