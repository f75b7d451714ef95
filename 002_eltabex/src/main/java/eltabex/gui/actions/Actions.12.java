package eltabex.gui.actions;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.Icon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.OpenMpDlg;
import eltabex.gui.PyroFindDlg;
import eltabex.gui.PyroGuiUtil;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.guiAction;
import melvotra.util.Task;

/**
 * Collection of Actions used in multiple frames; typically actions that
 * are on a menu in the main frame are also tied to a toolbar button in other
 * frames.
 * <p>
 * Accelerator keys and keyboard shortcuts should always be defined in the
 * Accelerators class for consistency.
 */
@SuppressWarnings("serial")
public class Actions {

	/**
	 * Supplies the FDS input file that a run action will write for the given model and target
	 * directory.
	 */
	public interface IRunFDSAction extends Runnable {
		File getFDSFile(File forDir, PyroMod mod);
	}
	
	private static class AddWallAction extends AddModelObjAction<Obstruction> {
		private static final long serialVersionUID = -4722144147954253932L;

		public AddWallAction() {
			super(Intl.intl("New Obstruction") + "...", Intl.intl("New Obstruction"),
				PyroGuiUtil.loadEltaBexIcon("newblock16_2.gif"),	mediator ->	{
					// The default obstruction is a unit cube from the origin to (1, 1, 1); the
					// user edits it in the dialog opened by the "..." action.
					IGeom defGeom = new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0);

					return new Obstruction(Intl.intl("Obstruction"),
						GeomNodeUtil.newNode(defGeom),
							new Surface[] {mediator.getDefaultSurface()});
				});
		}
	}
	
	private static class AddSlabAction extends AddModelObjAction<Obstruction> {
		private static final long serialVersionUID = 647205419302082191L;

		public AddSlabAction() {
			super(Intl.intl("New Slab") + "...", Intl.intl("New Slab"),
				PyroGuiUtil.loadEltaBexIcon("new_triangle.png"), mediator -> {
					// The default slab is a 1 x 1 square in the z = 0 plane, extruded 0.2
					// downward, so it spans z from -0.2 to 0.
					IGeom defGeom = new ExtrudedPoly(new Quad(
						new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0), new Point3d(0, 1, 0)),
							new Vector3d(0, 0, -0.2));

					return new Obstruction(Intl.intl("Slab"),
						GeomNodeUtil.newNode(defGeom),
							new Surface[] {mediator.getDefaultSurface()});
				});
		}
	}
	
	private static class AddVentAction extends AddModelObjAction<Vent> {
		private static final long serialVersionUID = 2560652193221572890L;

		public AddVentAction() {
			super(Intl.intl("New Vent") + "...",
				Intl.intl("New Vent"),
				PyroGuiUtil.loadEltaBexIcon("newvent16.gif"),
				mediator -> new Vent(mediator.getNames(Vent.class).generateName(),
					mediator.getDefaultSurface(),
					new AARectangle()));
		}
	}

	private static class AddHoleAction extends AddModelObjAction<Hole> {
		private static final long serialVersionUID = -4133691410946173213L;

		public AddHoleAction() {
			super(Intl.intl("New Hole") + "...",
				Intl.intl("New Hole"),
				PyroGuiUtil.loadEltaBexIcon("newhole16.gif"),
				mod -> {
					// Holes start as the same unit cube as a new obstruction, so a default hole
					// exactly covers a default obstruction.
					IGeom geom = new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0);
					return new Hole(Intl.intl("Hole"), GeomNodeUtil.newNode(geom));
				});
		}
	}
	
	private static class AAddPartCloudAction extends AddModelObjAction<PartCloud> {
		private static final long serialVersionUID = 1125160956409643531L;

		public AAddPartCloudAction(String title, Icon icon, Supplier<IGeom> geomSupplier) {
			// The menu title gets "..." because the action opens an editing dialog, while the
			// plain title serves as the short description.
			super(title + "...", title, icon, mod -> {
				IGeom defGeom = geomSupplier.get();
				// The geometry supplier runs on every invocation, so each new cloud gets its own
				// geometry instance.
				return new PartCloud(Intl.intl("Particle Cloud"), getDefaultParticle(mod), defGeom);
			});
		}
		
		/**
		 * Returns null when the particle list is empty, so the new cloud is created with no
		 * particle; callers must tolerate that.
		 */
		private static Particle getDefaultParticle(PyroMod mod) {
			ParticleList parts = mod.getPartList();

			// prefer water, otherwise fall back to the first available particle
			Particle defPart = parts.get(ParticleList.WATER);

			// flatten() is called twice; with at least one particle the first element in iteration
			// order becomes the default.
			if (defPart == null && !parts.flatten().isEmpty())
				defPart = parts.flatten().iterator().next();

			return defPart;
		}
	}

	private static class SetObstOptionAction extends guiAction {
		public SetObstOptionAction(String name, int options, boolean state) {
			// The task runs through the model's task manager under the action's name, which
			// presumably makes the change undoable as a single named step.
			super(name, e -> {
				PyroMod mod = EltaBex.getApp().getMediator();
				// The selection is copied into a new list so the task keeps the obstructions
				// selected at click time, even if the selection changes before or during
				// execution.
				Collection<IObstruction> selObsts = new ArrayList<>(mod.getSelectionModel().flatten(IObstruction.class));
				SetObstOptionsTask task = new SetObstOptionsTask(selObsts, options, state);
				mod.getTaskManager().exec(task, name);
			});

			// Enabled only while at least one selected obstruction differs from the target state,
			// so the action is disabled for an empty selection or when every obstruction already
			// matches.
			setEnabledUpdator(() -> {
				PyroMod mod = EltaBex.getApp().getMediator();
				Collection<? extends IObstruction> obsts = mod.getSelectionModel().flatten(IObstruction.class);
				// A single obstruction not yet in the target state is enough to enable the action;
				// the task then applies the state to the whole copied selection.
				return obsts.stream().anyMatch(o -> o.getOptions(options) != state);
			});
		}

		private static final long serialVersionUID = 1L;
	};

	private static class FindObjectsAction extends guiAction {
		public FindObjectsAction() {
			// Passing a null icon name, presumably giving an action with no icon.
			super(Intl.intl("Find Objects"), PyroGuiUtil.loadEltaBexIcon(null));
			putValue(Action.SHORT_DESCRIPTION, Intl.intl("Find objects matching a search string"));
			// The shortcut comes from Accelerators, as the class comment requires for all key
			// bindings.
			putValue(Action.ACCELERATOR_KEY, Accelerators.FIND);
		}

		public void actionPerformed(ActionEvent evt) {
			EltaBex app = EltaBex.getApp();
			PyroFindDlg find = new PyroFindDlg(app.getActiveFrame(), app.getMediator());
			// Opened modeless, so the user can keep working in the main frame while the find
			// dialog stays open.
			find.doModeless();
		}

		private static final long serialVersionUID = -6112121873537434014L;
	};

	private static class EditOpenMpAction extends guiAction {
		public EditOpenMpAction() {
			super(Intl.intl("OpenMP Environment..."));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The model and its simulation parameters are read once, so the dialog and the save
			// task both refer to the same OpenMP settings.
			final PyroMod pyMod = EltaBex.getApp().getMediator();
			SimParams sp = pyMod.getSimParams();
			OpenMpDlg dlg = new OpenMpDlg(EltaBex.getApp().getMainFrame());
			dlg.initFrom(sp.getOpenMp());
			// A result of 1 means the dialog was accepted; any other result leaves the OpenMP
			// settings untouched.
			if (dlg.doModal() == 1) {
				// The save task is built against the same OpenMP object the dialog was initialised
				// from, so it edits the simulation's current settings.
				Task tsk = dlg.getSaveTask(sp.getOpenMp());
				pyMod.getTaskManager().exec(tsk, Intl.intl("Edit OpenMP Environment"));
			}
		}

		private static final long serialVersionUID = 1903040629493204595L;
	};

	/**
	 * Lets a paste operation ask the caller how to resolve conflicts; throwing
	 * CancellationException from a method aborts the paste.
	 */
	public interface IPasteCallback {
		/**
		 * Called when a pasted object collides with one already in the model; the returned value
		 * decides whether the existing object is replaced.
		 */
		PasteOverwrite getReplaceModelObject(IPyroObject existingObj, IPyroObject srcObj) throws CancellationException;
		Object getPasteLocation(PyroMod dstMod, Object curLocation);
		/**
		 * Chooses which reactions stay active after pasting, given the incoming reactions, their
		 * paste commands and the currently active list.
		 */
		List<Reaction> getActiveReactions(Collection<Reaction> reacts, Map<Reaction, PasteCommand> cmds, List<Reaction> cur)
			throws CancellationException;
	}
	
    /**
     * These shared singletons are used by both the menus and the toolbars; enabled state and
     * properties set on one instance show up everywhere it is installed.
     */
    public static final ProtectAction PROTECT_ACTION = new ProtectAction();
    public static final Action TRANSLATE_ACTION = new TranslateAction();
    public static final Action MIRROR_ACTION = new MirrorAction();
    public static final Action SCALE_ACTION = new ScaleAction();
    public static final Action ROTATE_ACTION = new RotateAction();

    public static final AddWallAction ADD_WALL_ACTION = new AddWallAction();
    public static final AddVentAction ADD_VENT_ACTION = new AddVentAction();
    public static final AddSlabAction ADD_SLAB_ACTION = new AddSlabAction();
    public static final AddHoleAction ADD_HOLE_ACTION = new AddHoleAction();
    public static final AddPartCloudAction ADD_PART_CLOUD_ACTION = new AddPartCloudAction();
    
    public static final RasterizeObjectsAction RASTERIZE_OBJECTS_ACTION = new RasterizeObjectsAction();

    public static final UndoAction UNDO_ACTION = new UndoAction();
    public static final RedoAction REDO_ACTION = new RedoAction();

	public static final CopyAction COPY_ACTION = new CopyAction();

    public static final GridAction GRID_ACTION = new GridAction();

    // mesh actions
    public static final guiAction SPLIT_MESH_ACTION = new ActionsMesh.SplitMeshAction();
    public static final guiAction REFINE_MESH_ACTION = new ActionsMesh.RefineMeshAction();
    public static final guiAction MERGE_MESH_ACTION = new ActionsMesh.MergeMeshAction();
    public static final Action IMPORT_ACTION = new ImportAction();

	/**
	 * The DXF import entry point shares the single general import action.
	 */
	public static Action getImportDXFAction() {
		return IMPORT_ACTION;
	}
	
    public static Action getProtectAction() {
        return PROTECT_ACTION;
    }

    public static Action getTranslateAction() {
        return TRANSLATE_ACTION;
    }

    public static Action getMirrorAction() {
        return MIRROR_ACTION;
    }

    public static Action getScaleAction() {
        return SCALE_ACTION;
    }

    public static Action getRotateAction() {
        return ROTATE_ACTION;
    }

    public static Action getGridAction() {
        return GRID_ACTION;
    }

    /**
     * The subdivide entry point returns the split-mesh action.
     */
    public static Action getSubdivideMeshAction() {
        return SPLIT_MESH_ACTION;
    }

    public static Action getRefineMeshAction() {
        return REFINE_MESH_ACTION;
    }

    public static Action getMergeMeshAction() {
        return MERGE_MESH_ACTION;
    }

    public static AddWallAction getAddWallAction() {
        return ADD_WALL_ACTION;
    }

    public static AddVentAction getAddVentAction() {
        return ADD_VENT_ACTION;
    }

    public static AddSlabAction getAddSlabAction() {
        return ADD_SLAB_ACTION;
    }

    public static AAddPartCloudAction getAddPartCloudAction() {
        return ADD_PART_CLOUD_ACTION;
    }

    public static AddHoleAction getAddHoleAction() {
        return ADD_HOLE_ACTION;
    }

    public static RasterizeObjectsAction getRasterizeAction() {
        return RASTERIZE_OBJECTS_ACTION;
    }

    public static Action getUndoAction() {
        return UNDO_ACTION;
    }

    public static Action getRedoAction() {
        return REDO_ACTION;
    }

    public static guiAction getCopyAction() {
        return COPY_ACTION;
    }

    public static Action getCopyFDSAction() {
        return COPY_FDS_ACTION;
    }

    public static guiAction getCutAction() {
        return CUT_ACTION;
    }

    public static RemoveSelectedNodeAction getDeleteAction() {
        return REMOVE_SELECTED_NODE_ACTION;
    }

    public static EditSelectedNodeAction getEditNodeAction() {
        return EDIT_SELECTED_NODE_ACTION;
    }

    public static Action getEnableNodeAction() {
        return ENABLE_NODE_ACTION;
    }

    public static Action getDisableNodeAction() {
        return DISABLE_NODE_ACTION;
    }

    public static Action getHideNodeAction() {
        return HIDE_NODE_ACTION;
    }

    public static Action getHideUnselectedNodeAction() {
        return HIDE_UNSELECTED_NODE_ACTION;
    }

    public static guiAction getPasteAction() {
        return PASTE_ACTION;
    }

    public static Action getShowAllNodesAction() {
        return SHOW_ALL_NODES_ACTION;
    }

    public static Action getShowNodeAction() {
        return SHOW_NODE_ACTION;
    }

    public static AddFloorFromGeomAction getAddFloorFromGeomAction() {
        return ADD_FLOOR_FROM_GEOM_ACTION;
    }

    public static OpenGridsAction getOpenGridsAction() {
        return OPEN_GRIDS_ACTION;
    }

    public static MaterialManagerAction getMaterialManagerAction() {
        return MATERIAL_MANAGER_ACTION;
    }

    public static SurfaceManagerAction getSurfaceManagerAction() {
        return SURFACE_MANAGER_ACTION;
    }

    public static ReactionManagerAction getReactionManagerAction() {
        return REACTION_MANAGER_ACTION;
    }

    public static SprayModelManagerAction getSprayModelManagerAction() {
        return SPRAY_MODEL_MANAGER_ACTION;
    }

    public static SprinklerLinkModelManagerAction getSprinklerLinkModelManagerAction() {
        return SPRINKLER_LINK_MODEL_MANAGER_ACTION;
    }
    
    public static HeatLinkModelManagerAction getHeatLinkModelManagerAction() {
        return HEAT_LINK_MODEL_MANAGER_ACTION;
    }
    
    public static SelectByColorAction getSelectByColorAction() {
        return SELECT_BY_COLOR_ACTION;
    }
    
    public static SelectByBIMTypeAction getSelectByBimAction() {
        return SELECT_BY_BIM_TYPE_ACTION;
    }
    
    public static Action getRunFDSAction() {
        return RUN_FDS_ACTION;
    }

    public static Action getResumeFDSAction() {
        return RESUME_FDS_ACTION;
    }

    public static Action getRunFDSmpiAction() {
        return RUN_FDS_MPI_ACTION;
    }

    public static Action getResumeFDSmpiAction() {
        return RESUME_FDS_MPI_ACTION;
    }

    public static Action getRunFDSClusterAction() {
        return RUN_FDS_CLUSTER_ACTION;
    }
    
    public static Action getRunFDSCloudAction() {
        return RUN_FDS_CLOUD_ACTION;
    }

    public static Action getResumeFDSClusterAction() {
        return RESUME_FDS_CLUSTER_ACTION;
    }

    public static Action getResultsPreviewAction() {
        return RESULTS_PREVIEW_ACTION;
    }

    public static Action getEditSimulationPropertiesAction() {
        return EDIT_SIMULATION_PROPERTIES_ACTION;
    }

    public static BoundaryQuantityAction getBoundaryConditionAction() {
        return BOUNDARYQUANTITY_ACTION;
    }
    
    public static IsosurfaceAction getIsosurfaceAction() {
        return ISOSURFACE_ACTION;
    }

    public static Plot3DAction getPlot3DAction() {
        return PLOT3D_ACTION;
    }

    public static SliceAction getSliceAction() {
        return SLICE_ACTION;
    }

    public static Slice3DAction getSlice3DAction() {
        return SLICE3D_ACTION;
    }

    public static ProfListAction getProfListAction() {
        return PROF_ACTION;
    }

    public static ParticleAction getParticleAction() {
        return PARTICLE_ACTION;
    }

    public static SmodLinkModelsAction getSmokeDetectorModelsAction() {
        return SMOD_MODELS_ACTION;
    }

    public static Action getSortAction() {
        return SORT_ACTION;
    }

    public static Action getTCPlotsAction() {
        return TC_PLOTS_ACTION;
    }

    public static Action getExSpecListAction() {
        return EXSPEC_LIST_ACTION;
    }

    public static Action getHvacListAction() {
        return EDIT_HVAC;
    }

    public static Action getCrashAction() {
        return CRASH_ELTABEX;
    }

    public static Action getEditOpenMpAction() {
        return EDIT_OPENMP_ACTION;
    }
 
	public static Action getFindAction() {
		return FIND_ACTION;
	}

	public static Action getNewViewAction() {
		return GLOBAL_ADD_VIEW;
	}

	public static Action getNewSectionBoxAction() {
		return GLOBAL_ADD_SECTION_BOX;
	}

	public static Action getResetSectionBoxAction() {
		return GLOBAL_RESET_SECTION_BOX;
	}

	public static Action getSaveViewpointAction() {
		return GLOBAL_SAVE_VIEW_CAMERA;
	}

	public static Action getResetViewpointAction() {
		return GLOBAL_SHOW_VIEW_CAMERA;
	}
}
