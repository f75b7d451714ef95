package eltabex.gui.actions;
import java.awt.datatransfer.DataFlavor;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.devices.GasPointDevcEditor;
import eltabex.gui.devices.IDevcEditor;
import eltabex.gui.geom.MirrorDialog;
import eltabex.gui.geom.RotateDialog;
import eltabex.gui.geom.ScaleDialog;
import eltabex.gui.geom.TranslateDialog;
import eltabex.io.PyroDataContainer;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.guiAction;

/**
 * Suppresses raw-type warnings because most NewDeviceAction fields below are declared without a
 * type argument, while their initializers use the diamond.
 */
@SuppressWarnings("rawtypes")
public class Actions {
    private static final Logger LOGGER = Logger.getLogger(Actions.class.getName());

    /**
     * The four transform actions differ only in label, tooltip and the dialog factory. Each
     * factory gets the model and the objects to transform.
     */
    private static class TranslateAction extends TransformAction {
        private static final long serialVersionUID = 7738165452601928234L;

        public TranslateAction() {
            super(Intl.intl("Copy/Move") + "...", Intl.intl("Copy or move an obstruction"),
                    (pyMod, objs) -> new TranslateDialog(pyMod, objs));
        }
    }
    private static class MirrorAction extends TransformAction {
        private static final long serialVersionUID = -462716911275992089L;

        public MirrorAction() {
            super(Intl.intl("Mirror") + "...", Intl.intl("Mirror"), (pyMod, objs) -> new MirrorDialog(pyMod, objs));
        }
    }
    private static class ScaleAction extends TransformAction {
        private static final long serialVersionUID = -3336637975398614805L;

        public ScaleAction() {
            super(Intl.intl("Scale") + "...", Intl.intl("Scale"), (pyMod, objs) -> new ScaleDialog(pyMod, objs));
        }


    }
    private static class RotateAction extends TransformAction {
        private static final long serialVersionUID = -5606456857221272593L;

        public RotateAction() {
            super(Intl.intl("Rotate") + "...", Intl.intl("Rotate"), (pyMod, objs) -> new RotateDialog(pyMod, objs));
        }
    }
    private static class AddWallAction extends AddModelObjAction<Obstruction> {
        private static final long serialVersionUID = -4722144147954253932L;

        public AddWallAction() {
            super(Intl.intl("New Obstruction") + "...", Intl.intl("New Obstruction"),
                    PyroGuiUtil.loadEltaBexIcon("newblock16_2.gif"),
                    (mediator) -> {
                        // Default obstruction is the unit box from (0,0,0) to (1,1,1), faced with
                        // the model's current default surface.
                        AABoxGeom defGeom = new AABoxGeom(new Point3d(0., 0., 0.), new Point3d(1., 1., 1.),
                                0);
                        return new Obstruction(Intl.intl("Obstruction"), GeomNodeUtil.newNode(defGeom),
                                new Surface[] { mediator.getDefaultSurface() });
                    });
        }
    }
    private static class AddSlabAction extends AddModelObjAction<Obstruction> {
        private static final long serialVersionUID = 647205419302082191L;

        public AddSlabAction() {
            super(Intl.intl("New Slab") + "...", Intl.intl("New Slab"), PyroGuiUtil.loadEltaBexIcon("new_triangle.png"),
                    (mediator) -> {
                        // A unit square in the z=0 plane extruded by -0.2 along z, so the slab
                        // fills z from -0.2 up to 0 with its top face at z=0.
                        IGeom defGeom = new ExtrudedPoly(
                                new Quad(new Point3d(0., 0., 0.), new Point3d(1., 0., 0.), new Point3d(1., 1., 0.),
                                        new Point3d(0., 1., 0.)),
                                new Vector3d(0., 0., -0.2));
                        return new Obstruction(Intl.intl("Slab"), GeomNodeUtil.newNode(defGeom),
                                new Surface[] { mediator.getDefaultSurface() });
                    });
        }
    }
    private static class AddVentAction extends AddModelObjAction<Vent> {
        private static final long serialVersionUID = 2560652193221572890L;

