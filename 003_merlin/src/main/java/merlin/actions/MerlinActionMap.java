/*
 * Keeps one registry of named keyboard shortcuts for the application's actions and tools, and
 * pushes the chosen key bindings out to the matching UI hooks, tool buttons and views toolbar.
 * Each Shortcut constant supplies an action key, its default key text and a category, and a static
 * block indexes the constants by key and by category. The single instance is built on the first
 * getInstance call from the running app and links shortcuts to UI hooks and tool properties. Its
 * keystroke table stays empty until updateActionMap or resetActionMap fills it from the caller's
 * bindings plus the defaults. Two nested helpers let the accelerator I/O code and the custom-key
 * dialog read and write these bindings through the singleton.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.actions.geomops.CleanupRooms;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.actions.importgeom.Import;
import merlin.builders.ToolNames;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;

import melvotra.gui.dialogs.CustomKeyAcceleratorDlg;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.io.KeyboardAcceleratorIO;
import melvotra.util.Pair;

/**
 * Manages the set of accelerator key actions
 * 
 */
public class MerlinActionMap {
	
	/**
	 * The declaration order of these categories sets the order of the tabs built by getTabStrings,
	 * since that method walks ShortcutType.values(); each Shortcut lands in exactly one category
	 * list in the static block.
	 */
	private enum ShortcutType {FILE, EDIT, MODEL, VIEW, SIMULATION, RESULTS, HELP, SELECTION, CONTEXT, TOOL}
	
	/**
	 * Each constant's key is the string id used in saved bindings, in the dialog and in lookups.
	 * The middle argument, when present, is text in the form KeyStroke.getKeyStroke(String)
	 * parses, such as "ctrl N" or "1". Constants declared without it have no default binding.
	 */
	public static enum Shortcut {
		NEW						("new",				"ctrl N", ShortcutType.FILE				),
		OPEN					("open",			"ctrl O", ShortcutType.FILE				),
		SAVE					("save",			"ctrl S", ShortcutType.FILE				),
		SAVE_AS					("saveAs",			ShortcutType.FILE				),
		EDIT_PREFERENCES		("editPreferences",	ShortcutType.FILE				),
		SCREENSHOT				("screenshot",		ShortcutType.FILE				),
		IMPORT					("import",			ShortcutType.FILE				),
		WRITE_MESH				("writeMesh",		ShortcutType.FILE				),
		WRITE_VIEWS				("writeViews",		ShortcutType.FILE				),
		WRITE_VIS				("writeVis",		ShortcutType.FILE				),
		
		UNDO					("undo",			"ctrl Z", ShortcutType.EDIT				),
		REDO					("redo",			"ctrl Y", ShortcutType.EDIT				),
		COPY					("copy",			"ctrl C", ShortcutType.EDIT				),
		PASTE					("paste",			"ctrl V", ShortcutType.EDIT				),
		DELETE					("delete",			"DELETE", ShortcutType.EDIT				),
		FIND					("find",			"ctrl F", ShortcutType.EDIT				),
		HIDE					("hide",			"alt shift H", ShortcutType.EDIT		),
		SHOW					("show",			"alt shift S", ShortcutType.EDIT		),
		SHOW_ALL				("showAll",			"alt shift A", ShortcutType.EDIT		),
		FILTER					("filter",			"alt shift F", ShortcutType.EDIT		),

		NEW_GROUP				("newGroup",		ShortcutType.MODEL				),
		EDIT_OCC_PROFILE_LIBS	("editOccProfLibs",	ShortcutType.MODEL				),
		EDIT_MATERIALS 			("editMaterials",	ShortcutType.MODEL				),
		BIM_EXTRACTION			("extractFromBim",	ShortcutType.MODEL				),
		ADD_BACKGROUND_IMAGE	("addBackgroundImage",	ShortcutType.MODEL			),
		EDIT_OCC_PROFILES		("editOccProfiles",	ShortcutType.MODEL				),
		EDIT_VEHICLE_SHAPES		("editVehicleShapes",	ShortcutType.MODEL			),
		EDIT_ASSIST_TEAMS		("editAssistTeams",	ShortcutType.MODEL				),
		NEW_BEHAVIOR			("newBehavior",		ShortcutType.MODEL				),
		ADD_OCCS				("addOccupants",	ShortcutType.MODEL				),
		EDIT_OCC_GROUP_TYPES	("editOccGroupTypes",	ShortcutType.MODEL			),
		CREATE_ELEVATOR			("createElevator",	ShortcutType.MODEL				),
		NEW_VIEW_FROM_CAM		("newViewFromCamera", ShortcutType.MODEL			),
		MERGE_ROOMS				("mergeRooms",		"ctrl M", ShortcutType.MODEL ),
		SEPARATE_ROOMS			("separateRooms",	"ctrl P", ShortcutType.MODEL ),
		ADD_OCCUPANT_SOURCE		("addOccupantSource",	ShortcutType.MODEL		),
		NEW_FLOOR				("newFloor",		ShortcutType.MODEL		),
		
		RESET_VIEW				("resetView",		"ctrl R", ShortcutType.VIEW				),
		FILL_VIEW				("fillSelection",	ShortcutType.VIEW			),
		RESET_TO_SELECTION		("resetToSelection","ctrl E", ShortcutType.VIEW ),
		PERSPECTIVE_VIEW		("perspectiveView",	"1", ShortcutType.VIEW				),
		TOP_VIEW				("topView",			"2", ShortcutType.VIEW				),
		FRONT_VIEW				("frontView",		"3", ShortcutType.VIEW				),
		LEFT_VIEW				("leftView",		"4", ShortcutType.VIEW				),
		SHOW_VIEW				("showView",		ShortcutType.VIEW				),
		SHOW_ALL_FLOORS			("showAllFloors",	ShortcutType.VIEW				),
		EDIT_SNAP_GRID			("editSnapGrid",	ShortcutType.VIEW				),
		
		EDIT_SIM_PARAMS			("editSimParams",	ShortcutType.SIMULATION				),
		RUN_INFERNO				("runInferno",		ShortcutType.SIMULATION				),
		DEBUG_INFERNO			("debugInferno",	ShortcutType.SIMULATION				),
		RESUME_INFERNO			("resumeInferno",	ShortcutType.SIMULATION				),
		
