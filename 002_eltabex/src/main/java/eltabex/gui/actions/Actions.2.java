package eltabex.gui.actions;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import org.jscience.physics.units.Unit;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.detectors.CableFailDetector;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.output.ProfList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.SortByNameTask;
import eltabex.gui.output.IsofDialog;
import eltabex.gui.output.ProfListDlg;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.Application;
import melvotra.gui.guiAction;
import melvotra.util.CompositeTask;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IFilteredCollection;
import melvotra.util.Task;

/**
 * Gathers all actions in a single place.
 * <p>
 * Actions can be reused in different places (e.g. main menu and context menu)
 * and their states are updated from a single place.
 */
public class Actions
{
	/** Hashtable associating location-icon pairs */
	private static final Hashtable<String, ImageIcon> ICONS = 
		new Hashtable<String, ImageIcon>();	
	// context menu add actions
	public static final AddGroupAction CONTEXT_ADD_GROUP_ACTION = new AddGroupAction(true);
	
	// generic add actions - usually for toolbar
	public static final AddGroupAction GLOBAL_ADD_GROUP_ACTION = new AddGroupAction(false);

	public static final ChangeGroupAction CHANGE_GROUP = new ChangeGroupAction(); // Action for changing the group of an object


	// Action to rasterize a sketch
	public static final RasterizeObjectsAction RASTERIZE_OBJECTS_ACTION = new RasterizeObjectsAction();
	
	//Action to explode a composite object
	public static final ExplodeAction EXPLODE_ACTION = new ExplodeAction();
	
	//Action to group geometry
	public static final GroupGeomAction GROUP_GEOM_ACTION = new GroupGeomAction();
	
	//Action to add a HVAC Vent Node
	public static final AddHvacVentNode ADD_HVAC_VENT_NODES = new AddHvacVentNode();

	//Action to connect with a HVAC network
	public static final ConnectWithHvac CONNECT_WITH_HVAC = new ConnectWithHvac();

	public static final ExtrudeLinesAction EXTRUDE_LINES = new ExtrudeLinesAction();
	
	public static final ViewActions.AddViewAction CONTEXT_ADD_VIEW = new ViewActions.AddViewAction(true);
	

	public static final PasteAction PASTE_ACTION = new PasteAction(); // Action to paste clipboard objects in the model tree
	
	
	private static class BoundaryQuantityAction extends guiAction
	{
		private static final long serialVersionUID = -2048961257887920858L;
		
			public BoundaryQuantityAction()
			{
				super(Intl.intl("Boundary Quantities") + "...");
			}
			
			public void actionPerformed(ActionEvent evt)
			{
				showBoundaryConditionsDialog();
			}
		};
		
		private static class Plot3DAction extends guiAction
		{
			private static final long serialVersionUID = 2213082634444477130L;
			
			public Plot3DAction()
		{
			super(Intl.intl("Plot3D Data") + "...");
		}
		
		public void actionPerformed(ActionEvent evt)
		{
			showPlot3DDialog();
		}
	};
	
	private static class IsosurfaceAction extends guiAction
	{
		private static final long serialVersionUID = -4828198042434923247L;
		
		public IsosurfaceAction()
		{
			super(Intl.intl("Isosurfaces") + "...");
		}
		
		public void actionPerformed(ActionEvent e)
		{
			IsofDialog isof = new IsofDialog(Application.getApp().getMainFrame());
			isof.doModal();
		}
	};
	
	private static class Slice3DAction extends guiAction
	{
		private static final long serialVersionUID = -3237070857767239656L;

		public Slice3DAction()
		{
			super(Intl.intl("3D Slices") + "...");
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// An empty list opens the dialog with no objects preselected.
			edit3DSlices(Collections.EMPTY_LIST);
		}
	};
	
	private static class SliceAction extends guiAction
	{
		private static final long serialVersionUID = -8590951427978755498L;

		public SliceAction()
		{
			super(Intl.intl("2D Slices") + "...");
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// An empty list opens the dialog with no objects preselected.
			editSlices(Collections.EMPTY_LIST);
		}
	};
	
	private static class ProfListAction extends guiAction
	{
		private static final long serialVersionUID = -7698826729950460193L;