        public AddVentAction() {
            // Unlike obstructions, slabs and holes, which get one fixed localized name, each vent
            // takes a generated name from the model's Vent name registry.
            super(Intl.intl("New Vent") + "...", Intl.intl("New Vent"), PyroGuiUtil.loadEltaBexIcon("newvent16.gif"),
                    (mediator) -> new Vent(mediator.getNames(Vent.class).generateName(),
                            mediator.getDefaultSurface(), new AARectangle()));
        }
    }
    private static class AddHoleAction extends AddModelObjAction<Hole> {
        private static final long serialVersionUID = -4133691410946173213L;

        public AddHoleAction() {
            super(Intl.intl("New Hole") + "...", Intl.intl("New Hole"), PyroGuiUtil.loadEltaBexIcon("newhole16.gif"),
                    (mod) -> {
                        // Same unit box as a new obstruction, but a hole is built with no surface.
                        AABoxGeom geom = new AABoxGeom(new Point3d(0., 0., 0.), new Point3d(1., 1., 1.),
                                0);
                        return new Hole(Intl.intl("Hole"), GeomNodeUtil.newNode(geom));
                    });
        }
    }

    private static class AddPartCloudAction extends AAddPartCloudAction {
        private static final long serialVersionUID = 6485134319840189877L;

        public AddPartCloudAction() {
            // The cloud region starts as the unit box at the origin. The supplier builds a new box
            // on each call, so clouds never share geometry.
            super(Intl.intl("New Particle Cloud"), PyroGuiUtil.loadEltaBexIcon("newpartCloud16.gif"),
                    () -> new AABoxGeom(new Point3d(0., 0., 0.), new Point3d(1., 1., 1.), 0));
        }
    }

    private static class AddPartLocationAction extends AAddPartCloudAction {
        private static final long serialVersionUID = -3300751757155564813L;

        public AddPartLocationAction() {
            // A particle location is a single point at the origin rather than a box. Its icon
            // comes from createNewObjIcon, unlike the other add actions.
            super(Intl.intl("New Particle Location"), PyroGuiUtil.createNewObjIcon("single_part16.gif"),
                    () -> new Point(new Point3d(0., 0., 0.)));
        }
    }

    /**
     * Fires a RuntimeException with no message every time it runs; it is exposed as CRASH_ELTABEX.
     */
    private static class CrashAction extends guiAction {
        private static final long serialVersionUID = 1519871291030549471L;

        public CrashAction() {
            super("x_x", (e) -> {
                // generate a terrible exception
                throw new RuntimeException();

            });
        }

    }


    /**
     * File-kind codes; FDSFILE_HRR, FDSFILE_DEVC and FDSFILE_CTRL are passed to the time-history
     * plot actions below. Each value must stay distinct from the others.
     */
    public static final int FDSFILE_INPUT = 0;

    public static final int FDSFILE_OUTPUT = 1;

    public static final int FDSFILE_SMOKEVIEW = 2;

    public final static int FDSFILE_HRR = 3;

    public final static int FDSFILE_DEVC = 4;

    public final static int FDSFILE_CTRL = 5;


    /**
     * Hashtable, so lookups and inserts are synchronized and null keys or values throw
     * NullPointerException.
     */
    private static final Hashtable<String, ImageIcon> ICONS = new Hashtable<String, ImageIcon>();

    /**
     * Public, static and not final, so any caller can replace this flavor, and transfer handlers
     * that read it later see the new value.
     */
    public static DataFlavor PYRO_DATA_FLAVOR = new DataFlavor(PyroDataContainer.class, "Mixed EltaBex Data");

    /**
     * FDS records are exchanged as the plain string flavor, so any text on the clipboard matches
     * this flavor, not only FDS records.
     */
    public static DataFlavor FDS_DATA_FLAVOR = DataFlavor.stringFlavor;

    /**
     * Every field from here down is built in textual order when Actions is first loaded. If any
     * constructor throws, for instance while loading an icon, class initialization fails and every
     * later use of Actions raises NoClassDefFoundError.
     */
    public static final ProtectAction PROTECT_ACTION = new ProtectAction();

    /** ADD GROUPS */
    public static final AddGroupAction CONTEXT_ADD_GROUP_ACTION = new AddGroupAction(true); // flag specifies whether it's a context-dependent action
    public static final AddGroupAction GLOBAL_ADD_GROUP_ACTION = new AddGroupAction(false);

    /** Moves an obstruction to a different group. */
    public final static ChangeGroupAction CHANGE_GROUP = new ChangeGroupAction();