		BEHEMOTH				("behemoth",		ShortcutType.RESULTS				),
		DOOR_FLOW_PLOTS			("doorTimeHistoryPlots", ShortcutType.RESULTS	),	
		ROOM_USAGE_PLOTS		("roomTimeHistoryPlots", ShortcutType.RESULTS	),
		SHOW_SUMMARY_FILE		("showSummary",		ShortcutType.RESULTS			),
		
		SAVE_OUTPUT_LOG			("saveOutputLog",	ShortcutType.HELP				),
		ABOUT_DLG				("about",			ShortcutType.HELP				),
		CHECK_UPDATES			("checkForUpdates",	ShortcutType.HELP				),
		LICENSE					("license",			ShortcutType.HELP				),
		
		//context actions
		EDIT_PROPS				("editProps",				ShortcutType.CONTEXT	),
		NEW_GROUP_CONTEXT		("newGroup_context",		ShortcutType.CONTEXT	),
		CHANGE_GROUP			("changeGroupNode",			ShortcutType.CONTEXT	),
		BIM_EXTRACTION_CONTEXT	("extractFromBimContext",	ShortcutType.CONTEXT	),
		NEW_BEHAVIOR_CONTEXT	("newBehavior_context",		ShortcutType.CONTEXT	),
		CAPTURE_CAMERA			("captureCamera",			ShortcutType.CONTEXT	),
		ENABLE					("enable",					ShortcutType.CONTEXT	),
		DISABLE					("disable",					ShortcutType.CONTEXT	),
		RENAME					("rename",					ShortcutType.CONTEXT	),
		IGNORE_IMPORTED_GEOM	("ignoreImportedGeom",		ShortcutType.CONTEXT	),
		CLOSE_GAPS				("closeGaps",				ShortcutType.CONTEXT	),
		REMOVE_VERTS			("removeExtraVerts",		ShortcutType.CONTEXT	),
		ADD_BACKGROUND_QUAD		("addBackgroundQuad",		ShortcutType.CONTEXT	),
		NEW_AGENT_SEEDS			("newAgentSeeds",			ShortcutType.CONTEXT	),
		SORT_BY_FLOOR			("sortByFloor",				ShortcutType.CONTEXT	),
		SORT_ALPHA				("sortAlpha",				ShortcutType.CONTEXT	),
		SET_ONEWAY_DOORS		("setOneWayDoors",			ShortcutType.CONTEXT	),
		SET_ACTIVE_FLOOR		("setActiveFloor",			ShortcutType.CONTEXT	),
		SET_Z					("setZ",					ShortcutType.CONTEXT	),
		ORIENT_OCCS				("orientOccs",				ShortcutType.CONTEXT	),
		RANDOMIZE_OCC_POSITIONS	("randomizeOccPos",			ShortcutType.CONTEXT	),
		REDUCE_POPULATION		("reducePopulation",		ShortcutType.CONTEXT	),
		NEW_VIEW_FROM_CAMERA_CONTEXT("newViewFromCamera_context",	ShortcutType.CONTEXT 	),
		NEW_PROFILE				(	"newProfile",			ShortcutType.CONTEXT	),
		NEW_VEHICLE_SHAPE		("newVehicleShape",			ShortcutType.CONTEXT	),
		NEW_ASSIST_TEAM			("newAssistTeam",			ShortcutType.CONTEXT	),
		CREATE_OCCUPANT_GROUP	("createOccupantGroup",		ShortcutType.CONTEXT	),
		CREATE_SINGLE_OCCUPANT_GROUP("createSingleOccupantGroup",	ShortcutType.CONTEXT	),
		NEW_OCC_GROUP_TYPE		(	"newOccupantGroupType",	ShortcutType.CONTEXT	),
		
		//tools
		MOVE_MANIP_TOOL			("moveTool",			ShortcutType.TOOL				),
		ROTATE_MANIP_TOOL		("rotateTool",			ShortcutType.TOOL				),
		MIRROR_MANIP_TOOL		("mirrorTool",			ShortcutType.TOOL				),
		SELECT_TOOL				("selectionTool",		ShortcutType.TOOL				),
		ORBIT_TOOL				("orbitTool",			ShortcutType.TOOL				),
		ROAM_TOOL				("roamTool",			ShortcutType.TOOL				),
		PAN_TOOL				("panTool",				ShortcutType.TOOL				),
		ZOOM_TOOL				("zoomTool",			ShortcutType.TOOL				),
		ZOOM_BOX_TOOL			("zoomBoxTool",			ShortcutType.TOOL				),
		POLY_ROOM_TOOL			("polyRoomTool",		ShortcutType.TOOL				),
		RECT_ROOM_TOOL			("rectRoomTool",		ShortcutType.TOOL				),
		THIN_WALL_TOOL			("thinWallTool",		ShortcutType.TOOL				),
		THICK_WALL_TOOL			("thickWallTool",		ShortcutType.TOOL				),
		ONE_STAIR_TOOL			("oneStepStairTool",	ShortcutType.TOOL				),
		TWO_STAIR_TOOL			("twoStepStairTool",	ShortcutType.TOOL				),
		ONE_RAMP_TOOL			("oneStepRampTool",		ShortcutType.TOOL				),
		TWO_RAMP_TOOL			("twoStepRampTool",		ShortcutType.TOOL				),
		DRAW_DOOR_TOOL			("drawDoorTool",		ShortcutType.TOOL				),
		DRAW_OCC_TOOL			("drawOccupantTool",	ShortcutType.TOOL				),
		DRAW_OCC_GROUP_TOOL		("drawOccupantGroupTool",	ShortcutType.TOOL			),
		MEASURE_REGION_TOOL		("measurementRegionTool",	ShortcutType.TOOL			),
		OCC_SOURCE_TOOL			("occupantSourceTool",	ShortcutType.TOOL				),
		ROOM_EXTRACTION_TOOL	("roomExtractionTool",	ShortcutType.TOOL				),
		MEASUREMENT_TOOL		("measurementTool",		ShortcutType.TOOL				),
		
