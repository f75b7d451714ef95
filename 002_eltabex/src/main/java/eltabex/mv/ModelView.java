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
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.util.function.Function;
import javax.swing.Icon;
import eltabex.PyroPrefs;
import eltabex.domain.ModelImage;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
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
import eltabex.mv.displays.LabelMgr;
import eltabex.mv.tools.DefaultIsectFilter;
import eltabex.mv.tools.DrawAABoxGeomTool;
import eltabex.mv.tools.DrawAARectangleTool;
import eltabex.mv.tools.DrawExtrudedPolyTool;
import eltabex.mv.tools.DrawGridCellTool;
import eltabex.mv.tools.DrawGridGeomTool;
import eltabex.mv.tools.DrawHvacDuctTool;
import eltabex.mv.tools.DrawPlaneGeomTool;
import eltabex.mv.tools.DrawPointTool;
import eltabex.mv.tools.DrawRoomTool;
import eltabex.mv.tools.DrawWallGeomTool;
import eltabex.mv.tools.IPyroTool;
import eltabex.mv.tools.ManipFunc;
import eltabex.mv.tools.MeshAutoAxisChooser;
import eltabex.mv.tools.MirrorTool;
import eltabex.mv.tools.Pyro3DSelector;
import eltabex.mv.tools.RotateTool;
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
import melvotra.scene3d.gui.RenderPrefs;
import melvotra.scene3d.nativebuffered.SurfaceProps;
import melvotra.scene3d.navtools.CompositeFunc;
import melvotra.scene3d.navtools.DragFunc;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.navtools.MultiFunc;
import melvotra.scene3d.navtools.NavtoolUtil;
import melvotra.scene3d.navtools.OrbitFunc;
import melvotra.scene3d.navtools.RoamFunc;
import melvotra.scene3d.navtools.SelectionFunc;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.navtools.ZoomBoxFunc;
import melvotra.scene3d.navtools.ZoomFunc;
import melvotra.scene3d.picking.GeomType;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;
import java.awt.Component;
import java.util.function.Predicate;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.vecmath.Vector3d;
import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.tasks.ViewPropTask;
import eltabex.geom.Geometry;
import eltabex.mv.tools.IToggleListener;
import eltabex.mv.tools.SmokeViewNavigationFunc;
import eltabex.mv.tools.constraint.IConstraintGen;
import eltabex.mv.tools.constraint.NoConstraintGen;
import eltabex.mv.tools.constraint.OffsetPointConstraint;
import eltabex.mv.tools.constraint.WorkingPlaneConstraintGen;
import eltabex.mv.tools.popupmenu.CameraMenuBuilder;
import eltabex.mv.tools.popupmenu.SnapConstraintMenuBuilder;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.gui.guiPanel;
import melvotra.gui.tool.Tool;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.OverlayLayout;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.BitOptions;
import melvotra.util.CompositeTask;
import melvotra.util.Pair;
import melvotra.util.TeciProps;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.stream.Stream;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import eltabex.legacy_2012_1.melvotra.gui.GridBagHelper;
import melvotra.gui.SelectableAction;
import melvotra.gui.Utils;
import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import java.awt.Container;
import eltabex.domain.Composite;
import eltabex.domain.FloorManager;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.particle.Particle;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.mv.displays.EventResult;
import eltabex.util.Util;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.search.CollResult;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.Object3D;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.IdentityHashSet;
import java.util.Arrays;
import melvotra.gui.DecoratedIcon;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.FloorBGImageEditor;
import eltabex.legacy_2006_2.melvotra.util.Sets;
import eltabex.mv.gui.ToolPropertiesDlg;
import melvotra.geometry.objs.BGImageXform;
import melvotra.geometry.objs.IGeom;
import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.image.ImageManager;
import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.scene3d.gui.BGImageDlg;
import melvotra.util.ATask;
import melvotra.util.DisposableObject;
import melvotra.util.Filters;
import melvotra.util.IPropertySet;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.IdentityHashMap;
import javax.swing.KeyStroke;
import javax.vecmath.Point3d;
import melvotra.geometry.GeomConstants;
import melvotra.gui.DropDownButton;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.MultiSceneRenderOptions;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.HashSet;
import javax.swing.JComponent;
import melvotra.animate.IAnimSession;
import melvotra.gui.tool.IDeviceManager;

public class ModelView implements ColorChangedListener, IEventObserver, IToolController
{
	/**
	 * Pairs a boolean action with the selection state it had when wrapped, so reset() can put it
	 * back later; getState and setState go straight through to the action itself.
	 */
	private static class FilterActionInfo
		{
		private final BooleanAction action;
		private final boolean initState;
		
		/**
		 * initState is read once here, so it is the action's selection at construction time, for
		 * example the initShow value or preference a FilterAction started with.
		 */
		public FilterActionInfo(BooleanAction a)
			{
			action = a;
			initState = a.isSelected();
			}
		