    /** Copy or move an obstruction */
    public final static Action TRANSLATE_ACTION = new TranslateAction();

    public final static Action MIRROR_ACTION = new MirrorAction();

    public final static Action SCALE_ACTION = new ScaleAction();

    public final static Action ROTATE_ACTION = new RotateAction();

    public static final AddWallAction ADD_WALL_ACTION = new AddWallAction();

    public static final AddVentAction ADD_VENT_ACTION = new AddVentAction();

    public static final Actions.AddSlabAction ADD_SLAB_ACTION = new Actions.AddSlabAction();

    public static final AddHoleAction ADD_HOLE_ACTION = new AddHoleAction();

    public static final AddPartCloudAction ADD_PART_CLOUD_ACTION = new AddPartCloudAction();

    public static final AddPartLocationAction ADD_PART_LOC_ACTION = new AddPartLocationAction();

    public static final AddInitRegionAction ADD_INIT_REGION_ACTION = new AddInitRegionAction();

    public static final AddHvacDuctAction ADD_HVAC_DUCT_ACTION = new AddHvacDuctAction();

    public static final AddHvacNodeAction ADD_HVAC_NODE_ACTION = new AddHvacNodeAction();

    public static final RasterizeObjectsAction RASTERIZE_OBJECTS_ACTION = new RasterizeObjectsAction();

    /** Breaks up complicated objects into simpler objects. */
    public final static ExplodeAction EXPLODE_ACTION = new ExplodeAction();

    /** Group the geometry of obstructions */
    public final static GroupGeomAction GROUP_GEOM_ACTION = new GroupGeomAction();

    public final static AddHvacVentNode ADD_HVAC_VENT_NODES = new Actions.AddHvacVentNode();

    public final static ConnectWithHvac CONNECT_WITH_HVAC = new Actions.ConnectWithHvac();

    public final static ExtrudeLinesAction EXTRUDE_LINES = new ExtrudeLinesAction();



    public static final Actions.FindObjectsAction FIND_ACTION = new Actions.FindObjectsAction();

    /**
     * View actions come in context/global pairs; the boolean marks the context-dependent one, the
     * same flag AddGroupAction takes.
     */
    public static final ViewActions.AddViewAction CONTEXT_ADD_VIEW = new ViewActions.AddViewAction(true);

    public static final ViewActions.AddViewAction GLOBAL_ADD_VIEW = new ViewActions.AddViewAction(false);

    public static final ViewActions.SetActiveViewAction SET_ACTIVE_VIEW_ACTION = new ViewActions.SetActiveViewAction();

    public static final ViewActions.AddSectionBox CONTEXT_ADD_SECTION_BOX = new ViewActions.AddSectionBox(true);

    public static final ViewActions.AddSectionBox GLOBAL_ADD_SECTION_BOX = new ViewActions.AddSectionBox(false);

    public static final ViewActions.ResetSectionBox CONTEXT_RESET_SECTION_BOX = new ViewActions.ResetSectionBox(true);

    public static final ViewActions.ResetSectionBox GLOBAL_RESET_SECTION_BOX = new ViewActions.ResetSectionBox(false);

    public static final ViewActions.SaveViewpoint CONTEXT_SAVE_VIEW_CAMERA = new ViewActions.SaveViewpoint(true);

    public static final ViewActions.SaveViewpoint GLOBAL_SAVE_VIEW_CAMERA = new ViewActions.SaveViewpoint(false);

    public static final ViewActions.ShowViewpoint CONTEXT_SHOW_VIEW_CAMERA = new ViewActions.ShowViewpoint(true);

    public static final ViewActions.ShowViewpoint GLOBAL_SHOW_VIEW_CAMERA = new ViewActions.ShowViewpoint(false);

    public static final ViewActions.CreationSection CREATE_SECTION = new ViewActions.CreationSection();

    public static final ViewActions.DuplicateView DUPLICATE_VIEW = new ViewActions.DuplicateView();

    /**
     * WRITE_AS_GEOM and WRITE_AS_OBST set the same option, 128, and differ only in the boolean.
     * Keep both numbers equal, or the pair will stop toggling one setting.
     */
    public final static SetObstOptionAction WRITE_AS_GEOM = new SetObstOptionAction("Write as GEOM",
            128,
            true);