		//selection
		SELECT_BY_COLOR			("selectByColor", ShortcutType.SELECTION				),
		SELECT_BY_MATERIAL		("selectByMaterial", ShortcutType.SELECTION				),
		SELECT_CONFLICTS		("selectConflicts", ShortcutType.SELECTION				),
		SELECT_CONNS			("selectConnectedComponents", ShortcutType.SELECTION	),
		SELECT_CUSTOM_OCCUPANTS	("selectCustomOccupants", ShortcutType.SELECTION		),
		SELECT_INVALID_OBJECTS	("selectInvalidObjects", ShortcutType.SELECTION			),
		SELECT_INVALID_OBJECTS_MODERATE("selectWarningObjs", ShortcutType.SELECTION		),
		SELECT_OCCS				("selectOccupants", ShortcutType.SELECTION				),
		SELECT_REFERENCING		("selectReferencing", ShortcutType.SELECTION			),		
		SELECT_SUBITEMS			("selectSubitems", ShortcutType.SELECTION				);
		
		/**
		 * The string id; it is also the key expected in maps passed to updateActionMap.
		 */
		public final String key;
		/**
		 * A blank value makes KeyStroke.getKeyStroke return null, so such a shortcut ends up
		 * unbound after a reset.
		 */
		public final String defaultShortcut; // may be blank string
		/**
		 * Decides which category list, and therefore which dialog tab, the constant belongs to.
		 */
		public final ShortcutType category;
		/**
		 * Form for actions with no default key; it delegates with an empty default string.
		 */
		Shortcut(String key, ShortcutType category)
		{
			this(key, "", category);
		}
		Shortcut(String key, String defaultShortcut, ShortcutType category) {
			this.key = key;
			this.defaultShortcut = defaultShortcut;
			this.category = category;
		}
	}
	
	/**
	 * Lookup from a string key to its constant, filled for every constant in the static block; a
	 * later constant with the same key would replace an earlier one here.
	 */
	private static final Map<String,Shortcut> s_idToShortcutMap = new HashMap<String,Shortcut>();
	/**
	 * Fixed display names for the four camera-view shortcuts, taken from ToolNames.
	 * getActionNameForShortcut falls back to this map when a view shortcut has neither a UI hook
	 * nor tool properties.
	 */
	private static final Map<Shortcut,String> s_viewActionNameMap;
	/**
	 * Per-category lists, each holding its constants in declaration order;
	 * getShortcutsForShortcutType hands them out only as unmodifiable views.
	 */
	private static final List<Shortcut> s_fileSCs, s_editSCs, s_modelSCs; 
	private static final List<Shortcut> s_viewSCs, s_simSCs,s_resultsSCs, s_helpSCs;
	private static final List<Shortcut> s_selectionSCs, s_contextSCs, s_toolSCs;
	
	static {
		// Indexes every constant by its key.
		Stream.of(Shortcut.values()).forEach(shortcut -> {
			s_idToShortcutMap.put(shortcut.key, shortcut);;
		});
		s_viewActionNameMap = new HashMap<Shortcut, String>();
		s_viewActionNameMap.put(Shortcut.PERSPECTIVE_VIEW, ToolNames.PERSPECTIVE_VIEW);
		s_viewActionNameMap.put(Shortcut.TOP_VIEW, ToolNames.TOP_VIEW);
		s_viewActionNameMap.put(Shortcut.FRONT_VIEW, ToolNames.FRONT_VIEW);
		s_viewActionNameMap.put(Shortcut.LEFT_VIEW, ToolNames.LEFT_VIEW);
		
		s_fileSCs = new ArrayList<Shortcut>();
		s_editSCs = new ArrayList<Shortcut>();
		s_modelSCs = new ArrayList<Shortcut>();
		s_viewSCs = new ArrayList<Shortcut>();
		s_simSCs = new ArrayList<Shortcut>();
		s_resultsSCs = new ArrayList<Shortcut>();
		s_helpSCs = new ArrayList<Shortcut>();
		s_selectionSCs = new ArrayList<Shortcut>();
		s_contextSCs = new ArrayList<Shortcut>();
		s_toolSCs = new ArrayList<Shortcut>();
		// Sorts each constant into its category list. Because values() returns constants in
		// declaration order, each list keeps that order; the FILE list, for example, starts NEW,
		// OPEN, SAVE, SAVE_AS.
		for(Shortcut sc: Shortcut.values()) {
			s_idToShortcutMap.put(sc.key, sc);
			switch(sc.category) {
			case SELECTION:
				s_selectionSCs.add(sc);
				break;
			case CONTEXT:
				s_contextSCs.add(sc);
				break;
			case TOOL:
				s_toolSCs.add(sc);
				break;
			case FILE:
				s_fileSCs.add(sc);
				break;
			case EDIT:
				s_editSCs.add(sc);
				break;
			case MODEL:
				s_modelSCs.add(sc);
				break;
			case VIEW:
				s_viewSCs.add(sc);
				break;
			case SIMULATION:
				s_simSCs.add(sc);
				break;
			case RESULTS:
				s_resultsSCs.add(sc);
				break;
			case HELP:
				s_helpSCs.add(sc);
				break;
			// Not reached with the current categories, since every ShortcutType has a case; the
			// assertion only fires when assertions are enabled.
			default:
				assert(false) : "invalid category";
			}
		}
	}
	
	
	/**
	 * Created lazily by getInstance and then reused by every helper below.
	 */
	private static MerlinActionMap INSTANCE = null;
	
	/**
	 * Current binding per shortcut. It is empty until updateActionMap runs; afterwards it holds an
	 * entry for every Shortcut, with null for those left unbound.
	 */
	private final Map<Shortcut,KeyStroke> shortcutToKeystrokeMap = new HashMap<Shortcut,KeyStroke>();
	