		public ProfListAction()
		{
			super(Intl.intl("Edit Solid &Profiles..."));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			EltaBex pySim = (EltaBex)Application.getApp();
			JFrame frm = pySim.getMainFrame();
			PyroMod pyMod = pySim.getMediator();
			ProfList profList = pyMod.getProfList();
			Unit uLen = pySim.getUnitSystem().getLengthUnit();
			
			ProfListDlg dlg = new ProfListDlg(frm, uLen);
			dlg.init(profList);
			// A result of 1 means the dialog was accepted; any other result discards the edits and
			// runs no task.
			if (dlg.doModal() == 1) // save changes
			{
				Task t = dlg.taskSaveTo(pyMod, profList);
				// Changes go through the task manager so the profile edit can be undone.
				pyMod.getTaskManager().exec(t, Intl.intl("Edit Solid Profiles"));
			}
		}
	};
	
	public static class MsrStatsAction extends guiAction
	{
		private static final long serialVersionUID = 2526136464453806397L;

		public MsrStatsAction()
		{
			super(Intl.intl("Statistics..."));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// An empty list opens the dialog with no objects preselected.
			editStats(Collections.EMPTY_LIST);
		}
	};
	
	private static class SortAction extends guiAction
	{
		private static final long serialVersionUID = -3609795906592900294L;
		
		private static final ImageIcon ICON = createIcon("eltabex/icons/sorttree.gif");
		
		public SortAction()
		{
			super(Intl.intl("Sort by Name"), ICON);		
			putValue(SHORT_DESCRIPTION, Intl.intl("Sort by Name"));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			
			Set<Composite> groups = mediator.getSelectionModel().getSelected(Composite.class);
			
			// All selected groups are sorted inside one composite task, so a single undo reverts
			// every sort; with no groups selected the task is empty.
			CompositeTask task = new CompositeTask(mediator);
			for (Composite group : groups)
				task.addTask(new SortByNameTask(group));
			mediator.getTaskManager().exec(task, Intl.intl("Sort by Name"));
		}
	};
	
	
    public static final NewDeviceAction NEW_NOZZLE_ACTION
		= new NewDeviceAction(Intl.intl("New Nozzle..."),
				Nozzle.class, 0);
	
	public static final NewDeviceAction NEW_SPRINKLER_DEVICE_ACTION
	= new NewDeviceAction(Intl.intl("New Sprinkler..."),
			Sprinkler.class, createIcon("eltabex/icons/sprk2.png"), 0);	
	
	public static final NewDeviceAction NEW_DRY_PIPE_ACTION
	= new NewDeviceAction(Intl.intl("New Dry Pipe..."),
			DryPipe.class, 0);

	@Deprecated
	public static final NewDeviceAction NEW_CABLE_MSR_ACTION
		= new NewDeviceAction(Intl.intl("New Cable Failure Detector..."),
				CableFailDetector.class, 0);
	
	public static final NewDeviceAction NEW_SIMCTRL_ACTION
		= new NewDeviceAction(Intl.intl("New Sim Control Device..."),
				ASimCtrlDevice.class, 0);
	
	public static final NewDeviceAction NEW_HVAC_DUCT_DEVICE_ACTION
	= new NewDeviceAction(Intl.intl("New HVAC Duct Device..."),
			HvacDevice.class, 0);
	
	/**
	 * Same device class as the duct action; the last argument, 1 here and 0 for the duct action,
	 * separates the two.
	 */
	public static final NewDeviceAction NEW_HVAC_NODE_DEVICE_ACTION
	= new NewDeviceAction(Intl.intl("New HVAC Node Device..."),
			HvacDevice.class, 1);
	
	public static final BoundaryQuantityAction BOUNDARYQUANTITY_ACTION = new BoundaryQuantityAction();
	public static final Plot3DAction PLOT3D_ACTION = new Plot3DAction();
	public static final IsosurfaceAction ISOSURFACE_ACTION = new IsosurfaceAction();
	
	
	public static final SliceAction SLICE_ACTION = new SliceAction();	
	public static final Slice3DAction SLICE3D_ACTION = new Slice3DAction();
	
	public static final ProfListAction PROF_ACTION = new ProfListAction();
	
	public static final MsrStatsAction MSR_STATS_ACTION = new MsrStatsAction();
	
	public static final Action SORT_ACTION = new SortAction();
	
	public static final Action IMPORT_ACTION = new ImportAction();

	// state updater observing the current mediator's events
	private static ActionStateUpdater d_actionStateUpdater;
	
	
	/**
	 * Performs actions' initialization based on the mediator's state (such as
	 * currently loaded Undo/Redo actions to the current project).
	 * @param mediator Current main mediator holding Undo/Redo information.
	 */
	public static void init(PyroMod mediator)
	{
		// We need a new state updater per project (access to new mediator)
		d_actionStateUpdater = new ActionStateUpdater(mediator);
		// The updater is registered on this mediator's events; each call to init adds a new
		// observer, so init should run once per project.
		mediator.getEvents().addObserver(d_actionStateUpdater);
		
		// If mediator's task manager is changed, reset undo/redo actions
		mediator.getTaskManager().addObserver(new Observer()
			{
				// Reads the mediator from the application at event time instead of capturing the
				// argument, so undo and redo follow whichever mediator is current.
				public void update(Observable o, Object arg)
					{ updateUndoRedoActions(((EltaBex)Application.getApp()).getMediator()); }
			});
	}