    public final static SetObstOptionAction WRITE_AS_OBST = new SetObstOptionAction("Write as OBST",
            128,
            false);


    public final static UndoAction UNDO_ACTION = new UndoAction();

    public final static RedoAction REDO_ACTION = new RedoAction();

    public static final Actions.CopyAction COPY_ACTION = new Actions.CopyAction();

    public final static CopyFDSRecordsAction COPY_FDS_ACTION = new CopyFDSRecordsAction();

    public final static GridAction GRID_ACTION = new GridAction();

    public final static ZonesAction ZONES_ACTION = new ZonesAction();

    public final static ControlsAction CONTROLS_ACTION = new ControlsAction();

    public final static CutAction CUT_ACTION = new CutAction();

    public static final EditSelectedNodeAction EDIT_SELECTED_NODE_ACTION = new EditSelectedNodeAction();

    /**
     * Enable and disable share one class and differ only in the label and the flag passed.
     */
    public static final ChangeEnabledNodeAction ENABLE_NODE_ACTION = new ChangeEnabledNodeAction(Intl.intl("Enable Object(s)"),
            true);

    public static final ChangeEnabledNodeAction DISABLE_NODE_ACTION = new ChangeEnabledNodeAction(Intl.intl("Disable Object(s)"),
            false);

    public static final HideNodeAction HIDE_NODE_ACTION = new HideNodeAction();

    public final static Actions.HideUnselectedNodeAction HIDE_UNSELECTED_NODE_ACTION = new Actions.HideUnselectedNodeAction();

    public static final PasteAction PASTE_ACTION = new PasteAction();

    public static final RemoveSelectedNodeAction REMOVE_SELECTED_NODE_ACTION = new RemoveSelectedNodeAction();

    public static final ShowAllNodesAction SHOW_ALL_NODES_ACTION = new ShowAllNodesAction();

    public static final ShowNodeAction SHOW_NODE_ACTION = new ShowNodeAction();


    public final static AddFloorFromGeomAction ADD_FLOOR_FROM_GEOM_ACTION = new AddFloorFromGeomAction();

    public final static OpenGridsAction OPEN_GRIDS_ACTION = new OpenGridsAction();

    public final static Actions.MaterialManagerAction MATERIAL_MANAGER_ACTION = new Actions.MaterialManagerAction();

    public final static Actions.SurfaceManagerAction SURFACE_MANAGER_ACTION = new Actions.SurfaceManagerAction();

    public final static Actions.AppearanceManagerAction APPEARANCE_MANAGER_ACTION = new Actions.AppearanceManagerAction();

    public final static Actions.ReactionManagerAction REACTION_MANAGER_ACTION = new Actions.ReactionManagerAction();

    public final static Actions.SprayModelManagerAction SPRAY_MODEL_MANAGER_ACTION = new Actions.SprayModelManagerAction();

    public final static Actions.SprinklerLinkModelManagerAction SPRINKLER_LINK_MODEL_MANAGER_ACTION = new Actions.SprinklerLinkModelManagerAction();

    public final static Actions.HeatLinkModelManagerAction HEAT_LINK_MODEL_MANAGER_ACTION = new Actions.HeatLinkModelManagerAction();

    public static final Actions.SelectRefObjectsAction SELECT_REFERENCING_OBJECTS_ACTION = new Actions.SelectRefObjectsAction();

    public static final Actions.SelectByColorAction SELECT_BY_COLOR_ACTION = new Actions.SelectByColorAction();

    public static final Actions.SelectByBIMTypeAction SELECT_BY_BIM_TYPE_ACTION = new Actions.SelectByBIMTypeAction();


    public final static EditSimulationPropertiesAction EDIT_SIMULATION_PROPERTIES_ACTION = new EditSimulationPropertiesAction();

    public final static ParticleAction PARTICLE_ACTION = new ParticleAction();

    public final static SmodLinkModelsAction SMOD_MODELS_ACTION = new SmodLinkModelsAction();

    public final static ExSpecListAction EXSPEC_LIST_ACTION = new ExSpecListAction();

    public final static RunFDSAction RUN_FDS_ACTION = new RunFDSAction();

    public final static ResumeFDSAction RESUME_FDS_ACTION = new ResumeFDSAction();