	/**
	 * One shortcut may drive several hooks, so each shortcut maps to a list; every hook in the
	 * list receives the same keystroke in updateActions.
	 */
	private final Map<Shortcut, Collection<UIHook>> shortcutToUIHookMap = new HashMap<Shortcut, Collection<UIHook>>();
	/**
	 * Toolbar properties for tools whose action name matched a ToolNames entry in
	 * initShortcutToToolPropsMap; updateActions rebinds their buttons.
	 */
	private final Map<Shortcut,ToolManager.ToolProps> shortcutToToolbarProps = new HashMap<Shortcut, ToolManager.ToolProps>();
	/**
	 * The model view's views toolbar, stored while hooks are registered and used by updateActions
	 * to rebind the four camera-view keys by name.
	 */
	private JComponent viewToolbar;
	
	/**
	 * Hidden constructor for singleton map
	 */
	private MerlinActionMap() {
		// sets up all of the map values after getting keys from the action map
		MerlinApp app = MerlinApp.getApp();
		// MerlinApp.getApp() must already expose its model view and tool manager, because both
		// init methods read from them. No keystrokes are assigned here.
		initShortcutToMerlinOpsMap(app);
		initShortcutToToolPropsMap(app);
		
	}
	
	
	
	/**
	 * Sets up the map between shortcuts and MerlinOps
	 * @param app
	 */
	private void initShortcutToMerlinOpsMap(MerlinApp app) {
		// computeIfAbsent creates the list on first use, so registering a second hook for the same
		// shortcut appends to the list instead of replacing the first hook.
		BiConsumer<Shortcut,UIHook> addToMap = (s,mo) ->  {
			shortcutToUIHookMap.computeIfAbsent(s, i -> new ArrayList<UIHook>()).add(mo);
		};
		addToMap.accept(Shortcut.NEW, New.UI_HOOK);
		addToMap.accept(Shortcut.OPEN, Open.UI_HOOK);
		addToMap.accept(Shortcut.SAVE, Save.UI_HOOK);
		addToMap.accept(Shortcut.SAVE_AS, SaveAs.UI_HOOK);
		addToMap.accept(Shortcut.SAVE_OUTPUT_LOG, SaveOutputLogAction.UI_HOOK);
		addToMap.accept(Shortcut.IMPORT, Import.UI_HOOK);
		addToMap.accept(Shortcut.SCREENSHOT, Screenshot.UI_HOOK);
		addToMap.accept(Shortcut.WRITE_MESH, WriteMesh.UI_HOOK);
		addToMap.accept(Shortcut.WRITE_VIEWS, WriteViews.UI_HOOK);
		addToMap.accept(Shortcut.WRITE_VIS, WriteVis.UI_HOOK);
		
		addToMap.accept(Shortcut.DELETE, Delete.UI_HOOK);
		addToMap.accept(Shortcut.HIDE, Hide.UI_HOOK);
		addToMap.accept(Shortcut.SHOW, Show.UI_HOOK);
		addToMap.accept(Shortcut.SHOW_ALL, ShowAll.UI_HOOK);
		addToMap.accept(Shortcut.FILTER, FilterVisible.UI_HOOK);
		addToMap.accept(Shortcut.SHOW_ALL_FLOORS, ShowAllFloors.UI_HOOK);
		addToMap.accept(Shortcut.SORT_BY_FLOOR, SortByFloor.UI_HOOK);
		addToMap.accept(Shortcut.SORT_ALPHA, SortAlphaAction.UI_HOOK);
		addToMap.accept(Shortcut.IGNORE_IMPORTED_GEOM, IgnoreImportedGeom.UI_HOOK);
		// ENABLE and DISABLE share one action class but bind separate hooks, so each can carry its
		// own keystroke.
		addToMap.accept(Shortcut.ENABLE, EnableAction.UI_ENABLE_HOOK);
		addToMap.accept(Shortcut.DISABLE, EnableAction.UI_DISABLE_HOOK);
		addToMap.accept(Shortcut.CAPTURE_CAMERA, CaptureCamera.CONTEXT_HOOK);
		addToMap.accept(Shortcut.NEW_VIEW_FROM_CAM, NewViewFromCamera.MENU_HOOK);
		addToMap.accept(Shortcut.NEW_VIEW_FROM_CAMERA_CONTEXT, NewViewFromCamera.CONTEXT_HOOK);
		addToMap.accept(Shortcut.SHOW_VIEW, ShowView.CONTEXT_HOOK);
		addToMap.accept(Shortcut.UNDO, Undo.UI_HOOK_UNDO);
		addToMap.accept(Shortcut.REDO, Undo.UI_HOOK_REDO);
		addToMap.accept(Shortcut.COPY,Copy.UI_HOOK);
		addToMap.accept(Shortcut.PASTE,Paste.UI_HOOK);
		
		// The reset, fill, reset-to-selection and snap-grid hooks come from this model view
		// instance rather than from static fields, so they are read once, at construction.
		ModelView mv = app.getModelView();
		
		this.viewToolbar = mv.getViewsToolbar();
		addToMap.accept(Shortcut.RESET_VIEW, mv.getResetViewOp());
		addToMap.accept(Shortcut.FILL_VIEW, mv.getFillViewOp());
		addToMap.accept(Shortcut.RESET_TO_SELECTION, mv.getResetViewToSelOp());
		
		addToMap.accept(Shortcut.CHANGE_GROUP, ChangeGroupAction.UI_HOOK);
		addToMap.accept(Shortcut.FIND, FindAction.UI_HOOK);
		addToMap.accept(Shortcut.RENAME, RenameAction.UI_HOOK);
		
		addToMap.accept(Shortcut.ABOUT_DLG, AboutAction.UI_HOOK);
		addToMap.accept(Shortcut.LICENSE, License.UI_HOOK);
		addToMap.accept(Shortcut.CHECK_UPDATES, CheckForUpdatesAction.UI_HOOK);
		
		addToMap.accept(Shortcut.BEHEMOTH, Behemoth.UI_HOOK);
		addToMap.accept(Shortcut.RUN_INFERNO, RunInferno.UI_HOOK_RUN);
		addToMap.accept(Shortcut.DEBUG_INFERNO, RunInferno.UI_HOOK_DEBUG);
		addToMap.accept(Shortcut.RESUME_INFERNO, ResumeInferno.UI_HOOK);
		
		addToMap.accept(Shortcut.DOOR_FLOW_PLOTS, TimeHistoryPlots.UI_HOOK_DOOR_FLOW);
		addToMap.accept(Shortcut.ROOM_USAGE_PLOTS, TimeHistoryPlots.UI_HOOK_ROOM_USAGE);
		addToMap.accept(Shortcut.SHOW_SUMMARY_FILE, ShowFile.SHOW_SUMMARY_HOOK);
		
		addToMap.accept(Shortcut.ADD_OCCS, AddOccupants.UI_HOOK);
		addToMap.accept(Shortcut.ADD_OCCUPANT_SOURCE, AddOccupantSourceAction.UI_HOOK);
		addToMap.accept(Shortcut.CREATE_OCCUPANT_GROUP, CreateGroupsAction.UI_HOOK);
		addToMap.accept(Shortcut.CREATE_SINGLE_OCCUPANT_GROUP, CreateSingleGroupAction.UI_HOOK);
		addToMap.accept(Shortcut.SELECT_BY_COLOR, SelectByColor.UI_HOOK);
		addToMap.accept(Shortcut.SELECT_BY_MATERIAL, SelectByMaterial.UI_HOOK);
		addToMap.accept(Shortcut.SELECT_CONFLICTS, SelectConflictingComps.UI_HOOK);
		addToMap.accept(Shortcut.SELECT_CONNS, SelectConnectedComps.UI_HOOK);
		addToMap.accept(Shortcut.SELECT_CUSTOM_OCCUPANTS, SelectCustomOccs.UI_HOOK);
		addToMap.accept(Shortcut.SELECT_INVALID_OBJECTS, SelectInvalidObjs.CRITICAL_HOOK);
		addToMap.accept(Shortcut.SELECT_INVALID_OBJECTS_MODERATE, SelectInvalidObjs.MODERATE_HOOK);
		addToMap.accept(Shortcut.SELECT_OCCS, SelectOccupants.UI_HOOK);
		addToMap.accept(Shortcut.SELECT_REFERENCING, SelectReferencing.UI_HOOK);
		addToMap.accept(Shortcut.SELECT_SUBITEMS, SelectSubitems.UI_HOOK);
		
		addToMap.accept(Shortcut.CREATE_ELEVATOR, CreateElevator.UI_HOOK);
		addToMap.accept(Shortcut.SET_ONEWAY_DOORS, MakeDoorsOneway.UI_HOOK);
		addToMap.accept(Shortcut.SET_ACTIVE_FLOOR, SetActiveFloor.UI_HOOK);
		addToMap.accept(Shortcut.SET_Z, SetZAction.UI_HOOK);
		addToMap.accept(Shortcut.EDIT_SNAP_GRID, mv.getSnapGridOp());
		addToMap.accept(Shortcut.ORIENT_OCCS, OrientOnAction.UI_HOOK);
		addToMap.accept(Shortcut.RANDOMIZE_OCC_POSITIONS, RandomizeOccPositions.UI_HOOK);
		addToMap.accept(Shortcut.REDUCE_POPULATION, ReducePopulation.UI_HOOK);
		addToMap.accept(Shortcut.SEPARATE_ROOMS, SeparateGeom.UI_HOOK);
		addToMap.accept(Shortcut.CLOSE_GAPS, CloseGapsAction.UI_HOOK);
		addToMap.accept(Shortcut.MERGE_ROOMS, MergeGeom.UI_HOOK);
		addToMap.accept(Shortcut.REMOVE_VERTS, CleanupRooms.UI_HOOK);
		addToMap.accept(Shortcut.NEW_AGENT_SEEDS, NewAgentSeeds.UI_HOOK);
		addToMap.accept(Shortcut.NEW_BEHAVIOR, NewBehavior.MENU_HOOK);
		addToMap.accept(Shortcut.NEW_BEHAVIOR_CONTEXT, NewBehavior.CONTEXT_HOOK);
		addToMap.accept(Shortcut.NEW_FLOOR, NewFloor.UI_HOOK);
		addToMap.accept(Shortcut.NEW_GROUP, NewGroup.MENU_HOOK);
		addToMap.accept(Shortcut.NEW_GROUP_CONTEXT, NewGroup.CONTEXT_HOOK);
		addToMap.accept(Shortcut.NEW_PROFILE, NewObject.UI_HOOK_PROFILE);
		addToMap.accept(Shortcut.NEW_VEHICLE_SHAPE, NewObject.UI_HOOK_VEHICLE_SHAPE);
		addToMap.accept(Shortcut.NEW_ASSIST_TEAM, NewObject.UI_HOOK_ASSISTED_EVAC_TEAM);
		addToMap.accept(Shortcut.NEW_OCC_GROUP_TYPE, NewObject.UI_HOOK_OCCGROUP_TYPE);
		
		addToMap.accept(Shortcut.EDIT_PREFERENCES, EditPreferences.UI_HOOK);
		addToMap.accept(Shortcut.EDIT_PROPS, EditProps.UI_HOOK);
		addToMap.accept(Shortcut.EDIT_SIM_PARAMS, EditSimParams.UI_HOOK);
		addToMap.accept(Shortcut.EDIT_OCC_PROFILES, EditObjects.UI_HOOK_PROFILE);
		addToMap.accept(Shortcut.EDIT_VEHICLE_SHAPES, EditObjects.UI_HOOK_VEHICLE_SHAPE);
		addToMap.accept(Shortcut.EDIT_ASSIST_TEAMS, EditObjects.UI_HOOK_ASSISTED_EVAC_TEAM);
		addToMap.accept(Shortcut.EDIT_OCC_GROUP_TYPES, EditObjects.UI_HOOK_OCC_GROUP_TYPES);
		addToMap.accept(Shortcut.EDIT_OCC_PROFILE_LIBS, EditObjects.UI_HOOK_LIBRARIES);
		addToMap.accept(Shortcut.EDIT_MATERIALS, ManageMaterials.UI_HOOK);
		addToMap.accept(Shortcut.BIM_EXTRACTION, GenerateModelFromBIM.UI_HOOK_GLOBAL);
		addToMap.accept(Shortcut.BIM_EXTRACTION_CONTEXT, GenerateModelFromBIM.UI_HOOK_CONTEXT);
		addToMap.accept(Shortcut.ADD_BACKGROUND_QUAD, AddBackgroundQuad.UI_HOOK);
		addToMap.accept(Shortcut.ADD_BACKGROUND_IMAGE, AddBGImage.UI_HOOK);
		
		
		
	}
	
