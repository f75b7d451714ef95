/*
 * Builds and runs the model editor view. It owns a stack of ModelScene layers, the render
 * component, four predefined cameras, the editing and navigation tools, the toolbars, the View
 * menu and an optional animation session. The constructor wires these in a fixed order: scenes and
 * draw modes, view actions, tools with their property panels, cameras, toolbars, menu. It then
 * selects the perspective camera and resets the view. setMainCamera switches between a 2D draw
 * mode (ortho cameras) and a 3D draw mode (perspective), each keeping its own render options and
 * last tool, and rebuilds the layer layout, draw props and navigation toolbar. Model changes
 * arrive through update(Events), which forwards them to the display managers and resets cameras
 * after a load or import, while most actions hold the MerlinData read or write lock around their
 * work.
 */
package merlin.mv;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinBoolAction;
import merlin.actions.AMerlinOp;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.UnitsAction;
import merlin.actions.importgeom.Import;
import merlin.builders.ABehaviorActionBuilder;
import merlin.builders.AgentDropper;
import merlin.builders.AgentRectDropper;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.builders.ChangeBehaviorActionBuilder;
import merlin.builders.ChangeProfileActionBuilder;
import merlin.builders.CorridorBuilder;
import merlin.builders.DoorBuilder;
import merlin.builders.FloorExtractor3D;
import merlin.builders.GotoActionBuilder;
import merlin.builders.MeasurementRegionBuilder;
import merlin.builders.OccSourceBuilder;
import merlin.builders.PlanarGeomBuilder;
import merlin.builders.PolyBuilder;
import merlin.builders.RampBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.builders.StairBuilder;
import merlin.builders.ToolNames;
import merlin.builders.WaitActionBuilder;
import merlin.builders.WaitUntilActionBuilder;
import merlin.builders.WallSubBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.ViewProps;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditor;
import merlin.gui.MerlinValueFields;
import merlin.gui.PropPanel;
import merlin.manip.ATransformManip;
import merlin.manip.MirrorManip;
import merlin.manip.RotateManip;
import merlin.manip.TranslateManip;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.animate.session.MVAnimSession;
import merlin.mv.displays.AgentDispMgr;
import merlin.mv.displays.AgentDropperDisplay;
import merlin.mv.displays.AgentRenderer;
import merlin.mv.displays.DoorBuilderDisplay;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.mv.displays.GotoBuilderDisplay;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.mv.displays.IMerlinDisplay;
import merlin.mv.displays.IPropsDisplay;
import merlin.mv.displays.MerlinDispProps;
import merlin.mv.displays.NavMeshTriDispMgr;
import merlin.mv.displays.PlanarGeomBuilderDisplay;
import merlin.mv.gui.FloorExtractor3DPanel;
import merlin.mv.gui.MirrorPanel;
import merlin.mv.gui.NewAgentPanel;
import merlin.mv.gui.NewAgentRectPanel;
import merlin.mv.gui.NewDoorPanel;
import merlin.mv.gui.NewOccSourcePanel;
import merlin.mv.gui.NewPolyPanel;
import merlin.mv.gui.NewRampPanel;
import merlin.mv.gui.NewRectPanel;
import merlin.mv.gui.NewStairPanel;
import merlin.mv.gui.NewWallPanel;
import merlin.mv.gui.RotatePanel;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.mv.gui.TranslatePanel;
import merlin.mv.gui.behaviors.NewAssistOccupantsPnl;
import merlin.mv.gui.behaviors.NewChangeBehaviorPnl;
import merlin.mv.gui.behaviors.NewChangeProfilePnl;
import merlin.mv.gui.behaviors.NewDetachAssistantsPnl;
import merlin.mv.gui.behaviors.NewGotoElevatorsPnl;
import merlin.mv.gui.behaviors.NewGotoExitsPnl;
import merlin.mv.gui.behaviors.NewGotoRoomsPnl;
import merlin.mv.gui.behaviors.NewGotoWaypointPnl;
import merlin.mv.gui.behaviors.NewWaitActionPnl;
import merlin.mv.gui.behaviors.NewWaitForAssistancePnl;
import merlin.mv.gui.behaviors.NewWaitUntilPnl;
import merlin.mv.manip.ManipListener;
import merlin.mv.tools.ATransformTool;
import merlin.mv.tools.DeveloperTool;
import merlin.mv.tools.FloorExtractionTool;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.MeasureTool;
import merlin.mv.tools.Merlin3DSelector;
import merlin.mv.tools.MerlinPickRoot;
import merlin.mv.tools.MerlinTool;
import merlin.mv.tools.MirrorTool;
import merlin.mv.tools.NewAgentRectTool;
import merlin.mv.tools.NewAgentTool;
import merlin.mv.tools.NewBlockageTool;
import merlin.mv.tools.NewDoorTool;
import merlin.mv.tools.NewPolyTool;
import merlin.mv.tools.NewRampTool1Pt;
import merlin.mv.tools.NewRampTool2Pt;
import merlin.mv.tools.NewRectTool;
import merlin.mv.tools.NewStairTool1Pt;
import merlin.mv.tools.NewStairTool2Pt;
import merlin.mv.tools.NewWallSubTool;
import merlin.mv.tools.OccSourceTool;
import merlin.mv.tools.PointPicker;
import merlin.mv.tools.RotateTool;
import merlin.mv.tools.ThinWallTool;
import merlin.mv.tools.TranslateTool;
import merlin.mv.tools.behaviors.BehaviorActionTool;
import merlin.mv.tools.behaviors.GotoElevatorsTool;
import merlin.mv.tools.behaviors.GotoExitsTool;
import merlin.mv.tools.behaviors.GotoRoomsTool;
import merlin.mv.tools.behaviors.GotoWaypointTool;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import merlin.util.OccSourceProps;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.animate.IAnimSession;
import melvotra.animate.IAnimator;
import melvotra.animate.TimeAnimator;
import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.gui.AbstractComponentListener;
import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.Utils;
import melvotra.gui.ValueField;
import melvotra.gui.animate.IAnimView;
import melvotra.gui.animate.StatusView;
import melvotra.gui.animate.TimeView;
import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.colorscheme.ColorMgrMenu;
import melvotra.gui.guiAction;
import melvotra.gui.guiInputDlg;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMenu;
import melvotra.gui.guiResponder;
import melvotra.gui.guiStatusBar;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.guiToolBar;
import melvotra.gui.guiUtil;
import melvotra.gui.tool.IDeviceManager;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.gui.RenderPrefs;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.nativebuffered.AxesScene;
import melvotra.scene3d.nativebuffered.BasicRenderer;
import melvotra.scene3d.nativebuffered.BoundsCalculator;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.GradientBG;
import melvotra.scene3d.nativebuffered.GridSnapperDisp;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.OriginDisp;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.OverlayLayout;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.RenderFile;
import melvotra.scene3d.nativebuffered.SceneRenderOptions;
import melvotra.scene3d.nativebuffered.SurfaceProps;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CompositeFunc;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.DragFunc;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.navtools.ManipFunc;
import melvotra.scene3d.navtools.MultiFunc;
import melvotra.scene3d.navtools.NavtoolUtil;
import melvotra.scene3d.navtools.OrbitFunc;
import melvotra.scene3d.navtools.RoamFunc;
import melvotra.scene3d.navtools.SelectionFunc;
import melvotra.scene3d.navtools.ZoomBoxFunc;
import melvotra.scene3d.navtools.ZoomFunc;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.BitOptions;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.Global;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IPropertySet;
import melvotra.util.IResponder;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

