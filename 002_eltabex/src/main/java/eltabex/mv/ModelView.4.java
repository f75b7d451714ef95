package eltabex.mv;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.view.ViewMode;
import eltabex.gui.comboboxes.CompositeComboBox;
import eltabex.legacy_2012_1.melvotra.gui.GridBagHelper;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.tools.ADrawTool;
import eltabex.mv.tools.MeasureTool;
import eltabex.mv.tools.SurfacePainterTool;
import eltabex.mv.tools.SurfacePickerTool;
import melvotra.geometry.AABox;
import melvotra.gui.BooleanAction;
import melvotra.gui.SelectableAction;
import melvotra.gui.Utils;
import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.gui.RenderPrefs;
import melvotra.scene3d.nativebuffered.AxesScene;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.OverlayLayout;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.RenderFile;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolController;
import melvotra.util.IEventObserver;

// ========================= ModelView ========================= 

public class ModelView implements ColorChangedListener, IEventObserver, IToolController 
{
	//-- Displays and Scenes
	private final AxesScene d_axes = new AxesScene();
	private final ModelScene d_backgroundScene = new ModelScene();
	private final RenderComponent d_renderComp;
	private final RenderFile d_renderFile;
	private final ModelScene d_gridScene = new ModelScene();
	private final GeomScenes d_mainScenes = new GeomScenes();
	private final GeomScenes d_xformScenes = new GeomScenes();
	private DisplayManager d_dispMgr;
	private final ModelScene d_manipToolScene = new ModelScene();
	
	private final PyroMod d_mediator;		
	private final EltaBexColors d_colors;
	
	//-- Background images and camera actions
	private final BooleanAction d_showBackgroundImages;
	private final ConfigureBGImageAction d_configureBGImageAction;
	private final ResetToAllObjectsAction d_resetToAllAction;
	private final ResetToSelectedObjectsAction d_resetToSelectedAction;
	private final FillViewAction d_fillViewAction;
	
	//-- Filters
	private final FilterActionInfo[] d_clipFilterActions;
	private final FilterActionInfo[] d_filterActions;
	
	//-- Toolbars and related
	private final guiStatusMessage d_statusMessage;		
	
	//-- Floor selection
	private final JComboBox d_floorBox;
	
	//-- Group selection
	private final CompositeComboBox<IModelObj> d_groupBox;
	
	//-- Appearance combo
	private final guiComboBox<javax.swing.Action> d_appearanceBox;

	// < drawing/editing >
	
	private final ToolManager d_tools;
	private final ToolPropsAction d_toolPropsAction;
	
	private final NavToolInfo d_orbitTool;
	private final NavToolInfo d_modGameRoamTool;
	private final NavToolInfo d_dragTool;
	private final NavToolInfo d_zoomTool;
	private final NavToolInfo d_zoomBoxTool;
	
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
	
	// < draw mode state > 
	
	private final ViewMode3D d_mode3d;
	private final ViewMode2D d_mode2d;
	private IViewMode d_currViewMode;
	
	// </ drawing/editing >
	
	// < rendering >
	
	private final PyroNativeProps d_nDrawProps;
	private final PyroDrawProps d_drawProps;
	
	// </ rendering >
	
	// Camera, tools, layout and render options of one view mode (2D or 3D)
	public interface IViewMode
	{
		Camera getCamera(ModelView view);
		
		Tool getNavTool(ModelView view);
		
		void activate(ModelView view);
		
		void deactivate(ModelView view);
		
		/**
		 * Fits only the active camera to the given bounds; when animate is true the camera moves
		 * there over time.
		 */
		void resetCurrentCamera(ModelView view, AABox bounds, boolean animate);
		
		/**
		 * Fits every camera of the mode to the given bounds.
		 */
		void resetAllCameras(ModelView view, AABox bounds, boolean animate);
		
		ISceneRenderOptions getRenderOptions(ModelView view);
		
		JToolBar getCameraToolbar(ModelView view);
		
		void initGridFilterToolbar(ModelView view, JToolBar toolbar);
		
		void initLayout(ModelView view, OverlayLayout layout, boolean visible);
		
		void updateOffset();
		
		/**
		 * Chooses which tools may be used while this mode is active.
		 */
		Predicate<Tool> getToolFilter(ModelView view);
	}

	//---------------------------------------------------
	private void initDisplayManagers() 
	{
		// Passes the scenes owned by this view into the display manager; d_dispMgr stays null
		// until this runs, and every method that uses it depends on that.
		d_dispMgr = new DisplayManager(d_mediator, this, 
				d_mainScenes.scene, d_mainScenes.caps, d_mainScenes.patch,
				d_backgroundScene, d_gridScene,
				d_mainScenes.noclip, d_mainScenes.excludedNoClip);
	}
	
	public DisplayManager getDisplayManager()
	{
		return d_dispMgr;
	}
	
	//---------------------------------------------------
	
	private static class FilterActionInfo
	{
		private final BooleanAction action;
		private final boolean initState;
		
		public FilterActionInfo(BooleanAction action)
		{
			this.action = action;
			// The selection state at construction time is captured once so reset() can restore the
			// filter to its starting value later, not to whatever it was last toggled to.
			this.initState = action.isSelected();
		}
		
		private void reset()
		{
			action.setSelected(initState);
		}
		
		public void setState(boolean state)
		{
			action.setSelected(state);
		}
		
		public boolean getState()
		{
			return action.isSelected();
		}
	}
	
	private static final List<NavToolInfo> NAV_TOOLS = new ArrayList<NavToolInfo>(); 
	
	/**
	 * Pairs a cursor tool with its navigation tool type.
	 */
	private static class NavToolInfo
	{
		public final CursorTool tool;
		public final eltabex.domain.view.View.NavTool type;
		