	/**
	 * Matches each registered tool to a TOOL or view Shortcut by comparing its action name with
	 * ToolNames constants. A tool whose name matches none of them gets no shortcut and is never
	 * rebound.
	 */
	private void initShortcutToToolPropsMap(MerlinApp app) {
		
		ToolManager tm = app.getModelView().getTools();

		for (final Tool t: tm.getTools()) {
			ToolManager.ToolProps tp = tm.getProps(t);
			final String toolName = tp.action.getName();

			Shortcut sc = null;
			
			// Every test runs, so if two constants shared one name the later test would win. The
			// four view names here also give the view shortcuts toolbar properties, which are
			// updated in addition to their views-toolbar binding.
			if(toolName.equals(ToolNames.MOVE)) sc = Shortcut.MOVE_MANIP_TOOL;
			if(toolName.equals(ToolNames.ROTATE)) sc = Shortcut.ROTATE_MANIP_TOOL;
			if(toolName.equals(ToolNames.MIRROR)) sc = Shortcut.MIRROR_MANIP_TOOL;
			if(toolName.equals(ToolNames.PERSPECTIVE_VIEW)) sc = Shortcut.PERSPECTIVE_VIEW;
			if(toolName.equals(ToolNames.TOP_VIEW)) sc = Shortcut.TOP_VIEW;
			if(toolName.equals(ToolNames.FRONT_VIEW)) sc = Shortcut.FRONT_VIEW;
			if(toolName.equals(ToolNames.LEFT_VIEW)) sc = Shortcut.LEFT_VIEW;
			if(toolName.equals(ToolNames.SELECT)) sc = Shortcut.SELECT_TOOL;
			if(toolName.equals(ToolNames.ORBIT)) sc = Shortcut.ORBIT_TOOL;
			if(toolName.equals(ToolNames.ROAM)) sc = Shortcut.ROAM_TOOL;
			if(toolName.equals(ToolNames.PAN)) sc = Shortcut.PAN_TOOL;
			if(toolName.equals(ToolNames.ZOOM)) sc = Shortcut.ZOOM_TOOL;
			if(toolName.equals(ToolNames.ZOOM_BOX)) sc = Shortcut.ZOOM_BOX_TOOL;
			if(toolName.equals(ToolNames.NEW_POLY_ROOM)) sc = Shortcut.POLY_ROOM_TOOL;
			if(toolName.equals(ToolNames.NEW_RECT_ROOM)) sc = Shortcut.RECT_ROOM_TOOL;
			if(toolName.equals(ToolNames.ADD_THIN_WALL)) sc = Shortcut.THIN_WALL_TOOL;
			if(toolName.equals(ToolNames.ADD_THICK_WALL)) sc = Shortcut.THICK_WALL_TOOL;
			if(toolName.equals(ToolNames.NEW_TWO_CLICK_STAIR)) sc = Shortcut.TWO_STAIR_TOOL;
			if(toolName.equals(ToolNames.NEW_ONE_CLICK_STAIR)) sc = Shortcut.ONE_STAIR_TOOL;
			if(toolName.equals(ToolNames.NEW_TWO_CLICK_RAMP)) sc = Shortcut.TWO_RAMP_TOOL;
			if(toolName.equals(ToolNames.NEW_ONE_CLICK_RAMP)) sc = Shortcut.ONE_RAMP_TOOL;
			if(toolName.equals(ToolNames.DRAW_DOOR)) sc = Shortcut.DRAW_DOOR_TOOL;
			if(toolName.equals(ToolNames.DRAW_OCCUPANT)) sc = Shortcut.DRAW_OCC_TOOL;
			if(toolName.equals(ToolNames.DRAW_OCCUPANT_GROUP)) sc = Shortcut.DRAW_OCC_GROUP_TOOL;
			if(toolName.equals(ToolNames.DRAW_MEASURE_REGION)) sc = Shortcut.MEASURE_REGION_TOOL;
			if(toolName.equals(ToolNames.DRAW_OCCUPANT_SOURCE)) sc = Shortcut.OCC_SOURCE_TOOL;
			if(toolName.equals(ToolNames.EXTRACT_ROOM)) sc = Shortcut.ROOM_EXTRACTION_TOOL;
			if(toolName.equals(ToolNames.MEASURE)) sc = Shortcut.MEASUREMENT_TOOL;
			
			// Only matched tools are stored. A second tool with the same name would overwrite the
			// first under the same shortcut.
			if(sc != null)
				shortcutToToolbarProps.put(sc, tp);
		}
	}
	