    public final static RunFDSmpiAction RUN_FDS_MPI_ACTION = new RunFDSmpiAction();

    public final static ResumeFDSmpiAction RESUME_FDS_MPI_ACTION = new ResumeFDSmpiAction();

    public final static RunFDSClusterAction RUN_FDS_CLUSTER_ACTION = new RunFDSClusterAction();

    public final static ResumeFDSClusterAction RESUME_FDS_CLUSTER_ACTION = new ResumeFDSClusterAction();

    public final static RunFDSCloudAction RUN_FDS_CLOUD_ACTION = new RunFDSCloudAction();

    /**
     * This action has no icon and accepts only .smv files. Its arguments are a label, an icon, a
     * handler and then extension/description pairs.
     */
    public final static RunResultsAction RUN_SMOKEVIEW_ACTION = new RunResultsAction(Intl.intl("Run Smokeview..."),
            null,
            (f) -> FDSRunMonitor.showResults(FDSRunMonitor.ResultsApp.SMOKEVIEW, null, f),
            "smv",
            Intl.intl("Smokeview Files"));

    /**
     * Same handler shape as the Smokeview action, but it opens the Results viewer and also accepts
     * .smvv files. Each extension is followed by its description.
     */
    public final static RunResultsAction RUN_RESULTS_ACTION = new RunResultsAction(Intl.intl("Run Results..."),
            PyroGuiUtil.loadEltaBexIcon("burn16.png"),
            (f) -> FDSRunMonitor.showResults(FDSRunMonitor.ResultsApp.RESULTS, null, f),
            "smv",
            Intl.intl("Smokeview Files"),
            "smvv",
            Intl.intl("EltaBex Results Visualization"));

    public final static Actions.Results3dAction VIEW_RESULTS_ACTION = new Actions.Results3dAction();

    /**
     * The three plot actions differ only by label, icon and the FDSFILE_* code that selects which
     * output series they plot.
     */
    public final static Actions.TimeHistoryResultsAction VIEW_HRR_RESULTS_ACTION = new Actions.TimeHistoryResultsAction(Intl.intl("Plot Thermal Results"),
            PyroGuiUtil.loadEltaBexIcon("burn16.png", 8),
            Actions.FDSFILE_HRR);

    public final static Actions.TimeHistoryResultsAction VIEW_DEVC_RESULTS_ACTION = new Actions.TimeHistoryResultsAction(Intl.intl("Plot Device Results"),
            PyroGuiUtil.loadEltaBexIcon("smoke.png", 8),
            Actions.FDSFILE_DEVC);

    public final static Actions.TimeHistoryResultsAction VIEW_CTRL_RESULTS_ACTION = new Actions.TimeHistoryResultsAction(Intl.intl("Plot Control Results"),
            PyroGuiUtil.loadEltaBexIcon("or16.png", 8),
            Actions.FDSFILE_CTRL);

    public final static Actions.ResultsPreviewAction RESULTS_PREVIEW_ACTION = new Actions.ResultsPreviewAction();

    public final static Actions.TCPlotsAction TC_PLOTS_ACTION = new Actions.TCPlotsAction();

    public final static Actions.ArchiveResultsAction ARCHIVE_RESULTS = new Actions.ArchiveResultsAction();

    public final static Actions.RestoreResultsAction RESTORE_RESULTS = new Actions.RestoreResultsAction();


    public final static SetReactionAction SET_REACTION_ACTION = new SetReactionAction();

    public final static ClearReactionAction CLEAR_REACTION_ACTION = new ClearReactionAction();

    public final static SetBackgroundSpecAction SET_BACKGROUND_ACTION = new SetBackgroundSpecAction();

    public final static ClearBackgroundSpecAction CLEAR_BACKGROUND_ACTION = new ClearBackgroundSpecAction();

    public final static SetAsDefaultSurfAction SET_DEFAULT_SURFACE_ACTION = new SetAsDefaultSurfAction();

    public final static EnableForceToWriteAction ENABLE_FORCE_TO_WRITE_ACTION = new EnableForceToWriteAction();

    public final static DisableForceToWriteAction DISABLE_FORCE_TO_WRITE_ACTION = new DisableForceToWriteAction();

    public final static EditHvac EDIT_HVAC = new EditHvac();

    public final static CrashAction CRASH_ELTABEX = new CrashAction();