		public NavToolInfo(CursorTool tool, eltabex.domain.view.View.NavTool type)
		{
			this.tool = tool;
			this.type = type;
			
			// Every NavToolInfo registers itself in the static NAV_TOOLS list as it is built, so
			// constructing one has a side effect shared across all ModelView instances and the
			// list only ever grows.
			NAV_TOOLS.add(this);
		}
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
		// Metres come first, followed by the application's current length unit; the two can be the
		// same unit.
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
		// Caps the appearance box at 160 pixels wide while keeping the toolbar's own maximum
		// height.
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
		// The preferred size is taken while the toolbar is still empty and restored after the
		// label and combo box are added, so the group combo box does not widen the toolbar.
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
	
	private static JToggleButton createToggleButton(final SelectableAction action)
	{
		JToggleButton button = new JToggleButton(action);
		
		// hack to scrap text on toggle buttons with icons
		Icon icon = (Icon) action.getValue("SmallIcon");
		// Buttons that have an icon show no text; for those, the action name becomes the tooltip
		// when no short description is set, so the label still appears on hover. Text-only buttons
		// keep a null tooltip if they have no description.
		if (icon != null)
			button.setText("");
		
		String shortDesc = (String) action.getValue("ShortDescription");
		if (shortDesc == null && icon != null)
			shortDesc = (String) action.getValue("Name");
		
		button.setToolTipText(shortDesc);
		// The button both fires the action and forwards item changes to it, so the action's
		// selected state follows the toggle state.
		button.addItemListener(action);
		return button;
	}
	
	private final JToolBar createCreationToolbar()
	{
		JToolBar tb = new JToolBar();
		tb.setLayout(new GridBagLayout());
		tb.setFloatable(false);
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

		JButton toolProps = new JButton(d_toolPropsAction);
		// The tool properties button shows only its icon; its text is cleared by hand.
		toolProps.setText("");
		gbc.addRow(toolProps);
		
		// Rows are laid out only once finalizeRows runs, so every addRow call has to come before
		// it.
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
			// A null entry in d_filterActions stands for a separator, so nulls are expected in
			// this array and each one turns into a toolbar gap instead of a button.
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
		// What goes on this toolbar depends on the view mode active when it is created; it is not
		// rebuilt here if the mode changes later.
		d_currViewMode.initGridFilterToolbar(this, tb);
		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	public void setMode(ViewMode mode)
	{
		updateActiveViewMode(mode);
	}
	
	private void updatePrefs()
	{
		// Layouts are rebuilt for the mode active at the time of the call only.
		this.initLayouts(d_currViewMode);
		
		Stream.Builder<ModelScene> scenes = Stream.builder();
		// Scenes from both the main and transform scene groups, plus the manipulator scene, get
		// the same preferences; a scene missing from this list would keep its old render settings.
		d_mainScenes.getRenderScenes().forEach(scenes);
		d_xformScenes.getRenderScenes().forEach(scenes);
		scenes.add(d_manipToolScene);
		Stream.Builder<ISceneRenderOptions> options = Stream.builder();
		// Options for both modes are updated, not only the current one, so switching mode later
		// picks up the preferences already applied.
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

	public class CutHolesAction extends BooleanAction
	{
		private static final long serialVersionUID = -1761223646899256562L;
		
		public CutHolesAction()
		{
			// The initial selection comes from d_drawProps, so that field has to be set before
			// this action is constructed.
			super( Intl.intl("Cut Holes From Obstructions"), d_drawProps.cutHoles());
		}
		
		@Override
		protected void stateChanged()
		{
			// The wait cursor brackets the full geometry rebuild. An exception anywhere in between
			// skips endWaitCursor, leaving the wait cursor showing.
			EltaBex.getApp().beginWaitCursor();
			d_drawProps.setCutHoles(isSelected());
			// Geometry searches are enabled to match hole cutting, and this happens before the
			// geometry displays are rebuilt, so the rebuild already sees the new setting.
			d_mediator.updateGeomSearchesEnabled(ModelView.this.isHoleCuttingEnabled());
			d_dispMgr.d_geomDispMan.updateAll();
			d_renderComp.repaint();
			EltaBex.getApp().endWaitCursor();
		}
	}
	private final CutHolesAction d_cutHolesAction;
	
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
		// Colours are updated before the repaint so the next frame already uses the new scheme.
		updateColors();
		d_renderComp.repaint();
	}
	
	public void updateColors()
	{
		Color bgColor = d_colors.getColor(EltaBexColors.BACKGROUND_COLOR);
		d_colorLayer.setColor(bgColor);
		float [] bgColorComps = bgColor.getComponents(new float [4]);
		// The panel behind the axes reuses the background colour's RGB but forces alpha to 0.9, so
		// the scene shows faintly through it whatever alpha the configured colour has.
		d_axes.setBackgroundColor(new Color( bgColorComps[0], bgColorComps[1], bgColorComps[2], 0.9f));
		d_axes.setAxisColor(d_colors.getColor(EltaBexColors.AXIS_COLOR));
		d_axes.setBoxColor(d_colors.getColor(EltaBexColors.AXIS_BOX_COLOR));
		d_axes.setTextColor(d_colors.getColor(EltaBexColors.AXIS_TEXT_COLOR));
		d_origin.setColor(d_colors.getColor(EltaBexColors.ORIGIN2D_COLOR));
		d_sketchGrid.setColors(
				d_colors.getColor(EltaBexColors.SNAP_TO_GRID_COLOR),
				d_colors.getColor(EltaBexColors.SNAP_TO_POINTS_COLOR));
		// Label colours are refreshed through the display manager, so this method needs
		// initDisplayManagers to have run first.
		d_dispMgr.d_labelMan.updateColors(d_colors);
	}
}