	/**
	 * The first call triggers the constructor's reads from the running app. The returned instance
	 * has no bindings until updateActionMap or resetActionMap is called.
	 */
	public static MerlinActionMap getInstance() {
		if(INSTANCE == null)
			INSTANCE = new MerlinActionMap();
		return INSTANCE;
	}
	
	/**
	 * An empty map sends every shortcut through the default path, so all bindings return to their
	 * declared defaults and shortcuts without a default become null.
	 */
	public void resetActionMap() {
		updateActionMap(Collections.emptyMap());
	}
	
	/**
	 * Rebuilds the whole binding table: keys absent from the given map get their default text,
	 * then every entry in the map is applied as given, null values included. For example, passing
	 * only save -> ctrl shift S leaves SAVE bound to that, OPEN to its default ctrl O, and SAVE_AS
	 * to null. Keys are expected to be Shortcut keys. The result is then pushed to hooks and
	 * toolbars.
	 */
	public void updateActionMap(Map<String,KeyStroke> newKeyStrokeValues)
	{	
		Map<String,String> defaultsToAdd = new HashMap<String,String>();
		
		// fill in missed values with defaults
		for(Shortcut s: s_idToShortcutMap.values())
		{
			// Only the presence of the key matters, not its value, so an explicit null in the map
			// counts as a choice and suppresses the default.
			if(!newKeyStrokeValues.containsKey(s.key))
			{				
				final String shortcutText = s.defaultShortcut;
				defaultsToAdd.put(s.key,shortcutText);
			}
		}
		
		// fill in missed values with actual keystrokes
		shortcutToKeystrokeMap.clear();
		// The table has just been cleared, so bindings from an earlier call never survive.
		// KeyStroke.getKeyStroke turns blank default text into null.
		for(Map.Entry<String,String> kvPair: defaultsToAdd.entrySet()) {
			KeyStroke ks = KeyStroke.getKeyStroke(kvPair.getValue());
			Shortcut s = s_idToShortcutMap.get(kvPair.getKey());
			shortcutToKeystrokeMap.put(s, ks);
		}
		
		// Applies the caller's keystrokes as given, so two shortcuts may end up with the same
		// keystroke.
		for(Map.Entry<String,KeyStroke> kvPair: newKeyStrokeValues.entrySet()) {
			Shortcut s = s_idToShortcutMap.get(kvPair.getKey());
			shortcutToKeystrokeMap.put(s, kvPair.getValue());
		}
		
		// push the keystrokes to the hooks and toolbars
		updateActions();
	}


