/*
 * Keeps one shared registry that links string action ids to the Swing actions, view listeners and
 * tools that carry them, plus each id's default shortcut text and its current keystroke. The first
 * getInstance call builds the registry: it gathers actions from Actions, the application and its
 * model view, and records the default strings. updateActionMap fills gaps in a supplied keystroke
 * map from those defaults, then pushes every binding out. Camera preset ids go to the 2D and 3D
 * camera toolbars, tool ids go to each tool's toolbar button, and all other ids become the
 * action's ACCELERATOR_KEY. The two nested helpers adapt the singleton to the shortcut dialog and
 * keybinding file interfaces, and three ordered id sets group the ids into Global, View and Tool
 * tabs.
 */
package eltabex.gui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.mv.ModelView;
import eltabex.mv.ModelView.AChangeViewListener;
import eltabex.mv.ModelView.PredefCam;
import eltabex.mv.tools.ToolNames;

import melvotra.geometry.GeomConstants;
import melvotra.gui.dialogs.CustomKeyAcceleratorDlg;
import melvotra.gui.guiUtil;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.io.KeyboardAcceleratorIO;
import melvotra.util.Pair;

/**
 * All instance state lives in the single INSTANCE and is reached through getInstance. The nested
 * helper classes call its private methods, so the shortcut dialog and keybinding IO never see the
 * maps directly.
 */
public class PyroActionMap
{

	/**
	 * String ids that serve as keys in every map of this class and are handed to the dialog and IO
	 * helpers. Changing a value changes the key under which a binding is stored and looked up.
	 */
	public static class NamedActions
	{

		public static final String UNDO = "undo";
		public static final String REDO = "redo";
		public static final String DELETE = "delete";
		public static final String FIND = "find";
		public static final String CUT = "cut";
		public static final String COPY = "copy";
		public static final String COPY_FDS = "copyFDS";
		public static final String PASTE = "paste";
		public static final String HIDE_OBJ = "hideObj";
		public static final String SHOW_OBJ = "showObj";
		public static final String SHOW_ALL = "showAll";
		public static final String FILTER = "filterObjs";
		public static final String NEW_VIEW = "newView";
		public static final String NEW_SECTION_BOX = "newSectionBox";
		public static final String RESET_SECTION_BOX = "resetSectionBox";
		public static final String SAVE_VIEWPOINT = "saveViewpoint";
		public static final String RESET_TO_VIEWPOINT = "resetToViewpoint";

		/**
		 * Ids whose actions come from the application object in initIdToActionMap rather than from
		 * Actions.
		 */
		public static final String NEW = "newFile";
		public static final String OPEN = "openFile";
		public static final String SAVE = "saveFile";
		public static final String SAVE_AS = "saveFileAs";
		public static final String SCREENSHOT = "screenshot";

		/**
		 * Ids whose actions come from the model view.
		 */
		public static final String RESET_VIEW = "resetView";
		public static final String RESET_TO_SELECTION = "resetToSelection";
		public static final String FILL_SELECTION	= "fillSelection";
		public static final String ENABLE_SECTION_BOXES = "enableSectionBoxes";
		public static final String SHOW_SECTION_BOXES = "showSectionBoxes";

		/**
		 * Camera preset ids. Each one collects every listener that the 2D and 3D view modes
		 * register for the matching reset orientation.
		 */
		public static final String RESET_TO_TOP = "resetToTop";
		public static final String RESET_TO_BOTTOM = "resetToBottom";
		public static final String RESET_TO_FRONT = "resetToFront";
		public static final String RESET_TO_BACK = "resetToBack";
		public static final String RESET_TO_LEFT = "resetToLeft";
		public static final String RESET_TO_RIGHT = "resetToRight";


		/**
		 * Tool ids. One gets an action only when the tool manager holds a tool whose action name
		 * matches the corresponding ToolNames constant.
		 */
		public static final String DRAW_MESH_TOOL = "drawMesh";
		public static final String DRAW_SLAB_TOOL = "drawSlab";
		public static final String DRAW_SLAB_HOLE_TOOL = "drawSlabHole";
		public static final String DRAW_WALL_TOOL = "drawWall";
		public static final String DRAW_WALL_HOLE_TOOL = "drawWallHole";
		public static final String DRAW_BLOCK_TOOL = "drawBlock";
		public static final String DRAW_BLOCK_HOLE_TOOL = "drawBlockHole";
		public static final String DRAW_ROOM_TOOL = "drawRoom";
		public static final String DRAW_ZONE_TOOL = "drawZone";
		public static final String DRAW_VENT_TOOL = "drawVent";
		public static final String DRAW_INIT_TOOL = "drawInitRegion";
		public static final String DRAW_PARTICLE_CLOUD_TOOL = "drawParticleCloud";
		public static final String DRAW_PARTICLE_TOOL = "drawParticle";
		public static final String DRAW_SLICE_2D_TOOL = "drawSlice2d";
		public static final String DRAW_SLICE_3D_TOOL = "drawSlice3d";
		public static final String DRAW_DEVICE_TOOL = "drawDevice";
		public static final String DRAW_NODE_TOOL = "drawNode";
		public static final String DRAW_DUCT_TOOL = "drawDuct";
		public static final String MEASURE_TOOL = "measureTool";

		public static final String TOOL_OPTIONS = "toolOptionsMenu";
		public static final String MOVE_MANIP_TOOL = "moveTool";
		public static final String ROTATE_MANIP_TOOL = "rotateTool";
		public static final String MIRROR_MANIP_TOOL = "mirrorTool";
		public static final String SELECT_TOOL = "selectionTool";
		public static final String ORBIT_TOOL = "orbitTool";
		public static final String ROAM_TOOL = "roamTool";
		public static final String PAN_TOOL = "panTool";
		public static final String ZOOM_TOOL = "zoomTool";
		public static final String ZOOM_BOX_TOOL = "zoomBoxTool";