public class ModelView implements ColorChangedListener, IEventObserver,
        IToolController {

    /**
     * min distance used to resolve z-fighting for display of poly edges
     */
    private static final float Z_RESOLVE_DIST = 1f;

    /**
     * Event key tested in update(Events): when the MerlinData record carries this change, all four
     * predefined cameras are refitted to the model bounds, unless a load or import in the same
     * batch triggers the full reset() instead.
     */
    public static final Object EVT_RESET_CAMERAS = "ModelView.EVT_RESET_CAMERAS";
    public static final Object EVT_ANIMATION = "ModelView.EVT_ANIMATION";

    /**
     * Model shown and edited here; its read/write lock guards most view updates, and its event
     * stream drives update(Events) once the constructor has subscribed.
     */
    private final MerlinData d_data;

    /**
     * Root Swing panel from createMainPanel, holding the toolbars, the tool property panel, the
     * render component and the status bar; returned by getMainPanel.
     */
    private final JComponent d_panel;
    /**
     * View menu assembled by createMainMenu from the toggle actions, hooks and color submenus
     * built in the constructor.
     */
    private final JMenu d_menu;

    /**
     * Orientation axes overlay; updateLayout adds it only to the on-screen layout, so images
     * rendered through d_renderFile do not contain it.
     */
    private final AxesScene d_axes = new AxesScene();

    /**
     * Gradient background drawn first in both the 2D and 3D layouts; updateColors sets its two
     * colors from the color scheme.
     */
    private final GradientBG d_background = new GradientBG(1, 0, 0.15f);

    /**
     * Content is split across scenes so that updateDrawProps can give each one its own render
     * options (polygon offset, lighting, outlines) and so that initLayout2D and initLayout3D can
     * choose which scenes to draw and in what order.
     */
    private final ModelScene d_bgimageScene = new ModelScene();
    private final ModelScene d_gridScene = new ModelScene();
    private final ModelScene d_originScene = new ModelScene();
    private final ModelScene d_importedGeomScene = new ModelScene();
    private final ModelScene d_behaviorScene = new ModelScene();
    private final ModelScene d_mainScene = new ModelScene();

    /**
     * Elevator displays; updateDrawProps gives this scene the same render-options object it builds
     * for d_mainScene.
     */
    private final ModelScene d_elevatorScene = new ModelScene();

    /**
     * Manipulator handles; the constructor disables lighting, depth test and auto-clip for this
     * scene, so handles draw regardless of the depth of the geometry around them.
     */
    private final ModelScene d_handleScene = new ModelScene();
    /**
     * Holds the displays of the translate, rotate and mirror tools, which the constructor adds
     * permanently; both layouts draw it last with a renderer of its own.
     */
    private final ModelScene d_toolScene = new ModelScene();
    /**
     * View-object displays; it shares the imported-geometry render options, and its bounds count
     * only when getModelSceneBounds is called with true.
     */
    private final ModelScene d_cameraScene = new ModelScene();
    /**
     * Holds at most the active CursorTool: updateCurrentTool clears it before adding the new tool,
     * and updateLayout places it above everything else in the on-screen layout.
     */
    private final BasicRenderer d_toolLayer = new BasicRenderer();

    /*
     * Mutable state === rendering state
     */

    private final RenderComponent d_renderComp;

    /**
     * Offscreen renderer built on the render component; updateLayout gives its root panel a
     * separate layout without the axes and the tool layer, and getScreenshotGenerator hands it
     * out.
     */
    private final RenderFile d_renderFile;

    /**
     * Binds the render component to d_mainScene; layout choice, picking and CursorTools read the
     * current camera through this view.
     */
    private final View d_mainView;

    /**
     * Origin marker; updateGridSnapperDisplay adds it to d_originScene only for an ortho camera
     * with Show Origin checked.
     */
    private final OriginDisp d_origin = new OriginDisp();

    /**
     * Color scheme; the constructor registers this view as a listener, and colorChanged reapplies
     * the colors on each change.
     */
    private final MerlinColors d_colors;
    /**
     * Display settings such as room coloring and stair/door draw options; update(Events) feeds it
     * each event batch and savePreferences stores its ColorBy preference id.
     */
    private MerlinDispProps d_dispProps;

    /**
     * Toggles that edit the current draw mode's render options; updateDrawProps re-syncs their
     * selected state after a mode change, and the wireframe listener disables them while wireframe
     * is selected.
     */
    private final BooleanAction d_showTexturesAction;
    private final BooleanAction d_showOutlinesAction;
    private final BooleanAction d_useSmoothLightingAction;

    /**
     * Visibility of cursor guides and of the system pointer for CursorTools; updateCurrentTool
     * applies them and savePreferences stores them.
     */
    private final BooleanAction d_showGuidesAction;
    private final BooleanAction d_showPointerAction;

    /**
     * Mutually exclusive shading choices; each writes its own fixed wireframe flag into the
     * current draw mode only when it becomes selected.
     */
    private final BooleanAction d_wireframeAction;
    private final BooleanAction d_solidAction;

    /*
     * Mutable state === view/display state
     */

    /**
     * Shows/hides navigation geometry
     */
    private final FilterAction<IEgressComp> d_showNavGeomVisAction;

    /**
     * Toggles the navigation-mesh triangle display, which DisplayVisToggleAction hides as soon as
     * it is constructed.
     */
    private final BooleanAction d_showNavMeshTrisAction;

    /**
     * Its predicate is a DescendentFilter rooted at data.sceneGeom, whereas the other
     * FilterActions register Filters.alwaysFalse().
     */
    private final FilterAction<ImportedGeom> d_showGeomAction;

    /**
     * Each FilterAction registers its predicate with data.displayFilter for its type while
     * unchecked and removes it while checked; reset() recomputes the checked state from the
     * registry.
     */
    private final FilterAction<EgressAgent> d_showAgentsAction;

    private final FilterAction<IBehaviorAction> d_showBehaviorsAction;

    private final FilterAction<OccSourceObj> d_showOccSourcesAction;

    private final FilterAction<MeasurementRegionObj> d_showMeasurementRegionsAction;

    private final FilterAction<ICameraObj> d_showCamerasAction;

    /**
     * One action per MerlinDispProps.ColorBy constant, added in enum order, so updateColorBy can
     * pick the action by ordinal().
     */
    private final List<ColorByAction> d_colorByActions;

    /**
     * One action per MerlinDispProps.ColorAgentsBy constant; a selected action passes its prefId
     * to AgentRenderer.setAgentColorBy.
     */
    private final List<BooleanAction> d_colorAgentsByActions;

    /**
     * Occupant shape choices; a selected action passes its integer to AgentRenderer.setAgentType,
     * and of these five only the cylinder action starts selected.
     */
    private final BooleanAction d_etMD5GenericAction;
    private final BooleanAction d_etMD5CasualAction;
    private final BooleanAction d_etMD5SimpleDisksAction;
    private final BooleanAction d_etMD5SimpleSpheresAction;
    private final BooleanAction d_etMD5SimpleCylAction;

    /**
     * Both toggles rebuild the grid and origin displays and the snap locator through
     * updateGridSnapperDisplay, which shows either of them only under an ortho camera.
     */
    private final BooleanAction d_showSnapGridAction;
    private final BooleanAction d_showOriginAction;

    /**
     * Sets its option bit in the stair draw options of d_dispProps and refreshes the corridor
     * display managers.
     */
    private final BooleanAction d_showStairDirArrowAction;

    /**
     * Sets its option bit in the door draw options and refreshes both the corridor and the
     * connector display managers.
     */
    private final BooleanAction d_showOnewayAction;

    /*
     * Mutable state === toolbars and menu
     */

    private final JToolBar d_viewOptionsToolbar;
    /**
     * Toolbars grouped by createMainPanel; updateNavToolbar refills d_navToolbar on every camera
     * change because its buttons differ between 2D and 3D.
     */
    private final JToolBar d_viewToolbar;
    private final JToolBar d_navToolbar;
    private final JToolBar d_creationToolbar;
    private final JToolBar d_editToolbar;
    private final JToolBar d_utilityToolbar;

    /**
     * Message area installed in d_statusBar; getStatusMessage hands it out.
     */
    private final guiStatusMessage d_statusMessage;
    /**
     * Status bar; startAnimation adds four panes to it when time controls are requested, and
     * stopAnimation removes them.
     */
    private final guiStatusBar d_statusBar;

    /*
     * Mutable state === tools
     */

    private final SelectionFunc d_selFunc;
    /**
     * Registers the tools, their toolbar buttons and actions, and the current tool; the
     * constructor's change listener swaps property editors and display objects on each switch.
     */
    private final ToolManager d_tools;
    /**
     * The two selection tools share manipFunc and d_selFunc; where the 3D tool has orbitFunc the
     * 2D tool has dragFunc, so no slot of the 2D tool rotates the view.
     */
    private final CursorTool d_selectionTool3D;
    private final CursorTool d_selectionTool2D;
    /**
     * Temporary tool started by startChoosingPoints; its function is the PointPicker that reports
     * picked points to a listener.
     */
    private final CursorTool d_pointPickerTool;
    /**
     * Built from the functions of the orbit, zoom and drag tools, so create3DCompositeTool must
     * run after those three are constructed.
     */
    private final CursorTool d_compositeViewTool3d;
    private final CursorTool d_orbitTool;
    /**
     * Roam navigation; updateCurrentTool gives its RoamFunc the model bounds each time it becomes
     * current, and getResetDirs uses a level view while it is active.
     */
    private final CursorTool d_modGameRoamTool;

    private final CursorTool d_dragTool;
    private final CursorTool d_zoomTool;
    private final CursorTool d_zoomBoxTool;

    /**
     * Floor extraction, measuring and developer tools; the developer tool is registered without a
     * ToolPropsInfo and is on the toolbar only when MerlinApp.isDev() returns true.
     */
    private final FloorExtractionTool d_floorExtractTool;
    private final MeasureTool d_measureTool;
    private final DeveloperTool d_developerTool;

    /**
     * Rectangle tool fed by a MeasurementRegionBuilder rather than a room builder, and the tool
     * that places occupant sources.
     */
    private final NewRectTool<?> d_measurementRegionTool;
    private final OccSourceTool d_occSourceTool;

    /**
     * Manipulator manager over the display manager; d_manipListener, registered on it, draws
     * handles into d_handleScene.
     */
    private final ManipMgr d_manipMgr;
    private final ManipListener d_manipListener;
    /**
     * Picker for manipulation on the same pick root as d_snapper, but with occlusion filtering
     * turned off; d_snapper keeps its default setting and drives selection.
     */
    private final GeomPicker d_manipSnapper;
    private final GeomPicker d_snapper;
    /**
     * Shared editor panel: addModalTool registers each tool's editor, activation shows that
     * editor, and tools without a ToolPropsInfo show the selection editor instead.
     */
    private final PropPanel d_toolPropsPanel;

    /**
     * Drawing tools; setMainCamera disables the ones it lists whenever an ortho camera's view
     * direction lies parallel to the z = 0 plane.
     */
    private final NewPolyTool d_openSpacePolyTool;
    private final NewRectTool<?> d_openSpaceRectTool;
    private final NewWallSubTool d_wallTool;
    private final ThinWallTool d_thinWallTool;
    private final NewStairTool2Pt d_stairTool2Pt;
    private final NewStairTool1Pt d_stairTool1Pt;
    private final NewRampTool2Pt d_rampTool2Pt;
    private final NewRampTool1Pt d_rampTool1Pt;
    private final NewAgentTool d_newAgentTool;
    private final NewAgentRectTool d_newAgentRectTool;
    private final NewDoorTool d_newDoorTool;
    private final NewBlockageTool d_newBlockageTool;

    /**
     * Transform tools, enabled only while TransformAction.getValidObjs returns objects; see
     * updateTransformToolEnabled.
     */
    private final TranslateTool d_translateTool;
    private final RotateTool d_rotateTool;
    private final MirrorTool d_mirrorTool;

    /**
     * for snapping to grid in 2D mode
     */
    private final GridSnapper d_gridSnapper;
    /**
     * Draws the snap grid; its spacing follows d_gridSnapper through the observer added in the
     * constructor and is set again in updateGridSnapperDisplay.
     */
    private final GridSnapperDisp d_gridSnapperDisp;

    /**
     * Indexes into d_cameras and d_camResetDirs; ChangeViewListener stores one of them, and
     * findChangeViewAction maps a camera back to its toolbar action through them.
     */
    public static final int CAM_TOP = 0;
    public static final int CAM_FRONT = 1;
    public static final int CAM_LEFT = 2;
    public static final int CAM_PERSP = 3;
    /**
     * Predefined cameras from initPredefCameras; setMainCamera hands the chosen one directly to
     * d_mainScene and the axes, and a copy of it to every other scene.
     */
    private final Camera[] d_cameras = new Camera[4];
    /**
     * Reset direction pairs listed as (up, view); resetCameras passes them to Camera.reset in
     * reverse order, and getResetDirs ignores the perspective entry.
     */
    private final Pair<Vector3d, Vector3d>[] d_camResetDirs = new Pair[4];

    /*
     * Mutable state === cameras and draw modes
     */

    private DrawMode d_drawMode; // can be 2D or 3D draw mode
    /**
     * The 3D and 2D modes keep separate render options and last tools, so switching camera type
     * restores both; d_drawMode always refers to one of the two.
     */
    private final DrawMode d_drawMode3d;
    private final DrawMode d_drawMode2d;

    /**
     * Per-view-kind state: the tool to restore when the mode returns, and the render options that
     * updateDrawProps copies into the scenes and savePreferences stores.
     */
    private static class DrawMode {
        public Tool currentTool;
        public SceneRenderOptions props = new SceneRenderOptions();
    }

    /**
     * Creates and updates display objects for model data in the scenes given to it; update(Events)
     * forwards every event batch to it.
     */
    private final GlobalDisplayMgr d_dispMgr;

    /**
     * Navigation-mesh triangle display in d_mainScene; it receives each event batch and is toggled
     * by d_showNavMeshTrisAction.
     */
    private final NavMeshTriDispMgr d_navMeshTris;

    /**
     * Draws occupants inside d_mainScene; it reads the camera through a supplier, so it follows
     * whatever camera setMainCamera installs.
     */
    private final AgentRenderer d_agentRenderer;

    /*
     * Editor and toolbar state
     */

    private final SelectionEditorPanel d_selectionEditorPanel;

    /**
     * Anim session stuff
     */
    private Optional<TimeAnimInfo> d_animInfo = Optional.empty();

    // overall session, plus container for observers and animators
    private final MVAnimSession d_animSession = new MVAnimSession();

    /**
     * Holds the render component; startAnimation adds the time controls at its south edge, and
     * stopAnimation removes them.
     */
    private JPanel d_middlePanel;

    /**
     * Order matters: draw modes exist before the view actions that read them, tools before the
     * toolbars that show them, toolbars before the panel and menu, and event and color listeners
     * are attached after everything they touch.
     */
    public ModelView(MerlinData data, MerlinColors colors) {
        MerlinApp app = MerlinApp.getApp();

        // Moves renamed render preferences to their new keys before RenderPrefs reads the surface
        // properties on the next line.
        upgradePrefs();

        SurfaceProps sprops = RenderPrefs.getDefaultSurfaceProps(MerlinPrefs
                .instance());

        d_renderComp = new RenderComponent(sprops);
        d_renderFile = new RenderFile(d_renderComp);
        d_mainView = new View(d_renderComp, d_mainScene);

        d_data = data;
        d_colors = colors;
        d_dispProps = new MerlinDispProps(data);

        // The supplier defers reading the camera until rendering, since no camera has been set on
        // d_mainScene yet at this point.
        d_agentRenderer = new AgentRenderer(() -> d_mainScene.getCamera());
        d_mainScene.addRenderableObjects(d_agentRenderer);

        // Lighting, depth test and auto-clip are off for the handle and tool scenes; the tool
        // scene also skips outlines.
        d_handleScene.getDrawProps().setLightModel(
                ISceneRenderOptions.LightModel.DISABLED);
        d_handleScene.getDrawProps().setDepthTestEnabled(false);
        d_handleScene.getDrawProps().setAutoClip(false);

        d_toolScene.getDrawProps().setLightModel(
                ISceneRenderOptions.LightModel.DISABLED);
        d_toolScene.getDrawProps().setDrawOutlines(false);
        d_toolScene.getDrawProps().setDepthTestEnabled(false);
        d_toolScene.getDrawProps().setAutoClip(false);

        // Grid and origin are drawn without a depth test; initLayout2D clears the z-buffer after
        // them, so model scenes always draw on top.
        d_gridScene.getDrawProps().setDepthTestEnabled(false);
        d_gridScene.getDrawProps().setAutoClip(false);

        d_originScene.getDrawProps().setDepthTestEnabled(false);
        d_originScene.getDrawProps().setAutoClip(false);

        // The display manager gets every content scene, so it decides where each kind of model
        // object is drawn.
        d_dispMgr = new GlobalDisplayMgr(data, this, d_agentRenderer,
                d_importedGeomScene, d_bgimageScene, d_behaviorScene,
                d_elevatorScene, d_mainScene, d_cameraScene);

        d_navMeshTris = new NavMeshTriDispMgr(d_data, d_mainScene);

        // initialize draw modes
        d_drawMode3d = new DrawMode();
        d_drawMode3d.props = new SceneRenderOptions();
        d_drawMode3d.props.setAutoClip(false);
        // Each mode's wireframe, materials, outlines and lighting start from its own saved
        // preferences; a true smooth-lighting preference maps to LOCAL_CAMERA, false to
        // INFINITE_CAMERA, and savePreferences reverses the mapping.
        d_drawMode3d.props.setDrawWireframe(app.getPrefs().getBoolean(
                MerlinPrefs.DrawWireframeProp3d));
        d_drawMode3d.props.setShowMaterials(app.getPrefs().getBoolean(
                MerlinPrefs.ShowTexturesProp3d));
        d_drawMode3d.props.setDrawOutlines(app.getPrefs().getBoolean(
                MerlinPrefs.ShowOutlinesProp3d));
        d_drawMode3d.props.setLightModel(app.getPrefs().getBoolean(
                MerlinPrefs.UseSmoothLightingProp3d) ? ISceneRenderOptions.LightModel.LOCAL_CAMERA
                : ISceneRenderOptions.LightModel.INFINITE_CAMERA);
        d_drawMode2d = new DrawMode();
        d_drawMode2d.props = new SceneRenderOptions();
        d_drawMode2d.props.setAutoClip(false);
        d_drawMode2d.props.setDrawWireframe(app.getPrefs().getBoolean(
                MerlinPrefs.DrawWireframeProp2d));
        d_drawMode2d.props.setShowMaterials(app.getPrefs().getBoolean(
                MerlinPrefs.ShowTexturesProp2d));
        d_drawMode2d.props.setDrawOutlines(app.getPrefs().getBoolean(
                MerlinPrefs.ShowOutlinesProp2d));
        d_drawMode2d.props.setLightModel(app.getPrefs().getBoolean(
                MerlinPrefs.UseSmoothLightingProp2d) ? ISceneRenderOptions.LightModel.LOCAL_CAMERA
                : ISceneRenderOptions.LightModel.INFINITE_CAMERA);
        // Start in 3D; the view actions created next take their initial selected state from this
        // mode's options.
        d_drawMode = d_drawMode3d;

        // create the common "view options"
        d_showTexturesAction = new ShowTexturesAction(
                d_drawMode.props.showMaterials());
        // Initial states are read from d_drawMode, which is the 3D mode here; updateDrawProps
        // re-syncs them later for whichever mode is current.
        d_showOutlinesAction = new ShowOutlinesAction(
                d_drawMode.props.drawOutlines());
        d_useSmoothLightingAction = new UseSmoothLightingAction(
                d_drawMode.props.getLightModel() == ISceneRenderOptions.LightModel.LOCAL_CAMERA);

        // Initial values come straight from the saved guide and pointer preferences; selecting
        // either one re-runs updateCurrentTool.
        d_showGuidesAction = new ToolUpdateBoolAction(
                Intl.intl("Show Cursor Guides"), app.getPrefs().getBoolean(
                        MerlinPrefs.ShowGuidesProp));
        d_showPointerAction = new ToolUpdateBoolAction(
                Intl.intl("Show System Mouse"), app.getPrefs().getBoolean(
                        MerlinPrefs.ShowSystemMouseProp));

        // Every FilterAction starts checked, so nothing is filtered until the user unchecks one or
        // reset() reads the registry.
        d_showNavGeomVisAction = new FilterAction<IEgressComp>(
                Intl.intl("Show Navigation Geometry"),
                merlin.gui.guiUtil.loadMerlinIcon("mesh16.png"),
                true,
                IEgressComp.class,
                Filters.alwaysFalse());
        // Same pattern as the others, but the predicate depends on the hierarchy below
        // data.sceneGeom.
        d_showGeomAction = new FilterAction<ImportedGeom>(
                Intl.intl("Show Imported Geometry"),
                merlin.gui.guiUtil.loadMerlinIcon("composite16.png"), true,
                ImportedGeom.class, new DescendentFilter<ImportedGeom>(data,
                        data.sceneGeom));
        d_showAgentsAction = new FilterAction<EgressAgent>(
                Intl.intl("Show Occupants"),
                merlin.gui.guiUtil.loadMerlinIcon("occ_group16.png"), true,
                EgressAgent.class, Filters.alwaysFalse());
        d_showBehaviorsAction = new FilterAction<IBehaviorAction>(
                Intl.intl("Show Behaviors"),
                merlin.gui.guiUtil.loadMerlinIcon("script16.png"), true,
                IBehaviorAction.class, Filters.alwaysFalse());
        d_showOccSourcesAction = new FilterAction<OccSourceObj>(
                Intl.intl("Show Occupant Sources"),
                merlin.gui.guiUtil.loadMerlinIcon("occ_source_group16.png"),
                true, OccSourceObj.class, Filters.alwaysFalse());
        d_showMeasurementRegionsAction = new FilterAction<MeasurementRegionObj>(
                Intl.intl("Show Measurement Regions"),
                merlin.gui.guiUtil.loadMerlinIcon("measure-area16.png"), true,
                MeasurementRegionObj.class, Filters.alwaysFalse());
        d_showCamerasAction = new FilterAction<ICameraObj>(
                Intl.intl("Show View Objects"),
                merlin.gui.guiUtil.loadMerlinIcon("cameras16.png"), true,
                ICameraObj.class, Filters.alwaysFalse());

        // Constructed after d_navMeshTris because its constructor hides that display.
        d_showNavMeshTrisAction = new DisplayVisToggleAction();

        // shading options
        d_wireframeAction = new UseWireframeAction(Intl.intl("Wireframe"),
                Intl.intl("Use Wireframe Rendering for Imported Geometry"),
                d_drawMode.props.drawWireframe(),
                "merlin/icons/wireframe.png", true);
        // The solid action starts selected exactly when the wireframe action does not.
        d_solidAction = new UseWireframeAction(Intl.intl("Solid"),
                Intl.intl("Use Solid Rendering for Imported Geometry"),
                !d_drawMode.props.drawWireframe(), "merlin/icons/solid.png",
                false);
        // Shared by both shading actions: the outline, lighting and material toggles are disabled
        // while wireframe is selected and enabled again when solid is.
        PropertyChangeListener wireframeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Changes to other properties, such as enabled or name, are ignored.
                if (!evt.getPropertyName().equals(
                        Action.SELECTED_KEY)) {
                    return;
                }
                // Reads the wireframe action even when the event came from the solid action, since
                // the two are exclusive.
                boolean wireframe = d_wireframeAction.isSelected();
                d_showOutlinesAction.setEnabled(!wireframe);
                d_useSmoothLightingAction.setEnabled(!wireframe);
                d_showTexturesAction.setEnabled(!wireframe);
            }
        };

        d_wireframeAction.addPropertyChangeListener(wireframeListener);
        d_solidAction.addPropertyChangeListener(wireframeListener);

        // Added in enum order so that index equals ColorBy.ordinal().
        d_colorByActions = new ArrayList<ColorByAction>();
        for (MerlinDispProps.ColorBy cb : MerlinDispProps.ColorBy.values()) {
            d_colorByActions.add(new ColorByAction(cb));
        }

        // The integer is passed unchanged to AgentRenderer.setAgentType when the action is
        // selected.
        d_etMD5GenericAction = new SetEntityTypeAction(
                Intl.intl("Show as Generic"), false, 0);
        d_etMD5CasualAction = new SetEntityTypeAction(
                Intl.intl("Show as People"), false, 1);
        d_etMD5SimpleDisksAction = new SetEntityTypeAction(
                Intl.intl("Show as Disks"), false,
                2);
        d_etMD5SimpleSpheresAction = new SetEntityTypeAction(
                Intl.intl("Show as Spheres"), false,
                3);
        d_etMD5SimpleCylAction = new SetEntityTypeAction(
                Intl.intl("Show as Cylinders"), true,
                4);

        // Each entry uses the enum's desc as its label and its prefId as the value given to the
        // renderer; every entry starts with true as its initial value.
        d_colorAgentsByActions = new ArrayList<BooleanAction>();
        for (MerlinDispProps.ColorAgentsBy cb : MerlinDispProps.ColorAgentsBy
                .values()) {
            d_colorAgentsByActions.add(new SetColorOccsByAction(cb.desc, true,
                    cb.prefId));
        }

        // Both start checked; they take effect only once updateGridSnapperDisplay sees an ortho
        // camera.
        d_showSnapGridAction = new UpdateSnapGridAction(
                Intl.intl("Show Snap Grid"), true);
        d_showOriginAction = new UpdateSnapGridAction(Intl.intl("Show Origin"),
                true);

        // The integer is the option value handed to MerlinDispProps.setStairDrawOptions; the door
        // action below works the same way with setDoorDrawOptions.
        d_showStairDirArrowAction = new CorrDrawOptionsAction(
                Intl.intl("Show Stair/Ramp Direction"),
                2, true);
        d_showOnewayAction = new DoorDrawOptionsAction(
                Intl.intl("Show One-way Door Direction"),
                1, true);

        // Created before the tools so the status message can be installed in it right away.
        d_statusBar = new guiStatusBar();

        // set up the status message
        d_statusMessage = new guiStatusMessage();
        d_statusBar.setStatusMessage(d_statusMessage);

        // create property panel
        d_toolPropsPanel = new PropPanel();

        // Wraps the render component; handed as an IResponder to the room and thick-wall builders.
        guiResponder responder = new guiResponder(d_renderComp);

        // set up the tools
        MerlinPickRoot pickRoot = new MerlinPickRoot(d_data, this, d_agentRenderer);

        // Both pickers search the same pick root through the main view; only the manipulation
        // picker ignores occlusion.
        d_snapper = new GeomPicker(pickRoot, d_mainView);
        d_manipSnapper = new GeomPicker(pickRoot, d_mainView);
        d_manipSnapper.setOcclusionFilteringEnabled(false);

        // The tool manager listens on the render component, so the tools registered below receive
        // its input events.
        d_tools = new ToolManager(d_renderComp);

        // tool for measurement
        d_measureTool = new MeasureTool(this);
        // Converts the measured length to the application's current length unit before formatting
        // it into the result dialog.
        d_measureTool
                .setListener(new MeasureTool.IMeasureListener() {
                    public void measurementMade(UnitDouble length) {
                        length = length.convert(app.getUnitSystem().getLength());
                        String msg = String.format(
                                Intl.intl("Total measurement = %s"),
                                Global.format(length));
                        JOptionPane.showMessageDialog(app.getMainFrame(), msg,
                                Intl.intl("Measurement Result"),
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                });
        // Registered with a ToolPropsInfo whose display is the measure tool's own, so that display
        // is added to d_mainScene while the tool is active and the selection is cleared on
        // activation.
        addModalTool(d_measureTool, ToolNames.MEASURE,
                Intl.intl("Take a measurement"),
                merlin.gui.guiUtil.loadMerlinIcon("ruler16.png"),
                new ToolPropsInfo(d_measureTool, null, d_measureTool
                        .getDisplay()));

        d_developerTool = new DeveloperTool(this, d_data);
        // Registered with plain addTool and no ToolPropsInfo, so activating it shows the selection
        // editor.
        d_tools.addTool(d_developerTool, "Dev", "Dev", null);

        // tool for adding thin walls
        d_thinWallTool = new ThinWallTool(this, d_data);
        // No editor and no display; activation only clears the selection through the default
        // ToolPropsInfo constructor.
        addModalTool(d_thinWallTool, ToolNames.ADD_THIN_WALL,
                Intl.intl("Add a Thin Wall"),
                merlin.gui.guiUtil.loadMerlinIcon("asplit16.png"),
                new ToolPropsInfo(d_thinWallTool, null, null));

        // Registered like the thin-wall tool; createCreationToolbar gives it a button only when
        // MerlinApp.isFP() returns true.
        d_newBlockageTool = new NewBlockageTool(this, d_data);
        addModalTool(d_newBlockageTool, ToolNames.ADD_BLOCKAGE,
                Intl.intl("Add a Blockage"),
                merlin.gui.guiUtil.loadMerlinIcon("blockage.png"),
                new ToolPropsInfo(d_newBlockageTool, null, null));

        // tools for object manipulations
        d_manipMgr = new ManipMgr(d_dispMgr);
        // The manip listener draws handles in d_handleScene and is registered on the manager so it
        // hears manipulation events.
        d_manipListener = new ManipListener(d_data, this, d_manipMgr, d_handleScene);
        d_manipMgr.addListener(d_manipListener);

        // set up the general selection
        OrbitFunc orbitFunc = new OrbitFunc();
        DragFunc dragFunc = new DragFunc();
        // The manipulation function picks through d_manipSnapper, which ignores occlusion.
        ManipFunc manipFunc = new ManipFunc(this, d_manipMgr, d_manipSnapper, 10.0,
                UnitSystem.getType(0, true));
        // The selection function uses the occlusion-filtering picker, both for its own picks and
        // in its Merlin3DSelector.
        d_selFunc = new SelectionFunc(
                d_snapper,
                new Merlin3DSelector(
                        d_snapper));

        // Shared manipulation and selection functions come first; the 3D variant adds orbit and
        // then drag.
        MultiFunc generalSelFunc3d = new MultiFunc(manipFunc, d_selFunc,
                orbitFunc, dragFunc);
        // Registered through plain addTool, so it has no ToolPropsInfo and activating it shows the
        // selection editor.
        d_selectionTool3D = new CursorTool(this, generalSelFunc3d);
        d_tools.addTool(d_selectionTool3D, ToolNames.SELECT,
                Intl.intl("Select/Edit Objects"),
                guiUtil.loadTeciIcon("pointer16.gif"));
        // dragFunc fills both remaining slots, so in 2D views those inputs pan instead of
        // orbiting.
        MultiFunc generalSelFunc2d = new MultiFunc(manipFunc, d_selFunc,
                dragFunc, dragFunc);
        d_selectionTool2D = new CursorTool(this, generalSelFunc2d);
        // Registered under the same ToolNames.SELECT name as the 3D tool; setMainCamera makes one
        // or the other current through the draw mode.
        d_tools.addTool(d_selectionTool2D, ToolNames.SELECT,
                Intl.intl("Select/Edit Objects"),
                guiUtil.loadTeciIcon("pointer16.gif"));

        // The picker gets its listener later, in startChoosingPoints.
        PointPicker pointPickFunc = new PointPicker(d_data, d_renderComp);
        d_pointPickerTool = new CursorTool(this, pointPickFunc);
        // Modal with no editor or display; as with the other default ToolPropsInfo constructors,
        // activation clears the selection.
        addModalTool(d_pointPickerTool, Intl.intl("Select Point"),
                Intl.intl("Select Point"),
                merlin.gui.guiUtil.loadTeciIcon("pointer16.gif"),
                new ToolPropsInfo(d_pointPickerTool, null, null));

        // the rest of the general selection
        d_orbitTool = new CursorTool(this, orbitFunc);
        d_tools.addTool(d_orbitTool, Intl.intl("Rotate"),
                Intl.intl("Rotate View"), OrbitFunc.ICON);
        // Roam shares d_selFunc, so objects can still be selected while roaming.
        d_modGameRoamTool = new CursorTool(this, new RoamFunc(d_selFunc));
        d_tools.addTool(d_modGameRoamTool, ToolNames.ROAM,
                Intl.intl("Roam"), RoamFunc.ICON);
        d_dragTool = new CursorTool(this, dragFunc);
        d_tools.addTool(d_dragTool, ToolNames.PAN, Intl.intl("Pan View"),
                DragFunc.ICON);
        ZoomFunc zoomFunc = new ZoomFunc();
        d_zoomTool = new CursorTool(this, zoomFunc);
        d_tools.addTool(d_zoomTool, ToolNames.ZOOM, Intl.intl("Zoom"),
                ZoomFunc.ICON);
        ZoomBoxFunc zoomBoxFunc = new ZoomBoxFunc();
        d_zoomBoxTool = new CursorTool(this, zoomBoxFunc);
        d_tools.addTool(d_zoomBoxTool, ToolNames.ZOOM_BOX,
                Intl.intl("Zoom Box"), ZoomBoxFunc.ICON);
        // Built last among the navigation tools because it reuses their functions.
        d_compositeViewTool3d = new CursorTool(this, create3DCompositeTool());
        d_tools.addTool(d_compositeViewTool3d, ToolNames.ORBIT,
                Intl.intl("3D Orbit Navigation"), OrbitFunc.ICON);

        // One display instance is shared by the room, thick-wall, measurement-region and
        // occupant-source tools; at most one of them is active at a time.
        PlanarGeomBuilderDisplay d_planarGeomBuilderDisp = new PlanarGeomBuilderDisplay(
                this);

        /*
         * Behaviors
         */

        GotoWaypointTool gotoWaypointTool = addBehaviorTool(
                Intl.intl("Goto Waypoint..."),
                Intl.intl("Occupants will go to a location in a room."),
                "flag16.png", new GotoActionBuilder(d_data,
                        GotoActionBuilder.Type.WAYPOINT),
                new NewGotoWaypointPnl(), new GotoWaypointTool(this),
                new GotoBuilderDisplay(this));

        // addBehaviorTool gives every behavior tool a MerlinToolPropsInfo on d_behaviorScene that
        // keeps the selection on activation; among these tools only the waypoint tool supplies a
        // props display.
        GotoElevatorsTool gotoElevatorsTool = addBehaviorTool(
                Intl.intl("Goto Elevators..."),
                Intl.intl("Occupants will use an elevator."),
                "elevator16.png", new GotoActionBuilder(d_data,
                        GotoActionBuilder.Type.ELEVATORS),
                new NewGotoElevatorsPnl(), new GotoElevatorsTool(this));

        // Accepts every room through Predicates.alwaysTrue, given to both the builder and the
        // tool.
        GotoRoomsTool gotoRoomsTool = addBehaviorTool(
                Intl.intl("Goto Rooms..."),
                Intl.intl("Occupants will go to a room."), "openRect16.png",
                new GotoActionBuilder(d_data, GotoActionBuilder.Type.ROOMS, 
                        Predicates.alwaysTrue()),
                new NewGotoRoomsPnl(), new GotoRoomsTool(this, Predicates.alwaysTrue()));

        // Same builder type and panel as Goto Rooms, but both the builder and the tool restrict
        // the rooms with RefugeFilter.INSTANCE.
        GotoRoomsTool gotoRefugeRoomsTool = addBehaviorTool(
                Intl.intl("Goto Refuge Rooms..."),
                Intl.intl("Occupants will go to a refuge room and wait until all others leave."), "refugeRoom16.png",
                new GotoActionBuilder(d_data, GotoActionBuilder.Type.ROOMS, RefugeFilter.INSTANCE),
                new NewGotoRoomsPnl(), new GotoRoomsTool(this, RefugeFilter.INSTANCE));
        
        // Together with refuge rooms, this is one of the two tools that the selection editor
        // receives as terminal.
        GotoExitsTool gotoExitsTool = addBehaviorTool(
                Intl.intl("Goto Exits..."),
                Intl.intl("Occupants will leave the simulation through an exit."),
                "exit16.png", new GotoActionBuilder(d_data,
                        GotoActionBuilder.Type.EXITS), new NewGotoExitsPnl(),
                new GotoExitsTool(this));

        BehaviorActionTool<WaitActionBuilder> waitActionTool = addBehaviorTool(
                Intl.intl("Wait..."),
                Intl.intl("Occupants will wait for an amount of time."),
                "clock16.png", new WaitActionBuilder(d_data),
                new NewWaitActionPnl(), new BehaviorActionTool<WaitActionBuilder>(
                        this));

        BehaviorActionTool<WaitUntilActionBuilder> waitUntilTool = addBehaviorTool(
                Intl.intl("Wait Until..."),
                Intl.intl("Occupants will wait until a specified time."),
                "clock16.png", new WaitUntilActionBuilder(d_data),
                new NewWaitUntilPnl(), new BehaviorActionTool<WaitUntilActionBuilder>(
                        this));

        BehaviorActionTool<AssistedEvacActionBuilder> waitAssistTool = addBehaviorTool(
                Intl.intl("Wait For Assistance..."),
                Intl
                        .intl("Occupants will wait until others start assisting them."),
                "waitForAssistance16.png", new AssistedEvacActionBuilder(data,
                        AssistedEvacActionBuilder.Type.WAIT_FOR_ASSISTANCE),
                new NewWaitForAssistancePnl(),
                new BehaviorActionTool<AssistedEvacActionBuilder>(this));

        BehaviorActionTool<AssistedEvacActionBuilder> assistTool = addBehaviorTool(
                Intl.intl("Assist Occupants..."),
                Intl.intl("Occupants will assist others."),
                "assist16.png", new AssistedEvacActionBuilder(data,
                        AssistedEvacActionBuilder.Type.ASSIST),
                new NewAssistOccupantsPnl(),
                new BehaviorActionTool<AssistedEvacActionBuilder>(this));

        BehaviorActionTool<AssistedEvacActionBuilder> detachAssistantsTool = addBehaviorTool(
                Intl.intl("Detach from Assistants..."),
                Intl.intl("Occupants being assisted will detach from those assisting them."),
                "detach16.png", new AssistedEvacActionBuilder(data,
                        AssistedEvacActionBuilder.Type.DETACH_ASSISTANTS),
                new NewDetachAssistantsPnl(),
                new BehaviorActionTool<AssistedEvacActionBuilder>(this));

        // Change Behavior
        NewChangeBehaviorPnl changeBehaviorPnl = new NewChangeBehaviorPnl(data);
        // The same panel instance is handed to the builder and used as the tool's editor, so the
        // builder can read choices made in that panel.
        BehaviorActionTool<ChangeBehaviorActionBuilder> changeBehaviorTool = addBehaviorTool(
                Intl.intl("Change Behavior..."),
                Intl.intl("Occupants will change their behavior."),
                "script16.png",
                new ChangeBehaviorActionBuilder(data, changeBehaviorPnl),
                changeBehaviorPnl,
                new BehaviorActionTool<ChangeBehaviorActionBuilder>(this));

        // Change Profile
        NewChangeProfilePnl changeProfilePnl = new NewChangeProfilePnl(data);
        BehaviorActionTool<ChangeProfileActionBuilder> changeProfileTool = null;
        // Built like the change-behavior tool: the profile panel is shared by the builder and the
        // editor slot.
        changeProfileTool = addBehaviorTool(
                Intl.intl("Change Profile..."),
                Intl.intl("Occupants will change their profile."),
                "occ_profile16.png", new ChangeProfileActionBuilder(data,
                        changeProfilePnl), changeProfilePnl,
                new BehaviorActionTool<ChangeProfileActionBuilder>(this));

        // Wraps a behavior tool's ToolAction for the selection editor and sets
        // PROP_BEHAVIOR_ACTION_TERMINAL on it; only the refuge-room and exit wrappers get true.
        BiFunction<BehaviorActionTool<?>, Boolean, guiAction> baction = (btool, terminal) -> {
            guiAction a = new SelPanelToolAction(d_tools.getToolAction(btool));
            a.set(SelectionEditorPanel.PROP_BEHAVIOR_ACTION_TERMINAL, terminal);
            return a;
        };
        // The selection editor gets one wrapped action per behavior tool, so pressing one of its
        // buttons toggles the same ToolAction as the toolbar.
        d_selectionEditorPanel = new SelectionEditorPanel(d_data,
                baction.apply(gotoWaypointTool, false),
                baction.apply(gotoRoomsTool, false),
                baction.apply(gotoElevatorsTool, false),
                baction.apply(waitActionTool, false),
                baction.apply(waitUntilTool, false),
                baction.apply(changeBehaviorTool, false),
                baction.apply(changeProfileTool, false),
                baction.apply(assistTool, false),
                baction.apply(waitAssistTool, false),
                baction.apply(detachAssistantsTool, false),
                baction.apply(gotoRefugeRoomsTool, true), baction.apply(gotoExitsTool, true));
        // Added to the shared panel so the tool-change listener can switch to it for tools without
        // a ToolPropsInfo.
        d_toolPropsPanel.addEditor(d_selectionEditorPanel);

        /*
         * Misc Tools
         */

        // set up transform tools
        WorkingPlane workingPlane = new WorkingPlane(d_data);

        // The manip serves as the transform tool's props; updateTransformToolEnabled casts the
        // current transform tool's props to ATransformManip to give it the selection.
        TranslateManip transManip = new TranslateManip();
        d_translateTool = new TranslateTool(this);
        TranslatePanel transPnl = new TranslatePanel(d_data);
        // Transform tool displays stay in the tool scene permanently; they are not added on
        // activation.
        d_toolScene.addObjects(new IDisplayable[] { d_translateTool
                .getDisplay() });
        // The last argument false keeps the selection on activation, since the transform tools act
        // on the selected objects.
        addModalTool(d_translateTool, ToolNames.MOVE,
                Intl.intl("Copy/Move Objects"), merlin.gui.guiUtil
                        .loadMerlinIcon("moveObj16.gif"),
                new MerlinToolPropsInfo(d_toolScene, d_translateTool, transPnl,
                        /* props = */null, transManip, false));

        RotateManip rotManip = new RotateManip();
        d_rotateTool = new RotateTool(this);
        RotatePanel rotPnl = new RotatePanel(d_data);
        d_toolScene.addObjects(new IDisplayable[] { d_rotateTool.getDisplay() });
        addModalTool(d_rotateTool, ToolNames.ROTATE,
                Intl.intl("Rotate Objects"), merlin.gui.guiUtil
                        .loadMerlinIcon("rotateObj16.gif"),
                new MerlinToolPropsInfo(d_toolScene, d_rotateTool, rotPnl,
                        /* props = */null, rotManip, false));

        MirrorManip mirrorManip = new MirrorManip();
        d_mirrorTool = new MirrorTool(this);
        MirrorPanel mirrorPnl = new MirrorPanel(d_data);
        d_toolScene.addObjects(new IDisplayable[] { d_mirrorTool.getDisplay() });
        addModalTool(d_mirrorTool, ToolNames.MIRROR,
                Intl.intl("Mirror Objects"), merlin.gui.guiUtil
                        .loadMerlinIcon("mirror16.png"),
                new MerlinToolPropsInfo(d_toolScene, d_mirrorTool, mirrorPnl,
                        /* props = */null, mirrorManip, false));

        // tool for adding open space polys
        PolyBuilder geomPolyAdder = new PolyBuilder(d_data, workingPlane,
                new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD,
                        (IResponder) responder));
        // The integer is passed unchanged to the panel's constructor.
        NewPolyPanel geomPolyPanel = new NewPolyPanel(d_data,
                9);
        // Poly and rect room tools use GeomToolPropsInfo with the shared planar builder display on
        // d_mainScene.
        d_openSpacePolyTool = new NewPolyTool(this);
        addModalTool(d_openSpacePolyTool, ToolNames.NEW_POLY_ROOM,
                Intl.intl("Add a Polygonal Room"), merlin.gui.guiUtil
                        .loadMerlinIcon("openpoly16.png"),
                new GeomToolPropsInfo(d_openSpacePolyTool, geomPolyPanel,
                        d_planarGeomBuilderDisp, geomPolyAdder));

        // tool for adding open space rects
        RectBuilder geomRectAdder = new RectBuilder(d_data, workingPlane,
                new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD,
                        (IResponder) responder));
        NewRectPanel geomRectPanel = new NewRectPanel(d_data);
        d_openSpaceRectTool = new NewRectTool<>(this);
        addModalTool(d_openSpaceRectTool, ToolNames.NEW_RECT_ROOM,
                Intl.intl("Add a Rectangular Room"), merlin.gui.guiUtil
                        .loadMerlinIcon("openrect16.png"),
                new GeomToolPropsInfo(d_openSpaceRectTool, geomRectPanel,
                        d_planarGeomBuilderDisp, geomRectAdder));

        // tool for adding measurement regions
        MeasurementRegionBuilder vdBuilder = new MeasurementRegionBuilder();
        // The rectangle tool for measurement regions reuses RectBuilder but feeds a
        // MeasurementRegionBuilder instead of a RoomGeomBuilder.
        RectBuilder rectBuilder = new RectBuilder(d_data, workingPlane,
                vdBuilder);
        NewRectPanel rectPanel = new NewRectPanel(d_data);
        d_measurementRegionTool = new NewRectTool<RectBuilder>(
                this);
        addModalTool(d_measurementRegionTool, ToolNames.DRAW_MEASURE_REGION,
                Intl.intl("Add a Measurement Region"), merlin.gui.guiUtil
                        .loadMerlinIcon("measure-area16.png"),
                new GeomToolPropsInfo(
                        d_measurementRegionTool, rectPanel,
                        d_planarGeomBuilderDisp, rectBuilder));

        OccSourceBuilder osBuilder = new OccSourceBuilder();
        // The occupant-source props wrap the builder together with the shared working plane.
        OccSourceProps occSourceProps = new OccSourceProps(d_data,
                workingPlane, osBuilder);
        NewOccSourcePanel occSourcePanel = new NewOccSourcePanel(data);
        d_occSourceTool = new OccSourceTool(this);
        addModalTool(d_occSourceTool, ToolNames.DRAW_OCCUPANT_SOURCE,
                Intl.intl("Add an Occupant Source"), merlin.gui.guiUtil
                        .loadMerlinIcon("occ_source_group16.png"),
                new MerlinToolPropsInfo(d_occSourceTool, occSourcePanel,
                        d_planarGeomBuilderDisp, occSourceProps));

        // tool for adding thick walls
        WallSubBuilder d_wallBuilder = new WallSubBuilder(d_data,
                (IResponder) responder, workingPlane);
        NewWallPanel d_wallPanel = new NewWallPanel(d_data);
        d_wallTool = new NewWallSubTool(this);
        addModalTool(d_wallTool, ToolNames.ADD_THICK_WALL,
                Intl.intl("Add a Thick Wall"),
                merlin.gui.guiUtil.loadMerlinIcon("block16.gif"),
                new GeomToolPropsInfo(d_wallTool, d_wallPanel,
                        d_planarGeomBuilderDisp, d_wallBuilder));

        // tool for adding stairs between two edges
        d_stairTool2Pt = new NewStairTool2Pt(this);
        // Each stair or ramp tool's builder and panel are given the same CorridorBuilder mode; no
        // props display is passed, so activation adds no display objects.
        StairBuilder tpBuilder = new StairBuilder(d_data,
                CorridorBuilder.Mode.TWO_POINT);
        NewStairPanel stair2pPanel = new NewStairPanel(
                CorridorBuilder.Mode.TWO_POINT);
        addModalTool(d_stairTool2Pt, ToolNames.NEW_TWO_CLICK_STAIR,
                Intl.intl("Create stairs between two edges by choosing a point on each"),
                merlin.gui.guiUtil.loadMerlinIcon("astairs216.png"),
                new MerlinToolPropsInfo(d_stairTool2Pt, stair2pPanel, null,
                        tpBuilder));

        // tool for adding stairs from one edge
        d_stairTool1Pt = new NewStairTool1Pt(this);
        StairBuilder opBuilder = new StairBuilder(d_data,
                CorridorBuilder.Mode.ONE_POINT);
        NewStairPanel stairPanel = new NewStairPanel(
                CorridorBuilder.Mode.ONE_POINT);
        addModalTool(d_stairTool1Pt, ToolNames.NEW_ONE_CLICK_STAIR,
                Intl.intl("Create stairs by choosing one point on an edge"),
                merlin.gui.guiUtil.loadMerlinIcon("astairs116.png"),
                new MerlinToolPropsInfo(d_stairTool1Pt, stairPanel, null,
                        opBuilder));

        // tool for adding ramp between two edges
        d_rampTool2Pt = new NewRampTool2Pt(this);
        RampBuilder r2Builder = new RampBuilder(d_data,
                CorridorBuilder.Mode.TWO_POINT);
        NewRampPanel ramp2pPanel = new NewRampPanel(
                CorridorBuilder.Mode.TWO_POINT);
        addModalTool(d_rampTool2Pt, ToolNames.NEW_TWO_CLICK_RAMP,
                Intl.intl("Create ramp between two edges by choosing a point on each"),
                merlin.gui.guiUtil.loadMerlinIcon("aramp216.png"),
                new MerlinToolPropsInfo(d_rampTool2Pt, ramp2pPanel, null,
                        r2Builder));

        // tool for adding ramp from one edge
        d_rampTool1Pt = new NewRampTool1Pt(this);
        RampBuilder r1Builder = new RampBuilder(d_data,
                CorridorBuilder.Mode.ONE_POINT);
        NewRampPanel rampPanel = new NewRampPanel(
                CorridorBuilder.Mode.ONE_POINT);
        addModalTool(d_rampTool1Pt, ToolNames.NEW_ONE_CLICK_RAMP,
                Intl.intl("Create a ramp by choosing one point on an edge"),
                merlin.gui.guiUtil.loadMerlinIcon("aramp116.png"),
                new MerlinToolPropsInfo(d_rampTool1Pt, rampPanel, null,
                        r1Builder));

        // tool for adding agents
        AgentDropperDisplay agentDropperDisp = new AgentDropperDisplay(
                d_renderComp, d_agentRenderer);
        d_newAgentTool = new NewAgentTool(this);
        AgentDropper d_agentDropper = new AgentDropper(d_data);
        NewAgentPanel d_newAgentPanel = new NewAgentPanel(d_data);

        // Extends the standard activation: the dropper preview is added after the base setup and
        // removed before the base teardown, in mirror order.
        MerlinToolPropsInfo<AgentDropper> agentDropperProps = new MerlinToolPropsInfo<AgentDropper>(
                d_newAgentTool, d_newAgentPanel, agentDropperDisp,
                d_agentDropper) {
            // The base activate runs first, so the tool, editor and display already share the
            // dropper props when the preview is added.
            @Override
            public void activate() {
                super.activate();
                agentDropperDisp.addToScene();
            }

            // The preview is removed before the base deactivate removes the shared display
            // objects.
            @Override
            public void deactivate() {
                agentDropperDisp.removeFromScene();
                super.deactivate();
            }
        };
        addModalTool(d_newAgentTool, ToolNames.DRAW_OCCUPANT,
                Intl.intl("Add an Occupant"), merlin.gui.guiUtil
                        .loadMerlinIcon("occupant16.png"), agentDropperProps);

        // tool for adding agents inside rect
        d_newAgentRectTool = new NewAgentRectTool(this, d_data);
        // The rectangle dropper is built with a reference to its own tool.
        AgentRectDropper d_agentRectDropper = new AgentRectDropper(d_data,
                workingPlane, d_newAgentRectTool);
        NewAgentRectPanel d_newAgentRectPanel = new NewAgentRectPanel(d_data);
        addModalTool(d_newAgentRectTool, ToolNames.DRAW_OCCUPANT_GROUP,
                Intl.intl("Add Occupants to a Rectangle"),
                merlin.gui.guiUtil.loadMerlinIcon("occ_group16.png"),
                new MerlinToolPropsInfo(d_newAgentRectTool,
                        d_newAgentRectPanel, null, d_agentRectDropper));

        // tool for adding doors
        DoorBuilder doorBuilder = new DoorBuilder(d_data);
        // Door placement uses its own builder display instead of the shared planar one.
        DoorBuilderDisplay doorBuilderDisp = new DoorBuilderDisplay(this);
        d_newDoorTool = new NewDoorTool(this);
        addModalTool(d_newDoorTool, ToolNames.DRAW_DOOR,
                Intl.intl("Add a New Door"),
                merlin.gui.guiUtil.loadMerlinIcon("adoor16.png"),
                new MerlinToolPropsInfo(d_newDoorTool, new NewDoorPanel(),
                        doorBuilderDisp, doorBuilder));

        // floor extraction stuff
        FloorExtractor3D floorExtractor = new FloorExtractor3D();
        // Floor extraction has a panel but no props display.
        d_floorExtractTool = new FloorExtractionTool(this);
        FloorExtractor3DPanel floorExtPnl = new FloorExtractor3DPanel();
        addModalTool(d_floorExtractTool, ToolNames.EXTRACT_ROOM,
                Intl.intl("Extract Room from Imported Geometry"), merlin.gui.guiUtil
                        .loadMerlinIcon("extract16.png"),
                new MerlinToolPropsInfo(d_floorExtractTool, floorExtPnl, null,
                        floorExtractor));

        // set up tool listener to activate/deactivate tool properties
        d_tools.addToolChangeListener(new ToolManager.ToolChangeListener() {
            // Runs before each tool switch: it records the new tool in the current draw mode,
            // tears down the old tool's props, then sets up the new tool's props, or shows the
            // selection editor when the new tool has none.
            public void toolWillChanged(Tool oldTool, Tool newTool) {
                // Runs first, so guides, pointer and the tool layer already match the new tool
                // when its props are activated.
                updateCurrentTool(oldTool, newTool);

                // deactivate old tool
                if (oldTool != null) {
                    // The meta value is the ToolPropsInfo given to addModalTool; other tools carry
                    // a different value here.
                    Object meta = d_tools.getProps(oldTool).meta;
                    if (meta instanceof ToolPropsInfo) {
                        ((ToolPropsInfo) meta).deactivate();
                    }
                }

                // activate new tool -- set up properties window
                if (newTool != null) {
                    // Activation sets the editor, adds display objects, and for
                    // MerlinToolPropsInfo first pushes the shared props into the tool, editor and
                    // display.
                    Object meta = d_tools.getProps(newTool).meta;
                    if (meta instanceof ToolPropsInfo) {
                        ToolPropsInfo propsInfo = (ToolPropsInfo) meta;
                        propsInfo.activate();

                        // Tools built with the default ToolPropsInfo constructors clear the
                        // selection; transform and behavior tools pass false and keep it.
                        if (propsInfo.d_clearSelOnActivate) {
                            AMerlinOp op = new AMerlinOp() {
                                public void run(MerlinApp app, MerlinData md) {
                                    md.beginWrite();
                                    try {
                                        md.selection.clear();
                                    } finally {
                                        md.endWrite();
                                    }
                                }
                            };
                            // The clear is run as a UIHook op that takes the write lock itself,
                            // not directly inside the listener.
                            UIHook.run(null, "ModelView.ToolChangeListener.toolWillChanged", op,
                                    4);
                        }
                    }

                    else {
                        // Tools registered without a ToolPropsInfo, such as the selection,
                        // navigation and developer tools, fall back to the selection editor.
                        d_toolPropsPanel.setEditor(d_selectionEditorPanel);
                    }
                }
            }
        });

        // predefined cameras
        initPredefCameras();

        // The starting spacing of 0.5 m is replaced by the model's SKETCH_GRID_SPACING in
        // updateViewProps, which reset() calls at the end of the constructor.
        d_gridSnapper = new GridSnapper(new UnitDouble(0.5, SI.METER));
        d_gridSnapperDisp = new GridSnapperDisp(0);
        // Each spacing change is copied to the grid display in model length units.
        d_gridSnapper.addObserver(new Observer() {
            public void update(Observable o, Object arg) {
                d_gridSnapperDisp.setSpacing(d_gridSnapper.getSpacing()
                        .getValue(Geometry.LENGTH_UNIT));
            }
        });

        // setMainCamera calls this again once the perspective camera is installed.
        updateGridSnapperDisplay();

        // set up the toolbars
        d_viewToolbar = createViewToolbar();
        // All tools and the reset hook fields exist by now; field initializers run before the
        // constructor body, so updateNavToolbar can add the hooks.
        d_viewOptionsToolbar = createViewOptionsToolbar();
        d_navToolbar = createNavToolbar();
        d_creationToolbar = createCreationToolbar();
        d_editToolbar = createEditToolbar();
        d_utilityToolbar = createUtilityToolBar();

        // create the main panel and menu
        d_panel = createMainPanel();
        // The menu uses the view actions and hooks built above.
        d_menu = createMainMenu();

        // Each draw mode starts on its own selection tool; installing the perspective camera makes
        // the 3D one current.
        d_drawMode2d.currentTool = d_selectionTool2D;
        d_drawMode3d.currentTool = d_selectionTool3D;
        d_drawMode = d_drawMode3d;
        // updateColors does not read its event argument, so null is enough here.
        updateColors(null);
        // Installing the camera also builds the layout, draw props and navigation toolbar for 3D.
        setMainCamera(d_cameras[CAM_PERSP]);
        d_tools.setCurrentTool(d_drawMode.currentTool);
        // Copies the 3D mode's options into the scenes again after the current tool has been set.
        updateDrawProps();

        updatePrefs();

        // in the first presentation to the screen the component might have a
        // large default size
        // don't update the camera until that happens
        d_renderComp.addComponentListener(new AbstractComponentListener() {
            // Removes itself on the first resize, so the cameras are fitted once, to the
            // component's real size.
            public void componentResized(ComponentEvent e) {
                // Removed before resetting, so later resizes do not refit the cameras.
                d_renderComp.removeComponentListener(this);
                resetCameras(d_cameras);
                d_renderComp.repaint();
            }
        });
        // Registered after updateColors has run once, so the listener does not fire against a
        // half-built view.
        d_colors.addColorChangedListener(this);

        // Applies render preferences such as immediate mode and hardware skinning to the scenes
        // and the agent renderer.
        applyPrefs();

        // color rooms by the saved preference
        int colorBy = app.getPrefs().getInt(MerlinPrefs.ColorByProp);
        // Finds the ColorBy constant whose prefId equals the saved value; if none matches, the
        // default coloring stays and no action is selected.
        Stream.of(MerlinDispProps.ColorBy.values())
                .filter(cb -> cb.prefId == colorBy)
                .findFirst()
                .ifPresent(cb -> {
                    d_dispProps.setColorBy(cb);
                    updateColorBy();
                });

        // Transform tools start disabled unless TransformAction finds valid objects in the loaded
        // data.
        updateTransformToolEnabled();
        // Subscribes to model events only after every field that update(Events) uses is assigned.
        d_data.getEvents().addObserver(this);

        // Now reset camera and show the model!
        reset();

        // Add memory reclaimation listener
        d_renderComp.addKeyListener(
                new GCListener());

        // Adapter detection needs the render resources, so it waits for their initialization.
        d_renderComp.addResourceInitListener(rend -> detectVideoAdapter());
    }

    /**
     * cam must be one of the CAM_ constants; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public Camera getPredefCamera(int cam) {
        return d_cameras[cam];
    }

    public PropPanel getToolPropsPanel() {
        return d_toolPropsPanel;
    }

    /**
     * Delegates listeners, values and the enabled state to a tool's ToolAction, so
     * selection-editor buttons stay in step with the toolbar; triggering it toggles that action.
     */
    private static class SelPanelToolAction extends guiAction {
        public final ToolManager.ToolAction action;

        public SelPanelToolAction(ToolManager.ToolAction action) {
            // The callback captures the constructor parameter, because the field is not yet
            // assigned while the super constructor runs.
            super("", null, e -> action.setSelected(!action.isSelected()));
            this.action = action;
        }
        
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            action.addPropertyChangeListener(listener);
        }

        public void removePropertyChangeListener(PropertyChangeListener listener) {
            action.removePropertyChangeListener(listener);
        }
        
        public Object getValue(String key) {
            return action.getValue(key);
        }

        /**
         * A putValue call made while the super constructor runs sees action still null, which this
         * check tolerates.
         */
        public void putValue(String key, Object value) {
            if (action != null) {
                action.putValue(key, value);
            }
        }

        public boolean isEnabled() {
            return action.isEnabled();
        }

        public void setEnabled(boolean b) {
            action.setEnabled(b);
        }
        
        public Tool getTool() {
            return action.getTool();
        }
    }

    public ToolManager getTools() {
        return d_tools;
    }

    /**
     * Validates, and optionally commits, whatever editor the shared property panel currently
     * shows.
     */
    public boolean validateEditor(boolean showWarnings, boolean commitData) {
        return d_toolPropsPanel.validateData(showWarnings, commitData);
    }

    /**
     * Relies on d_colorByActions being filled in enum order, so ordinal() indexes the matching
     * action.
     */
    private void updateColorBy() {
        d_colorByActions.get(d_dispProps.getColorBy().ordinal()).setSelected(
                true);
    }

    public MerlinDispProps getDisplayProps() {
        return d_dispProps;
    }

    public ManipMgr getManipMgr() {
        return d_manipMgr;
    }

    public ManipListener getManipListener() {
        return d_manipListener;
    }

    /**
     * Sets up a composite tool controller for the 3D view from the orbit,
     * zoom, drag and selection functions.
     */
    private CompositeFunc<?> create3DCompositeTool() {
        // Combines the orbit, zoom and drag tools' functions with the shared selection function.
        CompositeFunc<?> tool =
            NavtoolUtil.newCompositeNav3DTool(
                d_orbitTool.getFunction(),
                d_zoomTool.getFunction(),
                d_dragTool.getFunction(),
                d_selFunc);

        return tool;
    }

    /**
     * The first entry is the internal geometry unit and the second the unit the user has chosen
     * for lengths.
     */
    public Unit[] getLengthUnits() {
        return new Unit[] { Geometry.LENGTH_UNIT,
                MerlinApp.getApp().getUnitSystem().getLength() };
    }

    /**
     * The second slot is always null.
     */
    public ModelScene[] getToolScenes() {
        return new ModelScene[] { d_mainScene, null };
    }

    /**
     * Moves one preference from its old key to its new one: the old value is copied only when the
     * new key is unset, and the old key is removed whenever it exists. Example: old true and new
     * unset leaves new true; old true and new false leaves new false; in both cases the old key is
     * removed.
     */
    private static <T> void updatePref(TypedProp<T> oldPref, TypedProp<T> newPref) {
        TeciProps props = MerlinPrefs.instance();
        // An undefined old key means nothing to migrate, and the new key is left alone.
        if (props.isDefined(oldPref)) {
            if (!props.isDefined(newPref)) {
                T oldVal = props.get(oldPref);
                MerlinApp.setPref(newPref, oldVal);
            }
            MerlinApp.removePref(oldPref);
        }
    }
    
    /**
     * Runs the four key migrations as one op under the model write lock.
     */
    private void upgradePrefs() {
        setPrefs(() -> {
            updatePref(MerlinPrefs.KEY_USEVERTEXBUFFERS, RenderPrefs.PREF_USEVERTEXBUFFERS);
            updatePref(MerlinPrefs.SCENE_SHADERS, RenderPrefs.PREF_SCENESHADERS);
            updatePref(MerlinPrefs.SCENE_MULTISAMPLES, RenderPrefs.PREF_MULTISAMPLES);
            updatePref(MerlinPrefs.SCENE_ANISOTROPIC_FILTERING, RenderPrefs.PREF_ANISOTROPIC_FILTERING);
        });
    }
    
    /**
     * True when the key is stored at all, whatever its value.
     */
    private static <T> boolean test(TypedProp<T> prop) {
        return MerlinPrefs.instance().containsKey(prop.key);
    }

    /**
     * Hardware detection must be redone when any of these four keys has never been stored.
     */
    private static boolean getRetestGraphics() {
        return !test(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10) ||
                !test(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140) ||
                !test(RenderPrefs.PREF_USEVERTEXBUFFERS) ||
                !test(RenderPrefs.PREF_SCENESHADERS);
    }

    /**
     * Runs a preference change as a UIHook op inside beginWrite/endWrite on the model.
     */
    private void setPrefs(Runnable prefs) {
        AMerlinOp op = new AMerlinOp() {
            public void run(MerlinApp app, MerlinData md) {
                md.beginWrite();
                prefs.run();
                md.endWrite();
            }
        };
        UIHook.run(d_renderComp, null, op, 20);
    }

    /**
     * Callback for RenderPrefs: the VP10 skinning default is false, and the GLSL140 default
     * follows the surface's shader support.
     */
    private static void getLocalDefaultPrefs(TeciProps props, IRenderSurface.SurfPrefs caps) {
        props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
        props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, caps.shaders);
    }

    /**
     * Passes the local skinning defaults to RenderPrefs, which supplies the rest for this render
     * component.
     */
    public TeciProps getDefaultPrefs() {
        return RenderPrefs.getDefaultPrefs(d_renderComp, ModelView::getLocalDefaultPrefs);
    }

    /**
     * The preferred profile turns GLSL140 skinning on; the compatibility profile below turns both
     * skinning modes off.
     */
    public TeciProps getPreferredPrefs() {
        TeciProps props = RenderPrefs.getPreferredPrefs();
        props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
        props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, true);
        return props;
    }

    public TeciProps getCompatibilityPrefs() {
        TeciProps props = RenderPrefs.getCompatibilityPrefs();
        props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
        props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, false);
        return props;
    }

    /**
     * Decides whether graphics settings must be detected again, detects into a copy of the
     * preferences, and stores that copy only when RenderPrefs reports a change.
     */
    private void detectVideoAdapter() {
        if (MerlinApp.getApp().isSafeMode())
            return;

        IRenderSurface.Adapter adapter = d_renderComp.getAdapter();

        MerlinPrefs.Version ver = MerlinPrefs.getVersion();

        // Each adapter clause pairs a version bound with an adapter test; for example, preferences
        // older than VER_0002 force detection unless the adapter equals the constant named in that
        // clause.
        boolean forceRedetect = ver.ordinal() < MerlinPrefs.Version.VER_0001.ordinal() ||
                getRetestGraphics() ||
                (ver.ordinal() < MerlinPrefs.Version.VER_0002.ordinal()
                        && adapter != IRenderSurface.Adapter.NVIDIA)
                ||
                (ver.ordinal() < MerlinPrefs.Version.VER_0003.ordinal()
                        && adapter == IRenderSurface.Adapter.INTEL);

        // Detection writes into a clone, so the live preferences stay untouched unless the result
        // is kept.
        TeciProps tprops = (TeciProps) MerlinPrefs.instance().clone();

        // The same local defaults callback is used as in getDefaultPrefs.
        if (RenderPrefs.detectVideoAdapter(tprops,
                MerlinApp.getApp().isSafeMode(),
                d_renderComp,
                forceRedetect,
                ModelView::getLocalDefaultPrefs)) {
            // The whole detected set replaces the preferences in one write op.
            setPrefs(() -> MerlinApp.setPrefs(tprops));
        }
    }

    /**
     * Registers a callback for when render resources are ready; for one adapter kind only, it
     * shows a warning unless the warning-shown preference is already set.
     */
    public void showIntelWarning() {
        d_renderComp.addResourceInitListener(rc -> {
            if (d_renderComp.getAdapter() != IRenderSurface.Adapter.INTEL) {
                return;
            }

            // The flag is read under the model read lock; returning from inside the try still runs
            // endRead.
            MerlinOp op = new MerlinOpImpl((app, md) -> {
                md.beginRead();
                try {
                    if (MerlinPrefs.getBoolean(RenderPrefs.INTEL_WARNING_SHOWN)) {
                        return;
                    }
                } finally {
                    md.endRead();
                }

                // The dialog is deferred to the UI thread; the remember choice it reports is
                // written back through setPrefs.
                md.uiLater(() -> {
                    Consumer<Boolean> setRemember = remember -> setPrefs(() -> MerlinApp.setPref(RenderPrefs.INTEL_WARNING_SHOWN, remember));

                    RenderPrefs.showIntelWarning(d_renderComp,
                            "Pathfinder",
                            () -> { return d_renderComp.getOpenGLInfo(); },
                            setRemember,
                            MerlinPrefs.getBoolean(RenderPrefs.INTEL_SAFE_MODE));
                });
            });
            UIHook.run(d_renderComp, null, op, 20);
        });
    }

    /**
     * Pushes render preferences into the scenes, the agent renderer and the draw modes; vertex
     * buffers switched off means immediate mode.
     */
    public void applyPrefs() {
        // Immediate mode is the inverse of the vertex-buffer preference.
        forceImmediate(!MerlinPrefs.getBoolean(RenderPrefs.PREF_USEVERTEXBUFFERS));
        useHardwareSkinning(MerlinPrefs.getBoolean(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10),
                MerlinPrefs.getBoolean(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140));
        setMaxVBSize(MerlinPrefs.getLong(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE));
        
        // d_drawMode.props is the same object as one of the first two entries, so the current
        // mode's options appear twice in the stream.
        Stream.Builder<ISceneRenderOptions> ropts = Stream.builder();
        ropts.add(d_drawMode2d.props);
        ropts.add(d_drawMode3d.props);
        ropts.add(d_drawMode.props);
        
        RenderPrefs.applyPrefs(MerlinPrefs.instance(), Stream.of(d_renderComp), Stream.empty(), ropts.build());
    }

    /**
     * Uses reflection over this class's own declared fields to switch every ModelScene it holds,
     * so scenes need no separate list; the agent renderer is not one of them and is switched
     * separately.
     */
    public void forceImmediate(boolean immediateMode) {
        Field[] flds = getClass().getDeclaredFields();

        for (Field f : flds) {
            // Accessibility is opened only for the read and set back afterwards if it was off.
            boolean accessible = f.isAccessible();
            if (!accessible) {
                f.setAccessible(true);
            }

            try {
                Object val = f.get(this);
                if (val instanceof ModelScene) {
                    ((ModelScene) val).forceImmediate(immediateMode);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            if (!accessible) {
                f.setAccessible(false);
            }
        }

        // The agent renderer is a separate type, so the reflective scan does not reach it.
        d_agentRenderer.forceImmediate(immediateMode);
        repaint();
    }

    /**
     * Both skinning flags go to the agent renderer, followed by a repaint.
     */
    public void useHardwareSkinning(boolean enabledVP10, boolean enabledGLSL140) {
        d_agentRenderer.enableHardwareSkinning(enabledVP10, enabledGLSL140);
        repaint();
    }

    public void setMaxVBSize(long maxSize) {
        d_agentRenderer.setMaxVBSize(maxSize);
    }

    /**
     * Rebuilds both overlay layouts from scratch; perspective and ortho cameras get different
     * layer stacks, and only the on-screen layout gets the axes and the tool layer on top.
     */
    private void updateLayout() {
        OverlayLayout mainLayout = new OverlayLayout();
        OverlayLayout screenshotLayout = new OverlayLayout();

        // Ortho cameras take the 2D stack; anything that is not a PerspectiveCamera counts as 2D
        // here.
        if(d_mainView.getCamera() instanceof PerspectiveCamera) {
            initLayout3D(mainLayout);
            initLayout3D(screenshotLayout);
        } else {
            initLayout2D(mainLayout);
            initLayout2D(screenshotLayout);
        }

        // The numbers are passed unchanged to OverlayLayout.add for the axes overlay.
        mainLayout.add(d_axes,
                13,
                0.15f, 0.15f);
        // The tool layer comes after every other layer, so the active CursorTool draws over the
        // scene.
        mainLayout.add(d_toolLayer);

        d_renderComp.getRootPanel().setLayoutManager(mainLayout);
        d_renderFile.getRootPanel().setLayoutManager(screenshotLayout);
    }

    /**
     * Background, then a z-buffer clear, then one renderer that draws every content scene with the
     * main camera, then the tool scene with its own renderer.
     */
    private void initLayout3D(OverlayLayout layout) {
        layout.add(d_background);
        layout.add(new ClearableBackground(false, true)); // the main scene should clear z-buffer
        // Sharing one renderer and camera keeps these scenes depth-tested against each other.
        layout.add(new BasicRenderer(d_mainScene.getCamera(), new IRenderable[] {
                d_importedGeomScene,
                d_bgimageScene,
                d_elevatorScene,
                d_mainScene,
                d_behaviorScene,
                d_handleScene,
                d_cameraScene
        }));
        // Separate renderer, and the tool scene itself has depth testing off.
        layout.add(new BasicRenderer(d_toolScene));
    }
    
    /**
     * In ortho views the background image draws alone, then grid and origin, then the z-buffer is
     * cleared so model scenes draw over the grid; the background image is not in the main batch.
     */
    private void initLayout2D(OverlayLayout layout) {
        layout.add(d_background);
        layout.add(new ClearableBackground(false, true));
        // Drawn with its own renderer, before the grid, so the grid appears over the image.
        layout.add(new BasicRenderer(d_bgimageScene));
        layout.add(new BasicRenderer(d_gridScene.getCamera(), new IRenderable[] {
                d_gridScene,
                d_originScene
        }));
        // Second depth clear: the grid and origin never occlude the model drawn next.
        layout.add(new ClearableBackground(false, true));
        layout.add(new BasicRenderer(d_mainScene.getCamera(), new IRenderable[] {
                d_importedGeomScene,
                d_elevatorScene,
                d_mainScene,
                d_behaviorScene,
                d_handleScene,
                d_cameraScene
        }));
        layout.add(new BasicRenderer(d_toolScene));

    }

    /**
     * Convenience overload with no props display; forwards to the fuller form.
     */
    private <BuilderT extends ABehaviorActionBuilder, ToolT extends BehaviorActionTool<BuilderT>> ToolT addBehaviorTool(
            String actionLbl, String shortDesc, String icon,
            BuilderT builder, APropEditPanel<BuilderT> pnl, ToolT tool) {
        return addBehaviorTool(actionLbl, shortDesc, icon, builder, pnl, tool,
                null);
    }

    /**
     * Convenience overload with KeyStroke.getKeyStroke(0, 0) as the accelerator.
     */
    private <BuilderT extends ABehaviorActionBuilder, ToolT extends BehaviorActionTool<BuilderT>> ToolT addBehaviorTool(
            String actionLbl, String shortDesc, String icon,
            BuilderT builder, APropEditPanel<BuilderT> pnl, ToolT tool,
            IPropsDisplay<? super BuilderT> propsDisp) {
        return addBehaviorTool(actionLbl, shortDesc, icon, builder, pnl, tool,
                propsDisp, KeyStroke.getKeyStroke(0, 0));
    }

    /**
     * Wraps builder, panel and optional display in a MerlinToolPropsInfo on d_behaviorScene that
     * keeps the selection, registers the tool as modal, and sets the tooltip from shortDesc.
     */
    private <BuilderT extends ABehaviorActionBuilder, ToolT extends BehaviorActionTool<BuilderT>> ToolT addBehaviorTool(
            String actionLbl, String shortDesc, String icon,
            BuilderT builder, APropEditPanel<BuilderT> pnl, ToolT tool,
            IPropsDisplay<? super BuilderT> propsDisp, KeyStroke accelerator) {
        MerlinToolPropsInfo<BuilderT> props = new MerlinToolPropsInfo<BuilderT>(
                d_behaviorScene, tool, pnl, propsDisp, builder, false);
        // Registered with an empty tooltip; the description is written into the action afterwards.
        addModalTool(tool, actionLbl, "",
                merlin.gui.guiUtil.loadMerlinIcon(icon), props, accelerator);
        // The action exists only after registration, so it must be fetched after addModalTool.
        ToolManager.ToolAction action = d_tools.getToolAction(tool);
        action.putValue(Action.SHORT_DESCRIPTION, shortDesc);
        return tool;
    }


    /**
     * Uses KeyStroke.getKeyStroke(0, 0) when no accelerator is given.
     */
    private void addModalTool(Tool tool, String name, String toolTip,
            Icon icon, ToolPropsInfo toolProps) {
        addModalTool(tool, name, toolTip, icon, toolProps, KeyStroke.getKeyStroke(0, 0));
    }

    /**
     * Registers the tool as modal with its ToolPropsInfo as meta, which the tool-change listener
     * reads back through getProps(tool).meta; the editor joins the shared panel here.
     */
    private void addModalTool(Tool tool, String name, String toolTip,
            Icon icon, ToolPropsInfo toolProps, KeyStroke accelerator) {
        d_tools.addTool(tool, name, toolTip, icon, true, toolProps, accelerator);

        // Tools without props or an editor add nothing to the panel.
        if (toolProps != null && toolProps.d_editor != null) {
            d_toolPropsPanel.addEditor(toolProps.d_editor);
        }
    }

    /**
     * Three orthographic cameras and one perspective camera aimed at the origin; the numeric
     * arguments after the vectors are passed to the constructors as given.
     */
    private void initPredefCameras() {
        // top
        d_cameras[CAM_TOP] = new OrthoCamera(
                new Point3d(0, 0, 1),
                new Point3d(0, 0, 0),
                new Vector3d(0, 1, 0),
                0, 10000, 1);
        // Each reset pair matches its camera: the up vector first, then the direction from eye to
        // target; for the top camera, the eye at z=1 looking at the origin gives -Z.
        d_camResetDirs[CAM_TOP] = new Pair<Vector3d, Vector3d>(
                GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG);

        // front
        d_cameras[CAM_FRONT] = new OrthoCamera(
                new Point3d(0, -1, 0),
                new Point3d(0, 0, 0),
                new Vector3d(0, 0, 1),
                0, 10000, 1);
        d_camResetDirs[CAM_FRONT] = new Pair<Vector3d, Vector3d>(
                GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_YPOS);

        // side
        d_cameras[CAM_LEFT] = new OrthoCamera(
                new Point3d(-1, 0, 0),
                new Point3d(0, 0, 0),
                new Vector3d(0, 0, 1),
                0, 10000, 1);
        d_camResetDirs[CAM_LEFT] = new Pair<Vector3d, Vector3d>(
                GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_XPOS);

        // perspective
        d_cameras[CAM_PERSP] = new PerspectiveCamera(
                new Point3d(0, 0, 1),
                new Point3d(0, 0, 0),
                new Vector3d(0, 1, 0),
                0.1, 10000, 65);
        d_camResetDirs[CAM_PERSP] = new Pair<Vector3d, Vector3d>(
                GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG);
    }

    /**
     * Builds the four camera buttons with Ctrl+1 to Ctrl+4 accelerators; perspective is selected,
     * matching the camera the constructor installs.
     */
    private final JToolBar createViewToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);

        // Accelerators are bound in the toolbar's WHEN_IN_FOCUSED_WINDOW input map, so they work
        // while any part of the window has focus.
        KeyStroke view1ks = KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK);
        KeyStroke view2ks = KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_DOWN_MASK);
        KeyStroke view3ks = KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_DOWN_MASK);
        KeyStroke view4ks = KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.CTRL_DOWN_MASK);

        ChangeViewListener perspListener = createChangeViewListener(ToolNames.PERSPECTIVE_VIEW,
                Intl.intl("Switch to the Perspective View"),
                "merlin/icons/perspective16.png",
                CAM_PERSP,
                toolbar,
                view1ks);

        ChangeViewListener topListener = createChangeViewListener(ToolNames.TOP_VIEW,
                Intl.intl("Switch to the Top View"),
                "melvotra/gui/graphics/ViewXY.gif",
                CAM_TOP,
                toolbar,
                view2ks);

        ChangeViewListener frontListener = createChangeViewListener(ToolNames.FRONT_VIEW,
                Intl.intl("Switch to the Front View"),
                "melvotra/gui/graphics/ViewXZ.gif",
                CAM_FRONT,
                toolbar,
                view3ks);

        ChangeViewListener leftListener = createChangeViewListener(ToolNames.LEFT_VIEW,
                Intl.intl("Switch to the Left View"),
                "melvotra/gui/graphics/ViewYZ.gif",
                CAM_LEFT,
                toolbar,
                view4ks);

        merlin.gui.guiUtil.addMEToolbarItems(toolbar,
                perspListener,
                topListener,
                frontListener,
                leftListener);

        // Marks the perspective button as the current view.
        perspListener.setSelected(true);

        Utils.noToolBarFocus(toolbar);
        return toolbar;
    }

    /**
     * Creates a camera-switch action and binds its accelerator under the action's name in the
     * toolbar's input and action maps.
     */
    private final ChangeViewListener createChangeViewListener(String name, String desc, String iconLocation, int c, JToolBar toolbar, KeyStroke accelerator) {
        ChangeViewListener listener = new ChangeViewListener(name, desc, iconLocation, c);
        
        // The name is the key that ties the input map entry to the action map entry.
        toolbar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(accelerator, name);
        toolbar.getActionMap().put(name, listener);
        
        return listener;
    }
    
    /**
     * Groups shading modes, render toggles and visibility filters, separated into three blocks.
     */
    private final JToolBar createViewOptionsToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);

        merlin.gui.guiUtil.addMEToolbarItems(toolbar, d_wireframeAction, d_solidAction);
        toolbar.addSeparator();
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showTexturesAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showOutlinesAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_useSmoothLightingAction));
        toolbar.addSeparator();
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showNavGeomVisAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showGeomAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showAgentsAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showBehaviorsAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showOccSourcesAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showMeasurementRegionsAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showCamerasAction));

        Utils.noToolBarFocus(toolbar);
        return toolbar;
    }

    /**
     * Filled by updateNavToolbar, which setMainCamera calls again on every camera change.
     */
    private final JToolBar createNavToolbar() {
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        Utils.noToolBarFocus(tb);
        updateNavToolbar(tb);
        return tb;
    }

    /**
     * Refills the navigation toolbar for the current camera: ortho gets the 2D selection tool
     * only, perspective gets 3D selection, orbit navigation and roam; pan, zoom, zoom box and the
     * view hooks are common to both.
     */
    private final void updateNavToolbar(JToolBar tb) {
        // Returns early on null, which is the field's value until createNavToolbar has returned.
        if(tb == null) return;
        
        tb.removeAll();
        // Decided by the camera type of d_mainScene.
        if (getMainScene().getCamera() instanceof OrthoCamera) {
            tb.add(d_tools.getToolbarButton(d_selectionTool2D));
        } else {
            tb.add(d_tools.getToolbarButton(d_selectionTool3D));
            tb.add(d_tools.getToolbarButton(d_compositeViewTool3d));
            tb.add(d_tools.getToolbarButton(d_modGameRoamTool));
        }
        tb.add(d_tools.getToolbarButton(d_dragTool));
        tb.add(d_tools.getToolbarButton(d_zoomTool));
        tb.add(d_tools.getToolbarButton(d_zoomBoxTool));
        tb.addSeparator();
        // UIHook instances are added directly as toolbar components.
        tb.add(d_resetAllHook);
        tb.add(d_resetToSelectedHook);
        tb.add(d_fillViewHook);
        Utils.noToolBarFocus(tb);
    }

    /**
     * The blockage button appears only when MerlinApp.isFP() returns true, and the developer
     * button only when MerlinApp.isDev() does; both tools are registered either way.
     */
    private final JToolBar createCreationToolbar() {
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.add(d_tools.getToolbarButton(d_translateTool));
        tb.add(d_tools.getToolbarButton(d_rotateTool));
        tb.add(d_tools.getToolbarButton(d_mirrorTool));
        tb.addSeparator();
        tb.add(d_tools.getToolbarButton(d_openSpacePolyTool));
        tb.add(d_tools.getToolbarButton(d_openSpaceRectTool));
        tb.add(d_tools.getToolbarButton(d_thinWallTool));
        tb.add(d_tools.getToolbarButton(d_wallTool));
        if (MerlinApp.isFP()) {
            tb.add(d_tools.getToolbarButton(d_newBlockageTool));
        }
        tb.add(d_tools.getToolbarButton(d_stairTool1Pt));
        tb.add(d_tools.getToolbarButton(d_stairTool2Pt));
        tb.add(d_tools.getToolbarButton(d_rampTool1Pt));
        tb.add(d_tools.getToolbarButton(d_rampTool2Pt));
        tb.add(d_tools.getToolbarButton(d_newDoorTool));
        tb.add(d_tools.getToolbarButton(d_newAgentTool));
        tb.add(d_tools.getToolbarButton(d_newAgentRectTool));
        tb.add(d_tools.getToolbarButton(d_measurementRegionTool));
        tb.add(d_tools.getToolbarButton(d_occSourceTool));
        if (MerlinApp.isDev()) {
                tb.add(d_tools.getToolbarButton(d_developerTool));
        }
        Utils.noToolBarFocus(tb);
        return tb;
    }

    /**
     * Holds only the floor extraction button.
     */
    private final JToolBar createEditToolbar() {
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.add(d_tools.getToolbarButton(d_floorExtractTool));
        Utils.noToolBarFocus(tb);
        return tb;
    }

    /**
     * Holds only the measure tool button.
     */
    private final JToolBar createUtilityToolBar() {
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.add(d_tools.getToolbarButton(d_measureTool));
        Utils.noToolBarFocus(tb);
        return tb;
    }

    /**
     * Joins the camera, view-option and navigation toolbars into one horizontal bar.
     */
    private JToolBar getViewOptionsToolBar() {
        JToolBar viewOptions = new guiToolBar();

        viewOptions.add(d_viewToolbar);
        viewOptions.addSeparator();
        viewOptions.add(d_viewOptionsToolbar);
        viewOptions.addSeparator();
        viewOptions.add(d_navToolbar);

        Utils.noToolBarFocus(viewOptions);

        return viewOptions;
    }

    /**
     * Joins the creation, edit and utility toolbars; createMainPanel turns the result vertical.
     */
    private JToolBar get3DToolToolBar() {
        JToolBar tools = new guiToolBar();

        tools.add(d_creationToolbar);
        tools.addSeparator();
        tools.add(d_editToolbar);
        tools.addSeparator();
        tools.add(d_utilityToolbar);

        return tools;
    }

    /**
     * Layout: view toolbar on top, tool property panel above a row of vertical tools plus render
     * area, and status bar at the bottom.
     */
    private JPanel createMainPanel() {
        JToolBar viewToolBar = getViewOptionsToolBar();
        JToolBar toolsToolBar = get3DToolToolBar();
        // The combined tools bar is turned vertical and placed on the west side.
        toolsToolBar.setOrientation(SwingConstants.VERTICAL);

        toolsToolBar.setFloatable(false);
        viewToolBar.setFloatable(false);

        JPanel panel = new JPanel(new BorderLayout());

        // top view bar
        JPanel viewPanel = new JPanel(new BorderLayout());
        viewPanel.add(viewToolBar, BorderLayout.NORTH);
        viewPanel.add(new JSeparator(SwingConstants.HORIZONTAL),
                BorderLayout.SOUTH);

        // left pane
        JPanel toolsPanel = new JPanel(new BorderLayout());
        // right pane
        JPanel renderPanel = new JPanel(new BorderLayout());
        // The render component sits alone in its own panel so the animation time controls can be
        // added below it.
        d_middlePanel = new JPanel(new BorderLayout());
        d_middlePanel.add(d_renderComp, BorderLayout.CENTER);
        renderPanel.add(d_middlePanel, BorderLayout.CENTER);

        JPanel compPanel = new JPanel(new BorderLayout());
        compPanel.add(toolsToolBar, BorderLayout.WEST);
        compPanel.add(renderPanel, BorderLayout.CENTER);

        toolsPanel.add(d_toolPropsPanel, BorderLayout.NORTH);
        toolsPanel.add(compPanel, BorderLayout.CENTER);

        panel.add(viewPanel, BorderLayout.NORTH);
        panel.add(toolsPanel, BorderLayout.CENTER);
        panel.add(d_statusBar, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Reads the spacing under the read lock, asks for a new value in a modal dialog with no lock
     * held, then writes it under the write lock as one undo step.
     */
    private static class EditSketchGridSpacingOp extends AMerlinOp {
        public void run(MerlinApp notused, MerlinData md) {
            final UnitDouble spacing;
            // The lock covers only the read, so the dialog does not block other model access.
            md.beginRead();
            try {
                spacing = md.viewProps.get(ViewProps.SKETCH_GRID_SPACING);
            } finally {
                md.endRead();
            }

            // The field accepts values above 0 m.
            ValueField<UnitDouble> field = MerlinValueFields
                    .udFld(UnitDoubleVR.above(0.0, SI.METER, false), 0);
            guiInputDlg<UnitDouble> dlg = new guiInputDlg<UnitDouble>(MerlinApp
                    .getApp().getMainFrame(), Intl.intl("Edit Snap Grid"),
                    Intl.intl("Snap grid spacing:"), field, spacing,
                    UnitDouble.class);

            // Any dialog result other than 1 leaves the model untouched, as does a null value.
            if (dlg.doModal() != 1)
                return;

            UnitDouble newSpacing = (UnitDouble) dlg.getValue();
            if (newSpacing == null)
                return;

            // Write lock and undo group wrap the change; both are closed in the finally block.
            md.beginWrite();
            Undo.begin(Intl.intl("Edit Snap Grid"));
            try {
                // Captures the view props before the change so undo can restore them.
                Undo.insertUndoEntry_restore(md, md.viewProps);
                md.viewProps.setIfNotDefault(ViewProps.SKETCH_GRID_SPACING,
                        newSpacing);
            } finally {
                Undo.end(md);
                md.endWrite();
            }
        }
    }

    /**
     * Menu hook that runs the spacing editor op.
     */
    private final UIHook d_snapGridHook = new UIHook(
            new EditSketchGridSpacingOp(), Intl.intl("Edit Snap Grid..."),
            4);

    /**
     * Bit flags for startAnimation's options; for example, 1|4 = 5 repeats and shows time controls
     * but starts paused.
     */
    public static final int ANIMOPT_REPEAT = 1;
    public static final int ANIMOPT_START_IMMEDIATELY = 2;
    public static final int ANIMOPT_CONTROL_TIME = 4;

    /**
     * Builds the View menu from the actions and hooks created in the constructor.
     */
    private JMenu createMainMenu() {
        JMenu menu = new guiMenu(Intl.intl("&View"));

        merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showOriginAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showSnapGridAction);
        menu.add(d_snapGridHook.getMenuItem());
        menu.addSeparator();

        JMenu agentsSubMenu = new JMenu(Intl.intl("Occupant Display"));
        merlin.gui.guiUtil.addMEMenuItems(agentsSubMenu, d_etMD5SimpleDisksAction,
                d_etMD5SimpleCylAction, d_etMD5SimpleSpheresAction,
                d_etMD5GenericAction, d_etMD5CasualAction);
        menu.add(agentsSubMenu);

        JMenu agentsColorSubMenu = new JMenu(Intl.intl("Occupant Color"));
        merlin.gui.guiUtil.addMEMenuItems(agentsColorSubMenu, d_colorAgentsByActions);
        menu.add(agentsColorSubMenu);

        menu.addSeparator();

        merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showAgentsAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showBehaviorsAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showOccSourcesAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showMeasurementRegionsAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showCamerasAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showGeomAction);

        menu.addSeparator();

        merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showNavGeomVisAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showNavMeshTrisAction);

        merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showStairDirArrowAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showOnewayAction);

        menu.addSeparator();

        merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showGuidesAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showPointerAction);

        menu.addSeparator();
        menu.add(new ColorMgrMenu(Intl.intl("Color Scheme"), d_colors));

        JMenu colorByMenu = new JMenu(Intl.intl("Color Rooms"));
        merlin.gui.guiUtil.addMEMenuItems(colorByMenu, d_colorByActions);
        menu.add(colorByMenu);

        JMenu unitMenu = new JMenu(Intl.intl("Units"));
        merlin.gui.guiUtil.addMEMenuItems(unitMenu, UnitsAction.SI_ACTION,
                UnitsAction.ENGLISH_ACTION);
        menu.add(unitMenu);

        menu.addSeparator();
        menu.add(d_resetAllHook.getMenuItem());
        menu.add(d_resetToSelectedHook.getMenuItem());
        menu.add(d_fillViewHook.getMenuItem());

        return menu;
    }

    /**
     * Toolbar action for one predefined camera; only becoming selected switches cameras, and
     * deselection is ignored.
     */
    private class ChangeViewListener extends AMerlinBoolAction {
        private int d_camera;

        public ChangeViewListener(String name, String desc,
                String iconLocation, int c) {
            super(false, name, false, new ImageIcon(ClassLoader
                    .getSystemResource(iconLocation)));
            putValue(Action.SHORT_DESCRIPTION, desc);
            d_camera = c;
        }

        /**
         * Switches to the camera at the stored index and repaints.
         */
        protected void work(MerlinData data, boolean selected) {
            if(!selected) return;
            setMainCamera(d_cameras[d_camera]);
            d_renderComp.repaint();
        }
    }

    /**
     * Just a convenience method.
     */
    public void repaint() {
        d_renderComp.repaint();
    }

    /**
     * Start an animation session for the given time range
     */
    public void startAnimation(double[] tRange, double tInit, int options) {
        // Returns at once if an animation is already running, so the stopAnimation call below
        // always finds nothing to stop.
        if (d_animInfo.isPresent())
            return;

        stopAnimation();

        // Parses the ANIMOPT_ bit flags.
        BitOptions opts = new BitOptions(options);
        
        // set session attributes
        MVAnimSession session = d_animSession;
        // The range, start time and play state are set before any animator or view connects.
        session.set(IAnimSession.TIME_RANGE, tRange);
        session.set(IAnimSession.TIME, tInit);
        session.set(IAnimSession.STATE, opts.get(ANIMOPT_START_IMMEDIATELY)
                ? IAnimSession.State.PLAYING
                : IAnimSession.State.PAUSED);
        List<IAnimator> animators = new ArrayList<IAnimator>();
        // The time animator comes first; the viewport then adds its own animators and chooses the
        // camera.
        animators.add(new TimeAnimator(d_animSession, opts.get(ANIMOPT_REPEAT)));
        // Viewport animators are collected into the same list as the time animator.
        d_animSession.viewport.getAnimators(animators, this, d_animSession);
        Camera cam = d_animSession.viewport.getCamera(this);

        // Deferred to the Swing thread: selects the matching camera button, then installs the
        // camera.
        SwingUtilities.invokeLater(() -> {
            ChangeViewListener action = findChangeViewAction(cam);
            action.setSelected(true);
            setMainCamera(cam);
        });

        List<IAnimView> views = new ArrayList<IAnimView>();
        List<IEventObserver> observers = new ArrayList<IEventObserver>();

        // Renders immediately on every session event rather than scheduling a repaint.
        IEventObserver repainter = (events) -> d_renderComp.render();
        observers.add(repainter);
        
        Optional<Component> tv = Optional.empty();
        List<Integer> status = new ArrayList<Integer>();
        // With ANIMOPT_CONTROL_TIME, adds a time bar below the render component and four
        // status-bar panes; their indexes are kept so stopAnimation can remove them.
        if (opts.get(ANIMOPT_CONTROL_TIME)) {
            // now create controls for the view
            TimeView timeView = new TimeView(d_animSession, d_animSession, 0);
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(timeView.getViewUI(), BorderLayout.CENTER);
            panel.add(new JSeparator(), BorderLayout.SOUTH);
            SwingUtilities.invokeLater(() -> d_middlePanel.add(panel, BorderLayout.SOUTH));
            tv = Optional.of(panel);
            views.add(timeView);

            // Panes are appended, so each index is recorded as it is returned.
            int statusIx = d_statusBar.addPane(new guiLabel(), 0.0);
            int timeIx = d_statusBar.addPane(new guiLabel(), 0.0);
            int speedIx = d_statusBar.addPane(new guiLabel(), 0.0);
            int fpsIx = d_statusBar.addPane(new guiLabel(), 0.0);

            status.add(statusIx);
            status.add(timeIx);
            status.add(speedIx);
            status.add(fpsIx);

            StatusView statusBarTimeView = new StatusView(d_animSession, d_animSession,
                    new StatusView.BarInfo(d_statusBar, statusIx, timeIx, speedIx, fpsIx));
            views.add(statusBarTimeView);
        }

        // All pieces are gathered so stopAnimation can undo exactly what was added.
        d_animInfo = Optional.of(new TimeAnimInfo(
                d_animSession,
                tv,
                observers,
                views,
                status,
                animators));
        // Attaches animators, observers and views, then starts the session.
        d_animInfo.get().start();
    }

    /**
     * Formats a time in seconds to the form "H:MM:SS.S", or "MM:SS.S" when
     * under an hour.
     */
    private static String formatTime(double t) {
        // Example: 3725.5 s gives 1 hour, 2 minutes and 5.5 seconds, printed as 1:02:05.5; 65.5 s
        // prints as 01:05.5.
        long hours = (long) (t / 60d / 60d);
        t -= hours * 60 * 60;
        long minutes = (long) (t / 60);
        t -= minutes * 60;
        double seconds = t;

        if (hours > 0)
            return String.format("%d:%02d:%04.1f", hours, minutes, seconds);
        else
            return String.format("%02d:%04.1f", minutes, seconds);
    }

    /**
     * Speeds below 1 are shown as reciprocals: -0.25 gives "-1/4 X" and 2.6 gives "3 X"; 0 becomes
     * 1/0, infinity, which Math.round turns into Long.MAX_VALUE.
     */
    private static String formatSpeed(double speed) {
        String speedStr = "";

        // The sign is printed first, and the magnitude is formatted from here on.
        if (speed < 0)
            speedStr += "-";

        speed = Math.abs(speed);
        if (speed < 1) {
            speedStr += "1/";
            speed = 1 / speed;
        }

        // Rounded to a whole number, so 1.4 prints as "1 X".
        long val = Math.round(speed);
        speedStr += val + " X";

        return speedStr;
    }

    /**
     * Empty when no animation is running.
     */
    public Optional<MVAnimSession> getAnimation() {
        return d_animInfo.flatMap(ai -> Optional.of(ai.session));
    }

    /**
     * Stops the session, removes the time bar and status panes, then clears the running state.
     */
    public void stopAnimation() {
        d_animInfo.ifPresent(ai -> {
            ai.stop();
            ai.timeView.ifPresent(tv -> d_middlePanel.remove(tv));
            // Panes are removed from the highest index down, so each removal leaves the indexes
            // still pending unchanged; for example, 3, 4, 5, 6 are removed as 6, 5, 4, 3.
            ai.status.stream().sorted((i1, i2) -> i2-i1).sequential().forEach(i -> d_statusBar.removePane(i));
            d_animInfo = Optional.empty();
        });
    }

    /**
     * Holds what one animation added; start attaches it and stop detaches it again.
     */
    private static class TimeAnimInfo {
        public final MVAnimSession session;
        public final Optional<Component> timeView;
        public final List<IEventObserver> observers;
        public final List<IAnimView> views;
        public final List<Integer> status;
        public final List<IAnimator> animators;

        public TimeAnimInfo(MVAnimSession session,
                Optional<Component> timeView,
                List<IEventObserver> observers,
                List<IAnimView> views,
                List<Integer> status,
                List<IAnimator> animators) {
            this.session = session;
            this.timeView = timeView;
            this.observers = observers;
            this.views = views;
            this.status = status;
            this.animators = animators;
        }

        /**
         * Animators, observers and views are connected before the session starts.
         */
        private void start() {
            animators.forEach(session::addAnimator);
            observers.forEach(session.getEvents()::addObserver);
            views.forEach(IAnimView::connect);
            session.start();
        }

        /**
         * The session stops first, then views, observers and animators are detached, in reverse
         * order of start.
         */
        private void stop() {
            session.stop();
            views.forEach(IAnimView::disconnect);
            observers.forEach(session.getEvents()::removeObserver);
            animators.forEach(session::removeAnimator);
        }
    }

    public ModelScene getMainScene() {
        return d_mainScene;
    }

    public ModelScene getElevatorScene() {
        return d_elevatorScene;
    }

    public ModelScene getImportedGeomScene() {
        return d_importedGeomScene;
    }

    public ModelScene getBehaviorScene() {
        return d_behaviorScene;
    }

    public ModelScene getBGImageScene() {
        return d_bgimageScene;
    }

    public RenderFile getScreenshotGenerator() {
        return d_renderFile;
    }

    public AgentRenderer getAgentRenderer() {
        return d_agentRenderer;
    }

    /**
     * Reflects the current draw mode only, so 2D and 3D can differ.
     */
    public boolean isImportWireframe() {
        return d_drawMode.props.drawWireframe();
    }

    /**
     * Runs on the event dispatch thread, directly when already there: it sets the picker's
     * listener, then makes the point picker the current tool temporarily.
     */
    public void startChoosingPoints(final IPointPickListener listener) {
        Runnable runner = new Runnable() {
            public void run() {
                PointPicker picker = (PointPicker) d_pointPickerTool
                        .getFunction();
                picker.setListener(listener);
                beginTempTool(d_pointPickerTool);
            }
        };
        // Calls from other threads are queued so tool changes happen on the dispatch thread.
        if (EventQueue.isDispatchThread()) {
            runner.run();
        } else {
            EventQueue.invokeLater(runner);
        }
    }

    /**
     * Cancels the temporary point picker on the dispatch thread.
     */
    public void stopChoosingPoints() {
        if (EventQueue.isDispatchThread()) {
            endTempTool();
        } else {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    endTempTool();
                }
            });
        }
    }

    /**
     * Passes true as the second argument to setCurrentTool for temporary tools; endTempTool
     * cancels the tool again.
     */
    private void beginTempTool(Tool tool) {
        d_tools.setCurrentTool(tool, true);
    }

    private void endTempTool() {
        d_tools.cancelCurrentTool();
    }

    /**
     * Enables the three transform tools exactly when TransformAction finds valid objects, and
     * gives a running transform tool the new object set.
     */
    private void updateTransformToolEnabled() {
        Collection<? extends IMerlinObj> objs = TransformAction
                .getValidObjs(d_data);
        // An empty collection disables all three tools.
        boolean xformEnabled = !objs.isEmpty();
        ATransformTool<?>[] xformTools = new ATransformTool<?>[] {
                d_translateTool, d_rotateTool, d_mirrorTool };
        for (ATransformTool<?> tool : xformTools) {
            d_tools.getToolAction(tool).setEnabled(xformEnabled);
        }

        // if a transform tool is already enabled, update the selection
        Tool currentTool = d_tools.getCurrentTool();
        // The props of a transform tool are the ATransformManip passed at registration, which
        // receives the current objects.
        if (currentTool instanceof ATransformTool) {
            ((ATransformManip) ((ATransformTool) currentTool).props())
                    .setSelection(objs);
        }
    }

    /**
     * Updates the display filters, view props and current tool, and resets
     * the cameras.
     */
    public void reset() {
        // update the specific display mgr filters
        Stream.of(
            d_showNavGeomVisAction,
            d_showGeomAction,
            d_showAgentsAction,
            d_showBehaviorsAction,
            d_showOccSourcesAction,
            d_showMeasurementRegionsAction,
            d_showCamerasAction)
        .forEach(action -> action.update(d_data));
        
        // Reloads the grid spacing from the model's view props.
        updateViewProps();
        
        updateCurrentTool();

        // Refits all four predefined cameras, not only the current one.
        resetCameras(d_cameras);
    }

    /**
     * Handles one event batch: re-applies preferences, refreshes transform tools, forwards the
     * events to the display managers, cancels a running tool on some selection changes, resets
     * after a load or import, and repaints.
     */
    public void update(Events events) {
        if (events.getEvents(MerlinData.class).containsChange(
                MerlinData.PREFS_CHANGED))
            applyPrefs();

        IEventRecord<IMerlinGeomSrc> geomRec = events
                .getEvents(IMerlinGeomSrc.class);
        if (geomRec.hasAddedObjs()
                || geomRec.hasRemovedObjs()
                || geomRec.containsChange(MerlinData.SELECTION_CHANGED)) {
            updateTransformToolEnabled();
        }

        // A batch made only of selection changes that leaves something selected cancels the
        // running tool; one that clears the selection does not.
        boolean cancelModalTool = false;
        IEventRecord<Object> objEvts = events.getEvents(Object.class);
        if (objEvts.areChangesOnly()
                && objEvts
                        .areChangesExclusiveTo(MerlinData.SELECTION_CHANGED)) {
            // Decided by the selection state after the batch.
            cancelModalTool = !d_data.selection.isEmpty();
        }

        // A model load or import triggers a full reset() instead of the narrower updates below.
        IEventRecord<MerlinData> mdRec = events.getEvents(MerlinData.class);
        boolean reset = mdRec.containsChange(Import.MODEL_IMPORTED)
                || mdRec.containsChange(MerlinData.MODEL_LOADED);

        // Display props receive the events before the display managers.
        d_dispProps.update(events);
        d_dispMgr.update(events);
        d_navMeshTris.update(events);

        // some events cause us to cancel the current modal tool if it's
        // running
        if (cancelModalTool)
            stopCurrentTool();

        // reset() already refits the cameras and reloads view props, so the separate checks apply
        // only when no reset happens.
        if (reset) {
            // a model was loaded or imported
            reset();
        } else {
            // Refits all four cameras when EVT_RESET_CAMERAS was raised.
            if (mdRec.containsChange(EVT_RESET_CAMERAS)) {
                resetCameras(d_cameras);
            }
            if (events.getEvents(ViewProps.class).hasChangedObjs()) {
                updateViewProps();
            }
        }

        // One repaint per batch, whatever changed.
        d_renderComp.repaint();
    }

    /**
     * Copies the model's sketch grid spacing into the grid snapper, whose observer updates the
     * display.
     */
    private void updateViewProps() {
        d_gridSnapper.setSpacing(d_data.viewProps
                .get(ViewProps.SKETCH_GRID_SPACING));
    }

    /**
     * Applies the given CameraRecord state to the main camera viewing the
     * ModelView.
     * 
     * @param state
     */
    public void applyCamera(CameraRecord state) {
        // Always loads the state into the perspective camera, even when an ortho view is current,
        // and then switches to it.
        d_cameras[CAM_PERSP].apply(state);
        ChangeViewListener action = findChangeViewAction(d_cameras[CAM_PERSP]);
        action.setSelected(true);
        setMainCamera(d_cameras[CAM_PERSP]);
        repaint();
    }

    /**
     * Finds the view toolbar action whose stored index maps to this exact Camera instance
     * (identity, not equality); returns null when no button matches.
     */
    private ChangeViewListener findChangeViewAction(Camera cam) {
        if (d_viewToolbar != null) {
            for (int m = 0; m < d_viewToolbar.getComponentCount(); m++) {
                Component c = d_viewToolbar.getComponentAtIndex(m);
                // Only buttons whose action is a ChangeViewListener are considered; separators and
                // other components are skipped.
                if (c instanceof AbstractButton
                        && ((AbstractButton) c).getAction() instanceof ChangeViewListener
                        && d_cameras[((ChangeViewListener) ((AbstractButton) c)
                                .getAction()).d_camera] == cam) {
                    return (ChangeViewListener) ((AbstractButton) c).getAction();
                }
            }
        }
        // Also the result before the view toolbar exists.
        return null;
    }

    public JComponent getMainPanel() {
        return d_panel;
    }

    public JMenu getMainMenu() {
        return d_menu;
    }

    public RenderComponent getRenderComp() {
        return d_renderComp;
    }

    public MerlinColors getColors() {
        return d_colors;
    }

    public guiStatusMessage getStatusMessage() {
        return d_statusMessage;
    }

    public GeomPicker getSnapper() {
        return d_snapper;
    }
    
    public MVAnimSession getAnimSession() {
        return d_animSession;
    }

    public IDeviceManager getDevices() {
        return d_tools.getDevices();
    }

    public View getMainView() {
        return d_mainView;
    }

    /**
     * Copies the current draw mode's options into each content scene, then overrides per-scene
     * values: polygon offset 3 for imported geometry and the background image, 2 for egress
     * geometry, 1 for behaviors; behaviors lose outlines and lighting, and egress geometry loses
     * wireframe and outlines.
     */
    private void updateDrawProps() {
        d_drawMode.props.deleteObservers();

        // copies the current draw mode props into a scene, except the filtered ones
        BiFunction<ModelScene, Predicate<IPropertySet.Prop<?>>, SceneRenderOptions> copts =
            ((scene, filter) -> {
                // The filter keeps the listed properties out of the copy, so the scene-specific
                // values set right after are not overwritten.
                new SceneRenderOptionsCopier(d_drawMode.props, scene, filter);
                return scene.getDrawProps();
            });
        
        // assign the imported geom rendering props
        ISceneRenderOptions iopts = copts.apply(d_importedGeomScene,
                Filters.reject(ISceneRenderOptions.SOLID_POLYGON_OFFSET));
        // Imported geometry gets the largest offset of the content scenes.
        iopts.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] { 3, 3 });

        
        // assign the behavior geom rendering props
        ISceneRenderOptions bopts = copts.apply(d_behaviorScene,
                Filters.reject(
                        ISceneRenderOptions.SOLID_POLYGON_OFFSET,
                        ISceneRenderOptions.DRAW_OUTLINES,         // not drawn
                        ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, // not drawn
                        ISceneRenderOptions.LIGHTMODEL             // disabled 
                        ));
        // Behavior displays are drawn unlit and without outlines, whatever the draw mode says.
        bopts.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] { 1, 1 });
        bopts.set(ISceneRenderOptions.DRAW_OUTLINES, false);
        bopts.set(ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false);
        bopts.set(ISceneRenderOptions.LIGHTMODEL, ISceneRenderOptions.LightModel.DISABLED);

        // assign the egress geom rendering props
        SceneRenderOptions
                egressGeomProps = copts.apply(d_mainScene,
                                              Filters.reject(ISceneRenderOptions.SOLID_POLYGON_OFFSET,
                                                             ISceneRenderOptions.DRAW_WIREFRAME,
                                                             ISceneRenderOptions.DRAW_OUTLINES,
                                                             ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE));
        // Egress geometry is never wireframe or outlined, even when imported geometry is shown in
        // wireframe.
        egressGeomProps.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] { 2, 2 });
        egressGeomProps.set(ISceneRenderOptions.DRAW_WIREFRAME, false);
        egressGeomProps.set(ISceneRenderOptions.DRAW_OUTLINES, false);
        egressGeomProps.set(ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false);
        // The elevator scene receives the same options object, not a copy.
        d_elevatorScene.setDrawProps(egressGeomProps);

        // draw the bg image in "true color"
        SceneRenderOptions bgprops;
        // In ortho views the background image gets fresh options with lighting disabled and none
        // of the mode's material settings; in perspective it clones the mode's options.
        if (d_mainView.getCamera() instanceof OrthoCamera) {
            // differs: no material
            bgprops = new SceneRenderOptions();
            bgprops.setLightModel(ISceneRenderOptions.LightModel.DISABLED);
        } else {
            bgprops = d_drawMode.props.clone();
        }

        // The background image is always solid and without outlines.
        bgprops.setDrawWireframe(false);
        bgprops.setDrawOutlines(false);
        bgprops.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] { 3, 3 });
        d_bgimageScene.setDrawProps(bgprops);

        // update the actions
        d_wireframeAction.setSelected(d_drawMode.props.drawWireframe());
        // Re-syncs the toggles with the now current draw mode after a 2D/3D switch.
        d_solidAction.setSelected(!d_drawMode.props.drawWireframe());
        d_useSmoothLightingAction.setSelected(d_drawMode.props.getLightModel() == ISceneRenderOptions.LightModel.LOCAL_CAMERA);
        d_showTexturesAction.setSelected(d_drawMode.props.showMaterials());
        d_showOutlinesAction.setSelected(d_drawMode.props.drawOutlines());
        
        // View objects share the imported-geometry options object.
        d_cameraScene.setDrawProps(d_importedGeomScene.getDrawProps());
    }

    private void updatePrefs() {
    }
    
    /**
     * Stores guides, pointer, both draw modes (not only the current one) and room coloring;
     * LOCAL_CAMERA lighting is saved as true.
     */
    public void savePreferences() {
        TeciProps prefs = MerlinApp.getApp().getPrefs();
        prefs.set(MerlinPrefs.ShowSystemMouseProp, d_showPointerAction.isSelected());
        prefs.set(MerlinPrefs.ShowGuidesProp, d_showGuidesAction.isSelected());

        prefs.set(MerlinPrefs.DrawWireframeProp3d, d_drawMode3d.props.drawWireframe());
        prefs.set(MerlinPrefs.ShowTexturesProp3d, d_drawMode3d.props.showMaterials());
        prefs.set(MerlinPrefs.ShowOutlinesProp3d, d_drawMode3d.props.drawOutlines());
        prefs.set(MerlinPrefs.UseSmoothLightingProp3d, d_drawMode3d.props.getLightModel() == ISceneRenderOptions.LightModel.LOCAL_CAMERA);

        prefs.set(MerlinPrefs.DrawWireframeProp2d, d_drawMode2d.props.drawWireframe());
        prefs.set(MerlinPrefs.ShowTexturesProp2d, d_drawMode2d.props.showMaterials());
        prefs.set(MerlinPrefs.ShowOutlinesProp2d, d_drawMode2d.props.drawOutlines());
        prefs.set(MerlinPrefs.UseSmoothLightingProp2d, d_drawMode2d.props.getLightModel() == ISceneRenderOptions.LightModel.LOCAL_CAMERA);

        // Stores the prefId, which the constructor matches against ColorBy constants on the next
        // start.
        int colorBy = d_dispProps.getColorBy().prefId;
        prefs.set(MerlinPrefs.ColorByProp, colorBy);
    }

    /**
     * Pushes scheme colors into the background, axes, origin and grid displays, then asks the
     * display manager to update all displays.
     */
    public void updateColors(ColorChangedEvent evt) {
        Color bgColor1 = d_colors.getColor(MerlinColors.BACKGROUND_COLOR);
        Color bgColor2 = d_colors.getColor(MerlinColors.BACKGROUND_COLOR2);
        d_background.setColors(bgColor1, bgColor2);
        
        // The axes background reuses the first background color's RGB with alpha 0.9.
        float[] bgColorComps = bgColor1.getComponents(new float[4]);
        d_axes.setBackgroundColor(new Color(bgColorComps[0], bgColorComps[1],
                bgColorComps[2], 0.9f));
        d_axes.setAxisColor(d_colors.getColor(MerlinColors.AXIS_COLOR));
        d_axes.setBoxColor(d_colors.getColor(MerlinColors.AXIS_BOX_COLOR));
        d_axes.setTextColor(d_colors.getColor(MerlinColors.AXIS_TEXT_COLOR));
        d_origin.setColor(d_colors.getColor(MerlinColors.ORIGIN2D_COLOR));
        d_gridSnapperDisp.setColors(
                d_colors.getColor(MerlinColors.SNAP_TO_GRID_COLOR),
                d_colors.getColor(MerlinColors.SNAP_TO_POINTS_COLOR));
        // Model displays read their colors from the scheme, so all of them are refreshed.
        updateAll();
    }

    /**
     * Refreshes every display through the global display manager.
     */
    private void updateAll() {
        d_dispMgr.updateAll();
    }

    /**
     * Refreshes only the managers whose type equals the given class or is a supertype of it; a
     * manager typed IEgressComp is hit by updateAll(X) only if X is IEgressComp or a subtype of
     * it.
     */
    private void updateAll(Class<?> type) {
        for (IMerlinDispMgr<?> mgr : d_dispMgr.getManagers()) {
            if (mgr.getType().isAssignableFrom(type)) {
                mgr.updateAll();
            }
        }
    }

    /**
     * Enables or disables the tool's action, which drives its toolbar button.
     */
    private void setToolEnabled(Tool tool, boolean enable) {
        d_tools.getToolAction(tool).setEnabled(enable);
    }

    public Camera getCamera(int camId) {
        return d_cameras[camId];
    }

    /**
     * Installs a camera: stops the running tool, gives the main scene and axes the camera and the
     * other scenes copies, picks the 2D or 3D draw mode, enables or disables drawing tools, then
     * rebuilds the layout, draw props, tool state, grid and navigation toolbar.
     */
    public void setMainCamera(Camera camera) {
        // Stops any interaction in progress before the camera changes under it.
        stopCurrentTool();

        // The main scene and the axes use the camera object itself; the other scenes each get
        // their own copy.
        d_mainScene.setCamera(camera);
        // Each scene gets its own copy from createCopyCam rather than sharing one object.
        d_elevatorScene.setCamera(camera.createCopyCam());
        d_importedGeomScene.setCamera(camera.createCopyCam());
        d_behaviorScene.setCamera(camera.createCopyCam());
        d_bgimageScene.setCamera(camera.createCopyCam());
        
        d_gridScene.setCamera(camera.createCopyCam());
        d_originScene.setCamera(camera.createCopyCam());
        d_axes.setBaseCamera(camera);
        d_handleScene.setCamera(camera.createCopyCam());
        d_toolScene.setCamera(camera.createCopyCam());
        d_cameraScene.setCamera(camera.createCopyCam());
        
        // The camera type alone selects between the 2D and 3D modes.
        boolean ortho = camera instanceof OrthoCamera;
        
        // The mode switch, tool enablement and layout rebuild run under the model read lock.
        d_data.beginRead();
        try {
            // Restores the last tool used in the target mode.
            d_drawMode = ortho ? d_drawMode2d : d_drawMode3d;
            d_tools.setCurrentTool(d_drawMode.currentTool);

            // Front and left views look along directions that lie in z = 0, so the drawing tools
            // are disabled there; the top and perspective views keep them, with a tolerance of
            // 1e-6.
            Plane3d zplane = new Plane3d(0, 0, 1, 0);
            boolean drawToolsEnabled = !ortho
                    || !Util3D.areParallel(zplane, camera.getViewVector(),
                            1e-6);
            
            setToolEnabled(d_newAgentTool, drawToolsEnabled);
            setToolEnabled(d_newAgentRectTool, drawToolsEnabled);
            setToolEnabled(d_newDoorTool, drawToolsEnabled);
            setToolEnabled(d_openSpacePolyTool, drawToolsEnabled);
            setToolEnabled(d_openSpaceRectTool, drawToolsEnabled);
            setToolEnabled(d_thinWallTool, drawToolsEnabled);
            setToolEnabled(d_wallTool, drawToolsEnabled);
            setToolEnabled(d_stairTool2Pt, drawToolsEnabled);
            setToolEnabled(d_stairTool1Pt, drawToolsEnabled);
            setToolEnabled(d_rampTool2Pt, drawToolsEnabled);
            setToolEnabled(d_rampTool1Pt, drawToolsEnabled);
            
            updateLayout();
            updateDrawProps();
            updateCurrentTool();
            updateGridSnapperDisplay();
        } finally {
            d_data.endRead();
        }
        
        // Done after the lock is released; it rebuilds Swing components only.
        updateNavToolbar(d_navToolbar);
    }

    /**
     * Cancels whatever tool is current through the tool manager.
     */
    private void stopCurrentTool() {
        d_tools.cancelCurrentTool();
    }

    private void updateCurrentTool() {
        updateCurrentTool(d_tools.getCurrentTool(), d_tools.getCurrentTool());
    }

    /**
     * Prepares a tool becoming current: roam gets fresh model bounds, a CursorTool gets the guide
     * and pointer settings, the main view and the tool layer, and the draw mode remembers the
     * tool.
     */
    private void updateCurrentTool(Tool oldTool, Tool newTool) {
        // Bounds include the view-object scene, unlike camera resets.
        if (newTool == d_modGameRoamTool) {
            AABox modelBounds = getModelSceneBounds();
            ((RoamFunc) d_modGameRoamTool.getFunction())
                    .setModelBounds(modelBounds);
        }

        
        // Only CursorTools render in the tool layer; other tools leave the layer as it was.
        if (newTool instanceof CursorTool) {
            CursorTool ctool = (CursorTool) newTool;
            ctool.setGuidesVisible(d_showGuidesAction.isSelected());
            ctool.setPointerVisible(d_showPointerAction.isSelected());
            ctool.setView(d_mainView);
            // Cleared first so the layer holds only the new tool.
            d_toolLayer.clear();
            d_toolLayer.add(ctool);
        }

        // Recorded even for tools that are not CursorTools, so returning to this mode restores
        // them.
        d_drawMode.currentTool = newTool;
    }

    /**
     * Reapplies scheme colors in a UIHook op and repaints.
     */
    public void colorChanged(final ColorChangedEvent e) {
        MerlinOp op = new AMerlinOp() {
            public void run(MerlinApp application, MerlinData md) {
                updateColors(e);
                d_renderComp.repaint();
            }
        };
        // Queued through UIHook rather than run directly on the calling thread.
        UIHook.run(null, "ModelView.colorChanged", op, 5);
    }

    private AABox getModelSceneBounds() {
        return getModelSceneBounds(true);
    }

    /**
     * Unions the bounds of the content scenes; the view-object scene counts only when useExcluded
     * is true, so camera fits ignore view objects while roam bounds include them.
     */
    private AABox getModelSceneBounds(boolean useExcluded) {
        BoundsCalculator bc = new BoundsCalculator();
        bc.add(d_mainScene);
        bc.add(d_elevatorScene);
        bc.add(d_importedGeomScene);
        bc.add(d_behaviorScene);
        bc.add(d_bgimageScene);
        // Camera resets and fills pass false here.
        if(useExcluded) bc.add(d_cameraScene);
        return bc.getBounds();
    }

    /**
     * Refits only the camera of the main view.
     */
    public void resetCurrentCamera() {
        resetCameras(d_mainView.getCamera());
    }

    /**
     * Fits the given cameras to the model bounds, leaving out view objects.
     */
    public void resetCameras(Camera... cams) {
        // Bounds exclude d_cameraScene.
        AABox bounds = getModelSceneBounds(false);
        resetCameras(bounds, cams);
    }

    public void resetCurrentCamera(Collection<?> objs) {
        resetCameras(objs, d_mainView.getCamera());
    }

    /**
     * Fits the given cameras to the listed objects: geometry sources add their bounds and
     * occupants add bounds from each AgentDispMgr; other kinds of objects add nothing.
     */
    public void resetCameras(Collection<?> objs, Camera... cams) {
        // An empty collection falls back to the bounds of the whole model.
        if (objs.isEmpty()) {
            resetCameras(cams);
            return;
        }

        // Starts from an empty box that the loops below grow.
        AABox bb = new AABox();
        for (IMerlinGeomSrc geom : theUtil.filter(objs, IMerlinGeomSrc.class)) {
            bb.add(geom.getBounds());
        }
        // Occupant bounds come from the agent display managers, not from the objects themselves.
        Collection<EgressAgent> agents = theUtil.filter(objs, EgressAgent.class);
        for(AgentDispMgr mgr : MerlinUtil.filter(d_dispMgr.getManagers(), AgentDispMgr.class)) {
            bb.add(mgr.getBoundingBox(agents));
        }
        
        resetCameras(bb, cams);
    }

    /**
     * Works on a private copy of the box, and on a fresh copy of that for each camera, so neither
     * the caller's box nor the next camera's is affected.
     */
    private void resetCameras(AABox bb, Camera... cams) {
        // first make a copy
        bb = new AABox(bb.getMinX(), bb.getMinY(), bb.getMinZ(), bb.getMaxX(),
                bb.getMaxY(), bb.getMaxZ());
        // Every camera gets the same source box, copied anew.
        for (Camera c : cams) {
            // avoid being clobbered in the reset method
            AABox box = new AABox(bb);
            // The numeric argument is passed unchanged to ensureValidForReset.
            c.ensureValidForReset(box, 5);
            Pair<Vector3d, Vector3d> resetDirs = getResetDirs(c);
            // The pairs are stored as (up, view); reset receives the second element first, then
            // the first.
            c.reset(resetDirs.v2, resetDirs.v1, box, d_renderComp.getWidth(),
                    d_renderComp.getHeight());
        }
    }

    /**
     * Returns (up, view) for a camera: the perspective camera looks level along +Y with Z up while
     * roam is current, otherwise straight down with Y up; other predefined cameras use their
     * stored pair, and unknown cameras get the top-view pair.
     */
    private Pair<Vector3d, Vector3d> getResetDirs(Camera c) {
        int index = -1;
        // Matched by identity against the predefined cameras.
        for (int m = 0; m < d_cameras.length; m++) {
            if (c == d_cameras[m]) {
                index = m;
                break;
            }
        }

        // -1 means the camera is not one of the predefined four.
        if (index != -1) {
            if (index == CAM_PERSP) {
                Vector3d viewDir;
                Vector3d upDir;
                // Roam checks the current tool at the moment of the reset.
                if (d_tools.getCurrentTool() == d_modGameRoamTool) {
                    viewDir = new Vector3d(0, 1, 0);
                    upDir = new Vector3d(0, 0, 1);
                } else {
                    viewDir = new Vector3d(0, 0, -1);
                    upDir = new Vector3d(0, 1, 0);
                }
                return new Pair<Vector3d, Vector3d>(upDir, viewDir);
            } else {
                return d_camResetDirs[index];
            }
        } else {
            // Same pair as the top camera.
            return new Pair<Vector3d, Vector3d>(GeomConstants.VEC3D_YPOS,
                    GeomConstants.VEC3D_ZNEG);
        }
    }




    /**
     * Fits the current camera to the model bounds through Camera.fillView, leaving out view
     * objects.
     */
    public void fillCamera() {
        AABox bounds = getModelSceneBounds(false);
        fillCameras(bounds, d_mainView.getCamera());
    }

    /**
     * Fits each camera to its own copy of the box.
     */
    public void fillCameras(AABox bb, Camera... cameras) {
        for (Camera c : cameras) {
            AABox box = new AABox(bb);
            // The box is checked and adjusted before fillView uses it.
            c.ensureValidForReset(box, 5);
            c.fillView(box, d_renderComp.getWidth(), d_renderComp.getHeight());
        }
    }

    /**
     * Toggle for guides and pointer that re-applies the setting to the current tool and repaints.
     */
    private class ToolUpdateBoolAction extends AMerlinBoolAction {
        public ToolUpdateBoolAction(String desc, boolean initValue) {
            super(false, desc, initValue);
        }

        /**
         * updateCurrentTool re-runs with the same tool as old and new, so it re-reads both
         * toggles.
         */
        protected void work(MerlinData data, boolean selected) {
            data.beginRead();
            try {
                updateCurrentTool();
            } finally {
                d_data.endRead();
            }

            d_renderComp.repaint();
        }
    }

    /**
     * Predicate that is true for objects that are not below d_root in the model hierarchy.
     */
    private static class DescendentFilter<T extends IMerlinObj> implements Predicate<T> {
        private final MerlinData d_data;
        private final IMerlinObj d_root;

        public DescendentFilter(MerlinData data, IMerlinObj root) {
            d_data = data;
            d_root = root;
        }

        /**
         * Evaluated against the hierarchy at the time it is called, not at construction.
         */
        public boolean test(IMerlinObj o) {
            return !d_data.hierarchy.isDescendent(d_root, o);
        }
    }

    /**
     * Visibility toggle for one object type: while unchecked its predicate is registered in
     * data.displayFilter for that type, while checked it is removed; update reads the checked
     * state back from the registry.
     */
    private class FilterAction<T extends IMerlinObj> extends AMerlinBoolAction {
        private final Class<T> d_type;
        private final Predicate<T> d_filter;

        public FilterAction(String name, Icon icon, boolean initValue,
                Class<T> type, Predicate<T> filter) {
            super(true, name, initValue, icon);
            d_type = type;
            d_filter = filter;
        }

        /**
         * Changes the filter under the write lock, with a wait cursor shown around the change.
         */
        @Override
        protected void work(final MerlinData data, boolean selected) {
            // The wait cursor spans the lock and the filter change.
            Application.getApp().beginWaitCursor();

            data.beginWrite();
            try {
                // Unchecked means hidden, so the predicate is registered.
                if (!selected)
                    data.displayFilter.registerFilter(d_type, d_filter);
                else
                    data.displayFilter.removeFilter(d_type, d_filter);
            } finally {
                data.endWrite();
            }

            Application.getApp().endWaitCursor();
        }

        /**
         * Checked exactly when the predicate is not registered for its type.
         */
        public void update(MerlinData data) {
            setSelected(!data.displayFilter.isRegisteredFilter(d_type, d_filter));
        }
    }

    /**
     * Sets its option bit in the stair draw options and refreshes the managers that accept
     * EgressCorridor, then repaints.
     */
    private class CorrDrawOptionsAction extends AMerlinBoolAction {
        private final int d_options;

        public CorrDrawOptionsAction(String name, int options, boolean initValue) {
            super(false, name, initValue, null);
            d_options = options;
        }

        /**
         * selected sets the bit and unselected clears it, as handled by setStairDrawOptions.
         */
        protected void work(MerlinData data, boolean selected) {
            d_dispProps.setStairDrawOptions(d_options, selected);
            updateAll(EgressCorridor.class);
            repaint();
        }
    }

    /**
     * Like the corridor option, but for door draw options; both corridor and connector managers
     * are refreshed.
     */
    private class DoorDrawOptionsAction extends AMerlinBoolAction {
        private final int d_options;

        public DoorDrawOptionsAction(String name, int options, boolean initValue) {
            super(false, name, initValue, null);
            d_options = options;
        }

        /**
         * Door options can affect both corridor and connector displays, so managers for both types
         * are refreshed.
         */
        protected void work(MerlinData data, boolean selected) {
            d_dispProps.setDoorDrawOptions(d_options, selected);
            updateAll(EgressCorridor.class);
            updateAll(IEgressConnector.class);
            repaint();
        }
    }

    /**
     * Base for toggles that change one render setting: work takes the read lock, calls setProp,
     * repaints and flushes native transfers outside the lock, inside a wait cursor.
     */
    private abstract class SetPropAction extends AMerlinBoolAction {
        public SetPropAction(boolean initValue, String desc, String icon) {
            super(false, desc, initValue, icon == null ? null : new ImageIcon(ClassLoader.getSystemResource(icon)));
            this.putValue(Action.SHORT_DESCRIPTION, desc);
        }

        /**
         * The selected state is handed straight to setProp.
         */
        protected void work(MerlinData data, boolean selected) {
            Application.getApp().beginWaitCursor();
            data.beginRead();
            try {
                setProp(selected);
            } finally {
                data.endRead();
            }
            repaint();
            Native.manager.flush(); // don't do this inside the lock!
            Application.getApp().endWaitCursor();
        }

        /**
         * Called under the model read lock.
         */
        protected abstract void setProp(boolean selected);
    }
    
    /**
     * Writes to d_drawMode, so the setting applies only to the current 2D or 3D mode.
     */
    private class ShowTexturesAction extends SetPropAction {
        public ShowTexturesAction(boolean initValue) {
            super(initValue, Intl.intl("Show Materials"), "merlin/icons/textures.png");
        }

        protected void setProp(boolean selected) {
            d_drawMode.props.setShowMaterials(selected);
        }
    }

    private class ShowOutlinesAction extends SetPropAction {
        public ShowOutlinesAction(boolean initValue) { 
            super(initValue, Intl.intl("Show Object Outlines for Imported Geometry"), "merlin/icons/outlines.png");
        }

        protected void setProp(boolean selected) {
            d_drawMode.props.setDrawOutlines(selected);
        }
    }

    /**
     * A checked box maps to LOCAL_CAMERA, an unchecked one to INFINITE_CAMERA, the same mapping
     * used when the modes are built.
     */
    private class UseSmoothLightingAction extends SetPropAction {
        public UseSmoothLightingAction(boolean initValue) { 
            super(initValue, Intl.intl("Use Smooth Lighting"), "merlin/icons/shaded.png");
        }

        protected void setProp(boolean selected) {
            d_drawMode.props.setLightModel(selected ?
                    ISceneRenderOptions.LightModel.LOCAL_CAMERA : 
                    ISceneRenderOptions.LightModel.INFINITE_CAMERA);
        }
    }
    
    /**
     * Occupant shape option; the stored integer reaches the renderer only when this entry is
     * selected.
     */
    private class SetEntityTypeAction extends SetPropAction {
        private final int d_type;

        public SetEntityTypeAction(String desc, boolean initValue, int type) {
            super(initValue, desc, null);
            d_type = type;
        }

        protected void setProp(boolean selected) {
            if(!selected) return; // radio button does the right thing in changing selected item
            d_agentRenderer.setAgentType(d_type);
        }
    }

    /**
     * Occupant color option; the stored integer is the ColorAgentsBy prefId given to the renderer.
     */
    private class SetColorOccsByAction extends SetPropAction {
        private final int d_type;

        public SetColorOccsByAction(String desc, boolean initValue, int type) {
            super(initValue, desc, null);
            d_type = type;
        }

        protected void setProp(boolean selected) {
            if(!selected) return; // radio button does the right thing in changing selected item
            d_agentRenderer.setAgentColorBy(d_type);
        }
    }

    /**
     * One of the paired shading actions; becoming selected writes its fixed flag into the current
     * draw mode.
     */
    private class UseWireframeAction extends BooleanAction {
        /** true for the wireframe action; false for the shaded action */
        private final boolean d_wireframe;

        public UseWireframeAction(String name, String desc, boolean selected,
                String iconLocation, boolean wireframe) {
            super(name, selected, new ImageIcon(ClassLoader
                    .getSystemResource(iconLocation)));
            this.putValue(Action.SHORT_DESCRIPTION, desc);
            d_wireframe = wireframe;
        }

        /**
         * Deselection does nothing; the other action's selection does the writing.
         */
        protected void stateChanged() {
            if (this.isSelected()) {
                d_drawMode.props.setDrawWireframe(d_wireframe);
                d_renderComp.repaint();
            }
        }
    }

    /**
     * Refits the current camera to all visible objects and refreshes the current tool, under the
     * read lock.
     */
    private class ResetToAllObjectsAction extends AMerlinOp {
        public ResetToAllObjectsAction() {
            super();
        }

        @Override
        public void run(MerlinApp app, MerlinData md) {
            md.beginRead();
            try {
                // updateCurrentTool refreshes the roam bounds if roam is active.
                resetCurrentCamera();
                updateCurrentTool();
            } finally {
                md.endRead();
            }
            d_renderComp.repaint();
        }
    }

    /**
     * The label string packs several comma-separated parts, which UIHook interprets.
     */
    private final UIHook d_resetAllHook = new UIHook(new ResetToAllObjectsAction(),
                    Intl.intl("Reset View to All Objects,R,Reset All,Reset view to all visible objects"),
                    guiUtil.loadTeciIcon("ZoomFit16.gif"),
                    1);

    /**
     * Fill keeps the camera's direction and only fits the box, whereas reset also sets the view
     * angle.
     */
    private final UIHook d_fillViewHook = new UIHook(new FillViewAction(),
            Intl.intl("&Fill View,-,Fill view without resetting view angle"), merlin.gui.guiUtil
                    .loadMerlinIcon("fillview16.gif"), 1);

    /**
     * Refits the current camera to the deeply selected geometry sources; with none selected,
     * resetCameras falls back to the whole model.
     */
    private class ResetToSelectedObjectsAction extends AMerlinOp {
        public ResetToSelectedObjectsAction() {
            super();
        }

        public void run(MerlinApp app, MerlinData md) {
            md.beginRead();
            try {
                // Only IMerlinGeomSrc objects are passed, so occupants add nothing to the fitted
                // box.
                resetCurrentCamera(md.selection.getDeepSelected(IMerlinGeomSrc.class));
                updateCurrentTool();
            } finally {
                md.endRead();
            }
            d_renderComp.repaint();
        }
    }

    /**
     * Fits the current camera under the read lock, then repaints.
     */
    private class FillViewAction extends AMerlinOp {

        public void run(MerlinApp app, MerlinData md) {
            md.beginRead();
            try {
                // Uses the model bounds without view objects.
                fillCamera();
            } finally {
                md.endRead();
            }
            d_renderComp.repaint();
        }
    }

    private final UIHook d_resetToSelectedHook = new UIHook(new ResetToSelectedObjectsAction(),
            Intl.intl("Reset View to Selected Objects,E,Reset To Selection,Reset view to selected, visible objects"),
            merlin.gui.guiUtil.loadMerlinIcon("ZoomSelectedObjs16.gif"), 1);

    public UIHook getResetViewOp() {
        return d_resetAllHook;
    }

    public UIHook getResetViewToSelOp() {
        return d_resetToSelectedHook;
    }

    public UIHook getFillViewOp() {
        return d_fillViewHook;
    }

    public UIHook getSnapGridOp() {
        return d_snapGridHook;
    }

    public JToolBar getViewsToolbar() {
        return d_viewToolbar;
    }

    /**
     * Refreshes every manager whose type accepts IEgressComp.
     */
    public void updateEgressColors() {
        updateAll(IEgressComp.class);
    }

    /**
     * One room-coloring radio entry; becoming selected stores its ColorBy in the display props and
     * refreshes the egress displays.
     */
    private class ColorByAction extends AMerlinBoolAction {
        private final MerlinDispProps.ColorBy d_colorByType;

        public ColorByAction(MerlinDispProps.ColorBy colorByType) {
            super(false, colorByType.desc, false);
            putValue(Action.SHORT_DESCRIPTION, colorByType.longDesc);

            d_colorByType = colorByType;
        }

        /**
         * Deselection is ignored, since the newly selected entry does the work.
         */
        protected void work(MerlinData data, boolean selected) {
            if(!selected) return; // radio button does the right thing in changing selected item
            data.beginRead();
            try {
                setMode();
            } finally {
                data.endRead();
            }
            repaint();
        }

        /**
         * Runs under the read lock taken in work.
         */
        private void setMode() {
            d_dispProps.setColorBy(d_colorByType);
            updateEgressColors();
        }
    }

    /**
     * Toggles the nav mesh triangle display under the read lock.
     */
    private class DisplayVisToggleAction extends AMerlinBoolAction {
        public DisplayVisToggleAction() {
            super(false, Intl.intl("Show Mesh Triangles"), false);
            // Hidden at construction, to match the unchecked initial state.
            d_navMeshTris.setVisible(false);
        }

        protected void work(MerlinData data, boolean selected) {
            data.beginRead();
            try {
                d_navMeshTris.setVisible(selected);
            } finally {
                data.endRead();
            }
            repaint();
        }
    }

    /**
     * Shows the grid and origin only under an ortho camera, keeps the grid snapper in the model
     * locator whenever either is shown, and switches it to origin-only snapping when just the
     * origin is on.
     */
    private void updateGridSnapperDisplay() {
        boolean ortho = d_mainView.getCamera() instanceof OrthoCamera;
        boolean showGrid = ortho && d_showSnapGridAction.isSelected();
        boolean showOrigin = ortho && d_showOriginAction.isSelected();
        // Under a perspective camera both are false, so the displays are removed and snapping is
        // off.
        boolean snap = showGrid || showOrigin;

        // Added to or removed from d_gridScene each call, depending on the current state.
        if (showGrid) {
            d_gridScene.addRenderableObjects(d_gridSnapperDisp);
        } else {
            d_gridScene.removeRenderableObjects(d_gridSnapperDisp);
        }

        if(showOrigin) {
            d_originScene.addRenderableObjects(d_origin);
        } else {
            d_originScene.removeRenderableObjects(d_origin);
        }

        // The snapper joins the model locator while either display is on.
        if (snap) {
            d_data.geomLocation.getLocator().add(d_gridSnapper);
        } else {
            d_data.geomLocation.getLocator().remove(d_gridSnapper);
        }
        // Example: grid off and origin on gives origin-only snapping; grid on gives full grid
        // snapping whether or not the origin is shown.
        d_gridSnapper.setOriginOnly(showOrigin && !showGrid);
        d_gridSnapperDisp.setSpacing(d_gridSnapper.getSpacing().getValue(
                Geometry.LENGTH_UNIT));
    }

    /**
     * Toggle for the grid or origin: rebuilds the grid state under the write lock, then repaints
     * through md.ui.
     */
    private class UpdateSnapGridAction extends AMerlinBoolAction {

        public UpdateSnapGridAction(String name, boolean initValue) {
            super(true, name, initValue);
        }

        /**
         * The write lock is taken because the model's geometry locator changes.
         */
        protected void work(MerlinData md, boolean selected) {
            md.beginWrite();
            try {
                updateGridSnapperDisplay();
            } finally {
                md.endWrite();
            }
            // The repaint is routed through md.ui rather than called directly.
            md.ui(() -> repaint());
        }
    }

    /**
     * What a modal tool shows while active: its editor in the shared panel and its display objects
     * in a scene; the default constructor uses d_mainScene and clears the selection on activation.
     */
    private class ToolPropsInfo {
        public final ModelScene d_scene;
        public final Tool d_tool;
        public final IPropEditor d_editor;
        public final IMerlinDisplay d_display;
        public final boolean d_clearSelOnActivate;

        public ToolPropsInfo(Tool tool, IPropEditor editor, IMerlinDisplay display) {
            // Defaults: main scene, and selection cleared on activation.
            this(d_mainScene, tool, editor, display, true);
        }

        public ToolPropsInfo(ModelScene scene, Tool tool, IPropEditor editor,
                IMerlinDisplay display, boolean clearSelOnActivate) {
            d_scene = scene;
            d_tool = tool;
            d_editor = editor;
            d_display = display;
            d_clearSelOnActivate = clearSelOnActivate;
        }

        /**
         * The editor is set even when it is null, replacing whatever the panel showed before.
         */
        public void activate() {
            d_toolPropsPanel.setEditor(d_editor);
            if (d_display != null) {
                d_scene.addObjects(d_display.getDisplayObjs());
            }
        }

        /**
         * Removes the display objects again; the editor stays until the next tool sets its own.
         */
        public void deactivate() {
            if (d_display != null) {
                d_scene.removeObjects(d_display.getDisplayObjs());
            }
        }
    }

    /**
     * Adds a props object shared by the tool, editor and props display; each activation pushes it
     * into all three before the base setup.
     */
    private class MerlinToolPropsInfo<PropType extends MerlinProps> extends
            ToolPropsInfo {
        public final PropType d_props;
        public final IPropsDisplay<? super PropType> d_propDisp;

        public MerlinToolPropsInfo(MerlinTool<PropType> tool,
                APropEditPanel<PropType> panel,
                IPropsDisplay<? super PropType> display, PropType props) {
            this(d_mainScene, tool, panel, display, props, true);
        }

        public MerlinToolPropsInfo(ModelScene scene, MerlinTool<PropType> tool,
                APropEditPanel<PropType> panel,
                IPropsDisplay<? super PropType> propsDisp, PropType props,
                boolean clearSelOnActivate) {
            // The base display is taken from the props display, when one is given.
            super(scene, tool, panel,
                    propsDisp != null ? propsDisp.getDisplay() : null,
                    clearSelOnActivate);

            this.d_props = props;
            this.d_propDisp = propsDisp;
        }

        /**
         * Each non-null party receives the same props instance, so edits in the panel reach the
         * tool and the display.
         */
        public void setProps() {
            if (d_tool != null)
                ((MerlinTool) d_tool).setProps(d_props);
            if (d_editor != null)
                ((APropEditPanel) d_editor).setProps(d_props);
            if (d_propDisp != null)
                d_propDisp.setProps(d_props);
        }

        /**
         * Props are pushed before the editor becomes visible.
         */
        public void activate() {
            setProps();
            super.activate();
        }

        public void deactivate() {
            super.deactivate();
        }
    }

    /**
     * Restricts the props to PlanarGeomBuilder subtypes for the room, wall and region tools.
     */
    private class GeomToolPropsInfo<T extends PlanarGeomBuilder> extends
            MerlinToolPropsInfo<T> {
        public GeomToolPropsInfo(MerlinTool<T> tool,
                APropEditPanel<T> panel, IPropsDisplay<T> display, T props) {
            super(tool, panel, display, props);

        }

        public void activate() {
            super.activate();
        }
    }
    
    /**
     * Reads clipboard text into a reader once and handles one line per trigger; after the last
     * line the reader is dropped so the next trigger reads the clipboard again.
     */
    private class TestAction extends guiAction {
        public TestAction() {
            super("Test");
        }

        /**
         * Kept between triggers, so consecutive triggers walk through the same text.
         */
        BufferedReader reader = null;
        public void actionPerformed(ActionEvent e) {
            // The clipboard is read only when no reader is in progress.
            if(reader == null) {
                Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                if(cb.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                    try {
                        String clipboardText = (String)cb.getContents(this).getTransferData(DataFlavor.stringFlavor);
                        reader = new BufferedReader(new StringReader(clipboardText));
                    } catch (Exception e1) {
                        System.out.println("no clipboard text available");
                        return;
                    }
                }
            }
            // Handles the next line after the reader is set up.
            parseCB();
        }
       
        /**
         * Reads one line, hands it to parseLine, refits the current camera and redraws; "Done" is
         * shown once no more buffered input is ready.
         */
        private void parseCB() {
            try {
                String line = reader.readLine();
                if (line == null) {
                    reader = null;
                    return;
                }
                parseLine(line);
                resetCurrentCamera();
                d_renderComp.redraw();
                // ready() false after a line means the text has been consumed.
                if(!reader.ready()) {
                    JOptionPane.showMessageDialog(null, "Done");
                }
            } catch (IOException e) {
            }
        }

        private void parseLine(String line) {
        }
    }
    
    /**
     * On F12, prints the memory in use before and after forcing garbage collection and
     * finalization.
     */
    private static class GCListener extends KeyAdapter {
        public void keyPressed(KeyEvent evt) {
            if(evt.getKeyCode() == KeyEvent.VK_F12) {
                // Whole megabytes by integer division; e.g. 512 MB total and 200 MB free gives 312
                // MB in use.
                long total = Runtime.getRuntime().totalMemory()/1024/1024;
                long freemem = Runtime.getRuntime().freeMemory() /1024/1024;
                long inuse = total-freemem;
                
                System.out.printf("in use before: %d MB%n", inuse);
                // Garbage collection and finalization are requested before the second measurement.
                System.gc();
                System.runFinalization();
                long totalnow = Runtime.getRuntime().totalMemory()/1024/1024;
                long freenow = Runtime.getRuntime().freeMemory() /1024/1024;
                long inusenow = totalnow-freenow;
                long delta = inuse-inusenow;
                System.out.printf("in use after: %d MB (freed %d MB)%n", inusenow, delta);
                System.out.printf("total: %d (%d) MB%n", totalnow, freenow);
            }
        }
    }
}
