package eltabex.mv;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.jscience.physics.units.NonSI;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBexColors;
import eltabex.domain.Floor;
import eltabex.domain.geom.IModelObj;
import eltabex.gui.ManageFloorsDlg;
import eltabex.gui.MouseSelectionLogic;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.CompositeComboBox;
import eltabex.gui.tasks.ManageFloorsTask;
import eltabex.mv.displays.ClippingManager;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.gui.EditSnapToGridDlg;
import eltabex.mv.manip.ManipHook;
import eltabex.mv.manip.TransformMgr;
import eltabex.mv.snappers.CompositeModelGridSnapper;
import eltabex.mv.snappers.IGridSnapper;
import eltabex.mv.snappers.OriginSnapper;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.mv.tools.ADrawTool;
import eltabex.mv.tools.DrawProps;
import eltabex.mv.tools.DrawToolBridge;
import eltabex.mv.tools.MeasureTool;
import eltabex.mv.tools.SurfacePainterTool;
import eltabex.mv.tools.SurfacePickerTool;
import melvotra.animate.SwingAnimSession;
import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.MutuallyExclusiveAction;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.guiAction;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiStatusBar;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.nativebuffered.AxesScene;
import melvotra.scene3d.nativebuffered.BasicRenderer;
import melvotra.scene3d.nativebuffered.BoundsCalculator;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.RenderFile;
import melvotra.scene3d.nativebuffered.SceneRenderOptions;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.units.UnitDouble;
import melvotra.util.IEventObserver;
import melvotra.util.Task;

public class ModelView implements ColorChangedListener, IEventObserver, IToolController
{
	/**
	 * Wraps a toggle action and records its selected state at construction, so reset() can later
	 * return the toggle to that starting value.
	 */
	private static class FilterActionInfo
		{
		private final BooleanAction action;
		private final boolean initState;
		
		public FilterActionInfo(BooleanAction a)
			{
			action = a;
			// The state is read once, here. Later changes to the action do not move the value that
			// reset() restores.
			initState = a.isSelected();
			}
		
		private void reset()
			{
			action.setSelected(initState);
			}
		public void setState(final boolean b)
			{
			action.setSelected(b);
			}
		public boolean getState()
			{
			return action.isSelected();
			}
		}
	
	/**
	 * Opens the sketch grid spacing dialog, starting from the current spacing.
	 */
	public class EditSnapSize extends guiAction
		{
		private static final long serialVersionUID = -7765942993335129025L;
		
		public EditSnapSize()
			{
			super(Intl.intl("Set Sketch Grid Spacing") + "...");
			}
		@Override
		public void actionPerformed(final ActionEvent evt)
			{
			EditSnapToGridDlg dlg = new EditSnapToGridDlg(Application.getApp().getActiveFrame(),
					d_sketchGrid.getSpacing());
			// The new spacing is applied only when the dialog returns 1. Any other result leaves
			// the grid unchanged.
			if (dlg.doModal() == 1)
				{
				d_sketchGrid.setSpacing(dlg.getSpacing());
				// The sketch grid is drawn in the 3D view, so the component is repainted to show
				// the new spacing.
				d_renderComp.repaint();
				}
			}
		}
	
	/**
	 * This is one of the appearance modes. It sets all three drawing flags at once, so no flag is
	 * left over from an earlier mode.
	 */
	private class ShowSolidOutlinesAction extends guiAction
		{
		private static final long serialVersionUID = 1L;
		