	/**
	 * @param app Current application.
	 */
	public static void applicationActivated(EltaBex app)
	{
	}
	
	/**
	 * Enables the paste action if the system clipboard holds a supported flavor.
	 */
	public static void updatePasteAction()
	{
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		boolean flavorAvailable = false;
		// Stops at the first supported flavor found; if none is available the action is disabled.
		for (DataFlavor flavor : getSupportedPasteFlavors())
			if (cb.isDataFlavorAvailable(flavor))
			{
				flavorAvailable = true;
				break;
			}
		PASTE_ACTION.setEnabled(flavorAvailable);
	}
	
	public static final ImageIcon createIcon(String loc)
	{
		if (loc == null)
			return null;
		if (!ICONS.containsKey(loc))
			ICONS.put(loc, new ImageIcon(
				Actions.class.getClassLoader().getResource(loc)));
		// Caches one icon per resource path, so repeated calls with the same path return the same
		// ImageIcon instance; a null path returns null and is never cached.
		return ICONS.get(loc);
	}
	
	// action state updater
	

	public static class ActionStateUpdater implements IEventObserver
	{
		public ActionStateUpdater(PyroMod mediator)
		{ updateActions(mediator); }
		
		@SuppressWarnings("unchecked")
		public void update(Events events)
		{
			// forced total update
			boolean updateAll = false;
			
			// mediator object
			PyroMod med = ((EltaBex)Application.getApp()).getMediator();
			
			// deal with primary events
			IEventRecord<PyroMod> pyroEvts = events.getEvents(PyroMod.class);
			updateAll = updateAll || pyroEvts.isModified();
			// Undo history is cleared when the base model changes, so earlier tasks cannot be
			// undone against a different model.
			if (pyroEvts.containsChange(PyroMod.EVT_MODEL_CHANGED))
				med.getTaskManager().clearHistory(); // clear history when base FDS file changed
			
			// check object-level events and normal IPyroObjects held by PyroMod
			IEventRecord<Object> objEvts = events.getEvents(
					Object.class, PyroMod.class, Grid.class);
			updateAll = updateAll || objEvts.hasAddedObjs()
				|| objEvts.hasRemovedObjs()
				|| objEvts.containsChange(PyroMod.EVT_SEL)
				|| objEvts.containsChange(PyroMod.EVT_FDS_EVAC_CHANGED);
			
			// check if another update needs to be done
			updateAll = updateAll || events.isAffected(Grid.class)
					|| events.isAffected(Reaction.class)
					|| events.isAffected(ExSpec.class)
					|| events.isAffected(SimParams.Misc.class)
					|| events.isAffected(IObstruction.class);
			
			// Runs after all the checks above so the forced flag reflects every event kind; when
			// it is false only the per-event actions further down are refreshed.
			updateActions(med, events, updateAll);

			// special case for 'enabled'
			if (!updateAll) // not needed if update all has been forced
			{
				// Enabled and force-write states are refreshed here only when no full update ran,
				// since a full update already refreshed them.
				if (objEvts.containsChange(PyroMod.EVT_ENABLED_CHANGED))
				{
					ENABLE_NODE_ACTION.updateState();
					DISABLE_NODE_ACTION.updateState();
				}
				if (objEvts.containsChange(PyroMod.EVT_FORCEWRITE_CHANGED))
				{
					ENABLE_FORCE_TO_WRITE_ACTION.updateState(med);
					DISABLE_FORCE_TO_WRITE_ACTION.updateState(med);
				}
			}
				
			// we need to update undo/redo actions lastly!
			updateUndoRedoActions(med);
		}
		
		/**
		 * Used at construction to set every action from the mediator's current state, with no
		 * events and a forced update.
		 */
		private void updateActions(PyroMod mediator)
			{ updateActions(mediator, null, true); }
		