		/**
		 * Decides routing in updateActions. It holds only the six camera presets, so the broader
		 * view-tab ids such as RESET_VIEW get plain accelerator keys instead of toolbar shortcut
		 * updates.
		 */
		private static final Collection<String> VIEW_ACTIONS;
		/**
		 * Ids routed to a tool's toolbar button in updateActions. It has the same ids as
		 * s_toolActionList, in a different order.
		 */
		private static final Collection<String> TOOLBAR_ACTIONS;

		static
		{
			// The sets are only queried with contains here, so their insertion order has no effect
			// on routing.
			VIEW_ACTIONS = new LinkedHashSet<>();
			VIEW_ACTIONS.add(NamedActions.RESET_TO_TOP);
			VIEW_ACTIONS.add(NamedActions.RESET_TO_BOTTOM);
			VIEW_ACTIONS.add(NamedActions.RESET_TO_FRONT);
			VIEW_ACTIONS.add(NamedActions.RESET_TO_BACK);
			VIEW_ACTIONS.add(NamedActions.RESET_TO_LEFT);
			VIEW_ACTIONS.add(NamedActions.RESET_TO_RIGHT);

			TOOLBAR_ACTIONS = new LinkedHashSet<>();
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_MESH_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_SLAB_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_SLAB_HOLE_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_WALL_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_WALL_HOLE_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_BLOCK_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_BLOCK_HOLE_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_ROOM_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_ZONE_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_VENT_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_INIT_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_PARTICLE_CLOUD_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_PARTICLE_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_SLICE_2D_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_SLICE_3D_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_DEVICE_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_NODE_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.DRAW_DUCT_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.MEASURE_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.MOVE_MANIP_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.ROTATE_MANIP_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.MIRROR_MANIP_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.SELECT_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.ORBIT_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.ROAM_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.PAN_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.ZOOM_TOOL);
			TOOLBAR_ACTIONS.add(NamedActions.ZOOM_BOX_TOOL);
		}

	}

	/**
	 * Default shortcuts in the text form that KeyStroke.getKeyStroke parses: lowercase modifiers,
	 * then a key name. For example, "alt shift H" becomes H with Alt and Shift, and "ctrl 5"
	 * becomes the digit key 5 with Ctrl.
	 */
	public static class DefaultAcceleratorStrings
	{
		public static final String NEW = "ctrl N";
		public static final String OPEN = "ctrl O";
		public static final String SAVE = "ctrl S";
		public static final String SAVE_AS = "";
		public static final String SCREENSHOT = "";
		public static final String COPY = "ctrl C";
		public static final String COPY_FDS = "";
		public static final String PASTE = "ctrl V";
		public static final String CUT = "ctrl X";
		public static final String DELETE = "DELETE";
		public static final String HIDE = "alt shift H";
		public static final String FILTER = "alt shift F";
		public static final String SHOW_ALL = "alt shift A";
		public static final String SHOW = "alt shift S";
		public static final String UNDO = "ctrl Z";
		public static final String REDO = "ctrl Y";

		public static final String FILL_VIEW = "F";

		public static final String RESET_VIEW = "ctrl R";

		public static final String RESET_SELECTED = "ctrl E";
		public static final String GARBAGE_COLLECTOR = "ctrl shift G";
		public static final String CRASH = "ctrl alt F6";

		public static final String NEW_VIEW = "ctrl shift V";
		public static final String NEW_SECTION_BOX = "ctrl shift S";
		public static final String RESET_SECTION_BOX = "ctrl shift R";
		public static final String SAVE_VIEWPOINT = "ctrl shift P";
		public static final String SHOW_VIEWPOINT = "ctrl shift I";

		public static final String SHOW_SECTION_BOXES = "ctrl shift D";
		public static final String ENABLE_SECTION_BOXES = "ctrl shift E";

		public static final String FIND = "ctrl F";

		/**
		 * Each camera preset has a Ctrl-digit default; the pairs are top/bottom on 5/6, front/back
		 * on 1/2 and left/right on 3/4.
		 */
		public static final String RESET_TOP = "ctrl 5";
		public static final String RESET_BOTTOM = "ctrl 6";

		public static final String RESET_FRONT = "ctrl 1";
		public static final String RESET_BACK = "ctrl 2";

		public static final String RESET_LEFT = "ctrl 3";
		public static final String RESET_RIGHT = "ctrl 4";

		/**
		 * Every tool id has a default entry, so updateActionMap always gives tool ids a slot in
		 * the keybinding map even when the caller supplies none.
		 */
		public static final String DRAW_MESH_TOOL = "";
		public static final String DRAW_SLAB_TOOL = "";
		public static final String DRAW_SLAB_HOLE_TOOL = "";
		public static final String DRAW_WALL_TOOL = "";
		public static final String DRAW_WALL_HOLE_TOOL = "";
		public static final String DRAW_BLOCK_TOOL = "";
		public static final String DRAW_BLOCK_HOLE_TOOL = "";
		public static final String DRAW_ROOM_TOOL = "";
		public static final String DRAW_ZONE_TOOL = "";
		public static final String DRAW_VENT_TOOL = "";
		public static final String DRAW_INIT_TOOL = "";
		public static final String DRAW_PARTICLE_CLOUD_TOOL = "";
		public static final String DRAW_PARTICLE_TOOL = "";
		public static final String DRAW_SLICE_2D_TOOL = "";
		public static final String DRAW_SLICE_3D_TOOL = "";
		public static final String DRAW_DEVICE_TOOL = "";
		public static final String DRAW_NODE_TOOL = "";
		public static final String DRAW_DUCT_TOOL = "";
		public static final String MEASURE_TOOL = "";
		public static final String MOVE_MANIP_TOOL = "";
		public static final String ROTATE_MANIP_TOOL = "";
		public static final String MIRROR_MANIP_TOOL = "";
		public static final String SELECT_TOOL = "";
		public static final String ORBIT_TOOL = "";
		public static final String ROAM_TOOL = "";
		public static final String PAN_TOOL = "";
		public static final String ZOOM_TOOL = "";
		public static final String ZOOM_BOX_TOOL = "";
	}

	/**
	 * Ids shown on the dialog's Global tab, in this order; they also lead getSortedActionList.
	 */
	private static final Set<String> s_globalActionList;
	/**
	 * Ids on the View tab. This set is wider than NamedActions.VIEW_ACTIONS and also holds
	 * RESET_VIEW, section box and viewpoint ids.
	 */
	private static final Set<String> s_viewActionList;
	/**
	 * Ids on the Tool tab.
	 */
	private static final Set<String> s_toolActionList;

	/**
	 * Returns a read-only view, so callers cannot add or drop ids from the tab lists.
	 */
	public static Set<String> getGlobalActionList()
	{
		return Collections.unmodifiableSet(s_globalActionList);
	}

	public static Set<String> getViewActionList()
	{
		return Collections.unmodifiableSet(s_viewActionList);
	}

	public static Set<String> getToolActionList()
	{
		return Collections.unmodifiableSet(s_toolActionList);
	}

	/**
	 * Runs once at class load. The three sets share no id, which getSortedActionList relies on to
	 * keep all 61 ids distinct.
	 */
	static
	{
		s_globalActionList = new LinkedHashSet<>();
		s_globalActionList.add(NamedActions.NEW);
		s_globalActionList.add(NamedActions.OPEN);
		s_globalActionList.add(NamedActions.SAVE);
		s_globalActionList.add(NamedActions.SAVE_AS);
		s_globalActionList.add(NamedActions.UNDO);
		s_globalActionList.add(NamedActions.REDO);
		s_globalActionList.add(NamedActions.FIND);
		s_globalActionList.add(NamedActions.SCREENSHOT);
		s_globalActionList.add(NamedActions.CUT);
		s_globalActionList.add(NamedActions.COPY);
		s_globalActionList.add(NamedActions.COPY_FDS);
		s_globalActionList.add(NamedActions.PASTE);
		s_globalActionList.add(NamedActions.DELETE);
		s_globalActionList.add(NamedActions.SHOW_OBJ);
		s_globalActionList.add(NamedActions.SHOW_ALL);
		s_globalActionList.add(NamedActions.HIDE_OBJ);
		s_globalActionList.add(NamedActions.FILTER);

		s_viewActionList = new LinkedHashSet<>();
		s_viewActionList.add(NamedActions.RESET_TO_TOP);
		s_viewActionList.add(NamedActions.RESET_TO_BOTTOM);
		s_viewActionList.add(NamedActions.RESET_TO_FRONT);
		s_viewActionList.add(NamedActions.RESET_TO_BACK);
		s_viewActionList.add(NamedActions.RESET_TO_LEFT);
		s_viewActionList.add(NamedActions.RESET_TO_RIGHT);
		s_viewActionList.add(NamedActions.RESET_VIEW);
		s_viewActionList.add(NamedActions.RESET_TO_SELECTION);
		s_viewActionList.add(NamedActions.FILL_SELECTION);
		s_viewActionList.add(NamedActions.ENABLE_SECTION_BOXES);
		s_viewActionList.add(NamedActions.SHOW_SECTION_BOXES);
		s_viewActionList.add(NamedActions.NEW_SECTION_BOX);
		s_viewActionList.add(NamedActions.RESET_SECTION_BOX);
		s_viewActionList.add(NamedActions.NEW_VIEW);
		s_viewActionList.add(NamedActions.SAVE_VIEWPOINT);
		s_viewActionList.add(NamedActions.RESET_TO_VIEWPOINT);

		s_toolActionList = new LinkedHashSet<>();
		s_toolActionList.add(NamedActions.SELECT_TOOL);
		s_toolActionList.add(NamedActions.ORBIT_TOOL);
		s_toolActionList.add(NamedActions.ROAM_TOOL);
		s_toolActionList.add(NamedActions.PAN_TOOL);
		s_toolActionList.add(NamedActions.ZOOM_TOOL);
		s_toolActionList.add(NamedActions.ZOOM_BOX_TOOL);
		s_toolActionList.add(NamedActions.MOVE_MANIP_TOOL);
		s_toolActionList.add(NamedActions.ROTATE_MANIP_TOOL);
		s_toolActionList.add(NamedActions.MIRROR_MANIP_TOOL);
		s_toolActionList.add(NamedActions.DRAW_MESH_TOOL);
		s_toolActionList.add(NamedActions.DRAW_SLAB_TOOL);
		s_toolActionList.add(NamedActions.DRAW_SLAB_HOLE_TOOL);
		s_toolActionList.add(NamedActions.DRAW_WALL_TOOL);
		s_toolActionList.add(NamedActions.DRAW_WALL_HOLE_TOOL);
		s_toolActionList.add(NamedActions.DRAW_BLOCK_TOOL);
		s_toolActionList.add(NamedActions.DRAW_BLOCK_HOLE_TOOL);
		s_toolActionList.add(NamedActions.DRAW_ROOM_TOOL);
		s_toolActionList.add(NamedActions.DRAW_ZONE_TOOL);
		s_toolActionList.add(NamedActions.DRAW_VENT_TOOL);
		s_toolActionList.add(NamedActions.DRAW_INIT_TOOL);
		s_toolActionList.add(NamedActions.DRAW_PARTICLE_TOOL);
		s_toolActionList.add(NamedActions.DRAW_PARTICLE_CLOUD_TOOL);
		s_toolActionList.add(NamedActions.DRAW_SLICE_2D_TOOL);
		s_toolActionList.add(NamedActions.DRAW_SLICE_3D_TOOL);
		s_toolActionList.add(NamedActions.DRAW_DEVICE_TOOL);
		s_toolActionList.add(NamedActions.DRAW_NODE_TOOL);
		s_toolActionList.add(NamedActions.DRAW_DUCT_TOOL);
		s_toolActionList.add(NamedActions.MEASURE_TOOL);
	}

	/**
	 * Created lazily by the first getInstance call and never replaced afterwards.
	 */
	private static PyroActionMap INSTANCE;

	/**
	 * Most ids map to immutable singleton lists. The six presets map to mutable HashSets filled
	 * from both view modes, and tools map to singleton sets. updateActions walks this map's keys,
	 * so an id missing here is never bound.
	 */
	private final Map<String, Collection<Action>> idToActionMap;
	/**
	 * A LinkedHashMap, so the fallback pass in updateActionMap follows the order used in
	 * initIdToDefaultMap.
	 */
	private final Map<String, String> idToAcceleratorDefaultMap;
	/**
	 * Current bindings, rebuilt from scratch on each updateActionMap. Until the first update it is
	 * empty, and every lookup returns null.
	 */
	private final Map<String, KeyStroke> idToKeybindMap;

	/**
	 * Props of each matched tool, used in updateActions for the toolbar button and tool to bind.
	 * It gains a key exactly when idToActionMap gains that tool key.
	 */
	private final Map<String, ToolManager.ToolProps> idToToolbarProps;
	/**
	 * The camera toolbars that receive the preset shortcuts; both are taken from the model view
	 * during initIdToActionMap.
	 */
	private JToolBar d_toolbar3d;
	private JToolBar d_toolbar2d;

	/**
	 * The action map is built before the defaults. The keystroke map stays empty until a helper
	 * calls updateActionMap, so creating the instance binds nothing.
	 */
	private PyroActionMap()
	{
		idToActionMap = new HashMap<>();
		idToAcceleratorDefaultMap = new LinkedHashMap<>();
		idToKeybindMap = new HashMap<>();
		idToToolbarProps = new HashMap<>();
		initIdToActionMap();
		initIdToDefaultMap();
	}

	/**
	 * The constructor reads EltaBex.getApp() and its model view, so the first call must come after
	 * both exist.
	 */
	public static PyroActionMap getInstance()
	{
		// The first call triggers the constructor, which needs the application and its model view
		// to exist already.
		if(null == INSTANCE)
		{
			INSTANCE = new PyroActionMap();
		}
		return INSTANCE;

	}

	/**
	 * Fills idToActionMap and idToToolbarProps from four sources in turn: fixed Actions getters,
	 * the application, the model view's camera presets, and the tool manager's tools.
	 */
	private void initIdToActionMap()
	{
		idToActionMap.put(NamedActions.UNDO, Collections.singletonList(Actions.getUndoAction()));
		idToActionMap.put(NamedActions.REDO, Collections.singletonList(Actions.getRedoAction()));
		idToActionMap.put(NamedActions.DELETE, Collections.singletonList(Actions.getDeleteAction()));
		idToActionMap.put(NamedActions.FIND, Collections.singletonList(Actions.getFindAction()));
		idToActionMap.put(NamedActions.CUT, Collections.singletonList(Actions.getCutAction()));
		idToActionMap.put(NamedActions.COPY, Collections.singletonList(Actions.getCopyAction()));
		idToActionMap.put(NamedActions.COPY_FDS, Collections.singletonList(Actions.getCopyFDSAction()));
		idToActionMap.put(NamedActions.PASTE, Collections.singletonList(Actions.getPasteAction()));
		idToActionMap.put(NamedActions.HIDE_OBJ, Collections.singletonList(Actions.getHideNodeAction()));
		idToActionMap.put(NamedActions.SHOW_OBJ, Collections.singletonList(Actions.getShowNodeAction()));
		idToActionMap.put(NamedActions.SHOW_ALL, Collections.singletonList(Actions.getShowAllNodesAction()));
		idToActionMap.put(NamedActions.FILTER, Collections.singletonList(Actions.getHideUnselectedNodeAction()));
		idToActionMap.put(NamedActions.NEW_VIEW, Collections.singletonList(Actions.getNewViewAction()));
		idToActionMap.put(NamedActions.NEW_SECTION_BOX, Collections.singletonList(Actions.getNewSectionBoxAction()));
		idToActionMap.put(NamedActions.RESET_SECTION_BOX, Collections.singletonList(Actions.getResetSectionBoxAction()));
		idToActionMap.put(NamedActions.SAVE_VIEWPOINT, Collections.singletonList(Actions.getSaveViewpointAction()));
		idToActionMap.put(NamedActions.RESET_TO_VIEWPOINT, Collections.singletonList(Actions.getResetViewpointAction()));

		// Needs a non-null application here; a null one fails on the next line with a
		// NullPointerException.
		EltaBex app = EltaBex.getApp();
		idToActionMap.put(NamedActions.NEW, Collections.singletonList(app.getNewAction()));
		idToActionMap.put(NamedActions.OPEN, Collections.singletonList(app.getOpenAction()));
		idToActionMap.put(NamedActions.SAVE, Collections.singletonList(app.getSaveAction()));
		idToActionMap.put(NamedActions.SAVE_AS, Collections.singletonList(app.getSaveAsAction()));
		idToActionMap.put(NamedActions.SCREENSHOT, Collections.singletonList(app.getScreenShotAction()));

		ModelView mv = app.getModelView();
		// The toolbars are captured once. Later changes to the view modes' toolbars are not seen
		// by updateActions.
		d_toolbar2d = mv.getViewMode2d().getCameraToolbar(mv);
		d_toolbar3d = mv.getViewMode3d().getCameraToolbar(mv);

		idToActionMap.put(NamedActions.RESET_VIEW, Collections.singletonList(mv.getResetToAllAction()));
		idToActionMap.put(NamedActions.RESET_TO_SELECTION, Collections.singletonList(mv.getResetToSelectedAction()));
		idToActionMap.put(NamedActions.FILL_SELECTION, Collections.singletonList(mv.getFillViewAction()));
		idToActionMap.put(NamedActions.ENABLE_SECTION_BOXES, Collections.singletonList(mv.getEnableSectionBoxesAction()));
		idToActionMap.put(NamedActions.SHOW_SECTION_BOXES, Collections.singletonList(mv.getShowSectionBoxesAction()));

		// HashSets let the 2D and 3D modes each add a listener to the same direction, while a
		// listener object that appears twice is kept only once.
		idToActionMap.put(NamedActions.RESET_TO_TOP, new HashSet<>());
		idToActionMap.put(NamedActions.RESET_TO_BOTTOM, new HashSet<>());
		idToActionMap.put(NamedActions.RESET_TO_FRONT, new HashSet<>());
		idToActionMap.put(NamedActions.RESET_TO_BACK, new HashSet<>());
		idToActionMap.put(NamedActions.RESET_TO_LEFT, new HashSet<>());
		idToActionMap.put(NamedActions.RESET_TO_RIGHT, new HashSet<>());

		// Sorts each preset into a direction id by its reset orientation: ZNEG goes to top, ZPOS
		// to bottom, YPOS to front, YNEG to back, XPOS to left and XNEG to right. An orientation
		// that matches none of these is dropped.
		Consumer<Entry<PredefCam, AChangeViewListener>> viewActionConsumer = viewEntry ->
		{
			if(viewEntry.getKey().getResetOrientation().equals(GeomConstants.VEC3D_ZNEG))
			{
				idToActionMap.get(NamedActions.RESET_TO_TOP).add(viewEntry.getValue());
			}
			else if(viewEntry.getKey().getResetOrientation().equals(GeomConstants.VEC3D_ZPOS))
			{
				idToActionMap.get(NamedActions.RESET_TO_BOTTOM).add(viewEntry.getValue());
			}
			else if(viewEntry.getKey().getResetOrientation().equals(GeomConstants.VEC3D_YPOS))
			{
				idToActionMap.get(NamedActions.RESET_TO_FRONT).add(viewEntry.getValue());
			}
			else if(viewEntry.getKey().getResetOrientation().equals(GeomConstants.VEC3D_YNEG))
			{
				idToActionMap.get(NamedActions.RESET_TO_BACK).add(viewEntry.getValue());
			}
			else if(viewEntry.getKey().getResetOrientation().equals(GeomConstants.VEC3D_XPOS))
			{
				idToActionMap.get(NamedActions.RESET_TO_LEFT).add(viewEntry.getValue());
			}
			else if(viewEntry.getKey().getResetOrientation().equals(GeomConstants.VEC3D_XNEG))
			{
				idToActionMap.get(NamedActions.RESET_TO_RIGHT).add(viewEntry.getValue());
			}

		};
		// Both view modes feed the same six sets, so one preset id can end up with two listeners.
		// getActionNameForID later expects these to share a single NAME.
		for (Entry<PredefCam, AChangeViewListener> kvPair : mv.getViewMode2d().getViewActionMap().entrySet())
		{
			viewActionConsumer.accept(kvPair);
		}
		for (Entry<PredefCam, AChangeViewListener> kvPair : mv.getViewMode3d().getViewActionMap().entrySet())
		{
			viewActionConsumer.accept(kvPair);
		}

		ToolManager tm = mv.getToolManager();

		// Maps each tool to a NamedActions id by its action name. The checks are independent ifs,
		// so if more than one matched, the last one would set nameKey.
		for (Tool t : tm.getTools())
		{
			ToolManager.ToolProps tp = tm.getProps(t);
			String toolName = tp.action.getName();

			// A name that matches no branch assigning a key leaves this null, and that tool is
			// left out of both maps.
			String nameKey = null;

			if(toolName.equals(ToolNames.NEW_MESH))
			{
				nameKey = NamedActions.DRAW_MESH_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_WALL))
			{
				nameKey = NamedActions.DRAW_WALL_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_WALL_HOLE))
			{
				nameKey = NamedActions.DRAW_WALL_HOLE_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_BLOCK))
			{
				nameKey = NamedActions.DRAW_BLOCK_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_BLOCK_HOLE))
			{
				nameKey = NamedActions.DRAW_BLOCK_HOLE_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_SLAB))
			{
				nameKey = NamedActions.DRAW_SLAB_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_SLAB_HOLE))
			{
				nameKey = NamedActions.DRAW_SLAB_HOLE_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_ROOM))
			{
				nameKey = NamedActions.DRAW_ROOM_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_ZONE))
			{
				nameKey = NamedActions.DRAW_ZONE_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_VENT))
			{
				nameKey = NamedActions.DRAW_VENT_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_PARTICLE_CLOUD))
			{
				nameKey = NamedActions.DRAW_PARTICLE_CLOUD_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_PARTICLE_LOCATION))
			{
				nameKey = NamedActions.DRAW_PARTICLE_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_PLANAR_SLICE))
			{
				nameKey = NamedActions.DRAW_SLICE_2D_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_3D_SLICE))
			{
				nameKey = NamedActions.DRAW_SLICE_3D_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_INIT))
			{
				nameKey = NamedActions.DRAW_INIT_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_DEVICE))
			{
				nameKey = NamedActions.DRAW_DEVICE_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_HVAC_DUCT))
			{
				nameKey = NamedActions.DRAW_DUCT_TOOL;
			}
			if(toolName.equals(ToolNames.NEW_HVAC_NODE))
			{
				nameKey = NamedActions.DRAW_NODE_TOOL;
			}
			if(toolName.equals(ToolNames.MEASURE))
			{
				nameKey = NamedActions.MEASURE_TOOL;
			}
			if(toolName.equals(ToolNames.SURFACE_PAINTER))
			{
			}
			if(toolName.equals(ToolNames.SURFACE_PICKER))
			{
			}
			if(toolName.equals(ToolNames.MOVE))
			{
				nameKey = NamedActions.MOVE_MANIP_TOOL;
			}
			if(toolName.equals(ToolNames.ROTATE))
			{
				nameKey = NamedActions.ROTATE_MANIP_TOOL;
			}
			if(toolName.equals(ToolNames.MIRROR))
			{
				nameKey = NamedActions.MIRROR_MANIP_TOOL;
			}
			if(toolName.equals(ToolNames.SELECT))
			{
				nameKey = NamedActions.SELECT_TOOL;
			}
			if(toolName.equals(ToolNames.ROAM))
			{
				nameKey = NamedActions.ROAM_TOOL;
			}
			if(toolName.equals(ToolNames.PAN))
			{
				nameKey = NamedActions.PAN_TOOL;
			}
			if(toolName.equals(ToolNames.ZOOM))
			{
				nameKey = NamedActions.ZOOM_TOOL;
			}
			if(toolName.equals(ToolNames.ZOOM_BOX))
			{
				nameKey = NamedActions.ZOOM_BOX_TOOL;
			}
			if(toolName.equals(ToolNames.ORBIT))
			{
				nameKey = NamedActions.ORBIT_TOOL;
			}

			// Registers the tool's action and props together. This pairing lets updateActions read
			// idToToolbarProps without a null check for any tool key it finds.
			if(null != nameKey)
			{
				idToActionMap.put(nameKey, Collections.singleton(tp.action));
				idToToolbarProps.put(nameKey, tp);
			}

		}
	}

	/**
	 * Gives each id a default shortcut. Some names differ between the two classes:
	 * RESET_TO_VIEWPOINT takes SHOW_VIEWPOINT and RESET_TO_SELECTION takes RESET_SELECTED. Ids
	 * left out here have no default to fall back on.
	 */
	private void initIdToDefaultMap()
	{
		idToAcceleratorDefaultMap.put(NamedActions.UNDO, DefaultAcceleratorStrings.UNDO);
		idToAcceleratorDefaultMap.put(NamedActions.REDO, DefaultAcceleratorStrings.REDO);
		idToAcceleratorDefaultMap.put(NamedActions.DELETE, DefaultAcceleratorStrings.DELETE);
		idToAcceleratorDefaultMap.put(NamedActions.FIND, DefaultAcceleratorStrings.FIND);
		idToAcceleratorDefaultMap.put(NamedActions.CUT, DefaultAcceleratorStrings.CUT);
		idToAcceleratorDefaultMap.put(NamedActions.COPY, DefaultAcceleratorStrings.COPY);
		idToAcceleratorDefaultMap.put(NamedActions.COPY_FDS, DefaultAcceleratorStrings.COPY_FDS);
		idToAcceleratorDefaultMap.put(NamedActions.PASTE, DefaultAcceleratorStrings.PASTE);
		idToAcceleratorDefaultMap.put(NamedActions.HIDE_OBJ, DefaultAcceleratorStrings.HIDE);
		idToAcceleratorDefaultMap.put(NamedActions.SHOW_OBJ, DefaultAcceleratorStrings.SHOW);
		idToAcceleratorDefaultMap.put(NamedActions.SHOW_ALL, DefaultAcceleratorStrings.SHOW_ALL);
		idToAcceleratorDefaultMap.put(NamedActions.FILTER, DefaultAcceleratorStrings.FILTER);
		idToAcceleratorDefaultMap.put(NamedActions.NEW_VIEW, DefaultAcceleratorStrings.NEW_VIEW);
		idToAcceleratorDefaultMap.put(NamedActions.NEW_SECTION_BOX, DefaultAcceleratorStrings.NEW_SECTION_BOX);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_SECTION_BOX, DefaultAcceleratorStrings.RESET_SECTION_BOX);
		idToAcceleratorDefaultMap.put(NamedActions.SAVE_VIEWPOINT, DefaultAcceleratorStrings.SAVE_VIEWPOINT);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_VIEWPOINT, DefaultAcceleratorStrings.SHOW_VIEWPOINT);
		idToAcceleratorDefaultMap.put(NamedActions.NEW, DefaultAcceleratorStrings.NEW);
		idToAcceleratorDefaultMap.put(NamedActions.OPEN, DefaultAcceleratorStrings.OPEN);
		idToAcceleratorDefaultMap.put(NamedActions.SAVE, DefaultAcceleratorStrings.SAVE);
		idToAcceleratorDefaultMap.put(NamedActions.SAVE_AS, DefaultAcceleratorStrings.SAVE_AS);
		idToAcceleratorDefaultMap.put(NamedActions.SCREENSHOT, DefaultAcceleratorStrings.SCREENSHOT);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_VIEW, DefaultAcceleratorStrings.RESET_VIEW);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_SELECTION, DefaultAcceleratorStrings.RESET_SELECTED);
		idToAcceleratorDefaultMap.put(NamedActions.ENABLE_SECTION_BOXES, DefaultAcceleratorStrings.ENABLE_SECTION_BOXES);
		idToAcceleratorDefaultMap.put(NamedActions.SHOW_SECTION_BOXES, DefaultAcceleratorStrings.SHOW_SECTION_BOXES);

		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_TOP, DefaultAcceleratorStrings.RESET_TOP);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_BOTTOM, DefaultAcceleratorStrings.RESET_BOTTOM);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_FRONT, DefaultAcceleratorStrings.RESET_FRONT);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_BACK, DefaultAcceleratorStrings.RESET_BACK);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_LEFT, DefaultAcceleratorStrings.RESET_LEFT);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_RIGHT, DefaultAcceleratorStrings.RESET_RIGHT);

		idToAcceleratorDefaultMap.put(NamedActions.DRAW_MESH_TOOL, DefaultAcceleratorStrings.DRAW_MESH_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_SLAB_TOOL, DefaultAcceleratorStrings.DRAW_SLAB_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_SLAB_HOLE_TOOL, DefaultAcceleratorStrings.DRAW_SLAB_HOLE_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_WALL_TOOL, DefaultAcceleratorStrings.DRAW_WALL_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_WALL_HOLE_TOOL, DefaultAcceleratorStrings.DRAW_WALL_HOLE_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_BLOCK_TOOL, DefaultAcceleratorStrings.DRAW_BLOCK_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_BLOCK_HOLE_TOOL, DefaultAcceleratorStrings.DRAW_BLOCK_HOLE_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_ROOM_TOOL, DefaultAcceleratorStrings.DRAW_ROOM_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_ZONE_TOOL, DefaultAcceleratorStrings.DRAW_ZONE_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_VENT_TOOL, DefaultAcceleratorStrings.DRAW_VENT_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_INIT_TOOL, DefaultAcceleratorStrings.DRAW_INIT_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_PARTICLE_CLOUD_TOOL, DefaultAcceleratorStrings.DRAW_PARTICLE_CLOUD_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_PARTICLE_TOOL, DefaultAcceleratorStrings.DRAW_PARTICLE_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_SLICE_2D_TOOL, DefaultAcceleratorStrings.DRAW_SLICE_2D_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_SLICE_3D_TOOL, DefaultAcceleratorStrings.DRAW_SLICE_3D_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_DEVICE_TOOL, DefaultAcceleratorStrings.DRAW_DEVICE_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_NODE_TOOL, DefaultAcceleratorStrings.DRAW_NODE_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_DUCT_TOOL, DefaultAcceleratorStrings.DRAW_DUCT_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.MEASURE_TOOL, DefaultAcceleratorStrings.MEASURE_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.MOVE_MANIP_TOOL, DefaultAcceleratorStrings.MOVE_MANIP_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.ROTATE_MANIP_TOOL, DefaultAcceleratorStrings.ROTATE_MANIP_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.MIRROR_MANIP_TOOL, DefaultAcceleratorStrings.MIRROR_MANIP_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.SELECT_TOOL, DefaultAcceleratorStrings.SELECT_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.ORBIT_TOOL, DefaultAcceleratorStrings.ORBIT_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.ROAM_TOOL, DefaultAcceleratorStrings.ROAM_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.PAN_TOOL, DefaultAcceleratorStrings.PAN_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.ZOOM_TOOL, DefaultAcceleratorStrings.ZOOM_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.ZOOM_BOX_TOOL, DefaultAcceleratorStrings.ZOOM_BOX_TOOL);
	}

	/**
	 * Replaces all bindings. Each default id missing from newKeyStrokeValues keeps its default,
	 * and every supplied entry wins. For example, given {undo: ctrl shift Z}, redo still parses
	 * "ctrl Y" while undo becomes ctrl shift Z. An id supplied with a null value counts as
	 * present, so its binding becomes null instead of the default.
	 */
	private void updateActionMap(Map<String, KeyStroke> newKeyStrokeValues)
	{
		// Actions with a default but no entry in the new keystroke values fall back to their default
		Set<String> defaultFuncNames = idToAcceleratorDefaultMap.keySet();
		Map<String, String> defaultsToAdd = new LinkedHashMap<>();

		for(String defName : defaultFuncNames)
		{
			if(!newKeyStrokeValues.containsKey(defName))
			{
				defaultsToAdd.put(defName, idToAcceleratorDefaultMap.get(defName));
			}
		}

		// Cleared first, so ids bound by an earlier call but absent now do not keep stale
		// keystrokes.
		idToKeybindMap.clear();

		for(Entry<String, String> kvPair : defaultsToAdd.entrySet())
		{
			// KeyStroke.getKeyStroke returns null for text it cannot parse, and that null is
			// stored as the binding.
			KeyStroke ks = KeyStroke.getKeyStroke(kvPair.getValue());
			idToKeybindMap.put(kvPair.getKey(), ks);
		}

		// Supplied values go in last. defaultsToAdd skips their keys, so the two passes never
		// write the same id, and supplied ids with no default are kept as well.
		for(Entry<String, KeyStroke> kvPair : newKeyStrokeValues.entrySet())
		{
			idToKeybindMap.put(kvPair.getKey(), kvPair.getValue());
		}

		// The new map takes effect only through this push to toolbars and actions.
		updateActions();
	}

	/**
	 * Applies idToKeybindMap to everything in idToActionMap. Camera presets are checked first,
	 * then tools, and the rest get plain accelerators. An id with no binding passes a null
	 * keystroke along.
	 */
	private void updateActions()
	{
		for(Entry<String, Collection<Action>> idToActionKV : idToActionMap.entrySet())
		{
			// The preset listeners are registered by action name on the toolbars, so the shortcut
			// is updated on both toolbars under that name rather than set on each listener.
			if(isViewAction(idToActionKV.getKey()))
			{
				String actionStr = idToActionKV.getKey();
				KeyStroke ks = idToKeybindMap.get(actionStr);

				// Needs every listener for this preset to share one NAME, as checked in
				// getActionNameForID.
				String actionName = getActionNameForID(actionStr);
				guiUtil.keyboardShortcutUpdate(d_toolbar2d, ks, actionName);
				guiUtil.keyboardShortcutUpdate(d_toolbar3d, ks, actionName);

			}
			else if(isToolbarAction(idToActionKV.getKey()))
			{
				String actionStr = idToActionKV.getKey();
				KeyStroke ks = idToKeybindMap.get(actionStr);
				// Never null here, because tool keys enter idToActionMap and idToToolbarProps
				// together in initIdToActionMap.
				ToolManager.ToolProps tp = idToToolbarProps.get(actionStr);
				// Binds the keystroke to the tool's toolbar button for the tool itself.
				guiUtil.keyboardShortcutUpdate(tp.toolbarBtn, ks, tp.action.getTool());

			}
			else
			{
				String actionStr = idToActionKV.getKey();
				KeyStroke ks = idToKeybindMap.get(actionStr);

				for (Action action : idToActionKV.getValue())
				{
					// Each Action in the collection gets the same keystroke; a null keystroke is
					// stored as the accelerator value.
					action.putValue(Action.ACCELERATOR_KEY, ks);
				}
			}
		}

	}

	/**
	 * Static lookup in NamedActions.TOOLBAR_ACTIONS, independent of which tools were actually
	 * found.
	 */
	private static boolean isToolbarAction(String action)
	{
		return NamedActions.TOOLBAR_ACTIONS.contains(action);
	}

	/**
	 * True only for the six camera preset ids.
	 */
	private static boolean isViewAction(String action)
	{
		return NamedActions.VIEW_ACTIONS.contains(action);
	}

	/**
	 * Collects the distinct NAME values of the id's actions. An unknown id fails with a
	 * NullPointerException, because the map returns null. An empty preset set makes
	 * iterator().next() throw NoSuchElementException. The size check runs only when assertions are
	 * enabled; otherwise one of several names is returned, in no defined order.
	 */
	private String getActionNameForID(String namedActionId)
	{
		Collection<Action> actions = idToActionMap.get(namedActionId);
		Set<String> actionNames = actions.stream().map(a -> ((String)a.getValue(Action.NAME))).collect(Collectors.toSet());
		assert(actionNames.size() == 1);
		return actionNames.iterator().next();
	}

	/**
	 * Returns null before the first updateActionMap and for ids without a binding.
	 */
	private KeyStroke getKeyStrokeForID(String namedActionId)
	{
		return idToKeybindMap.get(namedActionId);
	}

	/**
	 * Parses the default text again on each call. An id with no default passes null to
	 * KeyStroke.getKeyStroke, which returns null.
	 */
	private KeyStroke getDefaultKeyStrokeForID(String namedActionId)
	{
		String defKSString = idToAcceleratorDefaultMap.get(namedActionId);
		return KeyStroke.getKeyStroke(defKSString);
	}

	/**
	 * Connects the shortcut dialog to the singleton. Each method fetches the instance on every
	 * call, so building a helper does not create the registry.
	 */
	public static class PyroShortcutUIHelper implements CustomKeyAcceleratorDlg.ICustomKeyUIHelper
	{

		@Override
		public KeyStroke getKeyStrokeForID(String id)
		{
			return PyroActionMap.getInstance().getKeyStrokeForID(id);
		}

		@Override
		public KeyStroke getDefaultKeyStrokeForID(String id)
		{
			return PyroActionMap.getInstance().getDefaultKeyStrokeForID(id);
		}

		@Override
		public String getActionNameForID(String id)
		{
			return PyroActionMap.getInstance().getActionNameForID(id);
		}

		@Override
		public void saveToActionMap(Map<String, KeyStroke> keystrokes)
		{
			// Edits from the dialog go through the same gap-filling merge as bindings loaded from
			// file.
			PyroActionMap.getInstance().updateActionMap(keystrokes);
		}

		/**
		 * Yields three tabs in a fixed order with localized titles. Each tab carries a read-only
		 * view of its id set.
		 */
		@Override
		public Collection<Pair<String, Collection<String>>> getTabStrings()
		{
			List<Pair<String, Collection<String>>> tabs = new ArrayList<>();
			tabs.add(new Pair<>(Intl.intl("Global"), PyroActionMap.getGlobalActionList()));
			tabs.add(new Pair<>(Intl.intl("View"), PyroActionMap.getViewActionList()));
			tabs.add(new Pair<>(Intl.intl("Tool"), PyroActionMap.getToolActionList()));
			return tabs;
		}
	}

	/**
	 * Connects keyboard accelerator IO to the singleton and the application's data directory.
	 */
	public static class PyroShortcutIOHelper implements KeyboardAcceleratorIO.IKeyboardAcceleratorHelper
	{

		private final EltaBex d_pyroApp;
		public PyroShortcutIOHelper(EltaBex pyro){
			d_pyroApp = pyro;
		}

		@Override
		public String getDefaultFileLocation()
		{
			// The file name is appended with no separator added, so the file lands inside that
			// directory only if getAppDataDir already ends with one.
			return d_pyroApp.getAppDataDir() + "keybindings.json";
		}

		@Override
		public void updateActionMap(Map<String, KeyStroke> newKeyStrokeValues)
		{
			// Loaded bindings replace the whole keybinding map, and defaults fill any id the file
			// lacks.
			PyroActionMap.getInstance().updateActionMap(newKeyStrokeValues);
		}

		@Override
		public Collection<String> getSortedActionList()
		{
			// Global ids come first, then view ids, then tool ids, each group in its set's order;
			// the three sets are disjoint, so all 61 ids appear once.
			Set<String> sorted = new LinkedHashSet<>();
			sorted.addAll(getGlobalActionList());
			sorted.addAll(getViewActionList());
			sorted.addAll(getToolActionList());

			return sorted;
		}

		@Override
		public KeyStroke getKeyStrokeForActionKey(String key)
		{
			// Returns the current binding, or null when the id has none yet.
			return PyroActionMap.getInstance().getKeyStrokeForID(key);
		}
	}



}