	/**
	 * Pushes the current table out in three passes: every registered hook, every matched tool
	 * button, and the four view entries on the views toolbar. A shortcut with no entry in the
	 * table passes null to these calls.
	 */
	private void updateActions()
	{
		for( Map.Entry<Shortcut, Collection<UIHook>> scToActionKV: shortcutToUIHookMap.entrySet() )
		{
			for(UIHook hook: scToActionKV.getValue()) {
				KeyStroke ks = shortcutToKeystrokeMap.get(scToActionKV.getKey());
				hook.setKeyStroke(ks);
			}
		}
		
		for(Map.Entry<Shortcut, ToolManager.ToolProps> scToToolKV: shortcutToToolbarProps.entrySet())
		{
			KeyStroke ks = shortcutToKeystrokeMap.get(scToToolKV.getKey());
			ToolManager.ToolProps tp = scToToolKV.getValue();
			guiUtil.keyboardShortcutUpdate(tp.toolbarBtn, ks, tp.action.getTool());
		}
		
		// Rebinds the views toolbar entries by their ToolNames names, reading each keystroke from
		// the same table the hooks use.
		BiConsumer<Shortcut,String> imUpdater = (sc,name) ->  {
			KeyStroke ks = shortcutToKeystrokeMap.get(sc);
			guiUtil.keyboardShortcutUpdate(viewToolbar, ks, name);
		};
		
		imUpdater.accept(Shortcut.PERSPECTIVE_VIEW, ToolNames.PERSPECTIVE_VIEW);
		imUpdater.accept(Shortcut.TOP_VIEW, ToolNames.TOP_VIEW);
		imUpdater.accept(Shortcut.FRONT_VIEW, ToolNames.FRONT_VIEW);
		imUpdater.accept(Shortcut.LEFT_VIEW, ToolNames.LEFT_VIEW);
	}

	
	/**
	 * Returns null while the table is still empty and for shortcuts currently bound to nothing.
	 */
	public KeyStroke getKeyStrokeForActionKey(String key)
	{
		Shortcut sc = s_idToShortcutMap.get(key);
		return this.shortcutToKeystrokeMap.get(sc);
	}
	
	/**
	 * Parses the declared default text on each call instead of reading the current table, and
	 * returns null for blank defaults. The key must belong to a Shortcut, because the looked-up
	 * constant is dereferenced.
	 */
	public KeyStroke getDefaultKeyStrokeForActionKey(String key) {
		Shortcut sc = s_idToShortcutMap.get(key);
		return KeyStroke.getKeyStroke(sc.defaultShortcut);
	}
	
	/**
	 * Finds a display name in priority order: the hooks' Name values, then the tool action's name,
	 * then the fixed view name. If none applies, the result is an empty string.
	 */
	private String getActionNameForShortcut(Shortcut sc)
	{
		if(shortcutToUIHookMap.containsKey(sc)) {
			// an action may be associated with multiple operations of the same name (e.g. context and menu versions)
			Set<String> actionNames = this.shortcutToUIHookMap.get(sc).stream().
					map(hook -> (String)hook.getValue("Name"))
					.collect(Collectors.toSet());
			// Collecting into a set makes menu and context hooks that share a name count once. The
			// assertion, active only with assertions on, expects exactly one distinct name.
			assert(actionNames.size() == 1);
			return actionNames.isEmpty() ? "" : actionNames.iterator().next();
		}
		
		// Reached for tool shortcuts, and for view shortcuts without a hook whose tool matched a
		// ToolNames view name.
		if (shortcutToToolbarProps.containsKey(sc))
			return shortcutToToolbarProps.get(sc).action.getName();
		
		if (s_viewActionNameMap.containsKey(sc))
			return s_viewActionNameMap.get(sc);
		
		// Shortcuts registered nowhere fall through to a blank name; the assertion message is
		// built only when assertions are enabled.
		assert(false) : sc.key + "isn't in the map!";
		return "";
	}
	
	/**
	 * Bridges the string ids used by the dialog helper to the Shortcut-based lookup.
	 */
	private String getActionNameForActionKey(String key) {
		Shortcut sc = s_idToShortcutMap.get(key);
		return getActionNameForShortcut(sc);
	}
	
	
	/**
	 * Adapter that lets the shared keyboard-accelerator I/O code locate the bindings file, list
	 * action ids, and read or apply bindings. Reads and updates go through the singleton rather
	 * than through the app this adapter holds.
	 */
	@SuppressWarnings("unchecked")
	public static class MerlinKeyboardAcceleratorIOHelper implements KeyboardAcceleratorIO.IKeyboardAcceleratorHelper
	{
		private final MerlinApp d_merApp;
		
		public MerlinKeyboardAcceleratorIOHelper(MerlinApp app) {
			d_merApp = app;
		}

		@Override
		public String getDefaultFileLocation() {
			// Plain string concatenation, so the app data directory text must already end with a
			// path separator for the file to sit inside that directory.
			return d_merApp.getAppDataDir() + "keybindings.json";
		}

		@Override
		public void updateActionMap(Map<String, KeyStroke> newKeyStrokeValues) {
			MerlinActionMap.getInstance().updateActionMap(newKeyStrokeValues);

		}