		private void updateActions(PyroMod mediator, Events events, boolean force)
		{
			IFilteredCollection<? extends IPyroObject> groups;
			Collection<IPyroGeomSrc> geoms; // geoms from selected groups and geoms
			IFilteredCollection<? extends IPyroObject> surfs;
			IFilteredCollection<? extends IPyroObject> reacs;
			IFilteredCollection<? extends IPyroObject> specs;
			IFilteredCollection<IPyroObject> grids;
			IFilteredCollection<IPyroObject> pyros;
			boolean cutEnabled, copyEnabled, removeEnabled;

			// selection model
			EltaBexSelectionModel sm = mediator.getSelectionModel();
			
			// Selection-dependent actions are recomputed only on a forced update; the group, view
			// and section-box actions below run every time and get the events and flag themselves.
			if (force)
			{

				SELECT_HVAC_NETWORK.updateState(mediator);
				
				SELECT_BY_COLOR_ACTION.setEnabled(true);
				ENABLE_NODE_ACTION.updateState();
				DISABLE_NODE_ACTION.updateState();
				
				// get selected groups
				groups = sm.getSelected(Composite.class);
				
				// these require at least one group to be selected
				getSortAction().setEnabled(!groups.isEmpty());
				
				// get selected geometry and check
				geoms = sm.flatten(IPyroGeomSrc.class);
				
				// these require at least one geom to be selected

				getAddFloorFromGeomAction().setEnabled(!geoms.isEmpty());
				RASTERIZE_OBJECTS_ACTION.updateEnabled();
				WRITE_AS_GEOM.updateEnabled();
				WRITE_AS_OBST.updateEnabled();
				EXPLODE_ACTION.updateEnabled();
				GROUP_GEOM_ACTION.updateEnabled();
				SELECT_BY_COLOR_ACTION.updateEnabled();
				ADD_HVAC_VENT_NODES.updateEnabled();
				CONNECT_WITH_HVAC.updateEnabled(mediator);
				
				EXTRUDE_LINES.updateEnabled();
				
				// get selected surfaces - they are needed for some purposes

				surfs = sm.getSelected(Surface.class);
				// Enabled only when exactly one surface and nothing else is selected, and that
				// surface is not already the default.
				SET_DEFAULT_SURFACE_ACTION.setEnabled(surfs.isExclusive()
						&& surfs.size() == 1
						&& surfs.iterator().next() != mediator
								.getSimParams().getMisc().getSurfDefault());

				
				// get selected reactions - they are needed for some purposes
				reacs = sm.getSelected(Reaction.class);
				// Clear and set are mutually exclusive for a single selected reaction: clear needs
				// it active, set needs it inactive.
				CLEAR_REACTION_ACTION.setEnabled(reacs.isExclusive()
					&& reacs.size() == 1
					&& ((Reaction)reacs.iterator().next()).isActive());
				SET_REACTION_ACTION.setEnabled(reacs.isExclusive()
					&& reacs.size() == 1
					&& !((Reaction)reacs.iterator().next()).isActive());
				
				// get selected species for future need
				specs = sm.getSelected(ExSpec.class);
				// Same pattern as reactions: one exclusive species selection, and clear or set
				// depends on whether it is already the background species.
				CLEAR_BACKGROUND_ACTION.setEnabled(specs.isExclusive()
					&& specs.size() == 1
					&& ((ExSpec)specs.iterator().next()).isBackgroundSpec());
				SET_BACKGROUND_ACTION.setEnabled(specs.isExclusive()
					&& specs.size() == 1
					&& !((ExSpec)specs.iterator().next()).isBackgroundSpec());
				
				// can force fds objects be written?
				ENABLE_FORCE_TO_WRITE_ACTION.updateState(mediator);
				DISABLE_FORCE_TO_WRITE_ACTION.updateState(mediator);
				
				// do we have a single mesh/mesh group selected?
				grids = sm.getSelected(IPyroObject.class, Grid.class, GridList.class);
				// Mesh actions need a nonempty selection made only of meshes or mesh groups.
				getOpenGridsAction().setEnabled(!grids.isEmpty() && grids.isExclusive());
				getSubdivideMeshAction().setEnabled(!grids.isEmpty() && grids.isExclusive());
				getRefineMeshAction().setEnabled(!grids.isEmpty() && grids.isExclusive());
				getMergeMeshAction().setEnabled(ActionsMesh.MergeMeshAction.isMergeOptionAvailable(sm));
						
	
				// some geom actions
				getTranslateAction().setEnabled(!geoms.isEmpty());
				getMirrorAction().setEnabled(!geoms.isEmpty());
				getScaleAction().setEnabled(!geoms.isEmpty());
				getRotateAction().setEnabled(!geoms.isEmpty());
				// node - visibility
				HIDE_NODE_ACTION.setEnabled(!geoms.isEmpty());
				SHOW_NODE_ACTION.setEnabled(!geoms.isEmpty());
				HIDE_UNSELECTED_NODE_ACTION.setEnabled(!geoms.isEmpty());
				SHOW_ALL_NODES_ACTION.setEnabled(true);
				// node - edition
				pyros = sm.getSelected(IPyroObject.class);
				// Cut, copy and remove all need at least one selected object of any kind.
				cutEnabled = !pyros.isEmpty();
				copyEnabled = !pyros.isEmpty();
				removeEnabled = !pyros.isEmpty();
				CUT_ACTION.setEnabled(cutEnabled);
				COPY_ACTION.setEnabled(copyEnabled);
				COPY_FDS_ACTION.setEnabled(copyEnabled);
				
				REMOVE_SELECTED_NODE_ACTION.setEnabled(removeEnabled);
				EDIT_SELECTED_NODE_ACTION.updateEnabled(mediator);
				
				// Always enabled on a full update regardless of clipboard contents;
				// updatePasteAction narrows this by checking the clipboard.
				PASTE_ACTION.setEnabled(true);
	
				// undo/redo
				updateUndoRedoActions(mediator);
			}
			
			CONTEXT_ADD_GROUP_ACTION.updateEnabled(mediator, events, force);
			GLOBAL_ADD_GROUP_ACTION.updateEnabled(mediator, events, force);
			SELECT_REFERENCING_OBJECTS_ACTION.updateEnabled(mediator, events, force);
			CHANGE_GROUP.updateEnabled(mediator,events,force);
			
			CONTEXT_ADD_VIEW.updateEnabled(mediator, events, force);
			SET_ACTIVE_VIEW_ACTION.updateEnabled(mediator, events, force);
			CONTEXT_ADD_SECTION_BOX.updateEnabled(mediator, events, force);
			GLOBAL_ADD_SECTION_BOX.updateEnabled(mediator, events, force);
			CONTEXT_RESET_SECTION_BOX.updateEnabled(mediator, events, force);
			GLOBAL_RESET_SECTION_BOX.updateEnabled(mediator, events, force);
			CONTEXT_SAVE_VIEW_CAMERA.updateEnabled(mediator, events, force);
			GLOBAL_SAVE_VIEW_CAMERA.updateEnabled(mediator, events, force);
			CONTEXT_SHOW_VIEW_CAMERA.updateEnabled(mediator, events, force);
			GLOBAL_SHOW_VIEW_CAMERA.updateEnabled(mediator, events, force);
			CREATE_SECTION.updateEnabled(mediator, events, force);
			DUPLICATE_VIEW.updateEnabled(mediator, events, force);
		}
	};
	
	
	//Function to determine if a node or object is explodable
		private static boolean isExplodable( IGeomNode geom )
		{
			// A node with children can always be exploded; otherwise it depends on whether its own
			// geometry is a group.
			if ( geom.getChildren().isEmpty() == false )
			{
				return true;
			}

			return isExplodable( geom.getLocalGeom() );
		}