    public final static EditOpenMpAction EDIT_OPENMP_ACTION = new EditOpenMpAction();

    public final static SelectHvacNetwork SELECT_HVAC_NETWORK = new SelectHvacNetwork();

    /**
     * The mesh actions are typed only as guiAction, so callers see no mesh-specific members.
     */
    public final static guiAction SPLIT_MESH_ACTION = new ActionsMesh.SplitMeshAction();

    public final static guiAction REFINE_MESH_ACTION = new ActionsMesh.RefineMeshAction();

    public final static guiAction MERGE_MESH_ACTION = new ActionsMesh.MergeMeshAction();

    public final static Actions.EditLibAction EDIT_LIBRARIES_ACTION = new Actions.EditLibAction();


    /**
     * Device actions take a label, the device class and a final argument; most pass 0. The
     * detector actions further down also pass an icon before it.
     */
    public final static NewDeviceAction NEW_GAS_POINT_DEVICES_ACTION = new NewDeviceAction<>(Intl.intl("New Gas-phase Device..."),
            GasPointMeasurer.class,
            0);

    public final static NewDeviceAction NEW_SOLID_POINT_DEVICES_ACTION = new NewDeviceAction<>(Intl.intl("New Solid-phase Device..."),
            SolidPointMeasurer.class,
            0);

    public final static NewDeviceAction NEW_THERMOCOUPLE_ACTION = new NewDeviceAction<>(Intl.intl("New Thermocouple..."),
            Thermocouple.class,
            0);

    /**
     * The only device action with a type argument. It passes null where the others pass 0 and
     * supplies its own editor factory: a gas-point editor preset to the TIME quantity in CREATE
     * mode, with "Time" for both labels.
     */
    public final static NewDeviceAction<GasPointMeasurer> NEW_TIME_DEVC_ACTION = new NewDeviceAction<>(Intl.intl("New Time Device..."),
            GasPointMeasurer.class,
            null,
            (mod) -> new GasPointDevcEditor(mod, Intl.intl("Time"), Intl.intl("Time"), Quantity.TIME.create(), IDevcEditor.Mode.CREATE));

    public final static NewDeviceAction NEW_PATH_OBSCURATION_MEASURER_ACTION = new NewDeviceAction<>(Intl.intl("New Beam Detector Device..."),
            PathObscurationMeasurer.class,
            0);

    public final static NewDeviceAction NEW_LAYER_INFORMATION_MEASURER_ACTION = new NewDeviceAction<>(Intl.intl("New Layer Zoning Device..."),
            LayerMeasurer.class,
            0);

    public final static NewDeviceAction NEW_HEAT_RELEASE_RATE_MEASURER_ACTION = new NewDeviceAction<>(Intl.intl("New Heat Release Rate Device..."),
            AABoxMeasurer.class,
            0);

    public final static NewDeviceAction NEW_FLOW_MEASURER_ACTION = new NewDeviceAction<>(Intl.intl("New Flow Measuring Device..."),
            FlowMeasurer.class,
            0);

    public final static NewDeviceAction NEW_ASPIRATOR_ACTION = new NewDeviceAction<>(Intl.intl("New Aspirator..."),
            Aspirator.class,
            0);

    public final static NewDeviceAction NEW_ASPIRATOR_SAMPLER_ACTION = new NewDeviceAction<>(Intl.intl("New Aspirator Sampler..."),
            AspiratorSampler.class,
            0);

    /**
     * The smoke and heat detector actions are the only device actions given an icon, loaded with
     * createIcon from a resource path.
     */
    public final static NewDeviceAction NEW_SMOKE_DETECTOR_ACTION = new NewDeviceAction<>(Intl.intl("New Smoke Detector..."),
            SmokeDetector.class,
            createIcon("eltabex/icons/smoke.png"),
            0);

    public final static NewDeviceAction NEW_HEAT_DETECTOR_DEVICE_ACTION = new NewDeviceAction<>(Intl.intl("New Heat Detector..."),
            HeatDetector.class,
            createIcon("eltabex/icons/heat.png"),
            0);

    public final static NewDeviceAction NEW_SPRINKLER_LINK_ACTION = new NewDeviceAction<>(Intl.intl("New Sprinkler Link..."),
            SprinklerLink.class,
            0);

}