		/**
		 * Lists every Shortcut key in natural String order, which is case-sensitive. For example,
		 * "about" comes before "behemoth", and "zoomTool" comes last, after "zoomBoxTool".
		 */
		@Override
		public Collection<String> getSortedActionList() {
			return Arrays.stream(Shortcut.values())
						.map(sc -> sc.key)
						.sorted()
						.collect(Collectors.toList());

		}

		@Override
		public KeyStroke getKeyStrokeForActionKey(String key) {
			return MerlinActionMap.getInstance().getKeyStrokeForActionKey(key);
		}		
	}
	
	/**
	 * Returns a localized tab title for a category via Intl.intl. The General fallback is not
	 * reached with the current ShortcutType values, since each has its own case.
	 */
	private static String getLabelForShortcutType(ShortcutType type)
	{
		switch(type) {
		case SELECTION:
			return Intl.intl("Selection");
		case CONTEXT:
			return Intl.intl("Context");
		case TOOL:
			return Intl.intl("Tool");
		case FILE:
			return Intl.intl("File");
		case EDIT:
			return Intl.intl("Edit");
		case MODEL:
			return Intl.intl("Model");
		case VIEW:
			return Intl.intl("View");
		case SIMULATION:
			return Intl.intl("Simulation");
		case RESULTS:
			return Intl.intl("Results");
		case HELP:
			return Intl.intl("Help");
		default:
			return Intl.intl("General");	
		}
	}
	
	/**
	 * Returns keys in declaration order, as held in the category list.
	 */
	private static List<String> getActionKeysForShortcutType(ShortcutType type)
	{
		Collection<Shortcut> scs = getShortcutsForShortcutType(type);
		List<String> actionKeys = new ArrayList<String>();
		for(Shortcut sc: scs)
			actionKeys.add(sc.key);
		return actionKeys;
	}
	
	/**
	 * Returns read-only views over the static lists, so callers cannot reorder or change a
	 * category. The empty fallback only covers a category without a case.
	 */
	private static Collection<Shortcut> getShortcutsForShortcutType(ShortcutType type) {
		switch(type) {
		case SELECTION:
			return Collections.unmodifiableList(s_selectionSCs);
		case CONTEXT:
			return Collections.unmodifiableList(s_contextSCs);
		case TOOL:
			return Collections.unmodifiableList(s_toolSCs);
		case FILE:
			return Collections.unmodifiableList(s_fileSCs);
		case EDIT:
			return Collections.unmodifiableList(s_editSCs);
		case MODEL:
			return Collections.unmodifiableList(s_modelSCs);
		case VIEW:
			return Collections.unmodifiableList(s_viewSCs);
		case SIMULATION:
			return Collections.unmodifiableList(s_simSCs);
		case RESULTS:
			return Collections.unmodifiableList(s_resultsSCs);
		case HELP:
			return Collections.unmodifiableList(s_helpSCs);
		default:
			assert(false);
			return Collections.emptyList();
		}
	}
	
	/**
	 * Adapter for the custom key dialog. Lookups, defaults and display names are read from the
	 * singleton. Saving replaces the whole binding table through updateActionMap, so any id the
	 * dialog omits reverts to its default.
	 */
	public static class MerlinCustomUIHelper implements CustomKeyAcceleratorDlg.ICustomKeyUIHelper
	{
		@Override
		public KeyStroke getKeyStrokeForID(String id) {
			return MerlinActionMap.getInstance().getKeyStrokeForActionKey(id);
		}

		@Override
		public KeyStroke getDefaultKeyStrokeForID(String id) {
			return MerlinActionMap.getInstance().getDefaultKeyStrokeForActionKey(id);
		}
		
		@Override
		public String getActionNameForID(String id) {
			return MerlinActionMap.getInstance().getActionNameForActionKey(id);
		}

		@Override
		public void saveToActionMap(Map<String, KeyStroke> keystrokes) {
			MerlinActionMap.getInstance().updateActionMap(keystrokes);
		}

		/**
		 * Builds one tab per category in ShortcutType order, pairing the localized label with that
		 * category's action ids.
		 */
		@Override
		public Collection<Pair<String, Collection<String>>> getTabStrings() {
			
			Collection<Pair<String, Collection<String>>> tabList = new ArrayList<Pair<String, Collection<String>>>();
			
			for(ShortcutType type: ShortcutType.values())
			{
				String labelForType = getLabelForShortcutType(type);
				List<String> actionKeys;
				// Tool, selection and context tabs are ordered by displayed action name, and the
				// other tabs keep declaration order. Display names come from the singleton, so its
				// hooks and tool properties must already be set up.
				if(type.equals(ShortcutType.TOOL) || type.equals(ShortcutType.SELECTION) || type.equals(ShortcutType.CONTEXT))
					actionKeys = getSortedActionKeys(type);
				else
					actionKeys = getActionKeysForShortcutType(type);
				tabList.add(new Pair<String,Collection<String>>(labelForType, actionKeys));
			}
			
			return tabList;
		}

		/**
		 * Sorts a category's ids by their display names. For example, ids named Pan, Move and an
		 * empty string come out as the empty-named one, then Move, then Pan. The sort is stable,
		 * so ids with equal names keep the order the HashMap iteration gave them.
		 */
		private List<String> getSortedActionKeys(ShortcutType type) {
			// for selection, context and tools, sort by the operation name rather than the key
			Collection<Shortcut> scs = getShortcutsForShortcutType(type);
			Map<String,String> idToNameMap = new HashMap<String,String>();
			for(Shortcut sc: scs)
				idToNameMap.put(sc.key, getActionNameForID(sc.key));
			
			List<Map.Entry<String,String>> asList = new ArrayList<Map.Entry<String,String>>(idToNameMap.entrySet());
			// Orders entries by display name, and the keys are then read off in that order.
			asList.sort(Map.Entry.comparingByValue());
			
			List<String> sortedVals = new ArrayList<String>();
			for(Map.Entry<String,String> kvPair: asList)
				sortedVals.add(kvPair.getKey());
			return sortedVals;
		}
	}
		
}