		private static boolean isExplodable( IGeom geom )
		{
			if ( geom instanceof GeomGroup )
			{
				return true;
			}

			return false;
		}

	/**
	 * Updates undo and redo actions so that they hold proper string descriptions.
	 * @param mediator Current mediator to obtain task manager where undo/redo
	 * list(s) are held.
	 */
	private static void updateUndoRedoActions(PyroMod mediator)
	{
		// Both actions read their text from the current task manager, so this must run after any
		// task history change.
		UNDO_ACTION.update(mediator.getTaskManager());
		REDO_ACTION.update(mediator.getTaskManager());
	}
	
	
	/**
	 * Generates context menu with given set of actions.
	 * @param actions Actions to be mapped to menu items. A <code>null</code>
	 * element indicates the menu should have a separator.
	 * @param defAction Optional single action that should be indicated as
	 * default (<code>null</code> indicates no default exists.)
	 */
	private static JPopupMenu generateContextMenu(List<Action> actions, Action defAction)
	{
		// A null entry in the list becomes a separator; the entry that is the same object as
		// defAction is drawn in bold.
		JPopupMenu ctxMenu = new JPopupMenu();
		for (Action action : actions)
			if (action != null)
			{
				JMenuItem item = ctxMenu.add(action);
				// Compared by identity, so only that exact action instance is marked as the
				// default.
				if (action == defAction)
					item.setFont(item.getFont().deriveFont(Font.BOLD));
			}
			else
				ctxMenu.addSeparator();
		return ctxMenu;
	}
}