		/**
		 * Used by ModelView.reset() to return the section box actions to their constructed state
		 * when a new model is loaded.
		 */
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
	 * Menu action that edits the sketch grid spacing through a modal dialog seeded with the
	 * spacing currently in use.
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
			// A doModal result of 1 is taken as acceptance; any other result leaves the spacing
			// untouched and skips the repaint.
			if (dlg.doModal() == 1)
				{
				d_sketchGrid.setSpacing(dlg.getSpacing());
				d_renderComp.repaint();
				}
			}
}
	
	/**
	 * Appearance choice that turns wireframe and materials off and outlines on in the current
	 * mode's render options.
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
			// Only the active view mode's options change, so the 2D and 3D modes keep separate
			// appearance settings; initAppearanceComboFromPrefs reads these same three flags back
			// to pick the combo entry.
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_WIREFRAME, false);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_OUTLINES, true);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_MATERIALS, false);
			d_renderComp.repaint();
			}
}
	
	/**
	 * Appearance choice that shows surface materials with wireframe and outlines both off, again
	 * only in the current view mode.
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
	 * Opens the floor manager dialog and, when it is accepted, applies the edits as a
	 * ManageFloorsTask run through the mediator's task manager.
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
			// The dialog receives a background image editor so floor images can be changed from
			// inside the floor manager.
			EditModelImageAction action = new EditModelImageAction();
			ManageFloorsDlg dlg = new ManageFloorsDlg(Application.getApp().getMainFrame(), d_mediator,
					action);
			action.release();
			if (dlg.doModal() == 1)
				{
				// Floors change only through this task, after the dialog returns 1; cancelling
				// leaves them as they were.
				Task tsk = new ManageFloorsTask(dlg);
				d_mediator.getTaskManager().exec(tsk, Intl.intl("Edit Floors"));
				}
			}
}
	
	/**
	 * Resets the current mode's camera to frame the visible objects, with animation requested;
	 * bound to the RESET_VIEW accelerator.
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
			// resetCurrentCamera() asks the current view mode to reset using
			// getModelSceneBounds(false), so excluded objects do not widen the framed box.
			resetCurrentCamera();
			d_renderComp.repaint();
			}
}
	
	/**
	 * Refits the main camera to the model bounds through fillCamera; unlike the reset actions it
	 * passes no new orientation to the camera.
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
	 * Notified by setMainCamera once every scene has been switched to the new camera;
	 * initPointTool uses it to swap snap constraints between perspective and orthographic cameras.
	 */
	public interface CameraChangeListener
		{
		/**
		 * oldCamera is the main view's camera before the switch; both may be of the same type, so
		 * listeners compare the types themselves as initPointTool does.
		 */
		void cameraChanged(Camera oldCamera, Camera newCamera);
}
		
	/**
	 * Field of view given to the shared perspective camera that every 3D preset view uses.
	 */
	public static final UnitDouble DEFAULT_FOV = new UnitDouble(45.0, NonSI.DEGREE_ANGLE);
	/**
	 * Codes passed to setActiveSnapper and returned by getCurrentSnapper; setActiveSnapper treats
	 * any code other than 0 or 1 as the model grids.
	 */
	public final static int SNAPPER_NONE = 0;
	public final static int SNAPPER_SKETCH_GRID = 1;
	public final static int SNAPPER_MODEL_GRIDS = 2;
	
	/**
	 * Indices into d_filterActions used by getFilterProps and setViewFilters; index 0 is the FDS
	 * preview toggle and the missing 8, 12 and 15 are the null separator slots.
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
	/**
	 * In the 2D layout this scene is drawn by the same renderer as d_gridScene, using the grid
	 * scene's camera.
	 */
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
		 * Caps take the main scene's options so they render like the solids they close, while the
		 * noclip and excluded scenes both use the no-clip options.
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
		 * The order added here is the order the layouts hand to their renderers: patches, caps,
		 * main scene, noclip, then excluded objects.
		 */
		public void getRenderScenes(final Collection<? super ModelScene> l)
			{
			l.add(patch);
			l.add(caps);			
			l.add(scene);
			l.add(noclip);
			l.add(excludedNoClip);
			}
		public Camera getCamera()
			{ return scene.getCamera(); }
		/**
		 * Only the main scene holds the given camera object; the other four receive copies from
		 * createCopyCam, so getCamera() returns the shared instance.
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
		 * The excluded-objects scene is counted only when useExcluded is true; camera resets pass
		 * false so excluded objects are left out of the framed box.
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
	
	/**
	 * Interactive render surface; the scenes, tool layer and overlay layouts are attached to it,
	 * and the actions repaint it after changing state.
	 */
	private final RenderComponent d_renderComp;
	/**
	 * Screenshot generator built on the same render component; initLayouts gives it a layout
	 * without the quick save/restore layer, axes or tool layer.
	 */
	private final RenderFile d_renderFile;

	/**
	 * View over the render component and the main scene; the pickers, cursor tools and camera
	 * calls read the camera from it.
	 */
	private final View d_mainView;
	
	private final MouseSelectionLogic d_selLogic;

	private final ClippingManager d_clipMgr;
	
	private final SwingAnimSession d_animSession = new SwingAnimSession();

	/**
	 * Model mediator supplying the object managers, selection model, task manager, event source
	 * and geometry locator used throughout the view.
	 */
	private final PyroMod d_mediator;
	private final EltaBexColors d_colors;
		
	/**
	 * Origin marker registered with the geometry locator and drawn in the origin scene when
	 * updateOriginVisibility allows it.
	 */
	private final OriginSnapper d_origin = new OriginSnapper();
	/**
	 * Sketch grid used for snapping in orthographic cameras; it is shown only when it is the
	 * current snapper and the main camera is orthographic.
	 */
	private final SnapToGrid d_sketchGrid;
		/** snapper plug-in for tools */
	private final CompositeModelGridSnapper d_modelGridSnapper;
		/** current grid snapper, or null for no grid snapping */
	private IGridSnapper d_currentSnapper;
		
		/** floor that is 'selected' for this view */
	private Floor d_currentFloor;
	/**
	 * Sentinel floor listed first in the floor box; choosing it clears the current floor, and
	 * applyFloorToProps and the renderer recognize it by identity.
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
	
	/**
	 * One mutually exclusive action per snapper code, grouped together in an ActionGroup by the
	 * constructor.
	 */
	private final MutuallyExclusiveAction d_noSnapperAction;
	private final MutuallyExclusiveAction d_sketchGridAction;
	private final MutuallyExclusiveAction d_modelGridsAction;

	/**
	 * Section box toggles: index 0 enables clipping, index 1 shows the section boxes of the active
	 * view.
	 */
	private final FilterActionInfo[] d_clipFilterActions;
	/**
	 * Object visibility toggles in toolbar order; null entries become toolbar separators, and the
	 * positions fix the FILTER_ indices.
	 */
	private final FilterActionInfo[] d_filterActions;
	/**
	 * The three mesh display toggles, so setViewFilterState can reach them; the 3D grid toolbar
	 * shows all three, the 2D one only the outline toggle.
	 */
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
	
	/**
	 * Lists the All Floors sentinel followed by the model's floors; its action listener changes
	 * the current floor.
	 */
	private final JComboBox d_floorBox;
	private final CompositeComboBox<IModelObj> d_groupBox;
	/**
	 * Holds the five appearance actions; selecting an entry runs that action against the current
	 * view mode.
	 */
	private final guiComboBox<Action> d_appearanceBox;

	/**
	 * Owns each registered tool with its toolbar button and action, plus the current tool; tool
	 * changes notify the constructor's listener and ToolPropsAction.
	 */
	private final ToolManager d_tools;
	private final ToolPropsAction d_toolPropsAction;
	
	/**
	 * Picker used for selection; d_manipSnapper shares its pick root but has occlusion filtering
	 * switched off for manipulator picks.
	 */
	private final GeomPicker d_snapper;
	private final ManipMgr d_manipMgr;
	private final ManipHook d_manipListener;
	private final GeomPicker d_manipSnapper;
	private final TransformMgr d_xformMgr;
	/**
	 * Navigation tool records; each one is also appended to NAV_TOOLS so a saved view can name its
	 * tool by type.
	 */
	private final NavToolInfo d_orbitTool;
	private final NavToolInfo d_modGameRoamTool;
	private final NavToolInfo d_dragTool;
	private final NavToolInfo d_zoomTool;
	private final NavToolInfo d_zoomBoxTool;

	/**
	 * Links draw tools with the tool manager and display manager; isInteractive and the tool
	 * properties dialog both go through it.
	 */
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
	
	/**
	 * Properties shared by the surface painter and surface picker tools.
	 */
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
	
	/**
	 * Every DrawProps instance; update(Events) passes each event batch to all of them.
	 */
	private final DrawProps[] d_allProps;
	
	private final ViewMode3D d_mode3d;
	private final ViewMode2D d_mode2d;
	/**
	 * Null until the constructor calls setMode; getCurrentRenderOptions, getViewToolbar and
	 * createGridFilterToolbar all need it set.
	 */
	private IViewMode d_currViewMode;
	
	private final PyroNativeProps d_nDrawProps;
	
	private final PyroDrawProps d_drawProps;
	
	private final ViewModifiedListener d_cameraModifiedListener;
	/**
	 * Insertion-ordered identity set, so listeners run in the order added and the same instance is
	 * kept once.
	 */
	private Set<CameraChangeListener> d_cameraChangeListeners;
	/**
	 * Assigned in initDisplayManagers rather than at declaration; the draw props supplier reads it
	 * lazily for merged grids.
	 */
	private DisplayManager d_dispMgr;
    
    /*
     * Builds the model view with its scenes, actions, toolbars and tools.
     */
	public ModelView(PyroMod mediator, EltaBexColors colors) {
	
		// The DrawProps, pickers, tools and actions built below all receive or read the mediator
		// and colors, so these come first.
		d_mediator = mediator;
		d_colors = colors;
		
		// Surface properties come from the render preferences before the component is created, so
		// the surface starts with them.
		SurfaceProps sprops = RenderPrefs.getDefaultSurfaceProps(PyroPrefs.instance());
		d_renderComp = new RenderComponent(sprops);
        d_renderFile = new RenderFile(d_renderComp);
        // d_3DTopPanel sits in the center of d_3DPanel with the render component in its own
        // center; updateActiveViewMode later adds toolbars and the status bar around them.
        d_mainView = new View(d_renderComp, d_mainScenes.scene);
		d_3DPanel = new JPanel(new BorderLayout());
		d_3DTopPanel = new JPanel(new BorderLayout());
		d_3DTopPanel.add(d_renderComp,BorderLayout.CENTER);
		d_3DPanel.add(d_3DTopPanel,BorderLayout.CENTER);
		
	    // Setup draw props.
		boolean cutHoles = PyroPrefs.getBoolean(PyroPrefs.PREF_CUT_HOLES);
		d_nDrawProps = new PyroNativeProps();
		// The supplier reads d_dispMgr only when it is called, which matters because the display
		// manager is created further down by initDisplayManagers.
		d_drawProps = new PyroDrawProps(d_nDrawProps,
		    () -> d_dispMgr.getMergedGrids());
		d_drawProps.setCutHoles(cutHoles);

		// Setup view-specific rendering behaviors.
        d_mode2d = new ViewMode2D(this);
        // Both modes are built up front and kept for the view's lifetime; the current mode stays
        // null so the first setMode call counts as a change and activates the 3D mode.
        d_mode3d = new ViewMode3D(this);
        d_currViewMode = null;
        
        // The display manager must exist before the clipping manager, the manipulators, the
        // snappers, the filter actions and the tools, since each of them reads d_dispMgr or its
        // members while being constructed.
        initDisplayManagers();
        d_clipMgr = new ClippingManager(mediator, this, d_dispMgr.d_dispFilter);
		d_cameraChangeListeners = new LinkedIdentityHashSet<>();
		d_cameraModifiedListener = new ViewModifiedListener();
		
		// One pick root feeds both pickers, so selection and manipulator picks search the same
		// model geometry.
		PyroPickRoot pickRoot = new PyroPickRoot(d_mediator, this);
		d_snapper = new GeomPicker(pickRoot, d_mainView);
		d_manipSnapper = new GeomPicker(pickRoot, d_mainView);

		// Manipulator picks ignore occlusion.
		d_manipSnapper.setOcclusionFilteringEnabled(false);
		
        d_selLogic = new MouseSelectionLogic(d_mediator, d_renderComp);
        // Manipulators use the main display manager to find the displays they act on.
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
        // Single-point particle placement starts with a constant count of one droplet.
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
        // Sketch grid snapping is the starting choice, matching d_sketchGridAction, the only
        // snapper action created selected.
        d_currentSnapper = d_sketchGrid;
		
		// Register snappers into the model.
        d_mediator.getGeomLocator().add(d_modelGridSnapper);
        // The model grid snapper, sketch grid and origin are all registered with the geometry
        // locator, so they take part in its geometry searches.
        d_mediator.getGeomLocator().add(d_sketchGrid);
        d_mediator.getGeomLocator().add(d_origin);
		
		// Setup menu actions to show/hide various objects.
		d_showGridDivsAction = new FilterAction<>(
			Intl.intl("Show Mesh Divisions"),
			PyroGuiUtil.loadEltaBexIcon("gridlines16.png"),
			GridVis.Divisions.class,
			PyroPrefs.ShowGridProp);
		// FilterAction constructors register their filter with d_dispMgr.d_dispFilter at once,
		// which is why initDisplayManagers runs earlier; the three mesh toggles take their
		// starting state from preferences that savePreferences writes back.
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
		// The guides, system pointer, origin and SV navigation toggles also start from saved
		// preferences and are written back by savePreferences.
		d_showGuidesAction = new ShowGuidesAction(PyroPrefs.getBoolean(
		    PyroPrefs.ShowGuidesProp));
		d_showPointerAction = new ShowSystemMouseAction(PyroPrefs.getBoolean(
		    PyroPrefs.ShowSystemMouseProp));
		d_editGridSizeAction = new EditSnapSize();
		d_showOriginAction = new ShowOriginAction(PyroPrefs.getBoolean(
		    PyroPrefs.ShowOriginProp));
        // Background images start visible; when unchecked, the filter hides ModelImage objects.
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
        // Wireframe and solid rendering both use UseWireframeAction and differ only in the
        // wireframe flag they apply; each mode selects one of them to match its options on
        // activation.
        d_solidAction = new UseWireframeAction(Intl.intl("Solid Rendering"),
            Intl.intl("Show Objects as Solids"), true,
            "eltabex/icons/solid.png", false);
            
        // The numeric arguments are the snapper codes 0, 1 and 2; selecting one of these actions
        // calls setActiveSnapper with that code.
        d_noSnapperAction = new SelectGridAction(0, false);
        d_sketchGridAction = new SelectGridAction(1, true);
        d_modelGridsAction = new SelectGridAction(2, false);
        ActionGroup gridGroup = new ActionGroup();
        gridGroup.add(d_noSnapperAction);
        gridGroup.add(d_sketchGridAction);
        gridGroup.add(d_modelGridsAction);
            
        // Needs d_drawProps, since its initial selection is the current hole cutting setting.
        d_cutHolesAction = new CutHolesAction();
        
        // Slots line up with the FILTER_ constants, for example index 3 holds vents and index 9
        // zones; getFilterProps and setViewFilters read these fixed positions, so reordering
        // entries means changing those constants too.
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
                    // A camera state is shown only when it does not belong to the active view, so
                    // the camera being looked through is not drawn in its own view.
                    return (d_mediator.getViews().getActiveView() != cs.getParent());
                },
               // Change invalidator
                events -> {
                    // Re-filters camera objects when the active view changes, a view's camera
                    // property changes or any camera state is modified, since each of these can
                    // change the per-object result above.
                    return events.getEvents(ViewMgr.class).hasChangedObjs(ViewMgr.EVT_ACTIVE_VIEW)
                        || events.getEvents(eltabex.domain.view.View.class).hasChangedObjs(eltabex.domain.view.View.PROP_CAMERA)
                        || events.getEvents(CameraState.class).isModified();
                }, false)),
	    };

        // Wraps the same mesh actions used in the grid toolbars, so setViewFilterState can switch
        // them by type.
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
                    // Unlike cameras, section boxes are shown only when they belong to the active
                    // view.
                    return (d_mediator.getViews().getActiveView() == sbox.getParent());
                },
                // change invalidator
                events -> {
                    // Only an active view change can change which boxes pass the per-object test,
                    // so only that event triggers re-filtering.
                    return events.getEvents(ViewMgr.class).hasChangedObjs(ViewMgr.EVT_ACTIVE_VIEW);
                }, true)),
        };
        
        // Indices 0 and 1 are also what getEnableSectionBoxesAction and getShowSectionBoxesAction
        // return.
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
		// Pane 1 is the selection count pane; it stays hidden until update(Events) finds a
		// non-empty selection.
		d_statusBar.togglePane(1, false);
		
		// Build floor toolbar box with floors list renderer.
		d_floorBox = new JComboBox<>();
		d_floorBox.setRenderer(new FloorBoxRenderer());

		// Translates the floor box selection into setFloor; resetFloorBox detaches this listener
		// while refilling the box, so rebuilding the list does not change the floor.
		d_floorBox.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
				Object selectedFloor = d_floorBox.getSelectedItem();
				// A null item or the floor already current does nothing, so re-selecting the same
				// entry causes no display refresh.
				if (selectedFloor != null && selectedFloor != d_currentFloor) {
					// The sentinel maps to a null current floor; setFloor(null) leaves the draw
					// props at the values of the last floor applied to them.
					if (selectedFloor.equals(d_allFloorsFloor)) {
						setFloor(null);
					} else {
						setFloor((Floor)selectedFloor);
					}
					
					d_renderComp.repaint();
				}
			}
		});

		// The popup list is made heavyweight; the group box below is set up the same way.
		d_floorBox.setLightWeightPopupEnabled(false);
		
        // Building group toolbar box.
        d_groupBox = new CompositeComboBox<IModelObj>(d_mediator.getObstructions());
        d_groupBox.setLightWeightPopupEnabled(false);
        
        // Array order is the order of entries in the appearance combo.
        d_appearanceBox = new guiComboBox<Action>(new Action[] {
            d_wireframeAction,
            d_solidAction,
            d_solidOutlinesAction,
            d_realisticAction,
            d_realisticOutlinesAction
            });
        d_appearanceBox.setRenderer(new PyroGuiUtil.ActionCellRenderer());
        // Each selection runs the chosen action's actionPerformed with the combo's event, so the
        // combo itself applies the appearance.
        d_appearanceBox.addActionListener(e -> {
            d_appearanceBox.getSelectedItem().actionPerformed(e);
        });

        // Created after the actions but before any tool, since addTool, DrawToolBridge and
        // ToolPropsAction all need it.
        d_tools = new ToolManager(getRenderComponent());
        d_drawToolBridge = new DrawToolBridge(d_mediator, this, d_dispMgr, d_tools);
        
        // ToolPropsAction registers itself as a tool change listener in its constructor, so it
        // must follow d_tools.
        d_toolPropsAction = new ToolPropsAction();

		// Popup menu for hole tools: only a color submenu between separators; the mesh tool reuses
		// this same builder.
		IPopupMenuBuilder holeMenuBuilder = new IPopupMenuBuilder() {
            @Override
            public void buildMenu(IPyroTool tool, MenuBuilder menuBuilder) {
    			menuBuilder.addSeparator();
                ToolUtil.addColorSubmenu(d_mediator, tool.getProps(), menuBuilder);
    			menuBuilder.addSeparator();
            }
        };
        IPopupMenuBuilder gridMenuBuilder = holeMenuBuilder;
        // Obstruction tools add a surface submenu limited by the obstruction surface filter before
        // the color submenu; the vent builder below differs only in using the vent surface filter.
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
        
        // Each creation tool registers with a ToolMeta whose first flag makes the tool change
        // listener clear the selection when the tool becomes current; the split, measure and
        // transform tools pass false.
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

        // The block obstruction and block hole tools share d_blockProps, as do the zone, particle
        // cloud, 3D slice, init, planar slice and measure tools, so values set for one carry over
        // to the others.
        d_newGridObstTool = new DrawGridCellTool(this, d_blockProps);
        d_newGridObstTool.setMenuBuilder(obstMenuBuilder);
        d_tools.addTool(d_newGridObstTool, ToolNames.NEW_BLOCK,
            Intl.intl("Draw a Block Obstruction"), 
            PyroGuiUtil.loadEltaBexIcon("cube16.png") , true,
            new ToolMeta(true, DrawProps.ObjType.OBSTRUCTION));

        d_newGridHoleTool = new DrawGridCellTool(this, d_blockProps);
        d_newGridHoleTool.setMenuBuilder(holeMenuBuilder);
        d_tools.addTool(d_newGridHoleTool, ToolNames.NEW_BLOCK_HOLE,
            Intl.intl("Draw a Block Hole"),
            PyroGuiUtil.loadEltaBexIcon("hole16.gif"), true,
            new ToolMeta(true, DrawProps.ObjType.HOLE));

        // Slab obstruction and slab hole share d_slabProps, whose location sits one slab thickness
        // below the floor elevation as set in applyFloorToProps.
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

        // The room tool draws with the wall props, so rooms take the wall location and height of
        // the current floor.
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
        // Vent drawing snaps in two filtered passes that accept only faces, face edges and face
        // vertices.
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
        // No automatic constraint is passed, so the first menu entry and the default is locking Z
        // to the drawing plane.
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
        // The device tool gets an extra first constraint that depends on the chosen device type.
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

        // The painter uses the main display manager to find the displays it paints.
        d_surfPainterTool = new SurfacePainterTool(d_mediator, this, d_dispMgr,
            d_paintProps);
        d_tools.addTool(d_surfPainterTool, ToolNames.SURFACE_PAINTER,
            Intl.intl("Paint Obstruction Surfaces"),
            PyroGuiUtil.loadEltaBexIcon("paint_bucket16.png"), true,
            new ToolMeta(true, null));

        // The picker is handed several draw prop sets, so a surface picked with it reaches the
        // tools that use those sets.
        d_surfPickerTool = new SurfacePickerTool(d_mediator, this, d_paintProps,
            d_paintProps, d_gridProps, d_devcProps,
            d_wallProps, d_blockProps, d_ventProps, d_slabProps,
            d_partLocProps);
        d_tools.addTool(d_surfPickerTool, ToolNames.SURFACE_PICKER,
            Intl.intl("Pick a Surface from an Obstruction"),
            PyroGuiUtil.loadEltaBexIcon("eye_dropper16.png"), true,
            new ToolMeta(true, null));
        
        // Planar slices choose their axis automatically from the meshes; the splitter below
        // differs in the chooser flag and uses the wall props.
        d_drawPlanarSliceTool = new DrawPlaneGeomTool(this, d_blockProps, false, true,
            new MeshAutoAxisChooser(mediator, false));
        d_tools.addTool(d_drawPlanarSliceTool, ToolNames.NEW_PLANAR_SLICE,
            Intl.intl("Draw a Planar Slice"),
            PyroGuiUtil.loadEltaBexIcon("slices16.png"), true, 
            new ToolMeta(true, DrawProps.ObjType.SLICE));
            
        // Needs selected meshes, so updateToolsThatTargetSelectedObjects enables its button only
        // while a Grid is selected.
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
        // Manipulator handling uses the occlusion-free picker and draws into the manipulator tool
        // scene.
        ManipFunc manipFunc = new ManipFunc(this, d_manipMgr, d_manipSnapper, d_manipToolScene);
        // Selection picks with the main picker and hands results to the mouse selection logic.
        SelectionFunc selFunc = new SelectionFunc(d_snapper, 
            new Pyro3DSelector(d_selLogic)
        );
        // Every navigation tool is a CursorTool wrapping one tool function with this view as its
        // controller.
        Function<IToolFunction, CursorTool> createTool = tf -> new CursorTool(this, tf);
        
		// Setup transform tools.
        d_xformMgr = new TransformMgr(d_mediator, d_dispMgr,
            new DisplayManager(mediator, this,
                d_xformScenes.scene, null, d_xformScenes.patch, d_backgroundScene, d_gridScene,
                d_xformScenes.noclip, d_xformScenes.excludedNoClip));
        
        // The transform tools preview through d_xformMgr, whose own DisplayManager draws into the
        // transform scenes and passes null in place of a caps scene.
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
        // The 3D select tool combines manipulation, selection, orbit and drag in one MultiFunc;
        // the 2D variant below puts a second drag where orbit was.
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
        // Both select tools are registered under ToolNames.SELECT; each mode's tool filter hides
        // whichever one does not belong to it.
        d_tools.addTool(d_manipTool2D.tool, ToolNames.SELECT,
            Intl.intl("Select and Manipulate Objects"),
            PyroGuiUtil.loadTeciIcon("pointer16.gif"));
        
        // Roaming keeps the selection function active.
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

        // Standard 3D navigation combining orbit, zoom, drag and selection.
        CompositeFunc<CursorTool> compFunc3d = NavtoolUtil.newCompositeNav3DTool(
          orbit, zoom, drag, selFunc);

        // Index 0 is the composite above and index 1 the SV navigation function;
        // UseSVNavigationAction and the line after the tool listener pick between them.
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
            // The tool layer is updated to show the new current tool before any selection clearing
            // is queued.
            updateCurrentTool();
            if (newTool != null) {
                // Only tools registered with a ToolMeta whose flag is set clear the selection;
                // navigation tools are registered without meta.
                Object meta = d_tools.getProps(newTool).meta;
                if (meta instanceof ToolMeta
                    && ((ToolMeta)meta).clearSelection) {
                    // clear selection for creation tools, later on the event queue
                    EventQueue.invokeLater(() -> {
                        // invokeLater puts the clear after the current tool change has finished
                        // processing.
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
        // Toolbars are built before setMode, because updateActiveViewMode places them in the
        // panels.
        d_editClipPlanesToolbar = createClipToolbar();
        d_groupToolbar = createGroupToolbar();
        d_editToolbar = createEditToolbar();
        d_createToolbar = createCreationToolbar();
        d_viewOptionsToolbar = createViewOptionsToolbar();
        d_filterToolbar = createFilterToolbar();
        
        // Particle tools are enabled only when particle types exist
        d_tools.getToolbarButton(d_newPartCloudTool).setEnabled(
            d_mediator.getPartList().flatten().size() > 0);
        // Both particle tools depend on the particle list; updateParticleOpts keeps them in step
        // after model changes.
        d_tools.getToolbarButton(d_newPartLocTool).setEnabled(
            d_mediator.getPartList().flatten().size() > 0);

        // Update colors to reflect global color scheme.
        updateColors();
        
        // Set 3D view mode
        setMode(ViewMode.MV_3D);

        // Init the floor box, group box, and preferences
        resetFloorBox(true);
        // Runs after setMode, so the edit toolbar exists for resetFloorBox and the group box
        // already has a parent toolbar.
        updateGroupBox();
        // initLayouts inside updatePrefs needs the view mode that setMode has just made current.
        updatePrefs();
        updateToolsThatTargetSelectedObjects();
                
        // Add the sketch grid and the origin to their scenes.
        d_gridScene.addRenderableObjects(d_sketchGrid);
        // The sketch grid and origin become renderables only in their own scenes, which only the
        // 2D layout draws.
        d_originScene.addRenderableObjects(d_origin);
        
		// Reset the cameras when the view is first resized.
		d_renderComp.addComponentListener(new AbstractComponentListener() {
			@Override
            public void componentResized(ComponentEvent e) {
				// The listener removes itself, so cameras are reset only on the first resize, once
				// the component has a real width and height for the reset.
				d_renderComp.removeComponentListener(this);
				AABox bounds = getModelSceneBounds();
				// Both modes are reset here, so switching modes later shows a framed model instead
				// of the preset camera positions.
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
		
        // Color scheme changes arrive at colorChanged and model events at update(Events).
        d_colors.addColorChangedListener(this);
        d_mediator.getEvents().addObserver(this);
        
        // Pressing F12 on the render component prints memory use around a forced collection.
        d_renderComp.addKeyListener(new GCListener());
        
        /*
         * Detect the video adapter when render resources are ready.
         */
        d_renderComp.addResourceInitListener(comp -> detectVideoAdapter());
	} 
	
	/**
	 * Pairs a navigation CursorTool with the NavTool type that views store in their navigation
	 * tool property.
	 */
	private static class NavToolInfo
	{
		public final CursorTool tool;
		public final eltabex.domain.view.View.NavTool type;
		
		public NavToolInfo(CursorTool tool, eltabex.domain.view.View.NavTool type)
		{
			this.tool = tool;
			this.type = type;
			
			// Each constructed record is appended, so for one view the order is 3D select, 2D
			// select, roam, pan, zoom, zoom box, orbit.
			NAV_TOOLS.add(this);
		}
}

    /**
     * Searched by setNavTool and taskSaveViewState; setNavTool takes the first entry of the wanted
     * type that the current mode accepts.
     */
    private static final List<NavToolInfo> NAV_TOOLS = new ArrayList<>();
	
	// </ rendering >
	
	// Camera, tools, layout and render options of one view mode (2D or 3D)
	public interface IViewMode
	{
		/**
		 * The camera the mode renders with: the shared perspective camera in 3D, the current
		 * preset's orthographic camera in 2D.
		 */
		Camera getCamera(ModelView view);
		
		/**
		 * The current tool while the mode is active, otherwise the tool it will restore on
		 * activation.
		 */
		Tool getNavTool(ModelView view);
		
		void activate(ModelView view);
		
		void deactivate(ModelView view);
		
		/**
		 * Resets only the camera in use; resetAllCameras resets every camera the mode owns.
		 */
		void resetCurrentCamera(ModelView view, AABox bounds, boolean animate);
		
		void resetAllCameras(ModelView view, AABox bounds, boolean animate);
		
		ISceneRenderOptions getRenderOptions(ModelView view);
		
		JToolBar getCameraToolbar(ModelView view);
		
		void initGridFilterToolbar(ModelView view, JToolBar toolbar);
		
		/**
		 * Called twice by initLayouts, with true for the screen layout, which adds the quick
		 * save/restore layer, and false for the screenshot layout.
		 */
		void initLayout(ModelView view, OverlayLayout layout, boolean visible);
		
		void updateOffset();
		
		/**
		 * Tools the filter rejects have their toolbar buttons hidden while the mode is active and
		 * are skipped by setNavTool.
		 */
		Predicate<Tool> getToolFilter(ModelView view);
}

    /**
     * Detection works on a clone of the preferences, so nothing changes unless detection returns
     * true, after which the clone replaces the application preferences.
     */
    private void detectVideoAdapter() {
        TeciProps tprops = (TeciProps)PyroPrefs.instance().clone();
        if (RenderPrefs.detectVideoAdapter(tprops, EltaBex.getApp().isSafeMode(),
                                      d_renderComp, false,
                                      ModelView::getLocalDefaultPrefs)) {
            EltaBex.setPrefs(tprops, true);
        }
    }

    /**
     * Sets the color buffer preference from a capability bit reported during detection.
     */
    private static void getLocalDefaultPrefs(TeciProps props, BitOptions caps) {
        props.set(
            PyroPrefs.PREF_DRAWCOLORBUFFER, caps.get(2L));
    }

    /**
     * Default render preferences for this component, with the same local color buffer rule
     * applied.
     */
    public TeciProps getDefaultPrefs() {
        return RenderPrefs.getDefaultPrefs(d_renderComp, ModelView::getLocalDefaultPrefs);
    }

    /** Displays Intel warning message. */
    public void showIntelWarning() {
        // Shows the render preferences module's adapter warning against this component and the
        // current preferences.
        RenderPrefs.showIntelWarning(
            "EltaBex", d_renderComp, PyroPrefs.instance());
    }

    private enum PointToolConstraint {
        AUTO
    }

    /** Constrains to the drawing plane and offsets the snapped point by the drawing Z. */
    protected static class OffsetConstraintGen implements IConstraintGen {
        @Override public ISnapConstraint getConstraint(IPyroTool tool) {
            // The tool's drawing location converted to length units, for example 2.5 when devices
            // are drawn at 2.5.
            double z = tool.getProps().get(DrawProps.LOCATION).getValue(Geometry.LU);
            // Plane with normal +Z and offset -z, holding the points whose Z equals the drawing
            // location; with z 2.5 that is the plane Z = 2.5.
            ISnapConstraint rayConstraint = new PlanarConstraint(new Plane3d(0.0, 0.0, 1.0, -z));
            // Wraps the plane constraint with an offset vector of (0, 0, z), so with z 2.5 the
            // offset is 2.5 along +Z.
            return new OffsetPointConstraint(rayConstraint, new Vector3d(0.0, 0.0, z));
        }
    }

    /** Constrains to the plane at the drawing Z. */
    protected static class WorkingZConstraintGen implements IConstraintGen {
        @Override public ISnapConstraint getConstraint(IPyroTool tool) {
            // Like OffsetConstraintGen without the offset: picks are held to the plane at the
            // drawing Z.
            double z = tool.getProps().get(DrawProps.LOCATION).getValue(Geometry.LU);
            Plane3d plane = new Plane3d(0.0, 0.0, 1.0, -z);
            return new PlanarConstraint(plane);
        }
    }

    /**
     * Device tool constraints: the automatic rule below comes first and is the default, followed
     * by the standard point tool choices.
     */
    protected void initDeviceToolMenuBuilder(IPyroTool devcTool) {
        IConstraintGen fixedPlaneConstraint = new WorkingZConstraintGen();
        // free point devices are locked to the drawing plane, others are unconstrained
        IConstraintGen autoConstraint = new IConstraintGen() {
            @Override public ISnapConstraint getConstraint(IPyroTool tool) {
                // Free point devices are held to the drawing plane; for other device types null
                // leaves the pick unconstrained.
                if (tool.getProps().get(DrawProps.DEVC) instanceof IFreePointDevice) {
                    return fixedPlaneConstraint.getConstraint(tool);
                }
                return null;
            }
        };
        initPointTool(devcTool, Intl.intl("Lock Z by device type"), autoConstraint);
    }

    /**
     * Builds the constraint menu of a point tool, sets its default constraint and keeps the
     * constraint in step with changes between perspective and orthographic cameras.
     */
    protected void initPointTool(IPyroTool tool, Object autoConstraintName, IConstraintGen autoConstraint) {
        IConstraintGen fixedPlaneConstraint = new WorkingZConstraintGen();
        IConstraintGen offsetConstraint = new OffsetConstraintGen();
        List<Pair<Object, IConstraintGen>> constraints = new ArrayList<>();
        // When given, the automatic constraint becomes entry 0 and so the default; otherwise the
        // list holds the three fixed choices.
        if (autoConstraint != null) {
            constraints.add(new Pair<>(autoConstraintName, autoConstraint));
        }
        constraints.add(new Pair<>(Intl.intl("Lock Z to drawing plane"), fixedPlaneConstraint));
        // NoConstraintGen leaves the snapped point where it is, so its Z comes from the snap
        // location.
        constraints.add(new Pair<>(Intl.intl("Lock Z to snap location"), NoConstraintGen.INSTANCE));
        constraints.add(new Pair<>(Intl.intl("Offset Z from snap location"), offsetConstraint));

        SnapConstraintMenuBuilder perspMenuBuilder = new SnapConstraintMenuBuilder(constraints);
        IPopupMenuBuilder menuBuilder = new CameraMenuBuilder(null, perspMenuBuilder);
        tool.setMenuBuilder(menuBuilder);

        // Entry 0: the automatic constraint if one was passed, otherwise Lock Z to drawing plane.
        IConstraintGen defPerspConstraint = constraints.get(0).v2;
        tool.setConstraintGen(defPerspConstraint);

        tool.addToggleListener(new IToggleListener() {
            @Override public void toolToggled(IPyroTool tool) {
                // Toggling cycles the perspective constraints only; in orthographic cameras the
                // working plane constraint set below stays in place.
                if (!isOrtho(tool.getView().getCamera())) {
                    perspMenuBuilder.toggleCurrentConstraint(tool);
                }
            }
        });

        // ortho cameras use the working plane; the perspective constraint is restored afterwards
        addCameraChangeListener(new CameraChangeListener() {
            // Holds the perspective constraint while an orthographic camera is in use, starting
            // from the default chosen above.
            private IConstraintGen d_perspConstraint = defPerspConstraint;

            @Override public void cameraChanged(Camera oldCamera, Camera newCamera) {
                // Entering orthographic saves the tool's current constraint and switches to the
                // working plane; ortho-to-ortho and perspective-to-perspective switches change
                // nothing.
                if (isOrtho(newCamera) && !isOrtho(oldCamera)) {
                    d_perspConstraint = tool.getConstraintGen();
                    tool.setConstraintGen(WorkingPlaneConstraintGen.INSTANCE);
                } else if (!isOrtho(newCamera) && isOrtho(oldCamera)) {
                    assert d_perspConstraint != null;
                    // Leaving orthographic restores the saved constraint and clears the slot until
                    // the next entry.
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
        // Throughout this class an orthographic main camera is the 2D case: sketch grid, origin
        // and snapper choice all depend on this test.
        return c instanceof OrthoCamera;
    }

    /** @return Component that should be added to an enclosing component, e.g., a frame */
    public JPanel getViewComponent() {
        // The outer panel that holds the top panel and the status bar.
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
        // Only the manipulator point scene is returned; the second slot is null.
        return new ModelScene[] { d_manipScene, null };
    }

    /** @return graphic snapping/picking tools */
    @Override public GeomPicker getSnapper() {
        return d_snapper;
    }

    /**
     * Creates the layer that saves and restores color and depth buffers, each part enabled by its
     * own preference.
     */
    private static QuickSaveRestoreLayer createQuickRestoreLayout() {
        EltaBex app = EltaBex.getApp();

        // NOTE: color prefs decide whether color restoration is enabled and
        // depth prefs decide whether depth restoration is enabled.
        boolean colorEnabled = app.getPrefs().getBoolean(PyroPrefs.PREF_DRAWCOLORBUFFER);
        boolean depthEnabled = app.getPrefs().getBoolean(PyroPrefs.PREF_DRAWDEPTHBUFFER);

        QuickSaveRestoreLayer layer = new QuickSaveRestoreLayer();
        layer.setColorEnabled(colorEnabled);
        layer.setDepthEnabled(depthEnabled);
        return layer;
    }

    /**
     * Builds fresh layouts on each call: the screen layout gets the mode's layers plus the axes
     * inset and tool layer, the screenshot layout only the mode's layers.
     */
    private void initLayouts(IViewMode mode) {
        OverlayLayout mainLayout = new OverlayLayout();
        OverlayLayout screenshotLayout = new OverlayLayout();
        mode.initLayout(this, mainLayout, true);
        mode.initLayout(this, screenshotLayout, false);
        // The axes and tool layer go only into the on-screen layout, so screenshots contain
        // neither the axes inset nor the cursor tool.
        mainLayout.add(d_axes, 13, 0.15f, 0.15f);
        mainLayout.add(d_toolLayer);

        // Replacing the layout managers takes effect for both the interactive component and the
        // screenshot generator.
        d_renderComp.getRootPanel().setLayoutManager(mainLayout);
        d_renderFile.getRootPanel().setLayoutManager(screenshotLayout);
    }

    /**
     * Builds the SV navigation composite, binding the navigation function and the selection
     * function each to its own set of tool events.
     */
    private static IToolFunction<CursorTool> makeSVNavFunc(SelectionFunc sel) {
        CompositeFunc<CursorTool> tool = new CompositeFunc<>();

        tool.setToolEvents(new SmokeViewNavigationFunc(), 0, 1, 4);

        tool.setToolEvents(sel, 2, 8, 5);
        return tool;
    }

    /**
     * Called at construction and whenever update(Events) sees a selection change.
     */
    private void updateToolsThatTargetSelectedObjects() {
        // update tools and actions that target selected objects

        EltaBexSelectionModel sel = d_mediator.getSelectionModel();
        Collection<IPyroGeomSrc> selObjs = sel.flatten(IPyroGeomSrc.class);
        // Any selected geometry source enables reset-to-selected and the move, rotate and mirror
        // tools; the mesh splitter button needs a selected Grid specifically.
        boolean enable = !selObjs.isEmpty();
        d_resetToSelectedAction.setEnabled(enable);
        d_tools.getToolAction(d_translateTool).setEnabled(enable);
        d_tools.getToolAction(d_rotateTool).setEnabled(enable);
        d_tools.getToolAction(d_mirrorTool).setEnabled(enable);
        d_tools.getToolbarButton(d_gridSplitterTool).
            setEnabled(!sel.flatten(Grid.class).isEmpty());
    }

    /**
     * Used for a new model: falls back to the default view mode when the active view stores none,
     * then applies that view's camera and navigation tool.
     */
    private void initActiveView() {
        ViewMode mode = d_mediator.getViews().getActiveView().getViewMode().
                orElse(ViewMode.getDefault());

        // set camera to active camera, setting the view mode automatically.
        updateActiveViewMode(mode);
        updateActiveViewCam();
    }
    /**
     * Unlike initActiveView, does nothing when the active view stores no mode.
     */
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
        // The mode is switched before the camera is applied, so a 2D state lands on the
        // orthographic camera set up by the mode change.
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
        // Saves whichever mode is active; anything other than the 2D mode counts as 3D.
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
        // Unknown enum values fall back to the 3D mode, as in updateActiveViewMode.
        IViewMode vmode;
        switch (mode) {
            case MV_2D: vmode = d_mode2d; break;
            case MV_3D: vmode = d_mode3d; break;
            default: vmode = d_mode3d;
        }
        // Captures the given mode's camera even when that mode is inactive, for example the
        // current 2D preset camera while 3D is on screen.
        CameraRecord rec = vmode.getCamera(this).capture();
        Tool navTool = vmode.getNavTool(this);
        // Finds the record by tool identity; a tool missing from NAV_TOOLS, such as a creation
        // tool, is saved as the orbit tool's type.
        NavToolInfo nti = NAV_TOOLS.stream().filter(t -> t.tool == navTool).findFirst()
                .orElse(d_orbitTool);
        eltabex.domain.view.View.NavTool type = nti.type;

        // The task is only built here; both properties are written to every view in the list when
        // it runs.
        CompositeTask<PyroMod> task = new CompositeTask<>(mod);
        task.addTask(ViewPropTask.set(views, eltabex.domain.view.View.PROP_CAMERA,
                                      (v,i) -> new CameraState(rec)));
        task.addTask(ViewPropTask.set(views, eltabex.domain.view.View.PROP_NAV_TOOL, (v,i) -> type));
        return task;
    }

    private void updateActiveViewCam() {
        eltabex.domain.view.View aview = d_mediator.getViews().getActiveView();
        CameraState cstate = aview.get(eltabex.domain.view.View.PROP_CAMERA);
        // Without a stored camera neither the camera nor the navigation tool is applied.
        if (cstate != null) {
            setCameraState(cstate);
            eltabex.domain.view.View.NavTool ntool = aview.get(eltabex.domain.view.View.PROP_NAV_TOOL);
            if (ntool != null) {
                setNavTool(ntool);
            }
        }
    }
    
    /**
     * For an orthographic state, first finds the 2D preset with the same up and view directions,
     * then copies the stored values onto the main camera.
     */
    private void setCameraState(CameraState cstate) {
        if (cstate.get().frustum instanceof OrthoCamera.FrustumRecord) {
            PredefCam cam2d = null;
            for (PredefCam cam : PredefCam.values()) {
                // Only 2D presets are candidates, since the 3D presets share the perspective
                // camera.
                if (cam.is2D()) {
                    Vector3d cup = cstate.get().up;
                    Vector3d cview = Util3D.vectorN(cstate.get().loc, cstate.get().ref);
                    
                    Vector3d pup = cam.cam.getUpVector();
                    Vector3d pview = cam.cam.getViewVector();
                    pview.normalize();
                    
                    // Both vectors must match within 1e-6 per component; an orthographic state
                    // facing another direction matches no preset and keeps the current 2D camera.
                    if (cup.epsilonEquals(pup, 1.0e-6) &&
                            cview.epsilonEquals(pview, 1.0e-6)) {
                        cam2d = cam;
                        break;
                    }
                }
            }
            
            if (cam2d != null) {
                // Switching the 2D preset first makes its orthographic camera the main camera, so
                // the apply below updates that camera.
                d_mode2d.setCamera(this, cam2d);
            }
        }
        // Applies the stored record to whatever camera the main view now has, perspective states
        // included.
        d_mainView.getCamera().apply(cstate.get());
    }

    /**
     * Leaves the tool unchanged when no registered record has the type or the current mode rejects
     * all that do.
     */
    public void setNavTool(eltabex.domain.view.View.NavTool ntool) {
        NavToolInfo newTool = null;
        Predicate<Tool> toolFilter = getCurrentViewMode().getToolFilter(this);
        for (NavToolInfo navTool : NAV_TOOLS) {
            // Example: SELECT in 2D skips the 3D select tool rejected by the 2D filter and picks
            // the 2D one; in 3D the 3D select tool comes first and passes.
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
        // Switches modes only when the target differs, but rebuilds toolbars and panels on every
        // call.
        IViewMode vmode;
        switch (mode) {
            case MV_2D: vmode = d_mode2d; break;
            case MV_3D: vmode = d_mode3d; break;
            default: vmode = d_mode3d;
        }
        // Cancelling first ends any tool in progress before the old mode changes tools and
        // cameras.
        if (d_currViewMode != vmode) {
            // cancel any active tool in progress
            cancelCurrentTool();

            // The first call has no previous mode to deactivate.
            if (d_currViewMode != null) {
                d_currViewMode.deactivate(this);
            }
            d_currViewMode = vmode;
            d_currViewMode.activate(this);
            d_renderComp.requestFocus();
        }

        // Panels are emptied except for the top panel and render component, so the toolbars added
        // below do not pile up.
        clear3dPanels();
        // Upper row: the current mode's camera toolbar, appearance, navigation and group toolbars.
        JToolBar toolbar1 = new JToolBar();
        toolbar1.setFloatable(false);
        toolbar1.add(getViewToolbar());
        toolbar1.addSeparator();
        toolbar1.add(getViewOptionsToolbar());
        toolbar1.addSeparator();
        toolbar1.add(getEditToolbar());
        toolbar1.addSeparator();
        toolbar1.add(getGroupToolbar());

        // Lower row: floor toolbar, the mode's grid filter toolbar (built anew on each call) and
        // the object filters.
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
        // The creation toolbar runs vertically along the left edge of the render component.
        getCreateToolbar().setOrientation(SwingConstants.VERTICAL);
        d_3DTopPanel.add(getCreateToolbar(), BorderLayout.WEST);

        // Syncs the appearance combo with the newly active mode's options.
        initAppearanceComboFromPrefs();

        d_3DPanel.validate();
        getRenderComponent().repaint();
        getRenderComponent().requestFocus();
    }

    /**
     * Loops over arrays fetched before removing, so removals do not disturb the iteration.
     */
    private void clear3dPanels() {
        // removeAll() is not used: the top panel and the render component are kept
        Component[] comps = d_3DPanel.getComponents();
        for (int m = 0; m < comps.length; m++) {
            if (comps[m] == d_3DTopPanel) continue;
            d_3DPanel.remove(comps[m]);
        }
        comps = d_3DTopPanel.getComponents();
        for (int m = 0; m < comps.length; m++) {
            if (comps[m] == getRenderComponent()) continue;
            d_3DTopPanel.remove(comps[m]);
        }
    }

    /**
     * Maps the three flags to one combo entry; for example outlines on with wireframe and
     * materials off selects Solid with Outlines.
     */
    private void initAppearanceComboFromPrefs() {
        boolean wireframe = 
            getCurrentRenderOptions().get(ISceneRenderOptions.DRAW_WIREFRAME);
        boolean outline = 
            getCurrentRenderOptions().get(ISceneRenderOptions.DRAW_OUTLINES);
        boolean materials = 
            getCurrentRenderOptions().get(ISceneRenderOptions.DRAW_MATERIALS);

        Action item;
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
            // Wireframe combined with outlines or materials has no entry of its own and shows as
            // Realistic with Outlines.
            item = d_realisticOutlinesAction;
        }
        d_appearanceBox.setSelectedItem(item);
    }

	//---------------------------------------------------
	private void initDisplayManagers() 
	{
		// The main display manager drives the main scene group plus the background and grid
		// scenes; the transform manager gets a second one for transform previews.
		d_dispMgr = new DisplayManager(d_mediator, this, 
				d_mainScenes.scene, d_mainScenes.caps, d_mainScenes.patch,
				d_backgroundScene, d_gridScene,
				d_mainScenes.noclip, d_mainScenes.excludedNoClip);
	}
	
	public DisplayManager getDisplayManager()
	{
		return d_dispMgr;
	}
	
	public ViewMode3D getViewMode3d()
	{
		return d_mode3d;
	}
	
	public ViewMode2D getViewMode2d()
	{
		return d_mode2d;
	}
	
	public IViewMode getCurrentViewMode()
	{
		return d_currViewMode;
	}
	
	public ISceneRenderOptions get3DRenderOptions()
	{
		return d_mode3d.getRenderOptions(this);
	}
	
	public ISceneRenderOptions get2DRenderOptions()
	{
		return d_mode2d.getRenderOptions(this);
	}
	
	public ISceneRenderOptions getCurrentRenderOptions()
	{
		// Needs a current mode, which is null before setMode.
		return d_currViewMode.getRenderOptions(this);
	}
	
	public PyroNativeProps getNativeDrawProps()
	{
		return d_nDrawProps;
	}
	
	public PyroDrawProps getDrawProps()
	{
		return d_drawProps;
	}
	
	@Override
	public Unit [] getLengthUnits()
	{
		// Meters first, then the application's current length unit.
		return new Unit [] { SI.METER, EltaBex.getApp().getUnitSystem().getLengthUnit() };
	}
	
	@Override
	public RenderComponent getRenderComp()
	{
		return d_renderComp;
	}
	
	@Override
	public guiStatusMessage getStatusMessage()
	{
		return d_statusMessage;
	}
	
	private final JToolBar createViewOptionsToolbar()
	{
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		toolbar.add(d_appearanceBox);
		Dimension maxSize = toolbar.getMaximumSize();
		// Caps the appearance combo at 160 pixels wide while keeping the toolbar's height.
		d_appearanceBox.setMaximumSize(new Dimension(160, maxSize.height));
		Utils.noToolBarFocus(toolbar);
		return toolbar;
		
	}
	
	private final JToolBar createFloorToolbar()
	{
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		tb.add(new guiLabel( Intl.intl("Show") + ": "));
		tb.add(d_floorBox);
		tb.add(getManageFloorsAction());
		// hack below resizes combo box to height of button
		int buttonHeight = tb.getComponent(tb.getComponentCount() - 1).getPreferredSize().height;
		// The floor combo keeps its preferred width but is capped at the height of the manage
		// floors button.
		d_floorBox.setMaximumSize(new Dimension( d_floorBox.getPreferredSize().width,  buttonHeight));
		tb.add(d_configureBGImageAction);
		tb.add(createToggleButton( d_showBackgroundImages));
		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	private final JToolBar createClipToolbar()
	{
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		for (FilterActionInfo fi : d_clipFilterActions)
			tb.add(createToggleButton(fi.action));
		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	private final JToolBar createGroupToolbar()
	{
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		// The preferred size taken before adding children is set back afterwards, so the toolbar
		// keeps that size.
		Dimension d = tb.getPreferredSize();
		tb.add(new guiLabel( Intl.intl("Group") + ": "));
		tb.add(d_groupBox);
		tb.setPreferredSize(d);
		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	private final JToolBar createEditToolbar()
	{
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		
// Manipulation tool button
	
		tb.add(d_tools.getToolbarButton(d_manipTool3D.tool));
		// Both select buttons are added; each mode's activate hides the one its filter rejects.
		tb.add(d_tools.getToolbarButton(d_manipTool2D.tool));

		tb.addSeparator();
		tb.add(d_tools.getToolbarButton(d_orbitTool.tool));
		tb.add(d_tools.getToolbarButton(d_modGameRoamTool.tool));
		tb.add(d_tools.getToolbarButton(d_dragTool.tool));
		tb.add(d_tools.getToolbarButton(d_zoomTool.tool));
		tb.add(d_tools.getToolbarButton(d_zoomBoxTool.tool));
		tb.add(d_resetToAllAction);
		tb.add(d_resetToSelectedAction);
		tb.add(d_fillViewAction);
		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	/**
	 * Builds a toggle button driven by the action, with the action also registered for the
	 * button's item changes.
	 */
	private static JToggleButton createToggleButton(final SelectableAction action)
	{
		JToggleButton button = new JToggleButton(action);
		
		// hack to scrap text on toggle buttons with icons
		Icon icon = (Icon) action.getValue("SmallIcon");
		// Buttons with an icon show no text; their tooltip is the short description or, failing
		// that, the action name.
		if (icon != null)
			button.setText("");
		
		String shortDesc = (String) action.getValue("ShortDescription");
		if (shortDesc == null && icon != null)
			shortDesc = (String) action.getValue("Name");
		
		button.setToolTipText(shortDesc);
		button.addItemListener(action);
		return button;
	}
	
	private final JToolBar createCreationToolbar()
	{
		JToolBar tb = new JToolBar();
		tb.setLayout(new GridBagLayout());
		tb.setFloatable(false);
		// Rows of up to two buttons; a single tool fills the first cell of its row.
		GridBagHelper gbc = new GridBagHelper(tb, false, 1, 1);
		
		gbc.addFilledRow(new JSeparator(JSeparator.HORIZONTAL));
		
		gbc.addRow(
			d_tools.getToolbarButton(d_translateTool),
			d_tools.getToolbarButton(d_rotateTool));
		gbc.addRow(d_tools.getToolbarButton(d_mirrorTool));
		
		gbc.addFilledRow(new JSeparator(JSeparator.HORIZONTAL));
		
		gbc.addRow(
			d_tools.getToolbarButton(d_newGridTool),
			d_tools.getToolbarButton(d_gridSplitterTool));
		
		gbc.addFilledRow(new JSeparator(JSeparator.HORIZONTAL));
		
		gbc.addRow(
			d_tools.getToolbarButton(d_newSlabObstTool),
			d_tools.getToolbarButton(d_newSlabHoleTool));
		gbc.addRow(
			d_tools.getToolbarButton(d_newWallObstTool),
			d_tools.getToolbarButton(d_newWallHoleTool));
		gbc.addRow(
			d_tools.getToolbarButton(d_newGridObstTool),
			d_tools.getToolbarButton(d_newGridHoleTool));
		gbc.addRow(
			d_tools.getToolbarButton(d_newVentTool),
			d_tools.getToolbarButton(d_newRoomTool));
		
		gbc.addFilledRow(new JSeparator(JSeparator.HORIZONTAL));
		
		gbc.addRow(
			d_tools.getToolbarButton(d_newZoneTool),
			d_tools.getToolbarButton(d_newInitTool));
		gbc.addRow(
				d_tools.getToolbarButton(d_newPartCloudTool),
				d_tools.getToolbarButton(d_newPartLocTool));
		gbc.addRow(
				d_tools.getToolbarButton(d_drawPlanarSliceTool),
				d_tools.getToolbarButton(d_newDevcTool));
		gbc.addRow(d_tools.getToolbarButton(d_draw3dSliceTool));
		
		gbc.addFilledRow(new JSeparator(JSeparator.HORIZONTAL));
	
		gbc.addRow(
				d_tools.getToolbarButton(d_newHvacNodeTool),
				d_tools.getToolbarButton(d_newHvacDuctTool));
		
		gbc.addFilledRow(new JSeparator(JSeparator.HORIZONTAL));
		
		gbc.addRow(
			d_tools.getToolbarButton(d_surfPainterTool),
			d_tools.getToolbarButton(d_surfPickerTool));
		gbc.addRow(d_tools.getToolbarButton(d_measureTool));
		
		gbc.addFilledRow(new JSeparator(JSeparator.HORIZONTAL));

		// Icon-only tool properties button at the bottom of the creation toolbar.
		JButton toolProps = new JButton(d_toolPropsAction);
		toolProps.setText("");
		gbc.addRow(toolProps);
		
		gbc.finalizeRows();
		
		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	private final JToolBar createFilterToolbar()
	{
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		
		for (FilterActionInfo filterAction : d_filterActions)
		{
			// Null entries in the filter array become separators.
			if (filterAction == null)
				tb.addSeparator();
			else
			{
				tb.add( createToggleButton(filterAction.action));
			}
		}
		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	public final JToolBar createGridFilterToolbar()
	{
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		// Content depends on the current mode: three mesh toggles in 3D, only the outline toggle
		// in 2D.
		d_currViewMode.initGridFilterToolbar(this, tb);
		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	/**
	 * Public entry point for switching between MV_2D and MV_3D.
	 */
	public void setMode(ViewMode mode)
	{
		updateActiveViewMode(mode);
	}
	
	private void updatePrefs()
	{
		// Layouts are rebuilt first so the preferences are applied to the current renderer
		// arrangement.
		this.initLayouts(d_currViewMode);
		
		// Collects the model, transform and manipulator tool scenes and both modes' option sets,
		// so preferences also reach the inactive mode.
		Stream.Builder<ModelScene> scenes = Stream.builder();
		d_mainScenes.getRenderScenes().forEach(scenes);
		d_xformScenes.getRenderScenes().forEach(scenes);
		scenes.add(d_manipToolScene);
		Stream.Builder<ISceneRenderOptions> options = Stream.builder();
		options.add(d_mode2d.getRenderOptions(this));
		options.add(d_mode3d.getRenderOptions(this));
		Stream<IRenderSurface> surfs = Stream.of(d_renderComp);

		RenderPrefs.applyPrefs( PyroPrefs.instance(), surfs, scenes.build(),
				options.build());
	}
	
	public RenderComponent getRenderComponent() 
	{
		return d_renderComp;
	}
	
	public RenderFile getScreenshotGenerator() {
		return d_renderFile;
	}
	
	public ModelScene getMainScene() 
	{
		return d_mainScenes.scene;
	}
	public ModelScene getPatchScene() 
	{
		return d_mainScenes.patch;
	}

	/**
	 * Turns hole cutting on or off and rebuilds every geometry display to match.
	 */
	public class CutHolesAction extends BooleanAction
	{
		private static final long serialVersionUID = -1761223646899256562L;
		
		public CutHolesAction()
		{
			super( Intl.intl("Cut Holes From Obstructions"), d_drawProps.cutHoles());
		}
		
		@Override
		protected void stateChanged()
		{
			EltaBex.getApp().beginWaitCursor();
			d_drawProps.setCutHoles(isSelected());
			// Geometry searches follow the same setting, read back through isHoleCuttingEnabled.
			d_mediator.updateGeomSearchesEnabled(ModelView.this.isHoleCuttingEnabled());
			// Rebuilds all geometry displays, which is why the work is bracketed by the wait
			// cursor.
			d_dispMgr.d_geomDispMan.updateAll();
			d_renderComp.repaint();
			EltaBex.getApp().endWaitCursor();
		}
}
	
	public CutHolesAction getCutHolesAction()
	{
		return d_cutHolesAction;
	}

	@Override
	public EltaBexColors getColors() 
	{
		return d_colors;
	}
	
	@Override
	public void colorChanged(ColorChangedEvent e)
	{
		updateColors();
		d_renderComp.repaint();
	}
	
	/**
	 * Pushes the color scheme into the background layer, axes inset, origin, sketch grid and
	 * labels.
	 */
	public void updateColors()
	{
		Color bgColor = d_colors.getColor(EltaBexColors.BACKGROUND_COLOR);
		d_colorLayer.setColor(bgColor);
		float [] bgColorComps = bgColor.getComponents(new float [4]);
		// The axes inset uses the background color at 0.9 alpha.
		d_axes.setBackgroundColor(new Color( bgColorComps[0], bgColorComps[1], bgColorComps[2], 0.9f));
		d_axes.setAxisColor(d_colors.getColor(EltaBexColors.AXIS_COLOR));
		d_axes.setBoxColor(d_colors.getColor(EltaBexColors.AXIS_BOX_COLOR));
		d_axes.setTextColor(d_colors.getColor(EltaBexColors.AXIS_TEXT_COLOR));
		d_origin.setColor(d_colors.getColor(EltaBexColors.ORIGIN2D_COLOR));
		d_sketchGrid.setColors(
				d_colors.getColor(EltaBexColors.SNAP_TO_GRID_COLOR),
				d_colors.getColor(EltaBexColors.SNAP_TO_POINTS_COLOR));
		d_dispMgr.d_labelMan.updateColors(d_colors);
	}
	
	/**
	 * Toggle for previewing FDS rasterized blocks; its private Filter type serves only as the
	 * display filter key.
	 */
	private class FDSPreviewAction extends FilterAction {
		private static final long serialVersionUID = 6411840680811353808L;
		private final class Filter {
}
		
		public FDSPreviewAction() {
			super( Intl.intl("Preview FDS Blocks"), PyroGuiUtil.loadEltaBexIcon("rasterized16.gif"), Filter.class, false );
		}
		
		@Override
		protected void stateChanged() {
			// The base class updates the icon, filter and repaint first; the rasterizer swap
			// follows later on the event queue.
			super.stateChanged();
			
			EventQueue.invokeLater( 
				new Runnable() {
					public void run() {
						FDSRasterization rasterizer;
						// Selected uses the model's rasterizations; cleared sets null, which turns
						// the preview rendering off.
						if( FDSPreviewAction.this.isSelected() ) rasterizer = d_mediator.getRasterizations();
						else rasterizer = null;

						getDrawProps().setRasterizer( rasterizer );
						updateRasterizableObjs();
						getRenderComponent().repaint();
					}
				}
			);
		}
}
	
    /**
     * Handles one batch of model events; rendering is paused so all display updates appear
     * together when resumed at the end.
     */
    public void update(Events events) {
    	this.d_renderComp.pauseRender();
    	this.d_nDrawProps.update(events);
    	// Draw props are updated first so the displays rebuilt further down see current values.
    	for ( DrawProps props : this.d_allProps ) props.update(events);
    	
    	EventResult result = new EventResult();
    	
    	IEventRecord<ModelComposite> cevts = events.getEvents(ModelComposite.class);
    	// The group box is refreshed on added or removed composites, or on changes that are not
    	// only selection changes.
    	result.d_groupBoxUpdateNeeded |= (cevts.hasAddedObjs() || cevts.hasRemovedObjs() || cevts.hasChangedObjs() && !cevts.areChangesExclusiveTo(PyroMod.EVT_SEL));
    	
    	IEventRecord<IPyroObject> allEvents = events.getEvents(IPyroObject.class);
    	
    	// Added and removed objects count as selection changes too, since either can change what
    	// is selected.
    	if ( result.d_selectionChanged = allEvents.hasAddedObjs() || allEvents.hasRemovedObjs() || allEvents.containsChange(PyroMod.EVT_SEL) ) {
    		int count = this.d_mediator.getSelectionModel().getSelection().size();
    		// Zero selected blanks the text and hides the pane; otherwise the pane shows, e.g.
    		// Selected: 3 objects.
    		if ( count == 0 ) {
        		this.d_statusSelection.setText(" ");
        	}
    		this.d_statusBar.togglePane( 1, count > 0 );
    		if ( count > 0 ) {
    			this.d_statusSelection.setText( String.format( Intl.intl("Selected: %d objects"), count ) );
    		}
    	}

        // floors
    	result.d_floorBoxResetNeeded |= !(events.getAffectedChannels(Floor.class).isEmpty());
    	// grids
    	for (EventChannel channel : events.getAffectedChannels(Grid.class)) {
    		// Repaints once for each affected grid channel.
    		this.d_renderComp.repaint();
    		// When the added grids are all the grids in the model, e.g. two added to a model that
    		// now has two, snapping switches to the model grids.
    		if (!channel.getAddedObjs().isEmpty() && (this.d_mediator.getGridManager().flatten().size() == channel.getAddedObjs().size())) {
    			setActiveSnapper(2);
    		}
    		// Grid visibility changes refresh whether the sketch grid shows.
    		if (channel.containsChange(PyroMod.EVT_VISIBILITY_CHANGED)) {
    			updateSketchGridVisibility();
    		}
    	}
    	
    	for (EventChannel channel : events.getAffectedChannels(SnapToGrid.class)) {
    		if (channel.containsChange(PyroMod.EVT_VISIBILITY_CHANGED)) {
    			updateSketchGridVisibility();
    			break;
    		}
    	}

        // A unit system change only needs the floor box to lay out its relabelled items again.
        for( EventChannel channel : events.getAffectedChannels(PyroMod.class) ) {
        	if( channel.containsChange(PyroMod.EVT_UNITSYSTEM_CHANGED) ) {
        		this.d_floorBox.revalidate();
        	}
        	
        	// A new model resets the whole view and forces the selection-dependent tools to
        	// refresh.
        	if( channel.containsChange(PyroMod.EVT_MODEL_CHANGED) ) {
        		this.updateParticleOpts();
        		this.d_renderComp.repaint();
        		result.d_selectionChanged = true;
        		this.reset();
        	}
        	
        	if( channel.containsChange(PyroMod.EVT_PREFS_CHANGED) ) {
        		this.updatePrefs();
        		this.d_renderComp.repaint();
        	}
        }

        for( EventChannel channel : events.getAffectedChannels(Particle.class) ) {
        	if( channel.hasRemovedObjs() || channel.hasAddedObjs() ) {
        		this.updateParticleOpts();
        	}
        }
        
        // The model grid snapper tracks grid changes itself.
        this.d_modelGridSnapper.processEvents(events);
        
        // once no grids remain, switch away from the model grid snapper
        if( this.d_mediator.getGridManager().flatten().isEmpty() && this.d_currentSnapper == this.d_modelGridSnapper ) {
        	// With no grids left while model grids are the current snapper, snapping falls back to
        	// the sketch grid.
        	setActiveSnapper( 1 );
        }
        
        this.d_clipMgr.processEvents(events);
        // The display manager may raise flags in result, which the checks below act on.
        this.d_dispMgr.processEvents(events, result);
        
        IEventRecord<Grid> gridEvts = events.getEvents(Grid.class);
        // With FDS preview on, grid changes can change rasterized blocks, so affected objects are
        // redrawn.
        if( this.isFDSPreviewEnabled() && gridEvts.isModified() ) {
        	// Removed grids, or any change beyond selection, visibility and parent, redo every
        	// rasterizable object.
        	if( gridEvts.hasRemovedObjs() || !gridEvts.areChangesExclusiveTo(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_PARENT_CHANGED) ) {
        		updateRasterizableObjs();
        	}
        	else if( gridEvts.hasAddedObjs() ) {
        		// When grids were only added, just the FDS objects found within each new grid's
        		// bounds, tested with a 1e-6 tolerance, are redrawn.
        		Set<Grid> modGrids = gridEvts.getAddedObjs();
        		Set<FDSObject> modObjs = new IdentityHashSet<FDSObject>();
        		
        		for( Grid grid : modGrids ) {
        			AABox box = grid.getBounds();
        			CollResult<IDisplayableGeomSrc,FDSObject> findResult = new CollResult<IDisplayableGeomSrc,FDSObject>(FDSObject.class);
        			d_mediator.getGeomLocator().find( new AABoxTest(box, 1e-6), findResult, true );
        			modObjs.addAll( findResult.coll );
        		}
        		
        		if( !modObjs.isEmpty() ) {
        			this.d_dispMgr.updateDisplays(modObjs);
        			this.d_renderComp.repaint();
        		}
        	}
        }
        
        // These refreshes run once here, after every event channel has had its chance to set the
        // flags.
        if( result.d_floorBoxResetNeeded ) this.resetFloorBox(false);
        if( result.d_groupBoxUpdateNeeded ) this.updateGroupBox();
        if( result.d_selectionChanged ) this.updateToolsThatTargetSelectedObjects();
        // Camera and active view handling comes last, after displays are rebuilt.
        this.d_cameraModifiedListener.update(events);
        
        this.d_renderComp.resumeRender();
    }
    
    /**
     * Both particle tools are enabled only while particle types exist; a current particle tool is
     * cancelled when they disappear.
     */
    public void updateParticleOpts() {
    	boolean partCloudEnabled = !this.d_mediator.getPartList().flatten().isEmpty();
    	Tool[] partTools = { this.d_newPartCloudTool, this.d_newPartLocTool };
    	
    	for( Tool tool : partTools ) {
    		this.d_tools.getToolbarButton(tool).setEnabled( partCloudEnabled );
    		
    		if( !partCloudEnabled && this.d_tools.getCurrentTool() == tool ) {
    			this.cancelCurrentTool();
    		}
    	}
    }
    
    /**
     * True only for the first objects of a kind: the added set is non-empty and as large as the
     * whole manager, and every other manager is empty. E.g. 3 added to a manager now holding 3
     * with others empty gives true; any other manager holding objects gives false.
     */
    public static <T extends IPyroObject> boolean isCamResetNeeded( Composite<T> man, Collection<? extends T> addedObjs, Composite<?>... otherMans ) {
    	if( !addedObjs.isEmpty() && man.flatten().size() == addedObjs.size() ) {
    		for( Composite<?> otherMan : otherMans ) {
    			if( !otherMan.flatten().isEmpty() ) return false;
    		}
    		
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Full rebuild for a new model: clears displays and snapper data, rebuilds the floor and group
     * boxes, resets the section box toggles, re-adds everything, applies All Floors drawing values
     * and reinitializes the active view.
     */
    public void reset() {
    	this.d_dispMgr.removeAll();
    	this.d_modelGridSnapper.removeAll();
    	System.gc();
    	
    	this.resetFloorBox(true);
    	this.updateGroupBox();

    	// Only the section box toggles go back to their initial state; object filters keep theirs
    	// across models.
    	for( FilterActionInfo fi : this.d_clipFilterActions ) {
    		fi.reset();
    	}
    	
    	this.d_dispMgr.addAll();
    	this.d_modelGridSnapper.addAll(this.d_mediator);
    	
    	// Drawing defaults take the All Floors sentinel's values until a floor is chosen.
    	this.applyFloorToProps(this.d_allFloorsFloor);
    	this.initActiveView();
    	System.gc();
    }
    
    /**
     * Finds the preview action by type in the filter array; false when there is none.
     */
    public boolean isFDSPreviewEnabled() {
    	for( FilterActionInfo fai : this.d_filterActions ) {
    		if( fai.action instanceof ModelView.FDSPreviewAction ) return ((FDSPreviewAction)fai.action).isSelected();
    	}
    	
    	return false;
    }
    
    private void updateSketchGridVisibility() {
    	// The sketch grid shows only in an orthographic camera and only when it is the current
    	// snapper.
    	boolean visible = this.d_mainScenes.getCamera() instanceof OrthoCamera && this.d_currentSnapper == this.d_sketchGrid;
    	this.d_sketchGrid.setVisibility( visible, visible );
    }
    
    /**
     * The origin shows only in an orthographic camera with Show Origin selected.
     */
    private void updateOriginVisibility() {
    	this.d_origin.setVisible( this.d_mainScenes.getCamera() instanceof OrthoCamera && this.d_showOriginAction.isSelected() );
    }
    
    public void addCameraChangeListener( CameraChangeListener listener ) { this.d_cameraChangeListeners.add(listener); }
    public void removeCameraChangeListener( CameraChangeListener listener ) { this.d_cameraChangeListeners.remove(listener); }
    
    /**
     * Installs a camera across every scene, then refreshes displays, visibility, tool, snappers,
     * clipping and layouts before notifying listeners.
     */
    private void setMainCamera( Camera camera ) {
    	// The old camera is taken before any scene changes, for the listeners.
    	Camera oldCamera = this.getMainView().getCamera();
    	
    	// Background, grid and origin scenes get copies rather than the shared instance.
    	this.d_backgroundScene.setCamera( camera.createCopyCam() );
    	this.d_gridScene.setCamera( camera.createCopyCam() );
    	this.d_originScene.setCamera( camera.createCopyCam() );
    	// The main scene group shares the camera object with the main view.
    	this.d_mainScenes.setCamera( camera );
    	this.d_xformScenes.setCamera( camera );
    	// The transform main scene then receives its own copy in place of the shared camera.
    	this.d_xformScenes.scene.setCamera( camera.createCopyCam() );
    	this.d_manipScene.setCamera( camera.createCopyCam() );
    	this.d_manipToolScene.setCamera( camera.createCopyCam() );
    	// The axes inset follows the main scene's camera.
    	this.d_axes.setBaseCamera( this.d_mainScenes.getCamera() );
    	
    	// Grid and floor displays are rebuilt, since their content depends on the camera.
    	this.d_dispMgr.d_gridDispMan.updateDisplays( this.d_mediator.getGridManager().flatten() );
    	this.d_dispMgr.d_floorDispMan.updateDisplays( this.d_mediator.getFloorManager().flatten() );
    	this.updateSketchGridVisibility();
    	this.updateOriginVisibility();
    	this.updateCurrentTool();
    	this.updateSnapperVis();
    	this.d_clipMgr.forceSceneClippingUpdate();
    	// Layouts are rebuilt because the 2D layout's renderers are constructed with the grid and
    	// main scene cameras.
    	this.initLayouts(this.d_currViewMode);
    	
    	// Listeners run last, so they see the new camera fully installed.
    	for( CameraChangeListener list : this.d_cameraChangeListeners ) {
    		list.cameraChanged( oldCamera, camera );
    	}
    }
    
    public View getMainView() {
    	return this.d_mainView;
    }
    
    /**
     * -1 in a perspective camera, where no snapper choice applies; otherwise the 0, 1 or 2 code.
     */
    public int getCurrentSnapper() {
    	if( this.d_mainScenes.getCamera() instanceof OrthoCamera ) {
    		if( this.d_currentSnapper == null ) return 0;
    		else if( this.d_currentSnapper == this.d_sketchGrid ) return 1;
    		else return 2;
    	}
    	else return -1;
    }
    
    public IGridSnapper getCurrentSnapperObj() { 
    	// A perspective view uses the model grid snapper whatever snapper is chosen.
    	if( this.d_mainScenes.getCamera() instanceof OrthoCamera ) return this.d_currentSnapper;
    	else return this.d_modelGridSnapper; 
    }
    
    public void setActiveSnapper( int snapper ) { setActiveSnapper(snapper, true); }
    /**
     * updateActions false is used by SelectGridAction, whose own selection has already changed, so
     * the actions are not selected again.
     */
    private void setActiveSnapper( int snapper, boolean updateActions ) {
		if (snapper == 0) {
			this.d_currentSnapper = null;
		    if (updateActions) this.d_noSnapperAction.setSelected(true);
		}
		else if (snapper == 1) {
		    this.d_currentSnapper = this.d_sketchGrid;
		    if (updateActions) this.d_sketchGridAction.setSelected(true);
		}
		else {
		    this.d_currentSnapper = this.d_modelGridSnapper;
		    if (updateActions) this.d_modelGridsAction.setSelected(true);
		}
		
		// After switching: visibility is refreshed, spacing editing is enabled only for the sketch
		// grid, grid displays are rebuilt and the tool updated.
		this.updateSnapperVis();
		this.d_editGridSizeAction.setEnabled(this.d_currentSnapper == this.d_sketchGrid);
		
		this.d_dispMgr.d_gridDispMan.updateDisplays( this.d_mediator.getGridManager().flatten() );
		this.updateSketchGridVisibility();
		this.updateCurrentTool();
    }
    
    /**
     * Shows only the effective snapper, which is the model grids in a perspective camera.
     */
    private void updateSnapperVis() {
    	IGridSnapper currSnapper = this.getCurrentSnapperObj();
    	this.d_sketchGrid.setVisible( currSnapper == this.d_sketchGrid );
    	this.d_modelGridSnapper.setVisible( currSnapper == this.d_modelGridSnapper );
    }
    
    /**
     * Derives drawing defaults from a floor. Example: elevation 3 m, wall height 2.5 m, slab 0.2 m
     * gives devices and particles at 4.25 m, HVAC nodes at 5.0 m, walls and blocks at 3 m with
     * height 2.5 m, and slabs at 2.8 m, 0.2 m thick.
     */
    protected void applyFloorToProps(Floor f) {
    	// Midway up the wall: elevation plus half the wall height, 3 + 1.25 = 4.25.
    	this.d_devcProps.set(DrawProps.LOCATION, f.getElevation().add(f.getWallHeight().scale(0.5)));
        this.d_partLocProps.set(DrawProps.LOCATION, f.getElevation().add(f.getWallHeight().scale(0.5)));
        // Half a meter below the top of the wall: 3 + (2.5 - 0.5) = 5.0.
        this.d_hvacNodeProps.set(DrawProps.LOCATION, f.getElevation().add(f.getWallHeight().sub(new UnitDouble(0.5, SI.METER))));
        
        // For a real floor the mesh starts at the slab bottom and spans the wall height plus slab
        // thickness, e.g. 2.5 + 0.2 = 2.7 m; for All Floors it uses the sentinel's own elevation
        // and wall height.
        UnitDouble gridLoc = f == this.d_allFloorsFloor ? f.getElevation() : f.getSlabBottom();
        UnitDouble gridHeight = f == this.d_allFloorsFloor ? f.getWallHeight() : f.getWallHeight().add(f.getSlabThickness());
        this.d_gridProps.set(DrawProps.LOCATION, gridLoc);
        this.d_gridProps.set(DrawProps.HEIGHT, gridHeight);

        this.d_wallProps.set(DrawProps.LOCATION, f.getElevation());
        this.d_wallProps.set(DrawProps.HEIGHT, f.getWallHeight());
        
        this.d_blockProps.set(DrawProps.LOCATION, f.getElevation());
        this.d_blockProps.set(DrawProps.HEIGHT, f.getWallHeight());

        // Slabs sit below the floor elevation by their thickness: 3.0 - 0.2 = 2.8 m.
        this.d_slabProps.set(DrawProps.LOCATION, f.getElevation().sub(f.getSlabThickness()));
        this.d_slabProps.set(DrawProps.THICKNESS, f.getSlabThickness());
        
        this.d_ventProps.set(DrawProps.LOCATION, f.getElevation());
    }
    
    /**
     * Null stands for All Floors: the current floor is cleared and draw props keep their values,
     * while floor displays, clipping, grid displays and model grid snapping are refreshed.
     */
    protected void setFloor(Floor f) {
    	this.d_currentFloor = f;
        if (f != null) this.applyFloorToProps(f);
        
        this.d_dispMgr.d_floorDispMan.updateDisplays( this.d_mediator.getFloorManager().flatten() );
        this.d_clipMgr.forceSceneClippingUpdate();
        // Grid displays and model grid snapping both follow the active floor.
        this.d_dispMgr.d_gridDispMan.setActiveFloor(f);
        this.d_modelGridSnapper.setActiveFloor(f);
    }
    
    public Floor getCurrentFloor() { return this.d_currentFloor; }
    
    /**
     * Rebuilds the floor list; resetSelection true selects All Floors, false keeps the previous
     * selection if that floor still exists.
     */
    private void resetFloorBox( boolean resetSelection ) {
    	Floor currentSelectedFloor = (Floor)this.d_floorBox.getSelectedItem();
    	
    	// Listeners are detached while items change, so refilling does not call setFloor; they are
    	// reattached before the final selection.
    	ActionListener[] listeners = this.d_floorBox.getActionListeners();
        for (ActionListener l : listeners) {
            this.d_floorBox.removeActionListener(l);
        }
        
        FloorManager floorMan = this.d_mediator.getFloorManager();
        this.d_floorBox.removeAllItems();
		this.d_floorBox.addItem(this.d_allFloorsFloor);
		
		// Floors are added in reverse of the CompareLevel order, after the All Floors entry.
		List<Floor> floors = Util.sort( floorMan.flatten(), new Floor.CompareLevel() );
		for (int i = floors.size() - 1; i >= 0; i--) {
		     this.d_floorBox.addItem(floors.get(i));
		}
		
		if (this.d_editToolbar != null) this.d_editToolbar.revalidate();

        // Reattached before selecting, so the final selection triggers setFloor when it differs
        // from the current floor.
        for (ActionListener l : listeners) {
            this.d_floorBox.addActionListener(l);
        }
        if (resetSelection) this.d_floorBox.setSelectedItem(this.d_allFloorsFloor);
        else {
        	// A floor removed from the model falls back to All Floors.
        	boolean selectedFloorExists = currentSelectedFloor != null ? floorMan.containsDeep(currentSelectedFloor) : false;
	        if( selectedFloorExists ) this.d_floorBox.setSelectedItem( currentSelectedFloor );
	        else this.d_floorBox.setSelectedItem(this.d_allFloorsFloor);
        }
        this.d_floorBox.setMaximumSize( this.d_floorBox.getPreferredSize() );
    }
    
    /**
     * Points the group box at the current obstruction root, then re-inserts it at the same index
     * in its parent toolbar; the box must already have a parent.
     */
    private void updateGroupBox() {    
        ModelComposite root = this.d_mediator.getObstructions();
        this.d_groupBox.setRoot(root);
        this.d_groupBox.setMaximumSize(this.d_groupBox.getPreferredSize());
        
        for(int m = 0; m < this.d_groupBox.getParent().getComponentCount(); m++) {
        	if(this.d_groupBox.getParent().getComponent(m) == this.d_groupBox) {
	    		Container parent = this.d_groupBox.getParent();
	        	parent.remove(m);
	        	parent.add(this.d_groupBox, m);
	            break;
        	}
        }
    }
    
    public AABox getModelSceneBounds()  { return this.getModelSceneBounds(true); }
    /**
     * Combines the main scene group with the background and grid scenes; useExcluded also counts
     * excluded objects.
     */
    public AABox getModelSceneBounds( boolean useExcluded ) {
    	BoundsCalculator bc = new BoundsCalculator();
		this.d_mainScenes.getBounds(bc, useExcluded);
		bc.add(this.d_backgroundScene);
		bc.add(this.d_gridScene);
		return bc.getBounds();
    }
    
    public void resetCurrentCamera() {
    	// Leaves out excluded objects and requests animation.
    	this.d_currViewMode.resetCurrentCamera( this, this.getModelSceneBounds( false ), true );
    }
    
    /**
     * Frames only the given objects, without animation; reset-to-selected uses this.
     */
    public void resetCurrentCamera( Collection<? extends Object3D> objs ) {
    	Object3D[] objArr = objs.toArray( new Object3D[objs.size()] );
    	    	
    	BoundsCalculator bc = new BoundsCalculator();
    	bc.add(objArr);
    	this.d_currViewMode.resetCurrentCamera( this, bc.getBounds(), false );
    }
    
    /**
     * Fills only the main view camera, using bounds without excluded objects.
     */
    public void fillCamera() {
    	AABox bounds = this.getModelSceneBounds( false );
    	this.fillCameras( bounds, this.d_mainView.getCamera() );
    }
    
    public void fillCameras( AABox bb, Camera... cameras ) {
    	for( Camera c : cameras ) {
    		// Each camera works on its own copy of the box, so the caller's box is left as passed.
    		AABox box = new AABox(bb);
    		c.ensureValidForReset( box, 5.0 );
    		c.fillView( box, this.d_renderComp.getWidth(), this.d_renderComp.getHeight() );
    	}
    }
    
    public void beginWaitCursor() {
		EltaBex.getApp().beginWaitCursor();
    }
    
    public void endWaitCursor() {
    	EltaBex.getApp().endWaitCursor();
    }

    /**
     * The group chosen in the group box, read by code that creates obstructions.
     */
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

    /**
     * Maps the wrappers to their actions in array order: enable clipping, then show section boxes.
     */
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

    /**
     * Writes the display toggles, both modes' render flags and the hole cutting setting into
     * preferences.
     */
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

        // Smooth lighting is saved as whether each mode uses the LOCAL_CAMERA light model.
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

    /**
     * Comes from the current mode, which builds its camera toolbar once and reuses it.
     */
    public JToolBar getViewToolbar() {
        return d_currViewMode.getCameraToolbar(this);
    }

    public JToolBar getCreateToolbar() {
        return d_createToolbar;
    }

    public JToolBar getFilterToolbar() {
        return d_filterToolbar;
    }

    /**
     * Builds a new toolbar on every call.
     */
    public JToolBar getGridFilterToolbar() {
        return createGridFilterToolbar();
    }

    /**
     * Toggles the origin marker; it also needs an orthographic camera to show.
     */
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

    /**
     * Bulb decorations that mark a filter icon as showing or hiding its objects.
     */
    private static final Icon s_lbOnIcon = PyroGuiUtil.loadEltaBexIcon("lightbulb16.png", 8);
    private static final Icon s_lbOffIcon = PyroGuiUtil.loadEltaBexIcon("lightbulb_off16.png", 8);

    /**
     * A null base icon stays null, so text-only filters get no icon.
     */
    private static Icon newVisIcon(Icon baseIcon, Icon decIcon) {
        return baseIcon == null ? null : new DecoratedIcon(baseIcon, decIcon, 3);
    }

    /**
     * Toggle that shows or hides one object type through the display filter, with optional
     * per-object predicates and an event test that asks for re-filtering.
     */
    private class FilterAction<T> extends BooleanAction implements IEventObserver {
        private static final long serialVersionUID = -574190459864692128L;
        /**
         * Type key for the display filter; setViewFilterState matches on it.
         */
        private final Class<T> d_filterType;
        /**
         * Registered when unchecked; the default always-false predicate hides every object of the
         * type.
         */
        private final Predicate<? super T> d_hideFilter;
        /**
         * Registered when checked; the always-true predicate means the filter is removed instead.
         */
        private final Predicate<? super T> d_showFilter;
        private final Icon d_visIcon;
        private final Icon d_hiddenIcon;
        /**
         * Optional; only actions with a tester register as event observers.
         */
        private final Function<Events, Boolean> d_eventTester;

        // show/hide everything
        public FilterAction(String tooltip, String label, Class<T> filterType, boolean initShow) {
            // The label becomes the action name with no icon, and unchecking hides every object;
            // the tooltip is set separately.
            this(label, null, filterType, Predicates.alwaysFalse(), initShow);
            putValue(SHORT_DESCRIPTION, tooltip);
        }

        /**
         * The starting state comes from a boolean preference.
         */
        public FilterAction(String desc, Icon baseIcon, Class<T> filterType, TypedProp<Boolean> boolPrefKey) {
            this(desc, baseIcon, filterType, PyroPrefs.getBoolean(boolPrefKey));
        }

        public FilterAction(String desc, Icon baseIcon, Class<T> filterType, boolean initShow) {
            this(desc, baseIcon, filterType, Predicates.alwaysFalse(), initShow);
        }

        // specify filter for hide state
        public FilterAction(String desc, Icon baseIcon, Class<T> filterType, Predicate<? super T> hideFilter,
                boolean initShow) {
            // Show predicate always true and no event tester.
            this(desc, baseIcon, filterType, hideFilter, Predicates.alwaysTrue(), (Function<Events, Boolean>) null,
                    initShow);
        }

        public FilterAction(String desc, Icon baseIcon, Class<T> filterType, Predicate<? super T> hideFilter,
                Predicate<? super T> showFilter, Function<Events, Boolean> eventTester, boolean initShow) {
            super(desc, initShow, baseIcon);
            // The shown and hidden icons are the base icon with a lit or unlit bulb.
            d_visIcon = newVisIcon(baseIcon, s_lbOnIcon);
            d_hiddenIcon = newVisIcon(baseIcon, s_lbOffIcon);
            d_filterType = filterType;
            d_hideFilter = hideFilter;
            d_showFilter = showFilter;
            d_eventTester = eventTester;
            // Only per-object filters can go stale after model events, so only those actions
            // register.
            if (d_eventTester != null) {
                EltaBex.getApp().getMediator().getEvents().addObserver(this);
            }
            // Icon and filter are set at once, so the starting state applies before any click.
            updateIcon();
            updateState();
        }

        @Override
        public void update(Events events) {
            // When the tester reports a relevant change, the display filter re-evaluates this
            // type.
            if (d_eventTester.apply(events)) {
                d_dispMgr.d_dispFilter.changed(d_filterType);
            }
        }

        /**
         * Unchecked registers the hide predicate; checked either removes the filter or registers
         * the show predicate.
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

        /**
         * Filter changes can redraw many objects, so the work runs under the wait cursor.
         */
        @Override
        protected void stateChanged() {
            EltaBex.getApp().beginWaitCursor();
            updateIcon();
            updateState();
            getRenderComponent().repaint();
            EltaBex.getApp().endWaitCursor();
        }
    }

    /**
     * Rebuilds the displays of every FDS object, with the search tree enabled only while a
     * rasterizer is set.
     */
    private void updateRasterizableObjs() {
        EltaBex.getApp().beginWaitCursor();
        Collection<FDSObject> fdsObjs = d_mediator.getObstructions().flatten(FDSObject.class);
        boolean rasterizing = getDrawProps().getRasterizer() != null;
        d_dispMgr.d_geomDispMan.setSearchTreeEnabled(rasterizing, false);
        d_dispMgr.d_geomDispMan.updateDisplays(fdsObjs);
        EltaBex.getApp().endWaitCursor();
    }

    /**
     * Toggles cursor guides; updateCurrentTool pushes the flag to the cursor tool.
     */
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

    /**
     * Toggles the system mouse pointer over the view, applied in updateCurrentTool.
     */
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

        /**
         * 1 selects SV navigation and 0 the standard orbit composite in the orbit tool's switching
         * function.
         */
        @Override
        protected void stateChanged() {
            ((SwitchingToolFunc) d_orbitTool.tool.getFunction()).setCurrentFunc(isSelected() ? 1 : 0);
        }

    }

    /**
     * Appearance choice with materials and outlines on and wireframe off.
     */
    private class ShowRealisticOutlinesAction extends guiAction {
        private static final long serialVersionUID = 1L;

        public ShowRealisticOutlinesAction(boolean initValue) {
            super(Intl.intl("Realistic with Outlines"),
                    new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/texturesOutline.png")));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Show Objects Using Surface Appearance with Outlines"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_WIREFRAME, false);
            getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_OUTLINES, true);
            getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_MATERIALS, true);
            d_renderComp.repaint();
        }

    }
	
	/**
	 * Solid or wireframe appearance, depending on d_wireframe, with outlines and materials turned
	 * off.
	 */
	private class UseWireframeAction extends BooleanAction {
		private static final long serialVersionUID = -1071282092337624521L;
		private final boolean d_wireframe;
		
		public UseWireframeAction(String name, String desc, boolean selected, String iconLocation, boolean wireframe) {
			super(name, selected, new ImageIcon(ClassLoader.getSystemResource(iconLocation)));
			this.putValue("ShortDescription", desc);
			d_wireframe = wireframe;			
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_WIREFRAME, d_wireframe);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_OUTLINES, false);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_MATERIALS, false);
			// Polygon offsets are set again after the appearance change.
			getCurrentViewMode().updateOffset();
			
			d_renderComp.repaint();
		}
		
	}
	
	/**
	 * Configures the current tool and installs it in the tool layer of the main view.
	 */
	private void updateCurrentTool() {
		// Called after tool, camera, snapper, guide and pointer changes to configure the current
		// tool.
		Tool tool = d_tools.getCurrentTool();
		
		// update modgame tool
		if (tool == d_modGameRoamTool.tool) {
			// The roam tool receives the model bounds each time this runs while it is current.
			AABox modelBounds = this.getModelSceneBounds();
			((RoamFunc)d_modGameRoamTool.tool.getFunction()).setModelBounds(modelBounds);
		}
		
		// install current tool layer
		if (tool instanceof CursorTool) {
			CursorTool ctool = (CursorTool)tool;
			ctool.setGuidesVisible(d_showGuidesAction.isSelected());
			ctool.setPointerVisible(d_showPointerAction.isSelected());
			ctool.setView(this.getMainView());
			
			// The tool layer holds only the current cursor tool; a non-cursor tool leaves the
			// layer as it was.
			d_toolLayer.clear();
			d_toolLayer.add(ctool);
		}		
	}
	
	
	public ClippingManager getClipManager() {
		return d_clipMgr;
	}
	
	/**
	 * Edits the current floor's background image; with All Floors selected the user is sent to the
	 * floor manager instead.
	 */
	private class ConfigureBGImageAction extends guiAction {
		private static final long serialVersionUID = -1736108326757489690L;

		public ConfigureBGImageAction() {
			super(Intl.intl("Configure Background Image") + "...", PyroGuiUtil.loadEltaBexIcon("ConfigureBackgroundImage16.gif"));
			this.putValue("ShortDescription", Intl.intl("Configure Background Image for the Current Floor"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The editor is released right after the edit.
			if (d_currentFloor != null) {
				EditModelImageAction action = new EditModelImageAction();
				action.editFloor(d_currentFloor);
				action.release();
			} else if (JOptionPane.showConfirmDialog(
							EltaBex.getApp().getActiveFrame(),
							Intl.intl("Background images are unique to each floor.  Set background images using the Floor Manager."),
							Intl.intl("Configure Background Image"),
							JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
				// invoke the manage floors dialog.  as part of this the user is given the opportunity to edit
				// the image
				getManageFloorsAction().actionPerformed(e);
			}
		}
		
	}
	

	/**
	 * Frames the selected objects that have displays; objects without displays add nothing.
	 */
	private class ResetToSelectedObjectsAction extends guiAction {
		private static final long serialVersionUID = 6747950754014970066L;

		public ResetToSelectedObjectsAction() {
			super(Intl.intl("Reset View to Selected Objects"), PyroGuiUtil.loadEltaBexIcon("ZoomSelectedObjs16.gif"));
			this.putValue("ShortDescription", Intl.intl("Reset View to Visible, Selected Objects"));
			this.putValue("AcceleratorKey", Accelerators.RESET_SELECTED);
		}
		
		public void actionPerformed(ActionEvent evt) {
			Collection<? extends IPyroGeomSrc> objs = d_mediator.getSelectionModel().flatten(IPyroGeomSrc.class);
			
			List<Object3D> displays = new ArrayList<Object3D>(objs.size());
			displays.addAll(theUtil.filter(
					d_dispMgr.getDisplayObjs(objs), Object3D.class));
			
			// When nothing selected has a display, the camera stays as it is.
			if (displays.isEmpty()) return;
			
			resetCurrentCamera(displays);
			d_renderComp.repaint();
		}
	}
	
	public Action getToolPropsAction() {
		return d_toolPropsAction;
	}
	
	/**
	 * Opens a properties dialog for the current tool and is enabled only for tools with editable
	 * properties.
	 */
	private class ToolPropsAction extends AbstractAction implements ToolManager.ToolChangeListener {
		private static final long serialVersionUID = 1858041037199422964L;

		public ToolPropsAction() {
			super(Intl.intl("Tool Properties..."), PyroGuiUtil.loadTeciIcon("Preferences16.gif"));
			this.putValue("ShortDescription", Intl.intl("Tool Properties"));
			d_tools.addToolChangeListener(this);
		}
		
		/**
		 * Enabled when the current tool has at least one editable property.
		 */
		public void updateStatus() {
			Set<DrawProps.Prop<?>> props = this.getPropSet(d_tools.getCurrentTool());
			this.setEnabled(! props.isEmpty());
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog depends on the tool kind: draw tools other than measure get object-type
			// specific fields, the painter and picker fixed property sets.
			Tool currTool = d_tools.getCurrentTool();
			
			Set<DrawProps.Prop<?>> propSet = this.getPropSet(currTool);
			if (! propSet.isEmpty()) {
				DrawProps props = this.getProps(currTool);
				
				ToolPropertiesDlg dlg = null;
				if (currTool instanceof ADrawTool && !(currTool instanceof MeasureTool)) {
					ToolMeta meta = this.getMeta(currTool);
					DrawProps.ObjType objType = meta.objCreateType;
					Class<? extends IGeom> geomType = ((ADrawTool)currTool).getGeomType();
					
					dlg = new ToolPropertiesDlg(
							EltaBex.getApp().getActiveFrame(),
							d_mediator, 
							getMainView().getCamera(),
							DrawProps.getNameKey(objType),
							props.getThicknessDesc(objType, geomType),
							props.getSurfFilter(objType, geomType),
							props,
							propSet);
				} else if (currTool instanceof SurfacePainterTool) {
					Predicate<eltabex.domain.boundcond.surf.Surface> surfFilter = SurfacePainterTool.getSurfFilter(); 
					dlg = new ToolPropertiesDlg(
							EltaBex.getApp().getActiveFrame(), 
							d_mediator, 
							getMainView().getCamera(),
							null,
							null,
							surfFilter, 
							props,
							Sets.fromArrayHS(
									DrawProps.SURFACE,
									DrawProps.COLOR,
									DrawProps.SPECIFY_COLOR,
									DrawProps.SPECIFY_SURFACE));
					
				} else if (currTool instanceof SurfacePickerTool) {
					dlg = new ToolPropertiesDlg(
							EltaBex.getApp().getActiveFrame(), 
							d_mediator, 
							getMainView().getCamera(),
							null,
							null,
							Filters.acceptAll(eltabex.domain.boundcond.surf.Surface.class),
							props,
							Sets.fromArrayHS(
									DrawProps.SPECIFY_COLOR,
									DrawProps.SPECIFY_SURFACE));
				}
				
				if (dlg != null) {
					// After acceptance the props are saved, the draw tool bridge is refreshed and
					// the view repainted.
					if (dlg.doModal() == 1) {
						dlg.saveProps();
						
						// ensure draw props used during tool creation updated
						d_drawToolBridge.updateProps();
						
						// ensure 3d view updated
						d_renderComp.repaint();
					}
				}
			}
		}
		
		// -- ToolChangeListener interface
		@Override
		public void toolWillChanged(Tool oldTool, Tool newTool) {
			// Enabled state follows every tool change.
			this.updateStatus();
		}
		
		/**
		 * Tools that are not IPyroTool have no props.
		 */
		private DrawProps getProps(Tool tool) {
			return tool instanceof IPyroTool 
					? ((IPyroTool)tool).getProps()
					: null;
		}
		
		/**
		 * The ToolMeta given at registration, or null when there is none.
		 */
		private ToolMeta getMeta(Tool tool) {
			if (tool != null) {
				ToolManager.ToolProps props = d_tools.getProps(tool);				
				return props.meta instanceof ToolMeta
						? (ToolMeta)props.meta
						: null;
			}
			
			return null;
		}
		
		/**
		 * An empty set means no dialog and a disabled action.
		 */
		private Set<DrawProps.Prop<?>> getPropSet(Tool currTool) {
			DrawProps props = this.getProps(currTool);
			
			if (props == null) {
				return Collections.emptySet();
			} else if (currTool instanceof ADrawTool  && ! (currTool instanceof MeasureTool)){
				ToolMeta meta = this.getMeta(currTool);
				
				DrawProps.ObjType objType = meta.objCreateType;
				Class<? extends IGeom> geomType = ((ADrawTool)currTool).getGeomType();
				
				Set<DrawProps.Prop<?>> results = props.getPropTypes(objType, geomType);
				
				// some tools never permit thickness
				if (currTool instanceof DrawGridGeomTool || currTool instanceof DrawAABoxGeomTool) {
					// Mesh and axis-aligned box tools never offer thickness, even when the object
					// type has it.
					results.remove(DrawProps.THICKNESS);
				}
				return results;
			} else if (currTool instanceof SurfacePainterTool) {
				return Sets.fromArrayHS(
						DrawProps.SURFACE,
						DrawProps.COLOR,
						DrawProps.SPECIFY_COLOR,
						DrawProps.SPECIFY_SURFACE);
			} else if (currTool instanceof SurfacePickerTool) {
				return Sets.fromArrayHS(
						DrawProps.SPECIFY_COLOR,
						DrawProps.SPECIFY_SURFACE);
			}
			
			return Collections.emptySet();
		}
	}
	

	/**
	 * Menu names for the snapper codes; any code other than 0 or 1 names the model grids.
	 */
	private static String getSnappingName(int action) {
		if (action == 0) {
			return Intl.intl("Disable Grid Snapping");
		} else if (action == 1) {
			return Intl.intl("Snap to Sketch Grid");
		} else {
			return Intl.intl("Snap to Model Grids");
		}
	}
	
	/**
	 * Renders All Floors by name and other floors as name with elevation and unit.
	 */
	private class FloorBoxRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = -424172468799442485L;

		@Override
		public Component getListCellRendererComponent(JList list,
				Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			if (value != null) {
				String desc;
				if (value == d_allFloorsFloor) {
					desc = d_allFloorsFloor.getName();
				} else {
					Floor f = (Floor)value;
					Unit u = ((EltaBex)Application.getApp()).getUnitSystem().getLengthUnit();
					// Elevation shown with up to two decimals in the current length unit: 3.456
					// becomes 3.46 followed by the unit's text.
					NumberFormat nf = NumberFormat.getNumberInstance();
					nf.setMaximumFractionDigits(2);
					desc = String.format("%1$s (%2$s %3$s)", f.getName(), nf.format(f.getElevation().getValue(u)), u.toString());
				}
				
				this.setText(desc);
				// The combo tooltip follows the last rendered cell.
				d_floorBox.setToolTipText(desc);
			}
			
			return this;
		}
	}

	/**
	 * File chooser and loader used by the background image dialog.
	 */
	private static class ImageLoader implements BGImageDlg.IImageLoader {
		/**
		 * Pairs of file extension and description.
		 */
		private static final String[] FILTERS = {
			 "bmp", Intl.intl("BMP Files"), 
			 "gif", Intl.intl("GIF Files"), 
			 "jpg", Intl.intl("JPEG Files"), 
			 "jpeg", Intl.intl("JPEG Files"), 
			 "jif", Intl.intl("JPEG Files"), 
			 "jpe", Intl.intl("JPEG Files"), 
			 "png", Intl.intl("PNG Files"), 
			 "tif", Intl.intl("TIF Files"), 
			 "tga", Intl.intl("TARGA Files"), 
			 "targa", Intl.intl("TARGA Files")
			};

		@Override
		public File choose(Component parent, File currFile) {
			return EltaBex.getFilenames().getOpenFile(EltaBex.getApp().getActiveFrame(), currFile, FILTERS);
		} 

		@Override
		public Pair<Image, BGImageXform> load(File file) throws IOException {
			String filename = file.getAbsolutePath();
			try {
				IImage img = ImageManager.getImage(filename);
				// A null image becomes an IOException.
				if (img == null) throw new IOException(Intl.intl("Could not load image."));
				
				return new Pair<Image, BGImageXform>((Image)img, null);
			} catch (OutOfMemoryError e) {
				throw new IOException(Intl.intl("Unable to load image file, the file is too large."));
			}
			
		}
		
	}
	
	/**
	 * Action to update bg image associated with a floor.
	 *
	 */
	private class EditModelImageAction extends DisposableObject implements FloorBGImageEditor.EditBGImageAction {
		/**
		 * Graphics transfer used by the image dialog; disposed after each edit and released with
		 * the action.
		 */
		private final IntermediateGraphicsXfer d_igx = new IntermediateGraphicsXfer();
		
		/**
		 * Edits a floor's image through BGImageDlg; returns false when the dialog returns null.
		 */
		@Override
		public boolean editFloor(final Floor f) {
			// load the default list of colors
			Map<BGImageDlg.Colors, IPropertySet.Prop<Color>> colorMap = new HashMap<BGImageDlg.Colors, IPropertySet.Prop<Color>>();
			{
				colorMap.put(BGImageDlg.Colors.AXIS, EltaBexColors.AXIS_COLOR);
				colorMap.put(BGImageDlg.Colors.AXIS_BOX, EltaBexColors.AXIS_BOX_COLOR);
				colorMap.put(BGImageDlg.Colors.AXIS_TEXT, EltaBexColors.AXIS_TEXT_COLOR);
				colorMap.put(BGImageDlg.Colors.BACKGROUND, EltaBexColors.BACKGROUND_COLOR);
				colorMap.put(BGImageDlg.Colors.ORIGIN, EltaBexColors.ORIGIN2D_COLOR);
			}
			
			// configure custom components for choosing filenames
			ImageLoader imgLoader = new ImageLoader();
			
			// init existing image
			BGImageDlg.ImageInfo existing = null;
			// The floor's current image, transform and opacity seed the dialog.
			if (f.getBgImage() != null) {
				ModelImage image = f.getBgImage();
				existing = new BGImageDlg.ImageInfo(image.getImage(), image.getLWTransform(), image.getOpacity());
			}
			
			BGImageDlg.ImageInfo result = BGImageDlg.editImage(
					EltaBex.getApp().getActiveFrame(), 
					d_renderComp, 
					EltaBex.getApp().getColorManager(), 
					colorMap, 
					imgLoader, 
					EltaBex.getApp().getUnitSystem().getLengthUnit(), 
					d_igx, 
					existing);
			
			try {
				if (result == null) return false;
				
				// The change runs as a task that sets a new ModelImage on the floor; its undo does
				// nothing.
				Task tsk = new ATask(false) {
					public void run() {
						// create a new model image
						ModelImage newImg = new ModelImage(result.image, result.xform, result.opacity);
						
						// bind floor to it
						f.setBgImage(newImg);
					}
					public void undo() {
						// nothing needed
					}
				};
				
				d_mediator.getTaskManager().exec(tsk, Intl.intl("Edit Background Image"));
				
				return true;
			} finally {
				// The transfer object is disposed on every path, cancel included.
				d_igx.dispose();
			}
		}

		@Override
		public void dispose() {
			d_igx.release();
		}
	}
	
	
	/** Whether holes are cut from obstructions.
	 */
	public boolean isHoleCuttingEnabled() {
		// Reads the current draw props setting.
		return d_drawProps.cutHoles();
	}
	

	
	/**
	 * Activates grid snapping based on source.
	 *
	 */
	public class SelectGridAction extends MutuallyExclusiveAction {
		private static final long serialVersionUID = -234522650277828853L;

		/**
		 * Snapper code 0, 1 or 2.
		 */
		private final int d_grid;
		
		/**
		 * Snapper choice action named after its code; selecting it applies that snapper.
		 */
		public SelectGridAction(int grid, boolean selected) {
			super(getSnappingName(grid), selected);
			d_grid = grid;
		}

		@Override
		protected void stateChanged() {
			// no action if not selected
			if (! isSelected()) return;
			
			// activate the grid without updating the actions
			setActiveSnapper(d_grid, false);
			
			// Deselection returns early, so only the newly selected action acts.
			getRenderComponent().repaint();
		}
	}

	/**
	 * F12 prints memory use in MB before and after a forced collection.
	 */
	private static class GCListener extends KeyAdapter
	{
		@Override
		@SuppressWarnings("unused")
		public void keyPressed(KeyEvent evt)
		{
			if (evt.getKeyCode() == KeyEvent.VK_F12)
			{
				// Megabytes by integer division of bytes by 1024 twice.
				long total = Runtime.getRuntime().totalMemory() / 1024L / 1024L;
				long freemem = Runtime.getRuntime().freeMemory() / 1024L / 1024L;
				long inuse = total - freemem;
				System.out.printf("in use before: %d MB%n", inuse);
				System.gc();
				System.runFinalization();

				long totalnow = Runtime.getRuntime().totalMemory() / 1024L / 1024L;
				long freenow = Runtime.getRuntime().freeMemory() / 1024L / 1024L;
				long inusenow = totalnow - freenow;
				// Memory freed by the collection, e.g. 300 MB in use before and 220 after gives
				// 80.
				long delta = inuse - inusenow;
				System.out.printf("in use after: %d MB (freed %d MB)%n", inusenow, delta);
				System.out.printf("total: %d (%d) MB%n", totalnow, freenow);
			}
		}
	}

	
	/**
	 * Shared by every 3D preset and ViewMode3D: eye at (0,0,1) looking at the origin, +Y up, near
	 * 0.1, far 10000.
	 */
	private static final PerspectiveCamera s_perspCam = new PerspectiveCamera(
		new Point3d(0.0, 0.0, 1.0), new Point3d(), new Vector3d(0.0, 1.0, 0.0),
		0.1,
		10000.0,
		DEFAULT_FOV.get(NonSI.DEGREE_ANGLE)/*degrees*/);

	/**
	 * Each call returns a new camera, so each 2D preset keeps its own orthographic camera.
	 */
	private static OrthoCamera newOrthoCam()
	{
		return new OrthoCamera(
			new Point3d(0.0, 0.0, 1.0), new Point3d(), new Vector3d(0.0, 1.0, 0.0),
			0.0,
			10000.0,
			10.0);
	}

	/**
	 * Preset view directions; 3D entries share the perspective camera, 2D entries each own an
	 * orthographic one.
	 */
	public static enum PredefCam
	{
		/**
		 * resetZ is passed to Camera.reset as the view direction and resetY as the up direction;
		 * the TOP presets use -Z with +Y up.
		 */
		TOP_3D(Intl.intl("Reset to Top"), s_perspCam, GeomConstants.VEC3D_ZNEG, GeomConstants.VEC3D_YPOS, "ViewXY.gif", Accelerators.RESET_TOP),
		BOTTOM_3D(Intl.intl("Reset to Bottom"), s_perspCam, GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_YPOS, "ViewXY2.gif", Accelerators.RESET_BOTTOM),
		FRONT_3D(Intl.intl("Reset to Front"), s_perspCam, GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS, "ViewXZ.gif", Accelerators.RESET_FRONT),
		BACK_3D(Intl.intl("Reset to Back"), s_perspCam, GeomConstants.VEC3D_YNEG, GeomConstants.VEC3D_ZPOS, "ViewXZ2.gif", Accelerators.RESET_BACK),
		LEFT_3D(Intl.intl("Reset to Left"), s_perspCam, GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_ZPOS, "ViewYZ.gif", Accelerators.RESET_LEFT),
		RIGHT_3D(Intl.intl("Reset to Right"), s_perspCam, GeomConstants.VEC3D_XNEG, GeomConstants.VEC3D_ZPOS, "ViewYZ2.gif", Accelerators.RESET_RIGHT),

		TOP_2D(Intl.intl("Reset to Top"), newOrthoCam(), GeomConstants.VEC3D_ZNEG, GeomConstants.VEC3D_YPOS, "ViewXY.gif", Accelerators.RESET_TOP),
		BOTTOM_2D(Intl.intl("Reset to Bottom"), newOrthoCam(), GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_YPOS, "ViewXY2.gif", Accelerators.RESET_BOTTOM),
		FRONT_2D(Intl.intl("Reset to Front"), newOrthoCam(), GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS, "ViewXZ.gif", Accelerators.RESET_FRONT),
		BACK_2D(Intl.intl("Reset to Back"), newOrthoCam(), GeomConstants.VEC3D_YNEG, GeomConstants.VEC3D_ZPOS, "ViewXZ2.gif", Accelerators.RESET_BACK),
		LEFT_2D(Intl.intl("Reset to Left"), newOrthoCam(), GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_ZPOS, "ViewYZ.gif", Accelerators.RESET_LEFT),
		RIGHT_2D(Intl.intl("Reset to Right"), newOrthoCam(), GeomConstants.VEC3D_XNEG, GeomConstants.VEC3D_ZPOS, "ViewYZ2.gif", Accelerators.RESET_RIGHT);

		public final String name;
		public final Camera cam;
		public final Vector3d resetZ;
		public final Vector3d resetY;
		public final Icon icon;
		public final KeyStroke hotkey;

		PredefCam(String name_, Camera cam_, Vector3d resetZ_, Vector3d resetY_, String teciIcon_, KeyStroke hotkey_)
		{
			name = name_;
			cam = cam_;
			resetZ = resetZ_;
			resetY = resetY_;
			icon = PyroGuiUtil.loadTeciIcon(teciIcon_);
			hotkey = hotkey_;
		}

		/**
		 * Preset kind is decided by the camera type.
		 */
		public boolean is3D()
		{
			return (cam instanceof PerspectiveCamera);
		}

		public boolean is2D()
		{
			return (cam instanceof OrthoCamera);
		}

		public Vector3d getResetOrientation()
		{
			return resetZ;
		}

		/**
		 * Returns the matching presets in declaration order.
		 */
		public static Collection<PredefCam> get(Predicate<PredefCam> filter)
		{
			return theUtil.filter(Arrays.asList(values()), filter);
		}
	}
    
    /**
     * Base action for a preset view, holding the model view and the preset.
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

	/**
	 * Shared mode logic: render options, remembered tool, lazily built camera toolbar and tool
	 * button visibility.
	 */
	public static abstract class AViewMode implements IViewMode
	{
		private final SceneRenderOptions d_renderOptions;
		private final SceneRenderOptions d_patchRenderOptions;//used for stuff that needs to be offset from main geometry
		/**
		 * Starts from defaults with outlines on; used for the noclip and excluded scenes.
		 */
		private final SceneRenderOptions d_noclipRenderOptions;
		/**
		 * Tool current at deactivation, restored at the next activation.
		 */
		private Tool d_lastTool = null;
		private JToolBar d_toolbar = null;

		/**
		 * Picks the sign of the polygon offsets in updateOffset; false gives positive offsets.
		 */
		public static final boolean USE_NEGATIVE_POLYOFFSET = false;

		public AViewMode(SceneRenderOptions renderOptions)
		{
			d_renderOptions = renderOptions;

			// Patch options start as a copy of the main options and then get their own offsets.
			d_patchRenderOptions = d_renderOptions.clone();
			d_noclipRenderOptions = new SceneRenderOptions();
			d_noclipRenderOptions.setDrawOutlines(true);
			updateOffset();
		}

		@Override
		public ISceneRenderOptions getRenderOptions(ModelView mv)
		{
			// A new wrapper over the main and patch options on each call.
			return new MultiSceneRenderOptions(d_renderOptions, d_patchRenderOptions);
		}

		@Override
		public Tool getNavTool(ModelView mv)
		{
			// Active: the tool manager's root tool; inactive: the remembered tool or the default.
			if (mv.d_currViewMode == this)
			{
				return mv.d_tools.getRootTool();
			}
			else if (d_lastTool == null)
			{
				return getDefaultTool(mv);
			}
			else
			{
				return d_lastTool;
			}
		}

		@Override
		public void updateOffset()
		{
			// Solid faces get offset 1 and patch faces 0.5, outlines 0, so patches are offset
			// differently from coplanar main faces.
			d_renderOptions.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {USE_NEGATIVE_POLYOFFSET ? (-1f) : 1f, USE_NEGATIVE_POLYOFFSET ? (-1f) : 1f});
			d_renderOptions.set(ISceneRenderOptions.OUTLINE_POLYGON_OFFSET, new float[] {0f, 0f});
			d_patchRenderOptions.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {USE_NEGATIVE_POLYOFFSET ? -0.5f : 0.5f, USE_NEGATIVE_POLYOFFSET ? -0.5f : 0.5f});
			d_patchRenderOptions.set(ISceneRenderOptions.OUTLINE_POLYGON_OFFSET, new float[] {0f, 0f});
		}

		protected abstract JToolBar createCameraToolbar(ModelView mv);

		protected abstract Tool getDefaultTool(ModelView mv);

		@Override
		public void activate(ModelView mv)
		{
			// The first activation uses the mode's default tool.
			if (d_lastTool == null)
			{
				d_lastTool = getDefaultTool(mv);
			}

			mv.d_tools.setCurrentTool(d_lastTool);

			// Tools rejected by the mode's filter lose their toolbar buttons while it is active.
			for (Tool t : theUtil.filter(mv.d_tools.getTools(), getToolFilter(mv).negate()))
			{
				mv.d_tools.getToolbarButton(t).setVisible(false);
			}

			// Options reach all scene groups before the offsets are set again.
			applyRenderOptions(mv, d_renderOptions, d_patchRenderOptions, d_noclipRenderOptions);

			updateOffset();
		}

		@Override
		public void deactivate(ModelView mv)
		{
			// The tool current at switch-away is remembered.
			d_lastTool = mv.d_tools.getCurrentTool();

			// Buttons hidden by activate are shown again.
			for (Tool t : theUtil.filter(mv.d_tools.getTools(), getToolFilter(mv).negate()))
			{
				mv.d_tools.getToolbarButton(t).setVisible(true);
			}
		}

		/**
		 * Applies the given options to the model view's scenes and updates
		 * the wireframe and solid actions to match.
		 */
		private void applyRenderOptions(ModelView mv, SceneRenderOptions options, SceneRenderOptions patchOptions, SceneRenderOptions noclipOptions)
		{
			mv.d_xformScenes.setDrawProps(options, patchOptions, noclipOptions);
			mv.d_mainScenes.setDrawProps(options, patchOptions, noclipOptions);
			mv.d_manipScene.setDrawProps(options);

			// The wireframe and solid actions mirror the options.
			mv.d_wireframeAction.setSelected(options.drawWireframe());
			mv.d_solidAction.setSelected(!options.drawWireframe());
		}

		@Override
		public JToolBar getCameraToolbar(ModelView mv)
		{
			// Built once and reused.
			if (d_toolbar == null)
			{
				d_toolbar = createCameraToolbar(mv);
			}
			return d_toolbar;
		}

		protected static void resetCameras(ModelView mv, AABox bounds, boolean modelBounds, PredefCam... cams)
		{
			resetCameras(mv, bounds, modelBounds, Arrays.asList(cams));
		}

		/**
		 * Each preset camera is reset with its own copy of the bounds, oriented by resetZ and
		 * resetY, at the component size.
		 */
		protected static void resetCameras(ModelView mv, AABox bounds, boolean modelBounds, Collection<PredefCam> cams)
		{
			for (PredefCam c : cams)
			{
				AABox box = c.cam.ensureValidForReset(new AABox(bounds), 5.0);
				c.cam.reset(c.resetZ, c.resetY, box, mv.d_renderComp.getWidth(), mv.d_renderComp.getHeight());
			}
		}
	}

	/**
	 * 3D mode: the shared perspective camera, all three mesh toggles and preset actions that
	 * reorient that camera.
	 */
	public static class ViewMode3D extends AViewMode
	{
		/**
		 * One action per 3D preset, keyed by identity.
		 */
		private final Map<PredefCam, ChangeViewListener3d> d_cameraActionMap = new IdentityHashMap<PredefCam, ChangeViewListener3d>();

		public ViewMode3D(ModelView mv)
		{
			super(createRenderOptions());

			for (PredefCam cam : getCams())
			{
				ChangeViewListener3d listner = new ChangeViewListener3d(mv, cam);
				d_cameraActionMap.put(cam, listner);
			}
		}

		/**
		 * Options from the 3D preferences, with the LOCAL_CAMERA light model set at creation.
		 */
		private static SceneRenderOptions createRenderOptions()
		{
			SceneRenderOptions ro = new SceneRenderOptions();
			ro.setDrawWireframe(PyroPrefs.getBoolean(PyroPrefs.DrawWireframeProp3D));
			ro.setShowMaterials(PyroPrefs.getBoolean(PyroPrefs.ShowAppearancesProp3D));
			ro.setDrawOutlines(PyroPrefs.getBoolean(PyroPrefs.ShowOutlinesProp3D));
			ro.setLightModel(ISceneRenderOptions.LightModel.LOCAL_CAMERA);
			return ro;
		}

		@Override
		public Camera getCamera(ModelView mv)
		{
			return s_perspCam;
		}

		@Override
		protected Tool getDefaultTool(ModelView mv)
		{
			return mv.d_manipTool3D.tool;
		}

		/**
		 * Hides only the 2D select tool.
		 */
		@Override
		public Predicate<Tool> getToolFilter(ModelView mv){
			return Filters.reject(mv.d_manipTool2D.tool);
		}

		@Override
		public void activate(ModelView mv)
		{
			// The camera is installed before the base activation.
			mv.setMainCamera(s_perspCam);
			mv.d_dispMgr.updateMode(this);
			super.activate(mv);
		}

		@Override
		public void deactivate(ModelView mv)
		{
			super.deactivate(mv);
		}

		@Override
		public void resetAllCameras(ModelView mv, AABox bounds, boolean modelBounds)
		{
			// Resets TOP_3D only; since all 3D presets share one camera, this turns the
			// perspective camera to the top view.
			resetCameras(mv, bounds, modelBounds, PredefCam.TOP_3D);
		}

		@Override
		public void resetCurrentCamera(ModelView mv, AABox bounds, boolean modelBounds)
		{
			resetCameras(mv, bounds, modelBounds, PredefCam.TOP_3D);
		}

		/**
		 * Builds the 3D layers: color background, model scenes, a clear, the manipulator tool
		 * scene and a depth-fit pass.
		 */
		@Override
		public void initLayout(ModelView mv, OverlayLayout layout, boolean includeRestoreLayer)
		{
			OverlayLayout mainLayout;
			if (includeRestoreLayer)
			{
				QuickSaveRestoreLayer qsrComp = createQuickRestoreLayout();
				mainLayout = new OverlayLayout();
				qsrComp.setLayoutManager(mainLayout);
				layout.add(qsrComp);
			}
			else
			{
				mainLayout = layout;
			}

			List<IRenderable> scenes = new ArrayList<IRenderable>();

			mv.d_mainScenes.getRenderScenes(scenes);
			mv.d_xformScenes.getRenderScenes(scenes);
			scenes.add(mv.d_manipScene);

			mainLayout.add(mv.d_colorLayer);
			mainLayout.add(new BasicRenderer(s_perspCam, theUtil.toArray(scenes, IRenderable.class)));
			// Layer between the model scenes and the manipulator tool scene drawn after it.
			layout.add(new ClearableBackground(false, true));
			layout.add(new BasicRenderer(mv.d_manipToolScene));

			// renderer over all scenes that only fits the depth range
			scenes.add(mv.d_manipToolScene);
			// Depth-fit-only renderer covering every scene, the manipulator tool scene included.
			BasicRenderer zfitAll = new BasicRenderer(s_perspCam, theUtil.toArray(scenes, IRenderable.class));
			zfitAll.setMode(BasicRenderer.Mode.Z_FIT_ONLY);
			layout.add(zfitAll);
		}

		protected Collection<PredefCam> getCams()
		{
			// All six 3D presets.
			return PredefCam.get((PredefCam cam) -> {return cam.is3D();});
		}

		@Override
		public void initGridFilterToolbar(ModelView mv, JToolBar toolbar)
		{
			toolbar.add(createToggleButton(mv.d_showGridDivsAction));
			toolbar.add(createToggleButton(mv.d_showGridBoundaryAction));
			toolbar.add(createToggleButton(mv.d_showGridOutlinesAction));
		}

		@Override
		public JToolBar createCameraToolbar(ModelView mv)
		{
			JToolBar toolbar = new JToolBar();
			toolbar.setFloatable(false);

			ArrayList<ChangeViewListener3d> listeners = new ArrayList<ChangeViewListener3d>();
			for (PredefCam cam : getCams())
			{
				listeners.add(d_cameraActionMap.get(cam));
				// The preset's hotkey is bound by name to its action while the window has focus.
				toolbar.getInputMap(JToolBar.WHEN_IN_FOCUSED_WINDOW).put(cam.hotkey, cam.name);
				toolbar.getActionMap().put(cam.name, d_cameraActionMap.get(cam));
			}

			DropDownButton cameraDropDown = new DropDownButton(listeners)
			{
				private static final long serialVersionUID = 1L;

				@Override
				protected Dimension getActionPreferredSize()
				{
					Dimension dh = super.getActionPreferredSize();
					Dimension dmenu = getMenu().getPreferredSize();
					// Width is the menu width minus 20, e.g. a 180-pixel menu gives 160.
					int width = dmenu.width - 20;
					return new Dimension(width, dh.height);
				}
			};
			toolbar.add(cameraDropDown);

			Utils.noToolBarFocus(toolbar);

			return toolbar;
		}

		/**
		 * Read-only view of the preset actions.
		 */
		public Map<PredefCam, AChangeViewListener> getViewActionMap()
		{
			return Collections.unmodifiableMap(d_cameraActionMap);
		}

		private class ChangeViewListener3d extends AChangeViewListener
		{
			private static final long serialVersionUID = 1;

			public ChangeViewListener3d(ModelView mv, PredefCam c)
			{
				super(mv, c);
				putValue(SHORT_DESCRIPTION, getDescriptionString());
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Uses the full bounds, excluded objects included.
				AABox bounds = getModelView().getModelSceneBounds();

				// Reorients the shared perspective camera to this preset.
				resetCameras(getModelView(), bounds, true, getCam());
				getModelView().d_renderComp.repaint();
			}

			@Override
			protected String getDescriptionString()
			{
				return String.format(Intl.intl("Reset to %s View"), getCam().name);
			}
		}
	}
    
    /**
     * Serializable snapshot of the 13 object filter toggles.
     */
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
            // Defaults show everything except zones, statistics and cameras, matching the toggles'
            // starting states.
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
         * Equal when all 13 flags match.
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
    
    /**
     * Reads the fixed FILTER_ indices, skipping the preview at 0 and the separators.
     */
    public ModelViewFilterProps getFilterProps() {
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
    
    /**
     * The same index mapping in reverse, writing each flag into its action.
     */
    public void setViewFilters(ModelViewFilterProps props) {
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

    /**
     * Sets every filter whose type is a supertype of objType; Grid is first mapped to the mesh
     * divisions toggle.
     */
    public void setViewFilterState(Class<?> objType, boolean state) {
        //check if we are updating Grid -> update GridVis.Divisions
        Class<?> typeToTest;
        // Also true for Object or any other supertype of Grid.
        if (objType.isAssignableFrom(Grid.class)) {
            typeToTest = GridVis.Divisions.class;
        } else {
            typeToTest = objType;
        }
        // Both arrays are searched and null separators skipped; e.g. Vent matches Show Vents.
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
        // Delegates to the draw tool bridge.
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
         * Buttons currently held down; getAnyPressed is true while any is down.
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
         * Called last in update(Events).
         */
        public void update(Events events) {
            // A new model reinitializes from the active view, with the default mode as fallback.
            if (events.getEvents(PyroMod.class)
                    .hasChangedObjs(PyroMod.EVT_MODEL_CHANGED)) 
            {
                //new model -> reinitialize the active view
                initActiveView();
            } else {
                //let the active view update the camera if present in events
                if (eltabex.domain.view.View.isCamChanged(d_mediator, events)) {
                    // Otherwise only camera-related events apply the stored mode and camera.
                    ModelView.this.updateActiveView();
                }
            }
        }
    }
    
    /**
     * 2D mode: an orthographic camera per preset direction, the current preset tracked, wall and
     * room tools only in top and bottom views.
     */
    public static class ViewMode2D extends AViewMode {
        private final Map<PredefCam, ChangeViewListener2d> d_cameraActionMap;
        /**
         * Starts at TOP_2D; getCamera returns this preset's camera.
         */
        private PredefCam d_currCam = null;
        public ViewMode2D(ModelView mv) {
            super(createRenderOptions());
            d_currCam = PredefCam.TOP_2D;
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
            
            mainLayout.add(mv.d_colorLayer);
            // The 2D layout draws background images, then the sketch grid and origin with the grid
            // scene's camera, then clears before the model scenes.
            mainLayout.add(new BasicRenderer(mv.d_backgroundScene));
            // Grid and origin share the grid scene's camera copy.
            mainLayout.add(new BasicRenderer(mv.d_gridScene.getCamera(), mv.d_gridScene, mv.d_originScene));
            mainLayout.add(new ClearableBackground(false, true));
            mainLayout.add(new BasicRenderer(mv.d_mainScenes.getCamera(), theUtil.toArray(scenes, IRenderable.class)));
            layout.add(new ClearableBackground(false, true));
            layout.add(new BasicRenderer(mv.d_manipToolScene));
            scenes.add(mv.d_manipToolScene);
            BasicRenderer zfitAll = new BasicRenderer(mv.d_mainScenes.getCamera(), theUtil.toArray(scenes, IRenderable.class));
            zfitAll.setMode(BasicRenderer.Mode.Z_FIT_ONLY);
            layout.add(zfitAll);
        }
        
        @Override
        public void initGridFilterToolbar(ModelView mv, JToolBar tb) {
            // Only the outline toggle in 2D.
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
                toolbar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(cams.hotkey, cams.name);
                toolbar.getActionMap().put(cams.name, d_cameraActionMap.get(cams));
            }
            
            DropDownButton button = new DropDownButton(listeners) {
                private static final long serialVersionUID = 1L;
                
                @Override
                protected Dimension getActionPreferredSize() {
                    Dimension dh = super.getActionPreferredSize();
                    Dimension dmenu = getMenu().getPreferredSize();
                    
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
       
        /**
         * Hides the 3D select, orbit and roam tools.
         */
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
            // Display mode is updated before the base activation; the camera is set last.
            mv.d_dispMgr.updateMode(this);
            super.activate(mv);
            setCamera(mv, d_currCam);
        }
        
        @Override
        public void deactivate(ModelView mv) {
            // Wall and room tools are re-enabled in case a side preset disabled them.
            setDrawingToolsEnabled(mv, true);
            super.deactivate(mv);
        }

        @Override
        public void resetAllCameras(ModelView mv, AABox bounds, boolean modelBounds) {
            // All six 2D presets.
            resetCameras(mv, bounds, modelBounds, getCams());
        }

        @Override
        public void resetCurrentCamera(ModelView mv, AABox bounds, boolean modelBounds) {
            // Only the current preset.
            resetCameras(mv, bounds, modelBounds, d_currCam);
        }

        
        protected Collection<PredefCam> getCams() {
            return PredefCam.get(cam -> cam.is2D());
        }
        
        /**
         * Switches the current 2D preset; the tool is cancelled only on a real change.
         */
        public void setCamera(ModelView mv, PredefCam cam) {
            PredefCam oldCam = d_currCam;
            d_currCam = cam;
            // Wall, wall hole and room tools are enabled only for the top and bottom presets.
            boolean wallSketchCamera = cam == PredefCam.TOP_2D || cam == PredefCam.BOTTOM_2D;
            setDrawingToolsEnabled(mv, wallSketchCamera);
            
            if (oldCam != cam) {
                mv.cancelCurrentTool();
            } 
            
            // The main camera is set even for the same preset, refreshing scenes.
            mv.setMainCamera(cam.cam);
        }
        
        public Map<PredefCam, AChangeViewListener> getViewActionMap() {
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
                // Switches preset without reframing the camera.
                setCamera(getModelView(), getCam());
                getModelView().d_renderComp.repaint();
            }
           
            @Override
            protected String getDescriptionString() {
                return String.format(Intl.intl("Show %s View"), getCam().name);
            }
        }

    }
}