		public ShowSolidOutlinesAction(final boolean initValue)
			{
			super(Intl.intl("Solid with Outlines"),
					new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/outlines.png")));
			putValue("ShortDescription", Intl.intl("Show Objects as Solids with Outlines"));
			}
		@Override
		public void actionPerformed(final ActionEvent e)
			{
			// Wireframe and materials are switched off and outlines on. The flags act on the
			// current render options, so only the active view mode is affected.
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_WIREFRAME, false);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_OUTLINES, true);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_MATERIALS, false);
			d_renderComp.repaint();
			}
		}
	
	/**
	 * Draws objects with their surface appearances. Outlines and wireframe are cleared, so this
	 * mode never mixes with them.
	 */
	private class ShowRealisticAction extends guiAction
		{
		private static final long serialVersionUID = 1L;
		
		public ShowRealisticAction(final boolean initValue)
			{
			super(Intl.intl("Realistic"), PyroGuiUtil.loadEltaBexIcon("textures.png"));
			putValue("ShortDescription", Intl.intl("Show Objects Using Surface Appearances"));
			}
		@Override
		public void actionPerformed(final ActionEvent e)
			{
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_WIREFRAME, false);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_OUTLINES, false);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_MATERIALS, true);
			d_renderComp.repaint();
			}
		}
	
	/**
	 * Opens the floor dialog on the main frame. A confirmed edit runs as a task.
	 */
	private class ManageFloorsAction extends guiAction
		{
		private static final long serialVersionUID = -7923470282395880358L;
		
		public ManageFloorsAction()
			{
			super(Intl.intl("Manage Floors..."), PyroGuiUtil.loadEltaBexIcon("managefloors16_2.gif"));
			putValue("ShortDescription", Intl.intl("Define Floor Locations"));
			}
		@Override
		public void actionPerformed(final ActionEvent e)
			{
			EditModelImageAction action = new EditModelImageAction();
			ManageFloorsDlg dlg = new ManageFloorsDlg(Application.getApp().getMainFrame(), d_mediator,
					action);
			action.release();
			// Floors change only when the dialog returns 1. The change then runs through the task
			// manager under the name "Edit Floors".
			if (dlg.doModal() == 1)
				{
				Task tsk = new ManageFloorsTask(dlg);
				d_mediator.getTaskManager().exec(tsk, Intl.intl("Edit Floors"));
				}
			}
		}
	
	/**
	 * Resets the camera to the visible objects and binds the reset-view accelerator key.
	 */
	private class ResetToAllObjectsAction extends guiAction
		{
		private static final long serialVersionUID = 575148560236721658L;
		
		public ResetToAllObjectsAction()
			{
			super(Intl.intl("Reset View to All Objects"), PyroGuiUtil.loadTeciIcon("ZoomFit16.gif"));
			putValue("ShortDescription", Intl.intl("Reset View to All Visible Objects"));
			putValue("AcceleratorKey", Accelerators.RESET_VIEW);
			}
		@Override
		public void actionPerformed(final ActionEvent evt)
			{
			resetCurrentCamera();
			d_renderComp.repaint();
			}
		}
	
	/**
	 * Unlike the reset action, this fits the objects in the view but keeps the current view angle.
	 */
	private class FillViewAction extends guiAction
		{
		private static final long serialVersionUID = 4134387244026864947L;
		
		public FillViewAction()
			{
			super(Intl.intl("Fill View"), PyroGuiUtil.loadEltaBexIcon("fillview16.gif"));
			putValue("ShortDescription", Intl.intl("Fill view without resetting view angle"));
			}
		@Override
		public void actionPerformed(final ActionEvent evt)
			{
			fillCamera();
			d_renderComp.repaint();
			}
		}
	
	/**
	 * Gets both the old and the new camera when the camera of a view changes.
	 */
	public interface CameraChangeListener
		{
		void cameraChanged(Camera oldCamera, Camera newCamera);
		}
		
	/**
	 * This is the field of view, 45 degrees, carried as a value with angle units, not a plain
	 * number.
	 */
	public static final UnitDouble DEFAULT_FOV = new UnitDouble(45.0, NonSI.DEGREE_ANGLE);
	/**
	 * These are the snapper choices. 0 means no snapping, 1 snaps to the sketch grid and 2 snaps
	 * to the model grids.
	 */
	public final static int SNAPPER_NONE = 0;
	public final static int SNAPPER_SKETCH_GRID = 1;
	public final static int SNAPPER_MODEL_GRIDS = 2;
	
	/**
	 * These are filter ids. The numbers are not contiguous, so code must not treat them as array
	 * positions without checking.
	 */
	public static final int FILTER_OBSTRUCTIONS = 1;
	public static final int FILTER_HOLES = 2;
	public static final int FILTER_VENTS = 3;
	public static final int FILTER_INIT = 4;
	public static final int FILTER_PARTCLOUDS = 5;
	public static final int FILTER_DEVICES = 6;
	public static final int FILTER_HVAC = 7;
	
	public static final int FILTER_ZONES = 9;
	public static final int FILTER_STATISTICS = 10;
	public static final int FILTER_SLICES = 11;
	
	public static final int FILTER_LABELS = 13;
	public static final int FILTER_CAD = 14;
	
	public static final int FILTER_CAMERAS = 16;
	
		/** axes for 3d scenes */
	private final AxesScene d_axes = new AxesScene();
	
		/** layers for displaying colored 2D background around 3D scene and to override clearing */
	private final ClearableBackground d_colorLayer
			= new ClearableBackground(true, true);
	
		/** scene to use for displaying the background image, if used */
	private final ModelScene d_backgroundScene = new ModelScene();
	
		/** two layers for displaying grid/origin */
	private final ModelScene d_gridScene = new ModelScene();
	private final ModelScene d_originScene = new ModelScene();
	
		/** grouping of scene layers into units that share one camera */
	private static class GeomScenes
		{
			/** main scene with model */
		public final ModelScene scene = new ModelScene();
			/** scene for caps, drawn with the main scene's options */
		public final ModelScene caps = new ModelScene();
			/** main scene for patches */
		public final ModelScene patch = new ModelScene();
			/** scene drawn with the no-clip options */
		public final ModelScene noclip = new ModelScene();
			/** scene for excluded objects, drawn with the no-clip options;
			 * only counted in the bounds when asked for */
		public final ModelScene excludedNoClip = new ModelScene();
		
		/**
		 * Caps use the main scene options and the excluded layer uses the no-clip options, so each
		 * pair always draws alike.
		 */
		public void setDrawProps(final SceneRenderOptions sceneOpts, final SceneRenderOptions patchOpts,
				final SceneRenderOptions noclipOpts)
			{
			scene.setDrawProps(sceneOpts);
			patch.setDrawProps(patchOpts);
			caps.setDrawProps(sceneOpts);
			noclip.setDrawProps(noclipOpts);
			excludedNoClip.setDrawProps(noclipOpts);
			}
		/**
		 * Returns a new list on each call, filled in the same order as the overload below.
		 */
		public Collection<ModelScene> getRenderScenes()
			{
			List<ModelScene> l = new ArrayList<ModelScene>();
			getRenderScenes(l);
			return l;
			}
		/**
		 * Adds the layers in a fixed order: patch, caps, scene, no-clip, then excluded. Callers
		 * get them in this order.
		 */
		public void getRenderScenes(final Collection<? super ModelScene> l)
			{
			l.add(patch);
			l.add(caps);			
			l.add(scene);
			l.add(noclip);
			l.add(excludedNoClip);
			}
		/**
		 * Only the main scene's camera is returned. The other layers hold copies made in
		 * setCamera.
		 */
		public Camera getCamera()
			{ return scene.getCamera(); }
		/**
		 * The main scene takes this camera instance itself. Every other layer gets its own copy,
		 * so a later change to the returned camera is not seen by the other layers until setCamera
		 * is called again.
		 */
		public void setCamera(final Camera cam)
			{
			scene.setCamera(cam);
			caps.setCamera(cam.createCopyCam());
			patch.setCamera(cam.createCopyCam());
			noclip.setCamera(cam.createCopyCam());
			excludedNoClip.setCamera(cam.createCopyCam());
			}
		/**
		 * The excluded layer counts toward the bounds only when useExcluded is true. When it is
		 * false, excluded objects never affect camera fitting.
		 */
		public void getBounds(final BoundsCalculator bc, final boolean useExcluded)
			{
			bc.add(scene);
			bc.add(caps);
			bc.add(patch);
			bc.add(noclip);
			if (useExcluded)
				{ bc.add(excludedNoClip); }
			}
		}
	
		/** main layer for rendering|snapping model */
	private final GeomScenes d_mainScenes = new GeomScenes();
	
		/** layer for drawing the points on the manip inset */
	private final ModelScene d_manipScene = new ModelScene();
	
		/** layer for rendering-only transform presentation */
	private final GeomScenes d_xformScenes = new GeomScenes();
		/** overlay layer to draw transform tool */
	private final ModelScene d_manipToolScene = new ModelScene();
	
		/** layer for creating new tools */
	private final BasicRenderer d_toolLayer = new BasicRenderer();
	
	private final RenderComponent d_renderComp;
	private final RenderFile d_renderFile;

	private final View d_mainView;
	
	private final MouseSelectionLogic d_selLogic;

	private final ClippingManager d_clipMgr;
	
	private final SwingAnimSession d_animSession = new SwingAnimSession();

	private final PyroMod d_mediator;
	private final EltaBexColors d_colors;
		
	private final OriginSnapper d_origin = new OriginSnapper();
	private final SnapToGrid d_sketchGrid;
		/** snapper plug-in for tools */
	private final CompositeModelGridSnapper d_modelGridSnapper;
		/** current grid snapper, or null for no grid snapping */
	private IGridSnapper d_currentSnapper;
		
		/** floor that is 'selected' for this view */
	private Floor d_currentFloor;
	/**
	 * This Floor stands for the 'all floors' choice. It is made here with a translated name and is
	 * not a final field.
	 */
	private Floor d_allFloorsFloor = new Floor(Intl.intl("All Floors"));
	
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

	private final FilterActionInfo[] d_clipFilterActions;
	private final FilterActionInfo[] d_filterActions;
	private final FilterActionInfo[] d_gridFilterActions;
	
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

	private final ToolManager d_tools;
	private final ToolPropsAction d_toolPropsAction;
	
	private final GeomPicker d_snapper;
	private final ManipMgr d_manipMgr;
	private final ManipHook d_manipListener;
	private final GeomPicker d_manipSnapper;
	private final TransformMgr d_xformMgr;
	private final NavToolInfo d_orbitTool;
	private final NavToolInfo d_modGameRoamTool;
	private final NavToolInfo d_dragTool;
	private final NavToolInfo d_zoomTool;
	private final NavToolInfo d_zoomBoxTool;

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
	
	private final NavToolInfo d_manipTool3D;
	private final NavToolInfo d_manipTool2D;
	private final CursorTool d_translateTool;
	private final CursorTool d_rotateTool;
	private final CursorTool d_mirrorTool;
	
	private final DrawProps d_paintProps;
	
	private final DrawProps d_wallProps;
	private final DrawProps d_holeProps;
	private final DrawProps d_gridProps;
	private final DrawProps d_blockProps;
	
	private final DrawProps d_partLocProps;
	
		/** props for walls for drawing slabs */
	private final DrawProps d_slabProps;
	private final DrawProps d_ventProps;
	private final DrawProps d_devcProps;
	
	private final DrawProps d_hvacNodeProps;
	private final DrawProps d_hvacDuctProps;
	
	private final DrawProps[] d_allProps;
	
	private final ViewMode3D d_mode3d;
	private final ViewMode2D d_mode2d;
	private IViewMode d_currViewMode;
	
	private final PyroNativeProps d_nDrawProps;
	
	private final PyroDrawProps d_drawProps;
	
	private final ViewModifiedListener d_cameraModifiedListener;
	private Set<CameraChangeListener> d_cameraChangeListeners;
	private DisplayManager d_dispMgr;
	}
