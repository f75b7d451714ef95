/*
 * Collects the application's Swing actions as shared static instances, together with the static
 * helpers they call. The helpers open editor dialogs, copy, cut, paste and delete model objects,
 * run FDS in several modes, and handle result files and archives. Most actions read the selection
 * from the mediator returned by EltaBex.getApp().getMediator(), build a Task and hand it to that
 * mediator's TaskManager, so each change is one undoable step. init registers an
 * ActionStateUpdater on the mediator's events; every event batch recomputes which actions are
 * enabled and ends by relabelling undo and redo. Paste goes through taskInsertObjects, which gives
 * each pasted object a PasteCommand before any task is built. Delete goes through getDeleteTask,
 * which resolves references to the deleted objects first.
 */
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
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import org.jscience.physics.units.Unit;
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
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.Application;
import melvotra.util.CompositeTask;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IFilteredCollection;
import melvotra.util.Task;
import static eltabex.Intl.intl;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import eltabex.domain.Hierarchy;
import eltabex.domain.IImplicitGeomSrc;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ExplodeTask;
import eltabex.domain.tasks.GroupGeomTask;
import eltabex.domain.tasks.GroupGeomTask.ConvertType;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.NewGroupDialog;
import eltabex.gui.controls.ControlDlg;
import eltabex.gui.geom.GroupChooserDlg;
import eltabex.gui.geom.TransformDialog;
import eltabex.util.Util;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.TypeFilter;
import melvotra.util.theUtil;
import java.util.function.Function;
import java.util.function.Supplier;
import eltabex.domain.ExSpecList;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.tasks.RasterizeTask;
import eltabex.domain.tasks.SelectByBIMTypeTask;
import eltabex.domain.tasks.SelectByColorTask;
import eltabex.domain.tasks.SelectReferencingObjTask;
import eltabex.domain.zones.Zone;
import eltabex.gui.appearance.MaterialDlg;
import eltabex.gui.boundcond.MaterialManagerDlg;
import eltabex.gui.boundcond.SurfaceManagerDlg;
import eltabex.gui.devices.HeatLinkModelManagerDlg;
import eltabex.gui.devices.SprayModelManagerDlg;
import eltabex.gui.devices.SprinklerLinkModelManagerDlg;
import eltabex.gui.geom.ModelObjectDialog;
import eltabex.gui.geom.RasterizationPropsDlg;
import eltabex.gui.grid.GridManagerDlg;
import eltabex.gui.reaction.ReactionManagerDlg;
import eltabex.gui.zones.ZoneDlg;
import melvotra.gui.guiSimpleError;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import eltabex.Accelerators;
import eltabex.WriteProtect;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.bridge.IBridgeObj;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.ZoneMgr;
import eltabex.io.fds.EnabledFilter;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.FDSStringRenderer;
import melvotra.io.ObjectSelection;
import melvotra.util.Sets;
import melvotra.util.TaskManager;
import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.LinkedHashSet;
import javax.swing.JFileChooser;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.DepUtil;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.FilterGeomTask;
import eltabex.domain.tasks.InsertAdditionalRecordsTask;
import eltabex.domain.tasks.SetEnabledSomeObjsTask;
import eltabex.domain.tasks.ShowSomeGeomTask;
import eltabex.gui.LibraryDlg;
import eltabex.gui.SimulationPropertiesDlg;
import eltabex.gui.tasks.SimulationTask;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParser;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;
import melvotra.gui.guiDialog;
import melvotra.gui.guiExceptionError;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiUtil;
import melvotra.io.ExampleFileFilter;
import melvotra.util.EmptyTask;
import melvotra.util.LinkedIdentityHashMap;
import java.awt.event.KeyEvent;
import java.util.IdentityHashMap;
import java.util.stream.Collectors;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.tasks.ShowAllGeomTask;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.ReplaceDlg;
import eltabex.gui.reaction.SetNewActiveSimpleReacDlg;
import org.jscience.physics.units.SI;
import eltabex.PyroPrefs;
import eltabex.domain.Floor;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.GridUtil;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.tasks.AddGridBoundaryVentsTask;
import eltabex.geom.Geometry;
import eltabex.gui.ExSpecManagerDlg;
import eltabex.gui.HvacManagerDlg;
import eltabex.gui.devices.SmokeLinkModelMgrDlg;
import eltabex.gui.output.BoundariesDlg;
import eltabex.gui.output.Plot3dDlg;
import eltabex.gui.output.Slcf3dDialog;
import eltabex.gui.output.SlcfDialog;
import eltabex.gui.output.StatisticsDlg;
import eltabex.gui.particle.ParticleManagerDlg;
import eltabex.gui.view.SectionBoxDlg;
import melvotra.geometry.AABox;
import melvotra.units.UnitDouble;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.JPanel;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.FDSRun;
import eltabex.domain.FDSRun.Mode;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.GridProcessUtil.PROC_COUNT;
import eltabex.domain.SimParams.OpenMp;
import eltabex.gui.CancelledException;
import eltabex.gui.CloudFDSDlg;
import eltabex.gui.ClusterFDSDlg;
import eltabex.gui.FDSRunMonitor.OpenMpOptions;
import eltabex.io.EltaBexObjectOutputStream;
import melvotra.gui.GridBagHelper;
import melvotra.io.CopyFile;
import melvotra.io.FilenameManager;
import melvotra.util.theTimer;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.function.Consumer;
import javax.swing.Timer;
import eltabex.domain.ResultsArchive;
import eltabex.domain.tasks.ReplacePreserveTask;
import eltabex.gui.ConvertCadLinesDlg;
import eltabex.gui.TimeHistoryPlotDlg;
import eltabex.gui.fds.ArchiveResultsDlg;
import eltabex.gui.fds.RestoreResultsDlg;
import eltabex.io.IOUtil;
import eltabex.io.TimeHistoryData;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.WallGeom;
import melvotra.gui.DecoratedIcon;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.SetForceWriteTask;
import eltabex.gui.devices.DevcEditorFactory;
import eltabex.gui.devices.DeviceDlg;
import melvotra.util.AOneTimeTask;
import melvotra.util.AUndoableTask;
import melvotra.util.NameGenerator;
import eltabex.gui.OpenMpDlg;
import eltabex.gui.PyroFindDlg;

@SuppressWarnings("rawtypes")
public class Actions {
    /**
     * Receives only the save-timing message that ARunFDSAction.prepare logs at INFO level once the
     * model copy is written.
     */
    private static final Logger LOGGER = Logger.getLogger(Actions.class.getName());

    /**
     * The four transform actions differ only in their labels and in the dialog factory lambda.
     * TransformAction.actionPerformed gathers the selected geometry, widens it with
     * getTransformObjs and passes the result to the factory.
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
    /**
     * The factory runs on every invocation, so each new obstruction starts as a fresh axis-aligned
     * box from the origin to (1, 1, 1). The mediator's default surface is its only surface, and
     * the user edits it in ModelObjectDialog before anything is added.
     */
    private static class AddWallAction extends AddModelObjAction<Obstruction> {
        private static final long serialVersionUID = -4722144147954253932L;

        public AddWallAction() {
            super(Intl.intl("New Obstruction") + "...", Intl.intl("New Obstruction"),
                    PyroGuiUtil.loadEltaBexIcon("newblock16_2.gif"),
                    (mediator) -> {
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
                        // A unit square in the z = 0 plane, extruded along the vector (0, 0,
                        // -0.2), so the default slab lies below the plane rather than above it.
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
            // Unlike obstructions and holes, which take a fixed localized name, a new vent gets
            // the next name from the mediator's name generator for Vent. Its rectangle starts as a
            // default AARectangle.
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
                        // Same unit box as a new obstruction, but a hole carries no surface array.
                        AABoxGeom geom = new AABoxGeom(new Point3d(0., 0., 0.), new Point3d(1., 1., 1.),
                                0);
                        return new Hole(Intl.intl("Hole"), GeomNodeUtil.newNode(geom));
                    });
        }
}

    private static class AddPartCloudAction extends AAddPartCloudAction {
        private static final long serialVersionUID = 6485134319840189877L;

        public AddPartCloudAction() {
            // Both particle actions build a PartCloud through AAddPartCloudAction; only the
            // geometry supplier differs, a unit box here and a single point at the origin for the
            // location variant.
            super(Intl.intl("New Particle Cloud"), PyroGuiUtil.loadEltaBexIcon("newpartCloud16.gif"),
                    () -> new AABoxGeom(new Point3d(0., 0., 0.), new Point3d(1., 1., 1.), 0));
        }
}

    private static class AddPartLocationAction extends AAddPartCloudAction {
        private static final long serialVersionUID = -3300751757155564813L;

        public AddPartLocationAction() {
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
     * Indices into the array returned by getFDSFiles(File): 0 is the .fds input, 1 the .out log, 2
     * the .smv file, 3 _hrr.csv, 4 _devc.csv and 5 _ctrl.csv. The time-history actions pass 3, 4
     * and 5 as their d_fileIx.
     */
    public static final int FDSFILE_INPUT = 0;

    public static final int FDSFILE_OUTPUT = 1;

    public static final int FDSFILE_SMOKEVIEW = 2;

    public final static int FDSFILE_HRR = 3;

    public final static int FDSFILE_DEVC = 4;

    public final static int FDSFILE_CTRL = 5;


    /**
     * Caches icons by class-path location. It is declared before every static action field, so it
     * is already set when those initializers, and the static ICON fields of the nested classes
     * they instantiate, call createIcon. Static initializers run in textual order, so moving it
     * below them would leave it null at those calls.
     */
    private static final Hashtable<String, ImageIcon> ICONS = new Hashtable<String, ImageIcon>();

    /**
     * Native clipboard flavor carrying a PyroDataContainer. Copy offers it, and
     * getClipboardObjects tries it first before falling back to text.
     */
    public static DataFlavor PYRO_DATA_FLAVOR = new DataFlavor(PyroDataContainer.class, "Mixed EltaBex Data");

    /**
     * FDS records travel as plain text. Because of that, any text on the clipboard is tried as FDS
     * input whenever the native flavor is not offered.
     */
    public static DataFlavor FDS_DATA_FLAVOR = DataFlavor.stringFlavor;

    public static final ProtectAction PROTECT_ACTION = new ProtectAction();

    /** ADD GROUPS */
    public static final AddGroupAction CONTEXT_ADD_GROUP_ACTION = new AddGroupAction(true); // flag specifies whether it's a context-dependent action
    /**
     * The global copy has d_context false, so AddGroupAction.updateEnabled never changes it and it
     * keeps its initial enabled state; only the context copy tracks the selection.
     */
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
     * Context and global variants share one class. getContextMenu always adds the context ones and
     * adds the global ones only when the selection is empty.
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
     * Both actions toggle the same option value (128) on the selected obstructions, one setting it
     * and one clearing it. getContextMenu lists them only when EltaBex.FDS7 is true.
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
     * The boolean is the target state. ChangeEnabledNodeAction also uses it to keep only selected
     * objects whose current state differs from it.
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
     * Filter arguments follow the extension-then-description pattern the other getOpenFile callers
     * here use. The Results variant accepts both smv and smvv files.
     */
    public final static RunResultsAction RUN_SMOKEVIEW_ACTION = new RunResultsAction(Intl.intl("Run Smokeview..."),
            null,
            (f) -> FDSRunMonitor.showResults(FDSRunMonitor.ResultsApp.SMOKEVIEW, null, f),
            "smv",
            Intl.intl("Smokeview Files"));

    public final static RunResultsAction RUN_RESULTS_ACTION = new RunResultsAction(Intl.intl("Run Results..."),
            PyroGuiUtil.loadEltaBexIcon("burn16.png"),
            (f) -> FDSRunMonitor.showResults(FDSRunMonitor.ResultsApp.RESULTS, null, f),
            "smv",
            Intl.intl("Smokeview Files"),
            "smvv",
            Intl.intl("EltaBex Results Visualization"));

    public final static Actions.Results3dAction VIEW_RESULTS_ACTION = new Actions.Results3dAction();

    /**
     * The three plot actions differ in the index into getFDSFiles, 3, 4 or 5, which picks the
     * _hrr, _devc or _ctrl csv file.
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

    public final static guiAction SPLIT_MESH_ACTION = new ActionsMesh.SplitMeshAction();

    public final static guiAction REFINE_MESH_ACTION = new ActionsMesh.RefineMeshAction();

    public final static guiAction MERGE_MESH_ACTION = new ActionsMesh.MergeMeshAction();

    public final static Actions.EditLibAction EDIT_LIBRARIES_ACTION = new Actions.EditLibAction();


    /**
     * The trailing int is the hvacType handed to DevcEditorFactory.create. Every device action
     * passes 0 except the HVAC node device, which passes 1.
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
     * Instead of using the factory, this one supplies its own editor factory: a GasPointDevcEditor
     * fixed to the time quantity, in create mode.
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
            0); // Action to paste clipboard objects in the model tree
	
	
	/**
	 * The output-dialog actions delegate to static helpers further down, so that editSelectedNode
	 * can open the same dialogs with a preselection taken from the tree.
	 */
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
}
	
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
}
	
	private static class Slice3DAction extends guiAction
	{
		private static final long serialVersionUID = -3237070857767239656L;

		public Slice3DAction()
		{
			super(Intl.intl("3D Slices") + "...");
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// An empty list opens the dialog with nothing preselected; editSelectedNode passes the
			// selected volume slices instead.
			edit3DSlices(Collections.EMPTY_LIST);
		}
}
	
	private static class SliceAction extends guiAction
	{
		private static final long serialVersionUID = -8590951427978755498L;

		public SliceAction()
		{
			super(Intl.intl("2D Slices") + "...");
		}
		
		public void actionPerformed(ActionEvent e)
		{
			editSlices(Collections.EMPTY_LIST);
		}
}
	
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
			// Only a result of 1 saves. The dialog's own taskSaveTo builds the change, so the edit
			// is undone as one step named Edit Solid Profiles.
			if (dlg.doModal() == 1) // save changes
			{
				Task t = dlg.taskSaveTo(pyMod, profList);
				pyMod.getTaskManager().exec(t, Intl.intl("Edit Solid Profiles"));
			}
		}
}
	
	public static class MsrStatsAction extends guiAction
	{
		private static final long serialVersionUID = 2526136464453806397L;

		public MsrStatsAction()
		{
			super(Intl.intl("Statistics..."));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			editStats(Collections.EMPTY_LIST);
		}
}
	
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
			
			// Each selected group gets its own SortByNameTask inside one CompositeTask, so a
			// single undo reverts every group. updateActions disables the action when no group is
			// selected.
			CompositeTask task = new CompositeTask(mediator);
			for (Composite group : groups)
				task.addTask(new SortByNameTask(group));
			mediator.getTaskManager().exec(task, Intl.intl("Sort by Name"));
		}
}
	
	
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
	 * Same device class as the duct action; only the hvacType of 1 tells the editor factory to
	 * build the node variant.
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
		// From here on, every event batch of this mediator reaches ActionStateUpdater.update,
		// which recomputes the enabled states.
		mediator.getEvents().addObserver(d_actionStateUpdater);
		
		// If mediator's task manager is changed, reset undo/redo actions
		mediator.getTaskManager().addObserver(new Observer()
			{
				// Reads the application's current mediator rather than the one passed to init, so
				// undo and redo reflect whichever project is active when the task manager
				// notifies.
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
		// Stops at the first supported flavor the clipboard offers and disables paste when there
		// is none. A forced updateActions pass sets paste enabled unconditionally, so this result
		// lasts only until the next forced pass.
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
		// A null location returns null without touching the cache; EditLibAction calls
		// createIcon(null) to get an action with no icon.
		if (loc == null)
			return null;
		// Every action naming the same file shares one ImageIcon. The resource is loaded through
		// the class loader of Actions, so the location is a class-path path, not a file path.
		if (!ICONS.containsKey(loc))
			ICONS.put(loc, new ImageIcon(
				Actions.class.getClassLoader().getResource(loc)));
		return ICONS.get(loc);
	}
	
	// action state updater
	

	public static class ActionStateUpdater implements IEventObserver
	{
		/**
		 * The constructor runs a forced update, so the actions reflect the new project before its
		 * first event batch arrives.
		 */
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
			// Any modification recorded against the PyroMod itself forces the full recompute.
			updateAll = updateAll || pyroEvts.isModified();
			// The base model was replaced, so earlier undo steps no longer apply to it; the
			// history is dropped before the actions are relabelled below.
			if (pyroEvts.containsChange(PyroMod.EVT_MODEL_CHANGED))
				med.getTaskManager().clearHistory(); // clear history when base FDS file changed
			
			// check object-level events and normal IPyroObjects held by PyroMod
			IEventRecord<Object> objEvts = events.getEvents(
					Object.class, PyroMod.class, Grid.class);
			// Added or removed objects, selection changes and evacuation changes all alter what
			// the selection-based actions can do, so any of them forces the full pass.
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
			
			// Even when updateAll is false, updateActions still refreshes the group and view
			// actions at its end, passing false as their selection-changed flag.
			updateActions(med, events, updateAll);

			// special case for 'enabled'
			if (!updateAll) // not needed if update all has been forced
			{
				// On a partial pass only these two event kinds are checked, refreshing just the
				// enable/disable and force-write pairs instead of every action.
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
		
		private void updateActions(PyroMod mediator)
			{ updateActions(mediator, null, true); }
		
		/**
		 * With force true, every selection-dependent action is recomputed from the selection
		 * model. The group and view calls at the end run in both cases and decide for themselves
		 * from the force flag.
		 */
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
			
			if (force)
			{

				SELECT_HVAC_NETWORK.updateState(mediator);
				
				// Select by Color is first set enabled and then recomputed by its own
				// updateEnabled a few lines below. The latter value is the one that stays.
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
				// These actions compute their own state from the selection. The four transforms
				// and the hide/show actions below only need at least one geometry source in the
				// flattened selection.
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
				// Enabled only when the selection holds surfaces alone, exactly one of them, and
				// it is not already the default. Selecting the current default surface leaves the
				// action disabled.
				SET_DEFAULT_SURFACE_ACTION.setEnabled(surfs.isExclusive()
						&& surfs.size() == 1
						&& surfs.iterator().next() != mediator
								.getSimParams().getMisc().getSurfDefault());

				
				// get selected reactions - they are needed for some purposes
				reacs = sm.getSelected(Reaction.class);
				// For one selected reaction, Clear and Set are mutually exclusive: an active
				// reaction enables Clear and an inactive one enables Set. Any other selection
				// disables both.
				CLEAR_REACTION_ACTION.setEnabled(reacs.isExclusive()
					&& reacs.size() == 1
					&& ((Reaction)reacs.iterator().next()).isActive());
				SET_REACTION_ACTION.setEnabled(reacs.isExclusive()
					&& reacs.size() == 1
					&& !((Reaction)reacs.iterator().next()).isActive());
				
				// get selected species for future need
				specs = sm.getSelected(ExSpec.class);
				// Same pattern for species: a single background species enables Clear Background,
				// a single other species enables Set Background.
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
				// The open, split and refine mesh actions need a non-empty selection made only of
				// grids or grid lists. Merge applies its own test from ActionsMesh.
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
				// Cut, copy, FDS copy and delete share one test, any selected object, while Show
				// All and Paste are simply enabled.
				cutEnabled = !pyros.isEmpty();
				copyEnabled = !pyros.isEmpty();
				removeEnabled = !pyros.isEmpty();
				CUT_ACTION.setEnabled(cutEnabled);
				COPY_ACTION.setEnabled(copyEnabled);
				COPY_FDS_ACTION.setEnabled(copyEnabled);
				
				REMOVE_SELECTED_NODE_ACTION.setEnabled(removeEnabled);
				EDIT_SELECTED_NODE_ACTION.updateEnabled(mediator);
				
				PASTE_ACTION.setEnabled(true);
	
				// undo/redo
				updateUndoRedoActions(mediator);
			}
			
			// The group and view actions use force as their selection-changed flag. On partial
			// passes they see false and most of them keep their current state.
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
	}
	
	
	//Function to determine if a node or object is explodable
		private static boolean isExplodable( IGeomNode geom )
		{
			// Any child node means there is something to split apart.
			if ( geom.getChildren().isEmpty() == false )
			{
				return true;
			}

			// A leaf node falls back to the IGeom overload, which accepts only a GeomGroup.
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
		// Both read from the same task manager, so their labels and enabled states match the
		// history after every exec, undo or redo.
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
		JPopupMenu ctxMenu = new JPopupMenu();
		for (Action action : actions)
			if (action != null)
			{
				JMenuItem item = ctxMenu.add(action);
				// Compared by identity with the action from getDefaultAction, so the bold item is
				// the first enabled entry of DEFAULT_ACTIONS.
				if (action == defAction)
					item.setFont(item.getFont().deriveFont(Font.BOLD));
			}
			else
				ctxMenu.addSeparator();
		return ctxMenu;
	}

    /**
     * Builds one context menu whatever is selected. The actions decide their own enabled state, so
     * the list only varies by the FDS7 write options and by the global view actions added when
     * selStuff is empty.
     */
    public static JPopupMenu getContextMenu(Collection<?> selStuff) {
        ActionListBuilder actions = new ActionListBuilder();
        actions.add(CONTEXT_ADD_GROUP_ACTION);
        actions.add(getAddFloorFromGeomAction());
        actions.add(CREATE_SECTION);
        actions.add(getSortAction());
        actions.addSeparator();
        actions.add(CHANGE_GROUP);
        actions.add(EXPLODE_ACTION);
        actions.add(GROUP_GEOM_ACTION);
        actions.add(getRasterizeAction());
        // The GEOM and OBST write options appear only when EltaBex.FDS7 is true.
        if(EltaBex.FDS7) {
            actions.add(WRITE_AS_GEOM);
            actions.add(WRITE_AS_OBST);
        }
        actions.add(SELECT_REFERENCING_OBJECTS_ACTION);
        actions.add(getSelectByColorAction());
        actions.add(getSelectByBimAction());

        actions.add(ENABLE_FORCE_TO_WRITE_ACTION);
        actions.add(DISABLE_FORCE_TO_WRITE_ACTION);
        actions.add(SELECT_HVAC_NETWORK);
        actions.add(ADD_HVAC_VENT_NODES);
        actions.add(CONNECT_WITH_HVAC);

        actions.add(EXTRUDE_LINES);

        actions.add(SET_DEFAULT_SURFACE_ACTION);
        actions.add(CLEAR_REACTION_ACTION);
        actions.add(SET_REACTION_ACTION);
        actions.add(CLEAR_BACKGROUND_ACTION);
        actions.add(SET_BACKGROUND_ACTION);

        actions.addSeparator();
        actions.add(CONTEXT_ADD_VIEW);
        actions.add(SET_ACTIVE_VIEW_ACTION);
        actions.add(CONTEXT_ADD_SECTION_BOX);
        actions.add(CONTEXT_RESET_SECTION_BOX);
        actions.add(CONTEXT_SAVE_VIEW_CAMERA);
        actions.add(CONTEXT_SHOW_VIEW_CAMERA);
        actions.add(DUPLICATE_VIEW);

        if(selStuff.isEmpty()) {
            actions.add(GLOBAL_ADD_VIEW);
            actions.add(GLOBAL_ADD_SECTION_BOX);
            actions.add(GLOBAL_RESET_SECTION_BOX);
            actions.add(GLOBAL_SAVE_VIEW_CAMERA);
            actions.add(GLOBAL_SHOW_VIEW_CAMERA);
        }

        actions.add(getOpenGridsAction());
        actions.add(getSubdivideMeshAction());
        actions.add(getRefineMeshAction());
        actions.add(getMergeMeshAction());

        actions.addSeparator();

        actions.add(getTranslateAction());
        actions.add(getMirrorAction());
        actions.add(getScaleAction());
        actions.add(getRotateAction());

        actions.addSeparator();

        actions.add(getCutAction());
        actions.add(getCopyAction());
        actions.add(getCopyFDSAction());
        actions.add(getPasteAction());
        actions.add(getDeleteAction());
        actions.addSeparator();
        actions.add(getEnableNodeAction());
        actions.add(getDisableNodeAction());
        actions.addSeparator();

        actions.add(getHideNodeAction());
        actions.add(getShowNodeAction());
        actions.add(getHideUnselectedNodeAction());
        actions.add(getShowAllNodesAction());

        actions.addSeparator();

        actions.add(EltaBex.getApp().getTreeView().getRenameAction());
        actions.add(getEditNodeAction());

        // Leading, trailing or repeated separators are left to ActionListBuilder.finalizeList. The
        // bold default is chosen from the application's current mediator.
        return generateContextMenu(actions.finalizeList(), getDefaultAction(EltaBex.getApp().getMediator()));
    }

    private static class AddGroupAction extends guiAction {
        private static final long serialVersionUID = -5753214153164506236L;
        private static final ImageIcon ICON = createIcon("eltabex/icons/newcomposite16_2.gif");
        /**
         * True for the context-menu copy, which follows the selection; false for the global copy,
         * whose enabled state updateEnabled never changes.
         */
        private final boolean d_context;

        public AddGroupAction(boolean context) {
            super(intl("New Group") + "...", ICON);
            d_context = context;
            String tt = intl("Adds a new group to the model.");
            putValue(SHORT_DESCRIPTION, tt);
        }

        public void updateEnabled(PyroMod mediator, Events events, boolean selChanged) {
            if(d_context && selChanged)
                setEnabled(!mediator.getSelectionModel().getSelected(IPyroObject.class).isEmpty());
        }

        @SuppressWarnings("unchecked")
        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod mediator = EltaBex.getApp().getMediator();
            Collection<IPyroObject> sel = mediator.getSelectionModel().getSelected(IPyroObject.class);
            Composite root = mediator.getObstructions();
            // Both default to the obstruction tree, so with no usable selection the new group goes
            // under the obstructions root.
            Composite parent = mediator.getObstructions();
            if(!sel.isEmpty()) {
                // a single selected group is itself the parent
                IPyroObject commonParent;
                if(sel.size() == 1 && sel.iterator().next() instanceof Composite)
                    commonParent = sel.iterator().next();
                else
                    commonParent = Hierarchy.getCommonParent(sel);
                // The common parent is used only when it is a composite lying under a composite
                // category root. Any other result, such as a non-composite parent or null, keeps
                // the obstruction defaults.
                if(commonParent instanceof Composite) {
                    IPyroObject croot = Hierarchy.getCategoryRoot(commonParent);
                    if(croot instanceof Composite) {
                        root = (Composite)croot;
                        parent = (Composite)commonParent;
                    }
                }
            }
            @SuppressWarnings("rawtypes")
            NewGroupDialog dlg = new NewGroupDialog(Application.getApp().getMainFrame(), root, parent);
            // 1 is the dialog's OK result. The user may pick another parent in the dialog, so the
            // parent is read back before the group is created.
            if(dlg.doModal() == 1) {
                parent = dlg.getParentComposite();
                String desc = dlg.getCompositeDescription();
                Composite<? extends IPyroObject> newGroup = parent.newGroup(desc);
                // The add runs inside a SelectTask, so the new group ends up selected and the
                // whole step undoes as one.
                CompositeTask tsk = new SelectTask(mediator, newGroup);
                tsk.addTask(new AddTask<>(parent, newGroup));
                mediator.getTaskManager().exec(tsk, intl("New Group"));
            }
        }
    }

    private static class ChangeGroupAction extends guiAction {
        private static final long serialVersionUID = -8844052856105830129L;
        private static final ImageIcon ICON = createIcon("eltabex/icons/composite16_2.gif");

        public ChangeGroupAction() {
            super(intl("Change Group") + "...", ICON);
            putValue(SHORT_DESCRIPTION, intl("Change Group"));
        }

        public void updateEnabled(PyroMod mediator, Events events, boolean selChanged) {
            if(selChanged)
                setEnabled(getEnabled(mediator));
        }

        private boolean getEnabled(PyroMod mediator) {
            Collection<IPyroObject> objs = mediator.getSelectionModel().getSelected(IPyroObject.class);
            return getMoveInfo(objs) != null;
        }

        @SuppressWarnings("unchecked")
        private Pair<Composite,Composite> getMoveInfo(Collection<IPyroObject> objs) {
            IPyroObject commonParent = Hierarchy.getCommonParent(objs);
            if(!(commonParent instanceof Composite))
                return null;
            IPyroObject categoryRoot = Hierarchy.getCategoryRoot(commonParent);
            if(!(categoryRoot instanceof Composite))
                return null;
            return new Pair<>((Composite)categoryRoot, (Composite)commonParent);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
            Collection<IPyroObject> objs = mediator.getSelectionModel().getSelected(IPyroObject.class);
            Pair<Composite,Composite> moveInfo = getMoveInfo(objs);
            assert moveInfo != null;

            JFrame mf = Application.getApp().getMainFrame();
            GroupChooserDlg dlg = new GroupChooserDlg<>(mf, moveInfo.v1, moveInfo.v2, objs);

            if(dlg.doModal() == 1) {
                Composite target = dlg.getGroup();
                boolean isNew = dlg.isCreateNew();
                String newCompositeName = dlg.getNewText();

                CompositeTask tsk = new CompositeTask<>(mediator);
                // A new group is created under the chosen target and becomes the target. Its
                // AddTask is queued before the reorder, so it exists when the objects move.
                if(isNew) {
                    Composite child = target.newGroup(newCompositeName);
                    tsk.addTask(new AddTask(target, child));
                    target = child;
                }

                // The insertion index is the target's member count taken now, so objects go to the
                // end: index 3 for a group holding three members. For a group created just above
                // the index is 0, because its add has not run yet.
                tsk.addTask(new ReorderObjectsTask(target, target.getMembers().size(), objs));
                mediator.getTaskManager().exec(tsk, intl("Change Group"));
            }
        }
    }

    private static abstract class AModelObjAction extends guiAction {
        private static final long serialVersionUID = 4665029373358628882L;
        /**
         * Built from the constructor's types. getSelObjs flattens the selection and keeps model
         * objects matching any of them.
         */
        private TypeFilter<IModelObj> d_filter;

        @SafeVarargs
        public AModelObjAction(String name, String shortDesc, Class<? extends IModelObj>... types) {
            super(name);
            putValue(SHORT_DESCRIPTION, shortDesc);
            d_filter = new TypeFilter<>(types);
        }

        protected Collection<IModelObj> getSelObjs() {
            return EltaBex.getApp().getMediator().getSelectionModel().flatten(IModelObj.class, d_filter);
        }
}

    public static class ExplodeAction extends AModelObjAction {
        private static final long serialVersionUID = 530618320977170151L;

        @SuppressWarnings("unchecked")
        public ExplodeAction() {
            super(intl("Explode Composites"), intl("Explode composite objects into multiple sub-objects"), IObstruction.class, IHole.class, GenericGeomSrc.class);
        }

        @Override
        protected Collection<IModelObj> getSelObjs() {
            // Further narrows the typed selection to objects with explodable geometry, so
            // updateEnabled and actionPerformed see the same set.
            return theUtil.filter(super.getSelObjs(), new Predicate<IModelObj>() {
                @Override
                public boolean test(IModelObj o) {
                    return isExplodable(o.getGeom());
                }
            });
        }

        @Override
        public void updateEnabled() {
            setEnabled(!getSelObjs().isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Collection<IModelObj> coll = getSelObjs();
            // Returns early instead of running an ExplodeTask over nothing.
            if(coll.isEmpty())
                return;

            ExplodeTask t = new ExplodeTask(EltaBex.getApp().getMediator(), coll);
            EltaBex.getApp().getMediator().getTaskManager().exec(t, intl("Explode"));
        }
    }

    public static class GroupGeomAction extends AModelObjAction {
        private static final long serialVersionUID = -2865070841485475727L;

        @SuppressWarnings("unchecked")
        public GroupGeomAction() {
            super(intl("Merge into Composite..."), intl("Merge multiple objects into one composite object"),
                IObstruction.class, IHole.class, GenericGeomSrc.class);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void updateEnabled() {
            Collection<IModelObj> coll = getSelObjs();
            // Needs at least two objects, all FDSObjects or all GenericGeomSrc. One obstruction
            // plus one generic source, for example, stays disabled.
            boolean enabled = coll.size() >= 2;
            enabled &= Util.isExclusive(coll, FDSObject.class) || Util.isExclusive(coll, GenericGeomSrc.class);

            setEnabled(enabled);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void actionPerformed(ActionEvent e) {
            Collection<IModelObj> coll = getSelObjs();
            if(coll.isEmpty())
                return;

            ConvertType type;
            // A uniform selection picks the conversion type directly; only a mix of obstructions
            // and holes reaches the prompt below.
            if(Util.isExclusive(coll, IObstruction.class))
                type = ConvertType.OBSTRUCTION;
            else if(Util.isExclusive(coll, IHole.class))
                type = ConvertType.HOLE;
            else if(Util.isExclusive(coll, GenericGeomSrc.class))
                type = ConvertType.GENERIC;
            else {
                assert theUtil.filter(coll, GenericGeomSrc.class).isEmpty();

                String obstStr = intl("Obstruction");
                String holeStr = intl("Hole");

                int sel = JOptionPane.showOptionDialog(EltaBex.getApp().getMainFrame(),
                    intl("The selection has mixed object types. What type of object\nwould you like to turn the selection into?"),
                    intl("Object Type"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
                    new Object[] {obstStr, holeStr, intl("Cancel")}, obstStr);

                // showOptionDialog returns the chosen option's index, so Obstruction is YES_OPTION
                // (0) and Hole is NO_OPTION (1). Cancel, or closing the dialog, ends the action.
                if(sel != JOptionPane.YES_OPTION && sel != JOptionPane.NO_OPTION)
                    return;

                type = sel == JOptionPane.YES_OPTION ? ConvertType.OBSTRUCTION : ConvertType.HOLE;
            }
            GroupGeomTask t = new GroupGeomTask(EltaBex.getApp().getMediator(), coll, type);
            EltaBex.getApp().getMediator().getTaskManager().exec(t, intl("Group"));
        }
    }

    private static Collection<IPyroObject> getSelectedGeom(PyroMod pyMod) {
        Predicate<IPyroObject> filter = new Predicate<IPyroObject>() {
            @Override
            public boolean test(IPyroObject o) {
                // Keeps selected objects that are geometry sources themselves or hold one anywhere
                // below. A group containing one obstruction is kept; a group with no geometry
                // source beneath it is dropped.
                if(o instanceof IPyroGeomSrc)
                    return true;
                return !Hierarchy.flatten(o.getMembers(), IPyroGeomSrc.class).isEmpty();
            }
        };
        return pyMod.getSelectionModel().getSelected(IPyroObject.class, filter);
    }

    /**
     * Adds to the given objects the non-implicit sources that their implicit geometry
     * depends on, if those are not already part of the given objects.
     */
    public static Collection<IPyroObject> getTransformObjs(EltaBex app, PyroMod domain, Collection<IPyroObject> baseObjs) throws CancellationException {
        Collection<IImplicitGeomSrc> iobjs = Hierarchy.flatten(baseObjs, IImplicitGeomSrc.class);
        if(iobjs.isEmpty())
            return baseObjs;

        // definingObjs keeps discovery order. closed starts with the seed sources, so a cycle
        // between implicit sources cannot queue any of them twice.
        Set<IPyroGeomSrc> definingObjs = new LinkedIdentityHashSet<>();
        Deque<IImplicitGeomSrc> open = new ArrayDeque<>(iobjs);
        Set<IPyroGeomSrc> closed = new IdentityHashSet<>(iobjs);
        List<IPyroGeomSrc> tempList = new ArrayList<>();
        while(!open.isEmpty()) {
            IImplicitGeomSrc isrc = open.removeFirst();
            isrc.getDefiningObjs(tempList);
            // An implicit source with no defining objects counts as its own definer.
            if(tempList.isEmpty()) {
                definingObjs.add(isrc);
                continue;
            }

            // Implicit definers are searched further, each only once; explicit ones are collected
            // as they are.
            for(IPyroGeomSrc src: tempList) {
                if(src instanceof IImplicitGeomSrc) {
                    if(closed.add(src))
                        open.addLast((IImplicitGeomSrc)src);
                }
                else
                    definingObjs.add(src);
            }

            // tempList is reused for every source, so it has to be emptied before the next
            // getDefiningObjs call.
            tempList.clear();
        }

        if(definingObjs.isEmpty())
            return baseObjs;

        // Membership is by identity, so two equal but distinct sources are treated as different
        // objects.
        Set<IPyroGeomSrc> allSrcs = new IdentityHashSet<>(Hierarchy.flatten(baseObjs, IPyroGeomSrc.class));
        Collection<IPyroGeomSrc> missing = theUtil.filter(definingObjs, (src)->!allSrcs.contains(src));
        if(missing.isEmpty())
            return baseObjs;

        // A new list is built only when some defining source is outside baseObjs. Transforming an
        // implicit object defined by an unselected obstruction, for example, appends that
        // obstruction; otherwise baseObjs itself is returned.
        List<IPyroObject> tobjs = new ArrayList<>(baseObjs);
        tobjs.addAll(missing);
        return tobjs;
    }

    private static class TransformAction extends guiAction {
        private static final long serialVersionUID = 5352086256413199064L;
        /**
         * Builds the concrete transform dialog from the model and the widened object list; each
         * subclass supplies its own lambda.
         */
        private final BiFunction<PyroMod,Collection<IPyroObject>,TransformDialog> d_dlgProducer;

        public TransformAction(String title, String desc, BiFunction<PyroMod,Collection<IPyroObject>,TransformDialog> dlgProducer) {
            super(title);
            putValue(SHORT_DESCRIPTION, desc);
            d_dlgProducer = dlgProducer;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex pySim = (EltaBex)Application.getApp();
            PyroMod pyMod = pySim.getMediator();
            Collection<IPyroObject> sel = getSelectedGeom(pyMod);
            // Widening the selection means the dialog also transforms the explicit sources that
            // implicit geometry is built from.
            Collection<IPyroObject> objs = getTransformObjs(pySim, pyMod, sel);
            TransformDialog dlg = d_dlgProducer.apply(pyMod, objs);
            dlg.doModal();
        }
    }

    private static class ControlsAction extends guiAction {
        private static final long serialVersionUID = -1353840320433837535L;
        public static final Icon ICON = PyroGuiUtil.loadEltaBexIcon("or16.png");

        public ControlsAction() {
            super(intl("Edit Activation Controls..."), ICON);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Actions.editControls(null);
        }
    }

    /**
     * Opens the control dialog on the mediator's controls. init preselects one control and may be
     * null, as ControlsAction passes.
     */
    public static void editControls(ControlBridge init) {
        ControlDlg dlg = new ControlDlg(EltaBex.getApp().getMainFrame());
        dlg.init(EltaBex.getApp().getMediator().getControls(), init);
        dlg.doModal();
    }

    private static class ZonesAction extends guiAction {
        private static final long serialVersionUID = 4370852229085106087L;

        public static final Icon ICON = PyroGuiUtil.loadEltaBexIcon("zones16.png");

        public ZonesAction() {super(Intl.intl("Edit Zones..."), ICON);}

        @Override 
        public void actionPerformed(ActionEvent e) {
            editZones(null);
        }
    }

    /**
     * Opens the zone dialog on the mediator's zone manager, with init preselected when non-null.
     */
    public static void editZones(Zone init) {
        PyroMod mediator = EltaBex.getApp().getMediator();
        ZoneDlg dlg = new ZoneDlg(EltaBex.getApp().getMainFrame(),mediator);
        dlg.init(mediator.getZoneMgr(), init);
        dlg.doModal();
    }

    public static class GridAction extends guiAction {
        private static final long serialVersionUID = -4771890178672966907L;
        private static final ImageIcon ICON = createIcon("eltabex/icons/3dgrid_smooth16.gif");

        public GridAction() {
            super(Intl.intl("Edit Meshes..."), ICON);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            doEditGrids(null);
        }

    }

    /**
     * Displays the grid manager and selects the specified grid.
     * @param init If non-null the specified grid will be pre-selected.
     * @precondition None 
     */
    public static void doEditGrids(Grid init) {
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();
        GridList gList = pyMod.getGridManager();

        GridManagerDlg dlg = new GridManagerDlg(pySim.getMainFrame());
        dlg.init(gList,init);
        dlg.doModal();
    }

    private static class MaterialManagerAction extends guiAction {
        private static final long serialVersionUID = 1944586403465706691L;
        private static final ImageIcon ICON = 
            createIcon("eltabex/icons/surfacedb16.gif");

        public MaterialManagerAction() {
            super(Intl.intl("Edit Materials") + "...",ICON);
        }

        @Override 
        public void actionPerformed(ActionEvent evt) {
            editMaterials(null);
        }
    }

    private static class SurfaceManagerAction extends guiAction {
        private static final long serialVersionUID = -5838150951911141872L;
        private static final ImageIcon ICON = 
            createIcon("eltabex/icons/surf2a.gif");

        public SurfaceManagerAction() {
            super(Intl.intl("Edit Surfaces") + "...",ICON);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {

            EltaBex pySim = (EltaBex)Application.getApp();
            PyroMod pyMod = pySim.getMediator();
            SurfaceManager surfs = pyMod.getSurfaceMgr();
            // Opens the surface dialog with the predefined INERT surface preselected.
            editSurfaces(surfs.get(PredefSurf.INERT));
        }
    }

    private static class AppearanceManagerAction extends guiAction {
        private static final long serialVersionUID = 6756339722458509542L;

        private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("textures.png");

        public AppearanceManagerAction() {
            super(Intl.intl("Edit Appearances..."),ICON);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            MaterialDB mats = pyMod.getAppearances();
            Collection<eltabex.domain.appearance.Material> matsColl = mats.flatten();
            // Starts on the first appearance in flatten order, or null when there are none.
            eltabex.domain.appearance.Material initApp = matsColl.isEmpty() ? null : matsColl.iterator().next();

            editAppearance(initApp);
        }
    }

    /**
     * Opens up the material manager dialog with the specified material.
     * @param init The material to start with. May be null.
     * @precondition None 
     */
    private static void editMaterials(Material init) {
        EltaBex pySim = (EltaBex)Application.getApp();
        PyroMod pyMod = pySim.getMediator();
        MaterialManagerDlg mm = new MaterialManagerDlg(pySim.getMainFrame());
        mm.init(pyMod.getMaterialMgr(),init);
        mm.doModal();
    }

    /**
     * Opens up the surface manager with the supplied surface.
     * @param init The surface to start with. May be null.
     * @precondition None
     */
    public static void editSurfaces(Surface init) {
        EltaBex pySim = (EltaBex)Application.getApp();
        PyroMod pyMod = pySim.getMediator();
        SurfaceManagerDlg mm = new SurfaceManagerDlg(pySim.getMainFrame());
        mm.init(pyMod.getSurfaceMgr(),init);
        mm.doModal();
    }


    /**
     * Opens up the appearance editor.
     * @param init The appearance to start with. May be null.
     * @precondition None
     */
    public static void editAppearance(eltabex.domain.appearance.Material init) {
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();
        MaterialDlg dlg = new MaterialDlg(pySim.getMainFrame(),
            Intl.intl("Appearances"),pyMod.getAppearances(),init,false);

        dlg.doModal();
    }

    private static class ReactionManagerAction extends guiAction{
        private static final long serialVersionUID = -6547490850786824553L;
        private static final ImageIcon ICON = 
            createIcon("eltabex/icons/reaction16.gif");

        public ReactionManagerAction() {
            super(Intl.intl("Edit Reactions") + "...",ICON);
        }

        @Override 
        public void actionPerformed(ActionEvent evt) {
            doEditReactions(null);
        }
    }

    /**
     * Pulls up the reaction editor for this project.
     * @param rInit Used to initially select a reaction in the reaction dlg. It
     * may be null.
     * @precondition None
     */
    public static void doEditReactions(Reaction rInit) {
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();
        ReactionList reactMan = pyMod.getReactions();
        ExSpecList specList = pyMod.getExSpecList();
        ReactionManagerDlg dlg = new ReactionManagerDlg(pySim.getMainFrame());
        dlg.init(reactMan,rInit,specList);
        dlg.doModal();   
    }

    private static class SprayModelManagerAction extends guiAction {
        private static final long serialVersionUID = 33312413867539079L;

        public SprayModelManagerAction() {
            super(Intl.intl("Edit Spray Models") + "...");
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            editSprayModel(null);
        }
    }

    /**runs the spray model editor.
     * @param init if not null, it is pre-selected.
     */
    public static void editSprayModel(SprayModel init) {
        EltaBex pySim = (EltaBex)Application.getApp();
        PyroMod pyMod = pySim.getMediator();
        SprayModelManagerDlg mm = new SprayModelManagerDlg(pySim.getMainFrame());
        mm.init(pyMod.getSprayModels(),init);
        mm.doModal();
    }

    private static class SprinklerLinkModelManagerAction extends guiAction {
        private static final long serialVersionUID = -6297257725709429957L;

        public SprinklerLinkModelManagerAction() {
            super(Intl.intl("Edit Sprinkler Link Models") + "...");
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            editSprinklerLinkModels(null);
        }
    }

    /**runs the sprinkler link model editor. 
     * @param init if not null, it is preselected.
     */
    public static void editSprinklerLinkModels(SprinklerLinkModel init) {
        EltaBex pySim = (EltaBex)Application.getApp();
        PyroMod pyMod = pySim.getMediator();
        SprinklerLinkModelManagerDlg mm = new SprinklerLinkModelManagerDlg
        		(pySim.getMainFrame());
        mm.init(pyMod.getSprinklerLinkModels(),init);
        mm.doModal();
    }

    private static class HeatLinkModelManagerAction extends guiAction {
        private static final long serialVersionUID = -4139995227218552645L;

        public HeatLinkModelManagerAction() {
            	  super(Intl.intl("Edit Heat Detector Models") + "...");
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            editHeatLinkModels(null);
        }
    }

    /**
     * Opens the heat-detector model manager on the mediator's models; init, which may be null, is
     * preselected.
     */
    public static void editHeatLinkModels(HeatLinkModel init) {
        EltaBex pySim = (EltaBex)Application.getApp();
        PyroMod pyMod = pySim.getMediator();
        HeatLinkModelManagerDlg mm = new HeatLinkModelManagerDlg
        		(pySim.getMainFrame());
        mm.init(pyMod.getHeatLinkModels(),init);
        mm.doModal();
    }

    private static class SelectRefObjectsAction extends guiAction {
        private static final long serialVersionUID = 8621399013459559802L;

        public SelectRefObjectsAction() {
            super(Intl.intl("Select Referencing Objects"));
            this.putValue(Action.SHORT_DESCRIPTION, Intl.intl
                    ("Select all referencing objects"));
        }

        /**
         * Enabled when the flattened selection contains any object, but only on passes where the
         * selection may have changed.
         */
        public void updateEnabled(PyroMod mediator, Events events, boolean selChanged) {
            if (selChanged) {
                setEnabled(!mediator.getSelectionModel().flatten(IPyroObject.class).isEmpty());
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
            Collection<IPyroObject> selObjs = mediator.getSelectionModel().
            		getSelected(IPyroObject.class);
            // Run directly instead of through the task manager's exec, so selecting the
            // referencing objects is not recorded as a step in the task manager's history.
            Task tsk = new SelectReferencingObjTask(mediator,selObjs);
            tsk.run();
       }
    }

    private static class SelectByBIMTypeAction extends AModelObjAction {
        private static final long serialVersionUID = 1L;

        public SelectByBIMTypeAction() {
            super(Intl.intl("Select By BIM Type"),Intl.intl("Select All Visible Objects With the Same BIM Type"));
        }

        @Override 
        public void updateEnabled() {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            setEnabled(!pyMod.getSelectionModel().flatten(IModelObj.class).isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            Collection<IPyroObject> selObjs = new ArrayList<>(
                    pyMod.getSelectionModel().getSelected(IPyroObject.class));
            Task task = new SelectByBIMTypeTask(pyMod,selObjs);
            pyMod.getTaskManager().exec(task,Intl.intl("Select by BIM Type"));
        }
    }

    private static class SelectByColorAction extends AModelObjAction {
        private static final long serialVersionUID = 3466837901925077037L;

        public SelectByColorAction() {
            super(Intl.intl ("Select by Color"),
            		Intl.intl("Select All Visible Objects with the Same Color"),
            		AFDSObject.class);
        }

        @Override
        public void updateEnabled() {
        		PyroMod pyMod = EltaBex.getApp().getMediator();
        		// Enabled from FDSObjects in the flattened selection, while actionPerformed passes
        		// only the directly selected AFDSObjects to the task.
        		setEnabled(!pyMod.getSelectionModel().flatten(FDSObject.class).isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod mediator = EltaBex.getApp ().getMediator ();
            Collection<AFDSObject> selObjs = 
            		mediator.getSelectionModel().getSelected (AFDSObject.class);
            Task tsk = new SelectByColorTask(mediator,selObjs);
            mediator.getTaskManager().exec(tsk,Intl.intl("Select by Color"));
        }    
    }

    /**
     * Returns the location where a new model object should be inserted
     * (as a child) based on the current selection.
     * @return The common parent of the selection if it lies under the
     * obstructions, otherwise the obstructions root.
     * @precondition None
     */
    protected static ModelComposite getModelInsertLoc() {
        PyroMod mediator = EltaBex.getApp().getMediator();
        Collection<IPyroObject> sel = mediator.getSelectionModel().
        		getSelected(IPyroObject.class);

        if (!sel.isEmpty()) {
            IPyroObject parent = Hierarchy.getCommonParent(sel);
            // The common parent is used only when it lies under the obstructions root; otherwise,
            // or with no selection, the root itself is returned.
            if (Hierarchy.isDescendent(mediator.getObstructions(),parent)) {
                return (ModelComposite)parent;
            }
        }

        return mediator.getObstructions();
    }

    private static class AAddPartCloudAction extends AddModelObjAction<PartCloud> {
        private static final long serialVersionUID = 1125160956409643531L;

        public AAddPartCloudAction(String title, Icon icon, Supplier <IGeom> geomSupplier) {
            // The geometry supplier runs on every invocation, and the particle is chosen from the
            // model at that moment, not when the action is built.
            super(title + "...",title,icon,mod -> {

                IGeom defGeom = geomSupplier.get();
                return new PartCloud(Intl.intl("Particle Cloud"),
                	getDefaultParticle(mod),defGeom);
            });
        }

        /**
         * Returns the default particle in a part list for a particle cloud.
         * @param mod The model whose particle list is searched.
         * @return The water particle if present, otherwise the first particle,
         * or null if there are none.
         * @precondition None
         */
        private static Particle getDefaultParticle(PyroMod mod) {
            ParticleList parts = mod.getPartList();
            // Looks up the predefined WATER particle by key first. Without it the first particle
            // in flatten order is used, and an empty list yields null.
            Particle defPart = parts.get(ParticleList.WATER);
            if (defPart == null && !parts.flatten().isEmpty()) {
                defPart = parts.flatten().iterator().next();
            }
            return defPart;
        }
}

    private static class AddInitRegionAction extends AddModelObjAction<InitRegion> {
        private static final long serialVersionUID = -8850048267472473386L;

        public AddInitRegionAction() {
            super(Intl.intl("New Init Region") + "...",Intl.intl("New Init Region"),
            	PyroGuiUtil.createNewObjIcon("init16.png"),
            	mod -> {
            		AABoxGeom defGeom = new AABoxGeom(new Point3d(0,0,0),
            				new Point3d(1,1,1),0);

            		return new InitRegion(Intl.intl("Init Region"),defGeom);
            	});
        }
    }

    private static class AddHvacNodeAction extends AddModelObjAction<HvacNode> {
        private static final long serialVersionUID = -4893294826997045376L;

        /**
         * The String overload turns the icon file name into a new-object icon through
         * PyroGuiUtil.createNewObjIcon.
         */
        public AddHvacNodeAction() {
            super(Intl.intl("New HVAC Node...") ,
            	Intl.intl("New HVAC Node"), "hvac_node16.png",
            	mod -> new HvacNode(mod.getNames(HvacNode.class).generateName()));
        }
    }

    private static class AddHvacDuctAction extends AddModelObjAction<HvacDuct> {
        private static final long serialVersionUID = 3024479750424912479L;

        public AddHvacDuctAction() {
            super(Intl.intl("New HVAC Duct..."),
            	Intl.intl("New HVAC Duct"), "hvac_duct16.png",
            	mod -> new HvacDuct(mod.getNames(HvacDuct.class).generateName()));
        }
    }

    /**
     * <p>This class provides the functionality necessary for adding a new object
     * to the model and is a base class for the actions that add model objects.</p>
     * <p>It is basically a wrapper for the {@link ModelObjectDialog} that is 
     * prepopulated with a single instance of the supplied model object type.
     * </p>
     *
     */
    private static class AddModelObjAction<T extends IModelObj> extends guiAction {

    	private static final long serialVersionUID = -620358460530122662L;

    	/**
    	 * Called once per invocation to build a fresh default object, so repeated use never shares
    	 * an instance.
    	 */
    	private final Function <PyroMod, T> d_factory;

    	/**
    	 * This overload builds a new-object icon from a EltaBex icon file name; the other overload
    	 * takes a ready icon.
    	 */
    	public AddModelObjAction(String title, String desc, String pyroIcon, Function <PyroMod, T> factory) {
    		this(title,desc, PyroGuiUtil.createNewObjIcon(pyroIcon), factory);
    	}

    	public AddModelObjAction(String title, String desc, Icon icon, Function <PyroMod, T> factory) {
    		super(title,icon);

    		this.putValue(Action.SHORT_DESCRIPTION, desc);
    		d_factory = factory;
    	}

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex app = EltaBex.getApp();
            Collection<T> objs = 
            		Collections.singleton(d_factory.apply(app.getMediator()));

            // The insert location follows the selection through getModelInsertLoc, so a new object
            // lands beside the selected ones. The final 0 differs from the 1 that editSelectedNode
            // passes for existing objects.
            ModelObjectDialog dlg = new ModelObjectDialog(app.getActiveFrame(),
            	app.getMediator(),objs,Actions.getModelInsertLoc(),0);

            // 1 means the dialog was confirmed
            if (dlg.doModal() == 1) {
                // saveValues runs only on OK; cancelling discards the object the factory built.
                dlg.saveValues(objs);
            }
        }
    }

    private static class RasterizeObjectsAction extends guiAction {
        private static final long serialVersionUID = 8380453107532657945L;
        private static final ImageIcon ICON = null;

        public RasterizeObjectsAction() {
            super(Intl.intl("Convert to Blocks") + "...",ICON);
        }

        @Override
        public void updateEnabled() {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            setEnabled(!pyMod.getSelectionModel().flatten(FDSObject.class).isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = ((EltaBex)Application.getApp()).getMediator();
            // Without any grid there is nothing to rasterize against, so the error appears before
            // the options dialog opens.
            if (pyMod.getGridManager().flatten().isEmpty()) {
                EltaBex.getApp().error(new guiSimpleError(Intl.intl("There are currently no grids to rasterize the selected objects against.")));
                return; 
            }

            RasterizationPropsDlg dlg = new RasterizationPropsDlg();
            // The dialog starts from the options stored on the model's rasterizations, and
            // dlg.save() returns the edited copy used for the task.
            dlg.load(pyMod.getRasterizations().getRastOptions());
            if (dlg.doModal() != 1) {
                return;
            }
            else {
                RasterizationOptions props = dlg.save();
                Collection<FDSObject> objs = pyMod.getSelectionModel().flatten(FDSObject.class);
                Task tsk = new RasterizeTask(pyMod,objs,props);
                pyMod.getTaskManager().exec(tsk,Intl.intl("Convert to Blocks"));    
            }
        }        
    }

  private static class ProtectAction extends guiAction {
    private static final long serialVersionUID = -7803068167094385248L;
    public static final ImageIcon ICON = null;

    public ProtectAction() {
      super(Intl.intl("Write Protection..."), ICON);
      putValue(Action.SHORT_DESCRIPTION, Intl.intl("Prevent changes to the model."));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      final EltaBex app = EltaBex.getApp();
      final PyroMod mod = app.getMediator();

      // Toggles protection. A protected model offers removal, asking for a password only if one
      // was set; an unprotected model offers protection, optionally with a password.
      if (mod.isWriteProtected()) {
        //remove protection
        boolean checkPassword = WriteProtect.isPasswordProtected(mod);

        WriteProtect.RemoveProtectionDlg dlg = new WriteProtect.RemoveProtectionDlg(app.getMainFrame(), checkPassword);
        if (dlg.doModal() == 1) {
          WriteProtect.removeProtection(mod);
          // Reporting EVT_CHANGED on the model lets observers of its events react to the new
          // protection state.
          mod.getEvents().changed(mod, PyroMod.EVT_CHANGED);
        }

      } else {
        //add protection
        WriteProtect.AddProtectionDlg dlg = new WriteProtect.AddProtectionDlg(app.getMainFrame());
        if (dlg.doModal() == 1) {
          // A null password protects the model without one.
          String strPass = null;
          if (dlg.getPasswordProtection()) {
            strPass = dlg.getPassword();
          }

          WriteProtect.addProtection(mod, strPass);
          mod.getEvents().changed(mod, PyroMod.EVT_CHANGED);
        }
      }
    }
  }

  private static class UndoAction extends guiAction {
    private static final long serialVersionUID = -2894482227587354644L;
    public static final ImageIcon ICON = createIcon("melvotra/gui/graphics/Undo16.gif");

    public UndoAction() {
      super(Intl.intl("Undo"), ICON);
      putValue(Action.ACCELERATOR_KEY, Accelerators.UNDO);
      putValue(Action.SHORT_DESCRIPTION, Intl.intl("Undo"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
      mediator.getTaskManager().undo();
    }

    /**
     * Disables the action when there is nothing to undo, and uses the manager's description of the
     * next undo as both menu label and tooltip.
     */
    public void update(TaskManager mgr) {
      setEnabled(mgr.canUndo());
      final String desc = mgr.describeUndo();
      setName(desc);
      putValue(Action.SHORT_DESCRIPTION, desc);
    }
  }

  private static class RedoAction extends guiAction {
    private static final long serialVersionUID = -6347326337464097037L;
    private static final ImageIcon ICON = createIcon("melvotra/gui/graphics/Redo16.gif");

    public RedoAction() {
      super(Intl.intl("Redo"), ICON);
      putValue(Action.ACCELERATOR_KEY, Accelerators.REDO);
      putValue(Action.SHORT_DESCRIPTION, Intl.intl("Redo"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
      mediator.getTaskManager().redo();
    }

    /**
     * Mirrors UndoAction.update, reading canRedo and describeRedo instead.
     */
    public void update(TaskManager mgr) {
      setEnabled(mgr.canRedo());
      final String desc = mgr.describeRedo();
      setName(desc);
      putValue(Action.SHORT_DESCRIPTION, desc);
    }
  }

  private static class CopyAction extends guiAction {
    private static final long serialVersionUID = -7907213396355322043L;
    private static final ImageIcon ICON = createIcon("melvotra/gui/graphics/Copy16.gif");

    public CopyAction() {
      super(Intl.intl("Copy"), ICON);
      putValue(Action.ACCELERATOR_KEY, Accelerators.COPY);
      putValue(Action.SHORT_DESCRIPTION, Intl.intl("Copy"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
      // Plain Copy offers only the native flavor; CopyFDSRecordsAction below offers only the FDS
      // text.
      doCopy(mediator, Toolkit.getDefaultToolkit().getSystemClipboard(), PYRO_DATA_FLAVOR);
    }
  }

  private static class CopyFDSRecordsAction extends guiAction {
    private static final long serialVersionUID = -827474727532744310L;
    private static final ImageIcon ICON = createIcon("melvotra/gui/graphics/Copy16.gif");

    public CopyFDSRecordsAction() {
      super(Intl.intl("Copy FDS Records"), ICON);
      putValue(Action.SHORT_DESCRIPTION, Intl.intl("Copy FDS Records"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
      doCopy(mediator, Toolkit.getDefaultToolkit().getSystemClipboard(), FDS_DATA_FLAVOR);
    }
  }

  /**
   * Copies the selected objects in the requested flavors to the clipboard and registers the
   * ObjectSelection as its own owner. A clipboard that cannot be reached, or an IOException while
   * copying, is reported in a dialog and not rethrown; the wait cursor ends after either.
   */
  public static void doCopy(PyroMod srcContainer, Clipboard c, DataFlavor... copyFlavors) {
    System.out.println("Copying...");
    final Application app = Application.getApp();
    app.beginWaitCursor();

    final Collection<IPyroObject> sel = srcContainer.getSelectionModel().getSelected(IPyroObject.class);
    try {
      ObjectSelection os = copyObjects(srcContainer, sel, true, copyFlavors);
      c.setContents(os, os);
    } catch (IllegalStateException e) {
      PyroGuiUtil.showError(app, Intl.intl("Clipboard Unavailable"), Intl.intl("The clipboard is unavailable."), e);
    } catch (IOException e) {
      PyroGuiUtil
          .showError(app, Intl.intl("Cannot Copy Objects"), Intl.intl("Cannot copy selected objects."), e);
    }
    app.endWaitCursor();
  }

  public static Set<DataFlavor> getSupportedCopyFlavors() {
    DataFlavor[] flavors = {PYRO_DATA_FLAVOR, FDS_DATA_FLAVOR};
    return new IdentityHashSet<DataFlavor>(Arrays.asList(flavors));
  }

  public static Set<DataFlavor> getSupportedPasteFlavors() {
    return getSupportedCopyFlavors();
  }

  public static ObjectSelection copyObjects(PyroMod container, Collection<? extends IPyroObject> objectsToCopy, boolean includeBridgeObjs, DataFlavor... flavors) throws IOException {
    // With includeBridgeObjs, bridge objects whose bridged objects are all being copied are added
    // too, so the copy keeps the links between its objects.
    if (includeBridgeObjs) {
      Set<? extends IPyroObject> copySet = null;
      // A Set input is reused for the containment checks; any other collection is wrapped in an
      // identity set the first time a bridge needs checking.
      if (objectsToCopy instanceof Set) {
        copySet = (Set<? extends IPyroObject>) objectsToCopy;
      }

      boolean modified = false;
      List<IPyroObject> bridgedObjs = new ArrayList<>();
      for (IBridgeObj bridge : container.getBridges().flatten()) {
        // Make sure all elements that this bridge references are selected.
        bridgedObjs.clear();
        bridge.getBridgedObjects(bridgedObjs);
        if (bridgedObjs.isEmpty()) { // Not bridging anything
          continue;
        }

        // Ignore the Outer Zone in Leaks.
        if (bridge instanceof Leak) {
          // Dropping the outer zone lets a leak between a copied zone and the outer zone qualify,
          // even though the outer zone itself is never copied.
          bridgedObjs.remove(container.getZoneMgr().getOuter());
        }

        if (copySet == null) {
          copySet = new IdentityHashSet<IPyroObject>(objectsToCopy);
        }

        // Add bridge to mandatory selection list if all elements are selected.
        if (Hierarchy.flattenComposites(copySet).containsAll(bridgedObjs)) {
          // The caller's collection is copied into a list once, before the first bridge is added,
          // so the caller's own collection is left unchanged.
          if (!modified) {
            objectsToCopy = new ArrayList<>(objectsToCopy);
          }
          modified = true;
          ((List) objectsToCopy).add(bridge);
        }
      }
    }
    // pyroRenData and fdsRenData stay null for flavors that were not requested;
    // CopyFDSRecordsAction, for example, yields only the text.
    PyroDataContainer pyroRenData = null;
    if (theUtil.contains(PYRO_DATA_FLAVOR, flavors)) {
      // theUtil.serialCopy takes a Serializable collection, so anything else is first copied into
      // an ArrayList.
      if (!(objectsToCopy instanceof Serializable)) {
        objectsToCopy = new ArrayList<>(objectsToCopy);
      }
      Collection<? extends IPyroObject> copy = theUtil.serialCopy(objectsToCopy);
      pyroRenData = new PyroDataContainer(copy);
    }

    // Copy FDS records
    String fdsRenData = null;
    if (theUtil.contains(FDS_DATA_FLAVOR, flavors)) {

      // Get all objects.
      Collection<IPyroObject> fdsObjectsToCopy = Hierarchy.flatten(objectsToCopy, IPyroObject.class);

      // Create a dummy renderer
      FDSRenderer writer = FDS.newRenderer(container, EltaBex.getApp().getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT);

      // Supply the enabled grids for rasterizing.
      writer.getProps().setRasterGridSupplier((objs) -> theUtil.filter(container.getGridManager().flatten(), new EnabledFilter()));

      // Create a string renderer to make records for selected objects.
      FDSStringRenderer rend = new FDSStringRenderer(writer.getProps());
      // Records are rendered for every object in the flattened copy set, including the members of
      // selected groups and any bridges added above.
      writer.renderObjects(rend, fdsObjectsToCopy, Collections.EMPTY_MAP);
      fdsRenData = rend.toString();
    }

    // Return copied objects.
    return new ObjectSelection(pyroRenData, fdsRenData, PYRO_DATA_FLAVOR);
  }

  private static class CutAction extends guiAction {
    private static final long serialVersionUID = -6546742384472571267L;
    private static final ImageIcon ICON = createIcon("melvotra/gui/graphics/Cut16.gif");

    public CutAction() {
      super(Intl.intl("Cut"), ICON);
      putValue(Action.ACCELERATOR_KEY, Accelerators.CUT);
      putValue(Action.SHORT_DESCRIPTION, Intl.intl("Cut"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
      doCut(mediator, Toolkit.getDefaultToolkit().getSystemClipboard());
    }
  }

  public static void doCut(PyroMod srcContainer, Clipboard c) {
    final Application app = Application.getApp();
    app.beginWaitCursor();
    // Cut copies only the native EltaBex flavor, not FDS text, then deletes the selection.
    doCopy(srcContainer, c, PYRO_DATA_FLAVOR);
    // Delete runs after the copy, so the clipboard holds the objects even if the deletion is
    // refused or cancelled in the replacement prompts.
    doDelete(srcContainer);
    app.endWaitCursor();
  }

  /**
   * Priority order for the context menu's bold default: view activation first, then showing a
   * viewpoint, then Properties.
   */
  private static final List<guiAction> DEFAULT_ACTIONS = Arrays.asList(SET_ACTIVE_VIEW_ACTION,
      CONTEXT_SHOW_VIEW_CAMERA,
      EDIT_SELECTED_NODE_ACTION);

  /**
   * Returns the first enabled entry of DEFAULT_ACTIONS in list order; Properties wins only when
   * both view actions are disabled. Returns null when none is enabled.
   */
  public static guiAction getDefaultAction(PyroMod domain) {
    for (guiAction action: DEFAULT_ACTIONS) {
      if (action.isEnabled()) {
        return action;
      }
    }
    return null;
  }



  private static class EditSelectedNodeAction extends guiAction {
    private static final long serialVersionUID = -564450018016717491L;
    private static final ImageIcon ICON = createIcon("melvotra/gui/graphics/Edit16.gif");

    public EditSelectedNodeAction() {
      super(Intl.intl("Properties") + "...", ICON);
      putValue(Action.SHORT_DESCRIPTION, Intl.intl("Properties"));
    }

    /**
     * Types never edited through Properties. EDIT_TYPES is empty, so only these entries are in the
     * cache before any lookup.
     */
    private static final Set<Class> NONEDIT_TYPES = Sets.fromArrayHS(new Class[]{
        CameraState.class, DeviceManager.class, View.class, ViewList.class});
    private static final Set<Class> EDIT_TYPES = Sets.fromArrayHS(new Class[0]);

    /**
     * Caches the editable answer per class. It is seeded from the two sets above and filled lazily
     * by EDIT_FILTER.
     */
    private static final Map<Class, Boolean> EDIT_CACHE = new HashMap<>();
    private static final Function<Class, Boolean> EDIT_FUNC;

    static {
      for (Class type : NONEDIT_TYPES) {
        EDIT_CACHE.put(type, false);
      }
      for (Class type : EDIT_TYPES) {
        EDIT_CACHE.put(type, true);
      }

      // Classes that are not IPyroObject are never editable. Other classes take the answer
      // theUtil.findObjectForClass finds in the cache, and no answer there counts as editable.
      EDIT_FUNC = type -> {
        if (!eltabex.domain.IPyroObject.class.isAssignableFrom(type)) {
          return false;
        }

        Boolean result = theUtil.findObjectForClass(EDIT_CACHE, type);
        return (result != null) ? result : true;
      };
    }
    private static Predicate<Object> EDIT_FILTER = o -> {
      // computeIfAbsent stores each concrete class's answer on first sight, so EDIT_FUNC runs once
      // per class.
      return EDIT_CACHE.computeIfAbsent(o.getClass(), EDIT_FUNC);
    };

    /**
     * Enabled only when every selected object passes EDIT_FILTER and all share one category root.
     * An empty selection, or a View among the selected objects, leaves it disabled.
     */
    public void updateEnabled(PyroMod mediator) {
      EltaBexSelectionModel sm = mediator.getSelectionModel();

      // find out if all objects share the same root
      IPyroObject editCategory = null;
      for (Object o : sm.getSelection()) {

        // first check if the object is eligible for editing at all
        if (!EDIT_FILTER.test(o)) {
          editCategory = null;
          break;
        }

        // get the root and compare
        IPyroObject category = Hierarchy.getCategoryRoot((IPyroObject) o);
        if (editCategory == null) {
          editCategory = category;
        } else if (category != editCategory) {
          editCategory = null;
          break;
        }
      }

      // enable if there is a category
      Actions.EDIT_SELECTED_NODE_ACTION.setEnabled(editCategory != null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      editSelectedNode();
    }
  }

  /**
   * Counts the positive arguments; (3, 0, 1), for example, gives 2. editSelectedNode uses it to
   * see how many kinds of object are selected.
   */
  private static int countNonZero(int... counts) {
    int num = 0;
    for (int count : counts) {
      if (count > 0) {
        num++;
      }
    }
    return num;
  }

  /**
   * Counts the non-empty collections among the arguments; two empty lists and one filled list give
   * 1.
   */
  private static int countNonEmpty(Collection<?>... colls) {
    int count = 0;
    for (Collection<?> coll : colls) {
      if (!coll.isEmpty()) {
        count++;
      }
    }
    return count;
  }

  /**
   * Opens the one editor that fits the selection. Exactly one kind of object must be selected,
   * which countNonZero checks over the per-kind counts, and the first matching branch below
   * chooses the dialog.
   */
  public static void editSelectedNode() {
    PyroMod pyMod = ((EltaBex) Application.getApp()).getMediator();

    EltaBexSelectionModel selModel = pyMod.getSelectionModel();

    // Model objects and model composites are gathered as objects rather than counted, because they
    // all share the ModelObjectDialog branch at the end.
    Collection<IPyroObject> selModelObjs = selModel.getSelected(IPyroObject.class, IModelObj.class, ModelComposite.class);
    int selGrids = selModel.getNum(Grid.class);
    int selGridList = selModel.getNum(GridList.class);
    int selZones = selModel.getNum(Zone.class);
    int selZoneMgr = selModel.getNum(ZoneMgr.class);
    int selSurf = selModel.getNum(Surface.class);
    int selSurfMgr = selModel.getNum(SurfaceManager.class);
    int selExSpecs = selModel.getNum(ExSpec.class);
    int selExSpecList = selModel.getNum(ExSpecList.class);
    int selParticles = selModel.getNum(Particle.class);
    int selParticleList = selModel.getNum(ParticleList.class);
    int selReacs = selModel.getNum(Reaction.class);
    int selReacList = selModel.getNum(ReactionList.class);
    int selMatls = selModel.getNum(Material.class);
    int selMatlMgr = selModel.getNum(MaterialManager.class);
    int selDevices = selModel.getNum(IDevice.class);
    int selCtrls = selModel.getNum(ControlBridge.class);
    int selCtrlMgr = selModel.getNum(ControlMgr.class);
    int selStatMgr = selModel.getNum(StatisticMgr.class);
    int selStats = selModel.getNum(IMeasurementStat.class);
    int selSlcfMgr = selModel.getNum(SliceList.class);
    int selSlcf = selModel.getNum(PlanarSlice.class);
    int selSlcf3dMgr = selModel.getNum(Slice3dList.class);
    int selSlcf3d = selModel.getNum(VolumeSlice.class);
    int selHvacMgr = selModel.getNum(HvacList.class);
    // HVAC ducts and nodes are model objects too, and count with them
    int selHvac = selModel.getSelected(IHvacObject.class, o -> !(o instanceof IModelObj)).size();
    int selSectionBoxes = selModel.getNum(SectionBox.class);

    int selectedGroups   = countNonZero(selModelObjs.size(),
        selGrids, selGridList,
        selZones, selZoneMgr, selSurf, selSurfMgr, selExSpecs, selExSpecList, selParticles, selParticleList, selReacs, selReacList, selMatls, selMatlMgr, selDevices, selCtrls, selCtrlMgr, selStatMgr, selStats,
        selSlcfMgr, selSlcf, selSlcf3dMgr, selSlcf3d, selHvac, selHvacMgr, selSectionBoxes);

    if (selectedGroups != 1) {
      return;                          // do nothing since we have a mixed selection or no selection
    }

    // going by level
    // level 1
    if (selGrids > 0) {
      // Item kinds pass their first selected object as the dialog's preselection, while container
      // kinds such as the grid list pass null.
      doEditGrids((Grid) selModel.getSelected(Grid.class).iterator().next());
    } else if (selGridList > 0) {
      doEditGrids(null);
    } else if (selZones > 0) {
      editZones((Zone) selModel.getSelected(Zone.class).iterator().next());
    } else if (selZoneMgr > 0) {
      editZones(null);
    } else if (selSurf > 0) {
      editSurfaces((Surface) selModel.getSelected(Surface.class).iterator().next());
    } else if (selSurfMgr > 0) {
      editSurfaces(null);
    } else if (selExSpecs > 0) {
      editSpecies((ExSpec) selModel.getSelected(ExSpec.class).iterator().next());
    } else if (selExSpecList > 0) {
      editSpecies(null);
    } else if (selParticles > 0) {
      editParticles((Particle) selModel.getSelected(Particle.class).iterator().next());
    } else if (selParticleList > 0) {
      editParticles(null);
    } else if (selMatls > 0) {
      editMaterials((Material) selModel.getSelected(Material.class).iterator().next());
    } else if (selMatlMgr > 0) {
      editMaterials(null);
    } else if (selReacs > 0) {
      doEditReactions((Reaction) selModel.getSelected(Reaction.class).iterator().next());
    } else if (selReacList > 0) {
      doEditReactions(null);
    } else if (selDevices == 1) {
      // A device opens only when exactly one is selected. Two or more devices match none of the
      // branches, so nothing opens.
      editDevice((IDevice) selModel.getSelected(IDevice.class).iterator().next(), 0);
    } else if (selCtrlMgr > 0) {
      editControls(null);
    } else if (selCtrls > 0) {
      editControls((ControlBridge) selModel.getSelected(ControlBridge.class).iterator().next());
    } else if (selStatMgr > 0) {   // allowable dlg on StatMgr - may do many stats at once
      editStats(Collections.EMPTY_LIST);
    } else if (selStats > 0) {   // allowable dlg on STATS - may do many stats at once
      editStats(selModel.getSelected(IMeasurementStat.class));
    } else if (selSlcfMgr > 0) {     // allowable dlg on sliceMgr - may do many at once
      editSlices(Collections.EMPTY_LIST);
    } else if (selSlcf > 0) {        // allowable dlg on slice - may do many at once
      editSlices(selModel.getSelected(PlanarSlice.class));
    } else if (selSlcf3dMgr > 0) {
      edit3DSlices(Collections.EMPTY_LIST);
    } else if (selSlcf3d > 0) {
      edit3DSlices(selModel.getSelected(VolumeSlice.class));
    } else if (selHvacMgr > 0) {
      editHvac(Collections.emptyList());
    } else if (selHvac > 0) {
      editHvac(selModel.getSelected(IHvacObject.class));
    } else if (selSectionBoxes > 0) {
      editSectionBoxes(selModel.getSelected(SectionBox.class));
    } else if (!selModelObjs.isEmpty()) {
      // level 2

      IPyroObject parent = selModelObjs.iterator().next().getParent();
      // The first object's parent becomes the dialog's location; a parent that is not a
      // ModelComposite falls back to the obstructions root.
      if (!(parent instanceof ModelComposite)) {
        parent = pyMod.getObstructions();
      }

      List<IPyroObject> selObjs = new ArrayList<>(selModelObjs);

      ModelObjectDialog dlg = new ModelObjectDialog(Application.getApp().getMainFrame(), pyMod, selObjs, ((ModelComposite) parent), 1);
      if (dlg.doModal() == 1) {
        dlg.saveValues(selModelObjs);
      }

    }
  }

  private static class EditSimulationPropertiesAction extends guiAction {
    private static final long serialVersionUID = -7243756585802759467L;
    private static final ImageIcon ICON = null;

    public EditSimulationPropertiesAction() {
      super(Intl.intl("Simulation Parameters") + "...", ICON);
      putValue(Action.SHORT_DESCRIPTION, Intl.intl("Simulation Parameters"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      editSimulationProperties();
    }
  }

  /**
   * Bit flags for taskInsertObjects' options. 1 selects the inserted objects, 2 lets explicitly
   * pasted objects reuse equivalent existing ones, and 4 stops implicitly inserted dependencies
   * from doing so.
   */
  public static final int PASTEOPT_SELECT_INSERTED_OBJS = 0x0001;
  public static final int PASTEOPT_INSERT_ALL_AS_IMPLICIT = 0x0002;
  public static final int PASTEOPT_INSERT_ALL_AS_EXPLICIT = 0x0004;

	public static class PasteReactionCommand {
		/**
		 * Active reactions before and after the paste. convertReactionSelectionToTask uses only
		 * newActives.
		 */
		public final List<Reaction> prevActives;
		public final List<Reaction> newActives;
		
		public PasteReactionCommand(List<Reaction> prevActives,List<Reaction> newActives) {
			this.prevActives = prevActives;
			this.newActives = newActives;
		}
}
   
   /**
    * Represents a command to paste a single object to a single location
    */
   public static class PasteCommand {
      /**
       * Replace the conflict in target location using the paste object
       */
      public static final int OVERWRITE = 0;
      
      /**
       * Keep object in the model and swap out paste object for existing object (used
       * when pasteObj is equivalent to existing or the user chooses to keep existing)
       */
      public static final int SUBSTITUTE = 1;
      
      /**
       * Rename paste object and add to target location
       */
      public static final int RENAME = 2;
      
      /**
       * Command type (one of #OVERWRITE, #SUBSTITUTE, or #RENAME)
       */
      public final int command;
      
      /**
       * Parent object to paste under
       */
      public final Object pasteLoc;
      
      /**
       * The meaning of this object depends on the value of #command
       * 
       * #OVERWRITE -- the object that is to be replaced (null if there is no conflict)
       * #RENAME -- the conflicting object
       * #SUBSTITUTE -- the object to keep (vs the paste object)
       */
      public final Object param;
      
      public PasteCommand(int command, Object pasteLoc, Object param) {
         this.command = command;
         this.pasteLoc = pasteLoc;
         this.param = param;
      }
}

	/**
	 * Lets the paste logic ask how to resolve a name conflict, where each object goes and which
	 * reactions become active. UIPasteCallback answers with dialogs, and a CancellationException
	 * from any method aborts the whole paste.
	 */
	public interface IPasteCallback {
		PasteOverwrite getReplaceModelObject(IPyroObject existingObj, IPyroObject srcObj) throws CancellationException;
		Object getPasteLocation(PyroMod dstMod, Object curLocation);
		List<Reaction> getActiveReactions(Collection<Reaction> reacts, Map<Reaction, PasteCommand> cmds, List<Reaction> cur)
			throws CancellationException;
}
	
	
    /**
     * Only an OK result (1) builds a SimulationTask from the dialog, so the edit runs as one
     * undoable step.
     */
    public static void editSimulationProperties() {
		SimulationPropertiesDlg dlg = new SimulationPropertiesDlg(Application.getApp().getMainFrame());
		if (dlg.doModal()==1) {
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			Task tsk = new SimulationTask(mediator,dlg);
			mediator.getTaskManager().exec(tsk,Intl.intl("Edit Sim Params"));
		}
    }
    
	private static class EditLibAction extends guiAction {

		private static final long serialVersionUID = -8900685277728987112L;

		public EditLibAction() {
			// createIcon(null) returns null, so this action has no icon.
			super(Intl.intl("Edit Libraries..."),createIcon(null));
			putValue(SHORT_DESCRIPTION,Intl.intl("Edit Libraries"));
		}
		
		public void actionPerformed(ActionEvent e) {
			EltaBex pySim = EltaBex.getApp();
			guiDialog dlg = new LibraryDlg(pySim.getMainFrame(),null);
			dlg.doModal();
		}
		
	}
	
	
    /**
     * Asks for a target file, remembers its folder under parentPathPref and renders the objects
     * into it as an FDS file. Returns the file, or null when the user cancels or writing fails;
     * the wait cursor ends on both paths.
     */
    public static File exportToFile(Component parentComp,File defaultFile,PyroMod container,Collection<? extends IPyroObject> objsToExport,String parentPathPref) {
    	EltaBex pySim = EltaBex.getApp();
		File selectedFile = getValidLibraryFileFromUser(parentComp,defaultFile,parentPathPref);
		if (selectedFile==null) {
			return null;
		} else if (parentPathPref!=null) {
			EltaBex.getApp().setLastDir(parentPathPref,selectedFile);
		}
		
		pySim.beginWaitCursor();
	
		try {
			FDSRenderer writer = FDS.newRenderer(container,EltaBex.getApp().getFDSRenderProps(),FDSRenderer.RENDER_ORIGIN.DEFAULT);
			writer.renderFile(selectedFile,objsToExport);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parentComp,Intl.intl("The library file could not be written."),
										   Intl.intl("Error"),JOptionPane.ERROR_MESSAGE);
			pySim.endWaitCursor();
			return null;
		}
	
		pySim.endWaitCursor();
		return selectedFile;
    }
	

	private static File getValidLibraryFileFromUser(Component parentComp,File defaultFile,String parentPathPref) {
		// No default, or one of the two database file names, becomes untitled.fds. In the database
		// case the suggestion stays in the default's folder.
		if (defaultFile==null) {
			defaultFile = new File("untitled.fds");
		} else if (defaultFile.getName().equals("database3.data") ||
				   defaultFile.getName().equals("database4.data")) {
			defaultFile = new File(defaultFile.getParent(),"untitled.fds");
		}
		
		ExampleFileFilter filter = new ExampleFileFilter("fds","Database File");
		guiFileChooser chooser = new guiFileChooser(filter);
		chooser.setAcceptAllFileFilterUsed(true);
		// defaultFile can no longer be null here, so the last-used folder is applied only when the
		// default exists and a preference key was given.
		if (defaultFile==null || (defaultFile.exists() && parentPathPref!=null)) {
			chooser.setCurrentDirectory(((EltaBex)Application.getApp()).getLastDir(parentPathPref));
		}
		chooser.setSelectedFile(defaultFile);
		chooser.setFileFilter(filter);
		
		int selection = chooser.showSaveDialog(parentComp);
		if (selection!=JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File selectedFile = chooser.getSelectedFile();
		// A chosen file that does not exist yet is created empty here, so the renderer always
		// writes to an existing file; failure shows an error and returns null.
		if (!selectedFile.exists()) { // if the file does not exist
			try { // create the file
				selectedFile.createNewFile(); // and create it, as it didn't exist
			} catch (IOException e) { // the file could not be created
				// inform the user that the file could not be written
				JOptionPane.showMessageDialog(parentComp,
										Intl.intl("The library file could not be written."),
										Intl.intl("Error"),
										JOptionPane.ERROR_MESSAGE);
				// return, as there was an error.
				return null;
			}
		}
		return selectedFile;
	}



	/**
	 * Reports whether any enabled direct dependent outside objs relies on one of them; deps comes
	 * from the model when null. With A in objs and an enabled IDirectDependent B outside objs
	 * depending on A, the result is true. If B is also in objs, or disabled, it does not count.
	 */
	public static boolean isObjectInUse(PyroMod pyroMod,final Collection<IPyroObject> objs,DepSnapshot deps) {
		if (deps==null) {
			deps = pyroMod.getDependencies();
		}

		Set<IPyroObject> total = new IdentityHashSet<IPyroObject>();
		// only enabled direct dependents outside of objs count as uses
		Predicate<Object> filter = new Predicate<Object>() {
			public boolean test(Object o) {
				if (o instanceof IPyroObject) {
					return ((IPyroObject)o).isEnabled() && !objs.contains(o) && o instanceof IDirectDependent;
				} else {
					return false;
				}
			}
		};
		for (IPyroObject obj : objs) {
			// Each object's matching dependents accumulate in one identity set, so a dependent
			// shared by several objects is counted once.
			deps.findAllDependents(filter,obj,total);
		}
		
		return !total.isEmpty();
	}
    
	private static class ChangeEnabledNodeAction extends guiAction {

		private static final long serialVersionUID = -5664988163492864743L;

		/**
		 * Target state of the action: true for Enable, false for Disable.
		 */
		private boolean d_enabled;
		
		public ChangeEnabledNodeAction(String actionName,boolean enabled) {
			super(actionName);
			d_enabled = enabled;
		}

		/**
		 * Flattens the selection to non-composite objects, skipping reactions, whose enabled state
		 * differs from the target. Enabling therefore never touches objects that are already
		 * enabled.
		 */
		protected Collection<IPyroObject> getSelection() {
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			Predicate<IPyroObject> nonComposite = new Hierarchy.CompositeFilter<IPyroObject>();
			Predicate<IPyroObject> nonReactionEnabled = new Predicate<IPyroObject>() {
				public boolean test(IPyroObject o) {
					return !(o instanceof Reaction) && o.isEnabled()!=d_enabled;
				}
			};
			Predicate<IPyroObject> filter = nonComposite.and(nonReactionEnabled);
			return mediator.getSelectionModel().flatten(IPyroObject.class,filter);
		}

		public void updateState() {
			Collection<IPyroObject> selObjs = getSelection();
			boolean enabled = !selObjs.isEmpty();
			setEnabled(enabled);
		}

		private void enable(PyroMod pyroMod,Collection<IPyroObject> selObjs) {
			// determine the objects that objs depends on
			DepSnapshot dp = new DepSnapshot();
			for (IPyroObject obj : selObjs) {
				dp.takeSnapshot(obj);
			}
			dp.removeMappings(selObjs);
			// Everything the selected objects depend on is gathered; only the disabled ones have
			// to be enabled as well.
			Set<IPyroObject> allDepOns = dp.getAllDependedOn();
			// remove all that are enabled
			Predicate<IPyroObject> filter = new Predicate<IPyroObject>() {
				public boolean test(IPyroObject o) {
					return !o.isEnabled();
				}
			};
			Collection<IPyroObject> disabledDepOns = theUtil.filter(allDepOns,
																    IPyroObject.class,
																    filter);
			Collection<IPyroObject> enableObjs = new LinkedHashSet<IPyroObject>(selObjs);
			// With no disabled dependency the selection is enabled at once. Otherwise the user
			// confirms enabling the extra objects, and any other answer enables nothing.
			boolean goForEnable = disabledDepOns.isEmpty();
			if (!goForEnable) { // yes, there are some necessary dependencies
				// confirm
				String msg = String.format(Intl.intl("Enable %s additional object(s)?"),disabledDepOns.size());
				int choice = JOptionPane.showConfirmDialog(EltaBex.getApp().getMainFrame(),
						 							msg,
													Intl.intl("Enable Dependencies"),
													JOptionPane.OK_CANCEL_OPTION);
				if (choice==JOptionPane.YES_OPTION) {
					goForEnable = true;
					enableObjs.addAll(disabledDepOns);
				}
			}
			if (goForEnable) {
				Task tsk = new SetEnabledSomeObjsTask(pyroMod,enableObjs,true);
				// The action's name becomes the undo label.
				pyroMod.getTaskManager().exec(tsk,getName());
			}
		}
		
		private void disable(PyroMod pyroMod,Collection<IPyroObject> selObjs) {
			// Disabling is refused while an enabled object outside the selection still depends on
			// the selection, so the model never keeps an enabled object pointing at a disabled
			// one.
			if (!isObjectInUse(pyroMod,selObjs,null)) {
				Task tsk = new SetEnabledSomeObjsTask(pyroMod,selObjs,false);
				pyroMod.getTaskManager().exec(tsk,getName());
			} else { // someone is using us. :/ Inform the user.
				String msg = null;
				if (selObjs.size()<=1) {
					msg = Intl.intl("The selected object is in use.");
				} else {
					msg = Intl.intl("One or more of the selected objects is in use.");
				}
				JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(),
											   msg,Intl.intl("Error: In Use"),
											   JOptionPane.ERROR_MESSAGE);
			}
		}
		
		public void actionPerformed(ActionEvent e) {
			// get the reference to the model, then get all objs that are enabled/disabled, depending on preference
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			// Updates are paused before the selection is read and resumed after the enable or
			// disable step and its dialogs.
			mediator.pauseUpdates();

			Collection<IPyroObject> selObjs = getSelection();
			
			if (d_enabled) { // we enable.  Call enable procedure
				enable(mediator,selObjs);
			} else {
				disable(mediator,selObjs);
			}
			mediator.resumeUpdates();
		}
		
	}



	private static class HideNodeAction extends guiAction {
		
		private static final long serialVersionUID = -121363112383909202L;

		public HideNodeAction() {
			super(Intl.intl("Hide Object(s)"));
			putValue(guiAction.ACCELERATOR_KEY,Accelerators.HIDE);
		}
		
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			// Hides the geometry sources in the flattened selection, including those inside
			// selected groups.
			Task tsk = new ShowSomeGeomTask(mediator,
											mediator.getSelectionModel().flatten(IPyroGeomSrc.class),
											false);
			mediator.getTaskManager().exec(tsk,getName());
		}

	}


	private static class HideUnselectedNodeAction extends guiAction {

		private static final long serialVersionUID = 2847617481608042700L;

		public HideUnselectedNodeAction() {
			super(Intl.intl("Filter Object(s)"));
			putValue(guiAction.ACCELERATOR_KEY,Accelerators.FILTER);
		}
		
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			// Passes the selected geometry sources to FilterGeomTask as one undoable step named
			// after the action.
			Task tsk = new FilterGeomTask(mediator,mediator.getSelectionModel().flatten(IPyroGeomSrc.class));
			mediator.getTaskManager().exec(tsk,getName());
		}

	}



	/**
	 * Reads pasteable objects from a clipboard transfer, trying the native flavor first and then
	 * FDS text parsed into a temporary model. Returns null after a version mismatch, a read or
	 * parse error, or text that yields nothing.
	 */
	public static PyroDataContainer getClipboardObjects(Transferable contents,PyroMod destMod) {
		PyroDataContainer data = null;
		try {
			data = (PyroDataContainer)contents.getTransferData(PYRO_DATA_FLAVOR);
			try {
				// Objects from a different version of the application are refused with a warning
				// instead of being pasted.
				if (!data.isCurrentVersion()) {
					data = null;
					JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(),
							  Intl.intl("Cannot paste between dissimilar versions of EltaBex."),
							  Intl.intl("Paste Error"),
							  JOptionPane.WARNING_MESSAGE);
				}
			} catch (Exception e) {
				// Any failure while checking the version is handled the same way as a mismatch.
				data = null;
				JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(),
											  Intl.intl("Cannot paste between dissimilar versions of EltaBex."),
											  Intl.intl("Paste Error"),
											  JOptionPane.WARNING_MESSAGE);
			}
		} catch (IOException ioe) {
			Application.getApp().error(new guiExceptionError(ioe));
		} catch (UnsupportedFlavorException udfe) { // fall back to parsing the clipboard as FDS text
			try {
				String clipboardText = (String)contents.getTransferData(FDS_DATA_FLAVOR);
				// The text is parsed into a fresh empty model with destMod passed alongside.
				// Records the parser left unprocessed travel in the container, and
				// InsertAdditionalRecordsTask adds them on paste.
				PyroMod emptyTempMod = new PyroMod();
				FDSParser file = FDS.newParser(6);
				FDSParseResult result = file.parseBuffer(clipboardText,emptyTempMod,destMod);
				// Either showWarnings(false) returning true or at least one extracted object keeps
				// the result; otherwise a beep signals that nothing usable was found.
				if (result.warningReport.showWarnings(false) || !result.extractedObjs.isEmpty()) {
					String unprocessed = emptyTempMod.getUnprocessedRecords();
					data = new PyroDataContainer(result.extractedObjs,unprocessed);
				} else {
					Toolkit.getDefaultToolkit().beep();
					return null;
				}
			} catch (IOException ioe) {
				Application.getApp().error(new guiExceptionError(ioe));
			} catch (UnsupportedFlavorException udfe2) {
				// Neither flavor is on offer: a beep, and data stays null.
				Toolkit.getDefaultToolkit().beep();
			} catch (FDSParseException rfe) {
				Application.getApp().error(new guiExceptionError(rfe));
			}
		}
		return data;
	}

	
	private static class PasteAction extends guiAction {

		private static final long serialVersionUID = -8752980443667274078L;
		private static final ImageIcon ICON = createIcon("melvotra/gui/graphics/Paste16.gif");

		public PasteAction() {
			super(Intl.intl("Paste"),ICON);
			putValue(guiAction.ACCELERATOR_KEY,Accelerators.PASTE);
			putValue(SHORT_DESCRIPTION,Intl.intl("Paste"));
		}
		
		public void actionPerformed(ActionEvent e) {
			Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
			PyroMod mediator = EltaBex.getApp().getMediator();
			Application.getApp().beginWaitCursor();
			try {
				// The callback prefers paste locations taken from the current selection.
				// Cancelling any of its prompts throws CancellationException, which ends the paste
				// without changes.
				doPaste(mediator,clip,new UIPasteCallback(mediator));	
			} catch (CancellationException e1) {
				/// canceled. do nothing.
			} finally {
				Application.getApp().endWaitCursor();
			}
		}

	}



	/**
	 * Copies objects from one model into another through the same paste path used for the
	 * clipboard, on a serialized copy of the objects. Cancellation is swallowed; an IOException
	 * from the copy reaches the caller.
	 */
	public static void doTransfer(PyroMod srcDomain,PyroMod dstDomain,Collection<? extends IPyroObject> objs) throws IOException {
		try {
			IPasteCallback callback = new UIPasteCallback(dstDomain);
			// the serial copy needs a serializable collection
			if (!(objs instanceof Serializable)) {
				objs = new ArrayList<IPyroObject>(objs);
			}
			// serialCopy needs a Serializable collection, hence the ArrayList wrapping just above.
			Collection<? extends IPyroObject> copiedObjs = theUtil.serialCopy(objs);
			pasteObjects(dstDomain,copiedObjs,"",callback);
		} catch (CancellationException e) {
			// in this case, we canceled our operation.  Do nothing
		}
	}


	/**
	 * A missing clipboard payload is simply ignored, and an IllegalStateException from an
	 * unreachable clipboard is shown to the user.
	 */
	public static void doPaste(PyroMod destContainer,Clipboard clipboard,IPasteCallback org) {
		try {
			PyroDataContainer data = getClipboardObjects(clipboard.getContents(EltaBex.getApp()),destContainer);
			if (data!=null) {
				pasteObjects(destContainer,data.getObjects(),data.getUnprocessedRecords(),org);
			}	
		} catch (CancellationException e) {
			
			return; // it's ok, we're done
		} catch (IllegalStateException e) { // the clipboard could not be accessed
			guiUtil.showError(EltaBex.getApp(),Intl.intl("Clipboard Unavailable."),Intl.intl("The clipboard is unavailable."),e);
		}
	}

	

	public static void pasteObjects(PyroMod destContainer,Collection<? extends IPyroObject> pasteObjs,String unprocessedRecords,IPasteCallback pasteCallback) {
		// Options 1 means the inserted objects end up selected, while equivalent existing objects
		// are reused only for implicit dependencies.
		Task paste = taskPasteObjects(destContainer,pasteObjs,unprocessedRecords,1,pasteCallback).task;
		boolean resetCamera = destContainer.getAllGeom().isEmpty();
		// Passes option 2 to exec when the destination had no geometry before the paste, and 0
		// otherwise.
		int options = (resetCamera?2:0);
		destContainer.getTaskManager().exec(paste,Intl.intl("Paste"),options);
	}


	public static PasteInfo taskPasteObjects(PyroMod destContainer,Collection<? extends IPyroObject> pasteObjs,String unprocessedRecords, int options, IPasteCallback pasteCallback) {		
		// The inserts run first and InsertAdditionalRecordsTask second, so the text records go in
		// after the objects. The commands map is returned so callers can see how each object was
		// resolved.
		PasteInfo insertTask = taskInsertObjects(destContainer,pasteObjs,pasteCallback,options);
		CompositeTask paste = new CompositeTask(destContainer);
		paste.addTask(insertTask.task);
		paste.addTask(new InsertAdditionalRecordsTask(destContainer,unprocessedRecords));
		return new PasteInfo(paste,insertTask.commands);
	}

	public static class PasteInfo {
		public final Task task;
		public final Map<IPyroObject,PasteCommand> commands;
		
		public PasteInfo(Task task,Map<IPyroObject,PasteCommand> commands) {
			this.task = task;
			this.commands = commands;
		}
	}

	/**
	 * True only if every bit of option is set in options: test(3, 2) is true and test(4, 2) is
	 * false.
	 */
	private static boolean test(int options,int option) {
		return (options & option)==option;
	}
	
	/**
	 * Plans a paste in stages: a PasteCommand for each explicit object, then for dependencies the
	 * model does not already reach, then the choice of active reactions, and only then the
	 * conversion of the commands into tasks.
	 */
	public static PasteInfo taskInsertObjects(PyroMod mod,Collection<? extends IPyroObject> pasteObjs,IPasteCallback pasteCallback,int options) { 
		// An empty paste returns EmptyTask.INSTANCE with no commands and shows no prompts.
		if (pasteObjs.isEmpty()) {
			return new PasteInfo(EmptyTask.INSTANCE,Collections.<IPyroObject,PasteCommand>emptyMap());
		}
		// collect the dependencies of the pasted objects
		DepSnapshot ds = new DepSnapshot();
		for (IPyroObject obj : pasteObjs) {
			ds.takeSnapshot(obj);
		}
		// objects the pasted ones depend on are inserted implicitly, but not those the model holds
		// already (its devices and controls that pasted FDS text reads)
		DepSnapshot insertDeps = mod.getDependencies();
		Set<IPyroObject> implicitInserts = theUtil.filter(ds.getAllDependedOn(),o -> !insertDeps.reached(o));
		// create a command for each item being inserted, to place it in the proper location
		Map<IPyroObject,PasteCommand> pasteCommands = new LinkedIdentityHashMap<IPyroObject,PasteCommand>();
		// the option bits decide whether equal existing objects are kept
		boolean explicitKeepExisting = test(options,2);
		boolean implicitKeepExisting = !test(options,4);
		// Explicit objects are queued first. A second command for the same object is skipped, so
		// an object that is both pasted and depended on keeps its explicit command.
		queueInsertTasks(mod,pasteObjs,explicitKeepExisting,pasteCallback,pasteCommands);
		queueInsertTasks(mod,implicitInserts,implicitKeepExisting,pasteCallback,pasteCommands);
		// The reaction prompt runs after all conflicts are resolved but before any task is built,
		// so cancelling it leaves no task to execute.
		PasteReactionCommand pasteCommandReac = queueSetReactionTask(mod,pasteCommands,pasteCallback);
		Task task = convertInsertCommandsToTask(ds,insertDeps,mod,pasteCommands);
		Task reacTask = convertReactionSelectionToTask(pasteCommandReac,mod);
		CompositeTask<PyroMod> taskQueue = new CompositeTask<PyroMod>(mod);
		taskQueue.addTask(task);
		taskQueue.addTask(reacTask);
		
		// Substituted entries stand for existing model objects rather than new ones, so they are
		// left out of the selection.
		if (test(options,1)) {
			Deque<IPyroObject> objsNoSubs = new ArrayDeque<IPyroObject>();
			for (Map.Entry<IPyroObject,PasteCommand> entry : pasteCommands.entrySet()) {
				if (entry.getValue().command!=PasteCommand.SUBSTITUTE) {
					objsNoSubs.add(entry.getKey());
				}
			}
			// The SelectTask wraps the whole queue, so the selection and the inserts undo
			// together.
			SelectTask wrapper = new SelectTask(mod,objsNoSubs);
			wrapper.addTask(taskQueue);
			task = wrapper;
		}
		
		return new PasteInfo(task,pasteCommands);
	}
	
	/**
	 * Orders the inserts: first repoint dependents of substituted objects at the kept existing
	 * objects, then the overwrite and plain inserts in command order, and renamed inserts last.
	 */
	private static Task convertInsertCommandsToTask(DepSnapshot ds,DepSnapshot insertDeps,PyroMod mod,Map<IPyroObject,PasteCommand> pasteCommands) {
		CompositeTask<PyroMod> insertQueue = new CompositeTask<PyroMod>(mod);
		for (IPyroObject dependedOn : ds.getAllDependedOn()) {
			PasteCommand deppc = pasteCommands.get(dependedOn);
			// A SUBSTITUTE command means the pasted copy is dropped, so everything in the paste
			// that referenced it must refer to the existing object instead.
			if (deppc!=null && deppc.command==PasteCommand.SUBSTITUTE) {
				// hook up all dependents to the substitute
				for (Dependency dep : ds.getDependents(dependedOn)) {
					insertQueue.addTask(DepUtil.getReplacementTask(ds,dep.source,dependedOn,(IPyroObject)deppc.param));
				}
			}
		}
		
		List<Task> renameTasks = new ArrayList<Task>(); // get then insert tasks.
		for (Map.Entry<IPyroObject,PasteCommand> entry : pasteCommands.entrySet()) {
			IPyroObject obj = entry.getKey();
			PasteCommand pc = entry.getValue();
			// SUBSTITUTE entries fall through the switch and insert nothing.
			switch (pc.command) {
				case PasteCommand.OVERWRITE:
					// The entry point of the paste location performs the insert. param is the
					// object being replaced, or null when there was no conflict.
					TVEntryPoint ep = TVEntryPoints.ep(pc.pasteLoc);
					IPyroObject repl = (IPyroObject)pc.param;
					insertQueue.addTask(ep.paste(mod,pc.pasteLoc,obj,repl,TVEntryPoint.ConflictResolution.OVERWRITE_EXISTING,insertDeps));
					continue;
				case PasteCommand.RENAME:
					ep = TVEntryPoints.ep(pc.pasteLoc);
					repl = (IPyroObject)pc.param;
					// Renamed inserts are collected here rather than queued straight away.
					renameTasks.add(ep.paste(mod,pc.pasteLoc,obj,repl,TVEntryPoint.ConflictResolution.RENAME_NEW,insertDeps));
					continue;
			}
		}
		
		// rename tasks are queued after all other inserts
		for (Task renameTask : renameTasks) {
			insertQueue.addTask(renameTask);
		}
		return insertQueue;
	}
	
	private static Task convertReactionSelectionToTask(PasteReactionCommand cmd,PyroMod mod) {
		return mod.getReactions().taskSetActiveReactions(cmd.newActives);
	}
   
   /**
    * Decides where each object goes and lists the objects in insert order, with each parent before
    * its members. Top-level objects ask the callback; members of a pasted composite go under that
    * composite's clone.
    */
   private static void getPasteLocs(PyroMod pasteMod, Object parent, Collection<?> children, 
         IPasteCallback pasteCallback,
         Map<Object, Object> pasteLocations,
         List<Object> pasteObjs) {
      for (Object child : children) {
         if (child == null) {
            continue;
         }
         // Identity-keyed, so an object reached twice is placed only once.
         if (pasteLocations.containsKey(child)) {
            continue;
         }
         
         Object pasteLoc = parent;
         if (pasteLoc == null) {
            pasteLoc = pasteCallback.getPasteLocation(pasteMod, child);
            // An object with no acceptable location is skipped and reported on standard error.
            if (pasteLoc == null) {
               System.err.println("Nowhere to paste " + child.getClass());
               continue;
            }
         }
         
		 if (child instanceof Composite) {
			 Composite group = (Composite)child;
			 Collection<?> newChildren = group.getMembers();
			 // The clone takes the group's place in the paste list, and the original members are
			 // then placed under the clone. Pasting group G holding A and B, for example, inserts
			 // G' at the callback's location, with A and B under G'.
			 child = group.clone(false);
			 pasteObjs.add(child);
			 getPasteLocs(pasteMod, (Composite)child, newChildren, pasteCallback, pasteLocations, pasteObjs);
		 } else {
			 pasteObjs.add(child);
		 }
		 // For a composite the location is stored under the clone, which is the object the caller
		 // looks up.
		 pasteLocations.put(child, pasteLoc);
      }
   }
   
   // when one pastes a composite, one pastes a clone, re-creating the parent/child relationship
   // with the composite's members pasted under the clone.
   
   
   /**
    * Queues a set of insert commands that insert objects
    * 
    * @param insertDomain is the model that objects will be added to
    * @param objects are the objects to paste into the model
    * @param keepExistingIfEqual if the paste object already exists in the model
    * then should the existing object be kept IFF it is equivalent to the paste object?  A
    * value of true means "don't paste object if it is equivalent to another object in the model"
    * while a value of false means "always paste the object"
    * @param pasteCallback allows the user to determine if and where pasted objects shall be added to the model
    * @param pasteCommands receives the paste command for each object
    */
   private static void queueInsertTasks(PyroMod insertDomain, Collection<? extends Object> objects, boolean keepExistingIfEqual,
         IPasteCallback pasteCallback, Map<IPyroObject, PasteCommand> pasteCommands) {
      Map<Object, Object> pasteLocations = new IdentityHashMap<>(objects.size());
      List<Object> pasteObjs = new ArrayList<>(objects.size());
      // Locations are decided for every object before any command is made, so the commands follow
      // parent-before-member order.
      getPasteLocs(insertDomain, null, objects, pasteCallback, pasteLocations, pasteObjs);
      for (Object o : pasteObjs) {
         queueInsertTasks(insertDomain, pasteLocations.get(o), o, keepExistingIfEqual, pasteCallback, pasteCommands);
      }
   }
   
   private static void queueInsertTasks(PyroMod insertDomain, Object pasteLoc, Object object,
         boolean keepExistingIfEqual,
         IPasteCallback org,
         Map<IPyroObject, PasteCommand> pasteCommands) {
      // An object that already has a command keeps it; this is how explicit commands win over
      // implicit ones.
      if (pasteCommands.containsKey(object)) {
         return;
      }
      
      assert (object instanceof IPyroObject);
      IPyroObject o = (IPyroObject)object;
      
      TVEntryPoint<IPyroObject> ep = TVEntryPoints.ep(o);
      // Conflicts are looked for under the object's category root in the destination model.
      Object root = ep.getCategoryRoot(insertDomain, o);
      if (root == null) {
         System.err.println("No category root for " + o.getClass());
      }
      TVEntryPoint rootEP = TVEntryPoints.ep(root);
      // With no entry point for the root there is no conflict check, and the object is inserted as
      // a plain overwrite with null param.
      IPyroObject existing = rootEP != null ? (IPyroObject)rootEP.getConflict(insertDomain, root, o) : null;
      
      if (existing == null) {
         // paste object without conflict
         pasteCommands.put(o, new PasteCommand(PasteCommand.OVERWRITE, pasteLoc, null));
      } else if (keepExistingIfEqual && rootEP.isEquivalent(insertDomain, root, existing, o)){
         pasteCommands.put(o, new PasteCommand(PasteCommand.SUBSTITUTE, pasteLoc, existing));
      } else if (ep.canRename(insertDomain, o)) {
         // a conflicting object already exists, so paste and rename the paste object
         pasteCommands.put(o, new PasteCommand(PasteCommand.RENAME, pasteLoc, existing));
      } else {
         // now we're conflicting objects and we can't rename

         // give the object a chance to merge itself into its root; if that yields
         // a merged object, paste the merged object over the existing one
         if (ep.canMerge(insertDomain, o)) {
            IPyroObject mergedObj = ep.mergeToRoot(insertDomain, o);
            if (mergedObj != null) {
               // The merged object takes the pasted object's place as the command key, so the
               // original pasted object gets no command of its own.
               pasteCommands.put(mergedObj, new PasteCommand(PasteCommand.OVERWRITE, pasteLoc, existing));
               return;
            }
         }
         
         // The callback decides. UIPasteCallback may remember an answer for later conflicts, and a
         // cancel throws out of the whole paste.
         PasteOverwrite replace = org.getReplaceModelObject(existing, o);
         switch (replace) {
         case KEEP_EXISTING: {
            pasteCommands.put(o, new PasteCommand(PasteCommand.SUBSTITUTE, pasteLoc, existing));
            break;
         }

         case REPLACE_EXISTING: {
            pasteCommands.put(o, new PasteCommand(PasteCommand.OVERWRITE, pasteLoc, existing));
            break;
         }
         }
      }
   }
   
   private static PasteReactionCommand queueSetReactionTask(
         PyroMod mod, Map<IPyroObject, PasteCommand> pasteCommands,
         IPasteCallback callback) {
      // Only reactions that will actually be inserted, meaning not substituted by existing ones,
      // are offered for activation.
      Map<Reaction, PasteCommand> filteredCommandList = 
            pasteCommands.entrySet().stream()
               .filter(kvPair -> kvPair.getKey() instanceof Reaction)
               .filter(kvPair -> kvPair.getValue().command != PasteCommand.SUBSTITUTE)
               .collect(Collectors.toMap(kvPair -> ((Reaction)kvPair.getKey()), kvPair -> kvPair.getValue()));
      List<Reaction> oldActives = mod.getReactions().getActiveReactions();
      // The callback sees every reaction currently in the model, the pasted ones with their
      // commands, and the current actives.
      List<Reaction> newActives = callback.getActiveReactions(mod.getReactions().flatten(), filteredCommandList, oldActives);
      return new PasteReactionCommand(oldActives, newActives);
   }

   public enum PasteOverwrite {
	   REPLACE_EXISTING,
	   KEEP_EXISTING
   }
   
   /**
    * Tries each preferred location in order and returns the first whose entry point accepts the
    * object. If none does, the object's own entry point chooses.
    */
   public static abstract class APasteCallback implements IPasteCallback {
      private final Object[] d_preferredPasteLocs;
      public APasteCallback(Object... preferredPasteLocs) {
         d_preferredPasteLocs = preferredPasteLocs;
      }
      
      @Override
      public Object getPasteLocation(PyroMod pasteMod, Object pasteObj) {
         for (Object preferredLoc : d_preferredPasteLocs) {
            if (TVEntryPoints.ep(preferredLoc).canPaste(pasteMod, preferredLoc, pasteObj)) {
               return preferredLoc;
            }
         }
         
         // ask the object for it's preferred paste location
         return TVEntryPoints.ep(pasteObj).getPasteLocation(pasteMod, pasteObj);
      }
   }
   
   /** Paste callback used when inserting objects into the UI */
   public static class UIPasteCallback extends APasteCallback {
      /**
       * Set by Yes to All or No to All. Once set, every later conflict handled by this callback
       * gets the same answer without a prompt.
       */
      private PasteOverwrite d_replace = null;
      
      public UIPasteCallback(PyroMod domain) {
         super(getDefaultPasteLocs(domain));
      }
      
      private static Object[] getDefaultPasteLocs(PyroMod domain) {
         List<Object> pasteLocs = new ArrayList<>();
         Set<?> sel = domain.getSelectionModel().getSelection();
         
         // A single selected object is the preferred location; otherwise the common parent of the
         // selected IPyroObjects is, if there is one.
         if (sel.size() == 1) {
            pasteLocs.add(sel.iterator().next());
         } else {
            IPyroObject commonParent = Hierarchy.getCommonParent(theUtil.filter(sel, IPyroObject.class));
            if (commonParent != null) {
               pasteLocs.add(commonParent);
            }
         }
         return theUtil.toArray(pasteLocs, Object.class);
      }
      
      @Override
      public PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) throws CancellationException {
         String description = Util.getName(pasteObj);
         String msg = String.format(Intl.intl("%s already exists in the model.\nWould you like to replace it?"), 
               description);
         
         return getReplaceModelObject(modelObj, pasteObj, msg);
      }

      public PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj, String msg) throws CancellationException {
         if (d_replace != null) {
            return d_replace;
         }

         String YES = Intl.intl("Yes");
         String YES_TO_ALL = Intl.intl("Yes to All");
         String NO = Intl.intl("No");
         String NO_TO_ALL = Intl.intl("No to All");
         String CANCEL = Intl.intl("Cancel");
         
         // The dialog shows the options in this order, with Yes as the initial choice.
         Object[] INSERT_OVERWRITE_OPTIONS = new String[]{YES, YES_TO_ALL, NO, NO_TO_ALL, CANCEL};
         
         JOptionPane optionPane = new JOptionPane(msg,
               JOptionPane.QUESTION_MESSAGE,
               JOptionPane.YES_NO_OPTION,
               null,
               INSERT_OVERWRITE_OPTIONS,
               YES);
         JDialog optionDlg = optionPane.createDialog(Application.getApp().getActiveFrame(), Intl.intl("Object Exists"));
         optionDlg.setVisible(true);
            
         // getValue returns the chosen option string. Closing the dialog returns something else,
         // which counts as cancel.
         Object response = optionPane.getValue();
         PasteOverwrite overwrite;
         if (YES.equals(response)) {
            overwrite = PasteOverwrite.REPLACE_EXISTING;
         } else if (YES_TO_ALL.equals(response)) {
            overwrite = PasteOverwrite.REPLACE_EXISTING;
            d_replace = overwrite;
         } else if (NO.equals(response)) {
            overwrite = PasteOverwrite.KEEP_EXISTING;
         } else if (NO_TO_ALL.equals(response)) {
            overwrite = PasteOverwrite.KEEP_EXISTING;
            d_replace = overwrite;
         } else {
            throw new CancellationException();
         }
         return overwrite;
      }
      
      @Override
      public List<Reaction> getActiveReactions(
            Collection<Reaction> oldReactions,
            Map<Reaction, PasteCommand> newReactions, 
            List<Reaction> oldActives) throws CancellationException {
         // No reactions will be inserted, so the current actives are kept.
         if (newReactions.size() == 0) {
            return new ArrayList<>(oldActives);
         }
         
         Set<Reaction.ReacType> types = 
               newReactions.keySet().stream()
                  .map(r -> r.getReacType()).distinct().collect(Collectors.toSet());
         
         // Pasting simple and complex reactions together leaves the active set unchanged without
         // asking.
         if (types.size() != 1) {
            return new ArrayList<>(oldActives);
         }
         
         // A model without reactions takes a single pasted reaction, or all pasted complex
         // reactions, as active without asking.
         if (oldReactions.size() == 0) {
            if (newReactions.size() == 1) {
               return new ArrayList<>(newReactions.keySet());
            } else if (types.size() == 1 && types.contains(Reaction.ReacType.COMPLEX)) {
               return new ArrayList<>(newReactions.keySet());
            }
         }
         
         if (types.contains(Reaction.ReacType.SIMPLE)) {
            // Pasted reactions are labelled as pasted in the dialog so they can be told apart from
            // existing ones of the same name.
            Function<Reaction, String> nameMapper = (reac -> {
               if (newReactions.containsKey(reac)){ 
                  return String.format(Intl.intl("%s (Pasted Object)"), reac.getName());
               }
               return reac.getName();
            });
            
            SetNewActiveSimpleReacDlg dlg = new SetNewActiveSimpleReacDlg(
                  new ArrayList<>(newReactions.keySet()),
                  nameMapper, 
                  oldActives);
            
            if (dlg.doModal() == 1) {
               return dlg.getSelectedReacs();
            }
            throw new CancellationException();
         }
         
         // Yes activates every pasted complex reaction, No keeps the current actives and Cancel
         // aborts the paste. Closing the dialog matches none of them and returns oldActives
         // itself.
         if (types.contains(Reaction.ReacType.COMPLEX)) {
            int sel = JOptionPane.showConfirmDialog(EltaBex.getApp().getActiveFrame(), 
                  Intl.intl("Would you like to set pasted complex reactions as 'Active'?"), 
                  Intl.intl("Set Reactions Active"), 
                  JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            
            if (sel == JOptionPane.YES_OPTION) {
               return new ArrayList<>(newReactions.keySet());
            } else if (sel == JOptionPane.NO_OPTION) {
               return new ArrayList<>(oldActives);
            } else if (sel == JOptionPane.CANCEL_OPTION) {
               throw new CancellationException();
            }
         }
         
         return oldActives;
      }
   }
   
   public static class RemoveSelectedNodeAction extends guiAction {

      private static final long serialVersionUID = -5504045286867996285L;
      private final static ImageIcon ICON = createIcon("melvotra/gui/graphics/Delete16.gif");
      public RemoveSelectedNodeAction() {
         super(Intl.intl("Delete"), ICON);
         // Both Delete and Backspace trigger the action.
         addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
         addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
         putValue(SHORT_DESCRIPTION, Intl.intl("Delete"));
      }

      public void actionPerformed(ActionEvent e) {
         PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
         doDelete(mediator);
      }

   }


   public static void doDelete(PyroMod srcContainer) {
      System.out.println("Deleting...");
      Set<IPyroObject> objs = srcContainer.getSelectionModel().getSelected(IPyroObject.class);
      Task t = getDeleteTask(srcContainer, objs);
      // A null task means nothing was deletable or the user cancelled, so nothing is executed.
      if (t == null) {
         return;
      }
      srcContainer.getTaskManager().exec(t, Intl.intl("Delete"));
   }
   
   private static <T> List<T> newFilteredList(Collection<?> objs, Class<T> type) {
      return new ArrayList<>(theUtil.filter(objs, type));
   }

   // Find objects that cannot be deleted.  Every object among delObjs (and all
   // of their children recursively) that cannot be deleted is marked as non-deletable,
   // together with all of its ancestors, so that a deletion never removes a parent
   // that still holds a non-deletable child.
   private static void markNonDeletes(PyroMod domain, Collection<? extends IPyroObject> delObjs,
         Set<IPyroObject> nonDelObjs) {
      // if an object cannot be deleted then we mark the object
      // and its ancestors as not deletable
      for (IPyroObject obj : Hierarchy.flatten(delObjs, IPyroObject.class)) {
         // The walk up to the root marks every ancestor as well. If C cannot be deleted and lies
         // under B, which lies under A, then C, B and A are all marked.
         if (!Util.canDelete(domain, obj)) {
            for (; obj != null; obj = obj.getParent()) {
               nonDelObjs.add(obj);
            }
         }
      }
   }
   
   /**
    * Adds an object whole when it may be deleted; a non-deletable object is kept and its members
    * are examined instead. Say A holds B and X, B holds C and Y, and C cannot be deleted:
    * selecting A marks A, B and C, and collects X and Y.
    */
   private static void collectDeletes(IPyroObject delObj, Set<IPyroObject> nonDelObjs, Set<IPyroObject> deletes) {
      if (nonDelObjs.contains(delObj)) {
         for (IPyroObject child : delObj.getMembers()) { 
            collectDeletes(child, nonDelObjs, deletes);
         }
      } else {
         deletes.add(delObj);
      }
   }
   
   /**
    * Builds the delete task for objs. It finds what may be deleted, resolves references through
    * getReplacementsFor, repoints outside dependents and deletes last. Returns null when objs is
    * empty, nothing is deletable or the user cancels.
    */
   public static Task getDeleteTask(PyroMod srcContainer, Collection<? extends IPyroObject> objs) {
      if (objs.isEmpty()) {
         return null;
      }
         
      Application.getApp().beginWaitCursor();
      try {
         // collect all deletable objects; for objects that cannot be deleted
         // (including the model's top-level members) their children are examined instead
         Set<IPyroObject> nonDeletes = new IdentityHashSet<>();
         nonDeletes.addAll(srcContainer.getMembers());
         markNonDeletes(srcContainer, objs, nonDeletes);
         
         Set<IPyroObject> toDelete = new LinkedIdentityHashSet<>();
         for (IPyroObject obj : objs) {
            collectDeletes(obj, nonDeletes, toDelete);
         }
         
         assert !toDelete.contains(null) : "Attempting to delete null object. See case 28897.";

         if (toDelete.isEmpty()) {
            JOptionPane.showMessageDialog(EltaBex.getApp().getActiveFrame(), 
                  Intl.intl("Cannot delete selected objects."), 
                  Intl.intl("Cannot Delete"), JOptionPane.ERROR_MESSAGE);
            return null;
         }
         
         // the dependency snapshot is only needed if some object to delete
         // may be referenced (EP.mayBeReferenced)
         Set<IPyroObject> toFindDeps = new LinkedIdentityHashSet<>(Hierarchy.flatten(toDelete, IPyroObject.class));
         DepSnapshot deps = null;
         // One object that may be referenced is enough to take the whole dependency snapshot.
         // Otherwise deps stays null and getReplacementsFor returns an empty map.
         for (IPyroObject obj : toFindDeps) {
            if (TVEntryPoints.ep(obj).mayBeReferenced(srcContainer, obj)) {
               deps = srcContainer.getDependencies();
               break;
            }
         }

         Set<IPyroObject> incidentalDeletes = new IdentityHashSet<>();
         // Incidental deletes found while resolving references are collected separately and joined
         // to the delete set below.
         Map<IPyroObject, IPyroObject> replacements = getReplacementsFor(srcContainer, deps, toFindDeps, incidentalDeletes);
         
         // if a replacement couldn't be found or if the user canceled the deletion at
         // the last minute, replacements will be null
         if (replacements == null) {
            return null;
         }
         
         Set<IPyroObject> finalDeleteSet = new LinkedIdentityHashSet<>();
         finalDeleteSet.addAll(toDelete);
         finalDeleteSet.addAll(incidentalDeletes);

         CompositeTask<PyroMod> result = new CompositeTask<PyroMod>(srcContainer);
         // Dependents that are themselves being deleted need no change. Every other dependent gets
         // a task repointing it to the chosen replacement, which may be null.
         for (Map.Entry<IPyroObject, IPyroObject> repl : replacements.entrySet()) {
            assert deps != null;
            Set<Dependency> dependents = deps.getDependents(repl.getKey());
            for (Dependency dep : dependents) {
               // no changes are needed to Pyro objects that are being deleted
               if (dep.source instanceof IPyroObject && 
                     toFindDeps.contains((IPyroObject)dep.source)) {
                  continue;
               } else {
                  result.addTask(DepUtil.getReplacementTask(deps, dep.source, repl.getKey(), repl.getValue()));
               }
            }
         }
         
         // The delete is the last task in the same CompositeTask, after every repointing task.
         result.addTask(Tasks.delete(finalDeleteSet));
         return result;
      } finally {
         EltaBex.getApp().endWaitCursor();
      }
   }
   
   /**
    * Get the replacements for objects to delete that are referenced in the dependency graph
    * (asking the user to confirm or choose each replacement)
    * 
    * @param srcContainer
    * @param deps the current dependency graph
    * @param objects objects whose replacements are to be determined
    * @param collectedIncidental receives the objects that are to be deleted in conjunction
    * with the objects in the delete task because their references were removed
    * 
    * @return the replacements (incidental deletes are also added to objects), or null
    * if an object cannot be replaced or the user cancels replacement on one or more objects
    */
   public static Map<IPyroObject, IPyroObject> getReplacementsFor(PyroMod srcContainer, DepSnapshot deps, Set<IPyroObject> objects,
         Collection<IPyroObject> collectedIncidental) {
      if (objects.isEmpty() || deps == null) {
         return Collections.emptyMap();
      }
      
      // if references to the objects are removed, then more
      // objects may qualify for deletion
      Set<IPyroObject> allDelObjs = objects;

      // Sources of strong dependencies are deleted whenever their reference is
      // removed; these incidental deletes are in turn checked for replacements

      Map<IPyroObject, IPyroObject> replacements = new LinkedIdentityHashMap<>();
      Set<IPyroObject> incidentalDeletes = null;
      // Each round resolves the current objects; the incidental deletes it finds become the next
      // round, until a round finds none.
      while (!objects.isEmpty()) {
         incidentalDeletes = new LinkedIdentityHashSet<>();
         for (IPyroObject objToReplace : objects) {
            Set<Dependency> dependents = deps.getDependents(objToReplace);
            if (dependents.isEmpty()) {
               continue;
            }

            // limit replacement to within the same category root
            IPyroObject root = Hierarchy.getCategoryRoot(objToReplace);
            // Replacements are limited to the category root of the object being replaced.
            assert root != null;

            // Candidates are every member of the object's category root, composites flattened,
            // plus null, which means removing the reference. Objects of the current round are then
            // taken out.
            Set<IPyroObject> availableReplacements = 
               new LinkedIdentityHashSet<>(Hierarchy.flattenComposites(Arrays.asList(root))); 
            
            availableReplacements.add(null);
            availableReplacements.removeAll(objects);
            
            for (Dependency dep : dependents) {
               // A required link cannot be cleared, so null is no longer a candidate.
               if (dep.link == DLink.REQUIRED) {
                  availableReplacements.remove(null);
               }

               // remove all objects that are not candidates for replacement
               dep.source.removeInvalidReplacements(objToReplace, availableReplacements);
            }
            
            // No candidate left means the object cannot be deleted, and the warning ends the whole
            // delete.
            if (availableReplacements.isEmpty()) {
               JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(), 
                     String.format(Intl.intl("Cannot delete %s.  It is currently in use."), 
                           Util.getName(objToReplace)), 
                     Intl.intl("Delete Error"), JOptionPane.WARNING_MESSAGE);
               return null;
            }
         
            String typeDesc = TVEntryPoints.ep(objToReplace).getCategoryName();
            IPyroObject replacement = null;
            // A single candidate is confirmed with a yes/no question instead of the chooser
            // dialog; any answer but Yes cancels.
            if (availableReplacements.size() == 1) {
               // if we're only replacing with an a single object, then
               // it is arguably more user friendly to ask an affirmative question rather 
               // than asking for the replacer object
               replacement = availableReplacements.iterator().next();
               
               String message = null;
               if (replacement == null) {
                  message = String.format(Intl.intl("%s references will be removed.  Would you like to continue?"), 
                        Util.getName(objToReplace));
               } else {
                  message = String.format(Intl.intl("References to %s will be replaced with %s.  Would you like to continue?"),
                        Util.getName(objToReplace), Util.getName(replacement));  
               }

               int choice = JOptionPane.showConfirmDialog(EltaBex.getApp().getMainFrame(), 
                     message, 
                     String.format(Intl.intl("%s Replacement"), typeDesc), 
                     JOptionPane.YES_NO_OPTION);
               if (choice != JOptionPane.YES_OPTION) {
                  return null;
               }            
            } else {
               ReplaceDlg<IPyroObject> dlg = new ReplaceDlg<IPyroObject>(typeDesc, objToReplace, availableReplacements);
               if (dlg.doModal() == 1) {
                  replacement = dlg.getReplacer();
               } else {
                  return null;
               }
            }
            replacements.put(objToReplace, replacement);
            
            // Removing a reference also deletes the sources of strong dependencies that may be
            // deleted and are not already in this round. Deleting X with a strong dependent Y and
            // no replacement, for example, puts Y in the next round.
            if (replacement == null) {
               for (Dependency dep : dependents) {
                  // the source of a strong dependency is deleted along with
                  // the removed reference, unless it is already in the delete set
                  if (dep.link == DLink.STRONG &&
                        dep.source instanceof IPyroObject &&
                        !objects.contains(((IPyroObject)dep.source)) &&
                        Util.canDelete(srcContainer, (IPyroObject)dep.source)) {
                        incidentalDeletes.add((IPyroObject)dep.source);
                  }
               }
            }
         }
         objects = incidentalDeletes;
         // allDelObjs refers to the set the caller passed in, so the incidental deletes land there
         // too. getDeleteTask therefore also skips the dependents of incidental deletes.
         allDelObjs.addAll(incidentalDeletes);
         collectedIncidental.addAll(incidentalDeletes);
      }
      return replacements;
   }
   
   private static class ShowAllNodesAction extends guiAction {

      private static final long serialVersionUID = 7710554227825807626L;
      
      public ShowAllNodesAction() {
         super(Intl.intl("Show All Objects"));
         putValue(ACCELERATOR_KEY, Accelerators.SHOW_ALL);
      }

      public void actionPerformed(ActionEvent e) {
         PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
         // Shows every hidden object, whatever is selected.
         Task tsk = new ShowAllGeomTask(mediator);
         mediator.getTaskManager().exec(tsk, getName());
      }
   }
   
   private static class ShowNodeAction extends guiAction {

      private static final long serialVersionUID = -5077749889862006752L;
      
      public ShowNodeAction() {
         super(Intl.intl("Show Object(s)"));
         putValue(ACCELERATOR_KEY, Accelerators.SHOW);
      }
      
      public void actionPerformed(ActionEvent e) {
         PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
         // The counterpart of HideNodeAction, with true as the visibility flag.
         Task tsk = new ShowSomeGeomTask(mediator, 
               mediator.getSelectionModel().flatten(IPyroGeomSrc.class), true);
         
         mediator.getTaskManager().exec(tsk, getName());
      }
   }
	
	private static class AddFloorFromGeomAction extends guiAction {
		private static final long serialVersionUID = 7757685971048096646L;
		
		private static final ImageIcon ICON = Actions.createIcon("eltabex/icons/managefloors16_2.gif");

		public AddFloorFromGeomAction() {
			super(Intl.intl("Add Floor to Fit Objects"), ICON);
			putValue(SHORT_DESCRIPTION, Intl.intl("Add Floor to Fit Objects"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
			
			//Collect selected geometry:
			Collection<IPyroGeomSrc> obsts = mediator.getSelectionModel().flatten(IPyroGeomSrc.class);
			if (obsts.isEmpty())
				return;
			
			//Floor spans the vertical extent of the selection:
			AABox bounds = eltabex.util.GeomUtil.getBounds(obsts);
			// Invalid or infinite bounds add no floor. Otherwise the base is the selection's
			// lowest z and the height its vertical extent, so objects from z = 2 to z = 5 give a
			// base of 2 and a height of 3.
			if (bounds.isValid() && !bounds.isInfinite()) {
				Floor newFloor = new Floor(mediator.getNames(Floor.class).generateName(),
						new UnitDouble(bounds.getMinZ(), Geometry.LU), new UnitDouble(0.0, SI.METER),
						new UnitDouble(bounds.getHeight(), Geometry.LU), null, Floor.DEFAULT_COLOR);
				CompositeTask task = new CompositeTask<>(mediator);
				task.addTask(new AddTask<>(mediator.getFloorManager(), newFloor));
				mediator.getTaskManager().exec(task, Intl.intl("New Floor"));
			}
		}
	}
	
	private static class OpenGridsAction extends guiAction {
		private static final long serialVersionUID = 1449682465607102043L;
		
		private static final ImageIcon ICON = Actions.createIcon("eltabex/icons/boundary16.gif");

		public OpenGridsAction() {
			super(Intl.intl("Open Mesh Boundaries"), ICON);
			putValue(SHORT_DESCRIPTION, Intl.intl("Create open boundary vents for the selected, enabled meshes"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = EltaBex.getApp().getMediator();
			
			//Find enabled meshes in the selection set:
			Collection<? extends Grid> grids = mediator.getSelectionModel().flatten(Grid.class, new EnabledFilter());
			//Abort if no grid selected:
			if (grids.isEmpty())
				return;
			
			//Get open surface:
			Surface surf = mediator.getSurfaceMgr().get(PredefSurf.OPEN);
			// Without a predefined OPEN surface the action returns without adding vents.
			assert surf != null; //abort when no OPEN surface has been defined
			if (surf == null)
				return;
			
			//Find boundary info for all enabled meshes:
			Map<Grid, GridMergeUtil.BoundaryInfo> gridBoundaries = GridMergeUtil.mergeGrids(mediator.getGridManager().flatten(new EnabledFilter()), Collections.EMPTY_LIST).faces;
			
			//Construct vents:
			List<Pair<Grid, List<Vent>>> gridVents = GridUtil.constructVents(grids, gridBoundaries, surf, GridUtil.GridFace.values());
			
			// Boundary faces come from all enabled meshes in the model, while vents are built only
			// for the selected enabled meshes, on every face type. No vents means there is nothing
			// to add.
			if(gridVents.isEmpty())
				return;
			
			//Construct List of all new vents:
			List<Vent> newVents = new ArrayList<>();
			for(Pair<Grid, List<Vent>> pair : gridVents)
				newVents.addAll(pair.v2);
			
			//Execute task --> a select task so the final selection is the new vents:
			SelectTask st = new SelectTask(mediator, newVents);
			// The vents are added per grid through AddGridBoundaryVentsTask.
			st.addTask(new AddGridBoundaryVentsTask(mediator, gridVents));
			
			mediator.getTaskManager().exec(st, Intl.intl("Add Vents"));
			
		}
		
	}
	private static void showBoundaryConditionsDialog() {
		JFrame mainFrame = Application.getApp().getMainFrame();
		PyroMod model = EltaBex.getApp().getMediator();
		BoundariesDlg bndfDlg = new BoundariesDlg(mainFrame, model);
		// Only an OK result saves, through the dialog's own task, so cancelling leaves the
		// boundary quantities as they were.
		if (bndfDlg.doModal() == 1) {
			model.getTaskManager().exec(bndfDlg.taskSaveValues(),
					Intl.intl("Edit Boundary Quantities"));
		}
	}
	
	private static void showPlot3DDialog() {
		JFrame mainFrame = Application.getApp().getMainFrame();
		PyroMod model = EltaBex.getApp().getMediator();
		Plot3dDlg pl3DDialog = new Plot3dDlg(mainFrame, Intl
				.intl("Plot3D Data"), model.getPlot3d(),
				5, PyroPrefs.LastPl3dDlgSizeX,
				PyroPrefs.LastPl3dDlgSizeY);
		// Same pattern as the boundary dialog: only an OK result saves, through the dialog's own
		// task.
		if (pl3DDialog.doModal() == 1) {
			model.getTaskManager().exec(pl3DDialog.taskSaveValues(),
					Intl.intl("Edit Plot3D Output"));
		}
	}
	private static void edit3DSlices(Collection<? extends VolumeSlice> slices) {
		Slcf3dDialog dialog = new Slcf3dDialog(Application.getApp()
				.getMainFrame());
		// Preselects the given slices; an empty collection preselects nothing.
		dialog.setInitialSel(slices);
		dialog.doModal();
	}
	private static void editSlices(Collection<? extends PlanarSlice> slices) {
		SlcfDialog slcf = new SlcfDialog(Application.getApp().getMainFrame());
		slcf.setInitialSel(slices);
		slcf.doModal();
	}
	
	private static void editHvac(Collection<? extends IHvacObject> hvacs) {
		EltaBex pySim = (EltaBex) Application.getApp();
		PyroMod pyMod = pySim.getMediator();

		HvacManagerDlg dlg = new HvacManagerDlg(pySim.getMainFrame(), pyMod, pySim.getUnitSystem());
		// Only the first object of the collection is preselected; an empty collection opens with
		// nothing chosen.
		IHvacObject init = !hvacs.isEmpty() ? hvacs.iterator().next() : null;
		dlg.init(pyMod.getHvacList(), init);
		dlg.doModal();
	}

	private static void editSectionBoxes(Collection<? extends SectionBox> boxes) {
		EltaBex pySim = (EltaBex) Application.getApp();
		PyroMod pyMod = pySim.getMediator();

		SectionBoxDlg dlg = new SectionBoxDlg(pySim.getMainFrame(), boxes);
		// Only OK saves, through the dialog's task for the same boxes it was opened with.
		if (dlg.doModal() == 1) {
			Task task = dlg.taskSave(boxes);
			pyMod.getTaskManager().exec(task, Intl.intl("Edit Section Boxes"));
		}
	}
	
	
	private static class ParticleAction extends guiAction {
		private static final long serialVersionUID = -3975184438299663937L;
		
		private static final ImageIcon ICON = Actions.createIcon("eltabex/icons/particles16.gif");

		public ParticleAction() {
			super(Intl.intl("Edit Particles") + "...", ICON);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Actions.editParticles(null);

		}
	}
	/**
	 * Opens the particle manager on the model's particle list, with defSel preselected when
	 * non-null.
	 */
	public static void editParticles(Particle defSel) {
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		ParticleManagerDlg dlg = new ParticleManagerDlg(pySim.getMainFrame());
		dlg.init(pyMod.getPartList(), defSel);
		dlg.doModal();
	}

	/**
	 * Opens the smoke-detector model manager with defaultSel preselected when non-null.
	 */
	public static void editSmokeLinkModels(SmokeLinkModel defaultSel) {
		EltaBex pySim = (EltaBex) Application.getApp();
		JFrame frm = pySim.getMainFrame();
		PyroMod pyMod = pySim.getMediator();

		SmokeLinkModelMgrDlg dlg = new SmokeLinkModelMgrDlg(frm);
		dlg.init(pyMod.getSmokeLinkModels(), defaultSel);
		dlg.doModal();
	}
	
	private static class ExSpecListAction extends guiAction {
		private static final long serialVersionUID = 7833174983211536934L;
		
		private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("molecule16.png");

		public ExSpecListAction() {
			super(Intl.intl("Edit Species") + "...", ICON);
		}

		public void actionPerformed(ActionEvent evt) {
			Actions.editSpecies(null);

		}
	}
	/**
	 * Opens the species manager on the model's species list, with defaultSel preselected when
	 * non-null.
	 */
	public static void editSpecies(ExSpec defaultSel) {
		EltaBex pySim = (EltaBex) Application.getApp();
		JFrame frm = pySim.getMainFrame();
		PyroMod pyMod = pySim.getMediator();

		ExSpecList exSpecList = pyMod.getExSpecList();

		ExSpecManagerDlg dlg = new ExSpecManagerDlg(frm);
		dlg.init(exSpecList, defaultSel);
		dlg.doModal();
	}
	/**
	 * A species counts as valid if the model's list holds one of its name or the name is
	 * predefined; null is never valid.
	 */
	public static boolean isValidSpecies(ExSpec spec) {
		if (spec == null)
			return false;

		ExSpecList specList = ((EltaBex) Application.getApp()).getMediator()
				.getExSpecList();
		if (specList.get(spec.getName()) != null)
			return true;
		if (ExSpecList.isPredefinedSpecies(spec.getName()))
			return true;
		return false;
	}
	
	private static class SmodLinkModelsAction extends guiAction {
		private static final long serialVersionUID = -8587146107133497882L;
		
		private static final ImageIcon ICON = Actions.createIcon("eltabex/icons/smod.png");

		public SmodLinkModelsAction() {
			super(Intl.intl("Edit Smoke Detector Models") + "...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Actions.editSmokeLinkModels(null);

		}
	}
	private static void editStats(Collection<? extends IMeasurementStat> stats) {
		EltaBex pySim = EltaBex.getApp();
		JFrame frm = pySim.getMainFrame();
		PyroMod pyMod = pySim.getMediator();
		StatisticsDlg dlg = new StatisticsDlg(frm);
		// Only the first statistic is preselected, even when several are selected.
		IMeasurementStat init = stats.isEmpty() ? null : stats.iterator().next();
		dlg.init(pyMod.getMsrStatMgr(), init);
		dlg.doModal();
	}
	
	private static class ResumeFDSAction extends RunFDSAction {
		private static final long serialVersionUID = -6901847619976469970L;

		private static final ImageIcon ICON = null;

		public ResumeFDSAction() {
			putValue(NAME, Intl.intl("Resume FDS..."));
			putValue(SMALL_ICON, ICON);
		}

		/**
		 * The resume flag is set on the model's misc parameters here in run, after prepare and
		 * before the FDS file is written. The overwrite warning is skipped because resuming reuses
		 * the existing output.
		 */
		public void run() {
			EltaBex app = (EltaBex) Application.getApp();
			PyroMod pyMod = app.getMediator();
			SimParams simParams = pyMod.getSimParams();
			SimParams.Misc misc = simParams.getMisc();
			misc.setResume(true);
			super.run();
		}

		@Override
		protected boolean showOverwriteWarn() {
			return false;
		}
	}
	
	private static class ResumeFDSmpiAction extends RunFDSmpiAction {
		private static final long serialVersionUID = 9184979190758384730L;

		private static final ImageIcon ICON = null;

		public ResumeFDSmpiAction() {
			putValue(NAME, Intl.intl("Resume FDS Parallel..."));
			putValue(SMALL_ICON, ICON);
		}

		public void run() {
			EltaBex app = (EltaBex) Application.getApp();
			PyroMod pyMod = app.getMediator();
			SimParams simParams = pyMod.getSimParams();
			SimParams.Misc misc = simParams.getMisc();
			misc.setResume(true);
			super.run();
		}

		@Override
		protected boolean showOverwriteWarn() {
			return false;
		}
	}
	
	private static class ResumeFDSClusterAction extends RunFDSClusterAction {
		private static final long serialVersionUID = 1834321905800219436L;

		private static final ImageIcon ICON = null;

		public ResumeFDSClusterAction() {
			putValue(NAME, Intl.intl("Resume FDS Cluster..."));
			putValue(SMALL_ICON, ICON);
		}

		public void run() {
			EltaBex app = (EltaBex) Application.getApp();
			PyroMod pyMod = app.getMediator();
			SimParams simParams = pyMod.getSimParams();
			SimParams.Misc misc = simParams.getMisc();
			misc.setResume(true);
			super.run();
		}

		@Override
		protected boolean showOverwriteWarn() {
			return false;
		}
	}
	
	
	
	//-----Validation----------------------------------------------------------

	public static boolean validateModel(
		EltaBex app,
		PyroMod pyMod,
		FDSRenderer.RENDER_ORIGIN callFrom) {
			
		//  Initialize the List of Validation Rules  //
		List<ARunFDSValidation> validationRules = new ArrayList<>();

		// Rules are checked in this order. The first rule whose warning the user does not ignore
		// makes validateModel return false, and the remaining rules are not checked.
		validationRules.add(new ExposedOverlapValidation(app, pyMod));
		validationRules.add(new FlameConditionValidation(app, pyMod));
		validationRules.add(new VentCollapseValidation(app, pyMod));
		validationRules.add(new AspiratorSamplerValidation(app, pyMod));
		validationRules.add(new MPIProcessConflictValidation(app, pyMod, callFrom));

		//  Perform Validation checks //
		for (ARunFDSValidation v : validationRules) {
			//  Find objects this rule warns about (if any)  //
			Collection<IPyroObject> warnFor = v.validateModel();

			//  If issues found, ask the user whether to ignore them  //
			if(!warnFor.isEmpty()) {

				// The prompt is given the number of flagged objects, and the rule turns the dialog
				// result and the flagged objects into whether to carry on.
				guiDialog dlg = v.getPrompt(app.getMainFrame(), warnFor.size());
				int userSelection = dlg.doModal();
				boolean ignoreWarning =
					(Boolean) v.getResponse(userSelection, warnFor).get();

				if( ignoreWarning ) {
					continue;
				} else {  // Otherwise return false
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * getFDSFile names the FDS input file a run would use for a given model file and model.
	 */
	public interface IRunFDSAction extends Runnable {
		File getFDSFile(File forDir, PyroMod mod);
}

    /**
     * Template for FDS runs. actionPerformed calls prepare on the event thread, which chooses and
     * checks the output files, records the run on the model and saves a copy of the model beside
     * the output. It then starts run on a new thread; subclasses supply the file list and may
     * change the model or skip the overwrite warning.
     */
    public static abstract class ARunFDSAction extends guiAction implements IRunFDSAction {

        private static final long serialVersionUID = -6295012538846486394L;

        private final Mode d_mode;

        /**
         * Set by prepare to the first entry of getFDSFiles, the .fds input, and read by run on the
         * worker thread.
         */
        protected File d_outFile;

        public ARunFDSAction(String name, Icon icon, Mode mode) {
            super(name, icon);
            putValue(SHORT_DESCRIPTION, getName());
            d_mode = mode;
        }

        /**
         * Must return the same layout as getFDSFiles(File), with the input file first. Throwing
         * CancelledException stops the run quietly.
         */
        protected abstract File[] getFDSFiles(File pyroFile) throws CancelledException;

        protected void makeModelChanges(PyroMod model)throws CancelledException{}

        protected boolean showOverwriteWarn(){return true;}

        private void getOverwriteWarning(File pyroFile, File [] files, EltaBex app) throws CancelledException{
            List<File> existingFiles = new ArrayList<>();
            // The base name is the text before the first dot, so "my.model.psm" gives "my". A base
            // name over 50 characters adds a CHID truncation note to the message.
            String fileName = pyroFile.getName().split("\\.")[0];

            String message = "";

            if (fileName.length() > 50){
                message = Intl.intl(
                    String.format("Warning: Your filename is longer than %1$d characters.\nDifferences in filename past the %1$dth " +
                        "character will be dropped in the CHID parameter.\nThis may result in overwriting of " +
                        "existing data if the first %1$d characters are the same as existing output data filenames.\n\n",
                        50));
            }

            for (File f : files){
                if (f.exists()){
                    existingFiles.add(f);
                }
            }

            // The long-name note is shown only as the start of this dialog, so it appears only
            // when output files exist and the subclass warns. Any answer but Yes throws
            // CancelledException.
            if (!existingFiles.isEmpty() && showOverwriteWarn()){
                message = message.concat(
                    String.format(Intl.intl("Output already exists in %s.%nWould you like to overwrite and continue?"),
                        files[0].getParent()));

                int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), message, Intl.intl("Overwrite Output?"), 
                    JOptionPane.YES_NO_OPTION);

                if (option != JOptionPane.YES_OPTION){
                    throw new CancelledException();
                }
            }
        }

        private void prepare() throws IOException, CancelledException {

            EltaBex app = EltaBex.getApp();

            File pyroFile = null;
            // When getPromptOnNextSave is true a model file is chosen now, and cancelling that
            // chooser cancels the run; otherwise the current filename is used.
            if (app.getPromptOnNextSave()) {
                pyroFile = app.promptSaveFile();
                if (pyroFile == null) {
                    throw new CancelledException();
                }
            }
            else {
                pyroFile = new File(app.getFilename());
            }

            File [] files = getFDSFiles(pyroFile);

            // Checked before any directory is created or any file is written, so declining leaves
            // the disk as it was.
            getOverwriteWarning(pyroFile, files, app);
            
            d_outFile = files[0];

            File parentDir = d_outFile.getParentFile();
            // The output folder is created if needed; failure shows an error and cancels.
            if (!parentDir.exists() && !parentDir.mkdirs()) {
                JOptionPane.showMessageDialog(
                        app.getActiveFrame(),
                        String.format(
                                Intl.intl("Could not create directory, \"%s\"."),
                                parentDir.getAbsolutePath()),
                        Intl.intl("Error"),
                        JOptionPane.ERROR_MESSAGE);
                throw new CancelledException();
            }

            // The run keeps a null path when output goes to the default input file, so a later
            // move of the EltaBex file still resolves the default location; only a custom location
            // is stored as an absolute path.
            String runFilename = (FilenameManager.equal(d_outFile, getDefaultFDSInputFile(pyroFile)) ? null : d_outFile.getAbsolutePath());
            FDSRun run = new FDSRun(d_mode, runFilename);
            
            // The run record and the subclass changes are applied with updates paused, before any
            // save, so the saved copies below include them.
            app.getMediator().pauseUpdates();
            app.getMediator().setLastFDSRun(run);
            makeModelChanges(app.getMediator());
            app.getMediator().resumeUpdates();

            // A chosen file is saved only now, after the run record is stored; a failed or
            // declined save cancels the run.
            if (app.getPromptOnNextSave()) {
                if (!app.doSave(pyroFile)) {
                    throw new CancelledException();
                }
            }

            theTimer tt = new theTimer();

            // The copy of the model placed beside the FDS output takes the EltaBex file's own name
            // plus ".zip", so it always sits in the output directory, not beside the original.
            File outputPyroFile = new File(d_outFile.getParentFile(), pyroFile.getName());

            // save the eltabex file
            int zipLevel = 0;
            // With AUTOSAVE_ON_RUN_FDS on, the model is saved if modified and the file on disk is
            // copied into the output folder as a zip. Otherwise the in-memory model is serialized
            // straight into a new zip there, and the original file is not written.
            if (PyroPrefs.getBoolean(PyroPrefs.AUTOSAVE_ON_RUN_FDS)) {
                if (!app.saveIfModified()) {
                    throw new CancelledException();
                }

                try {
                    CopyFile.copyAndZipFileStream(pyroFile, new File(outputPyroFile.getAbsolutePath() + ".zip"), zipLevel);
                }
                catch (IOException e) {
                    showIOException(e, Intl.intl("Could not copy EltaBex file to FDS output directory."));
                    throw new CancelledException();
                }
            }
            else {
                try (FileOutputStream fos = new FileOutputStream(outputPyroFile +".zip");
                    ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));) {

                    // Level 0 stores the entry without compression, matching the level passed to
                    // copyAndZipFileStream in the other branch.
                    zos.setLevel(zipLevel);
                    // The zip holds a single entry named after the model file.
                    zos.putNextEntry(new ZipEntry(outputPyroFile.getName()));
                    try (ObjectOutputStream oos = new EltaBexObjectOutputStream(zos);){
                        EltaBex.getApp().writeModel(EltaBex.getApp().getMediator(), oos);   
                    }
                }
                catch (IOException e) {
                    showIOException(e, Intl.intl("Could not write EltaBex file to FDS output directory."));
                    throw new CancelledException();
                }
            }

            LOGGER.log(Level.INFO, String.format("Saved file in %g s", tt.curr()));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {

            // A CancelledException ends quietly; any other failure is shown as an error. Neither
            // starts the run thread.
            try {
                prepare();
            }
            catch (CancelledException e) {
                return;
            }
            catch (Exception e) {
                e.printStackTrace();
                EltaBex.getApp().error(
                        Intl.intl("Unknown Error"),
                        String.format(
                                "%s: %s",
                                Intl.intl("Message:"),
                                e.getLocalizedMessage()));
                return;
            }

            // run the FDS task in a separate thread
            new Thread(this).start();
        }
    }

    private static class RunFDSAction extends ARunFDSAction {

        private static final long serialVersionUID = 6124293910171361477L;

        public RunFDSAction() {
            super(Intl.intl("Run FDS") + "...", PyroGuiUtil.loadEltaBexIcon("run16.png"), Mode.SINGLE);
        }

        @Override
        public File getFDSFile(File pyroFile, PyroMod pyMod) {
            return getDefaultFDSInputFile(pyroFile);
        }

        @Override
        protected File[] getFDSFiles(File pyroFile) throws CancelledException {
            return Actions.getFDSFiles(getFDSFile(pyroFile, EltaBex.getApp().getMediator()));
        }

        @Override
        public void run() {

            EltaBex app = (EltaBex) Application.getApp();
            PyroMod pyMod = app.getMediator();

            // Validation runs on the worker thread before the input file is written, and a warning
            // the user does not ignore stops the run.
            if(!validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS)) return;

            File tempFile = d_outFile;
            if ((tempFile != null) && 
                (app.writeFDSFile(tempFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS))) {

                FDSRunMonitor runner = 
                    new FDSRunMonitor(
                        Intl.intl("FDS Simulation") + " - " + tempFile.getName(),
                        tempFile.getAbsolutePath());

                OpenMp ompInput = pyMod.getSimParams().getOpenMp();

                // A single run passes 1 and PROC_COUNT.ONE_PROC, with the OpenMP thread settings
                // meant for non-MPI runs.
                runner.startFDSmpi(1, PROC_COUNT.ONE_PROC, 
                    new OpenMpOptions(ompInput.getOmpNumThreadsFlag(), ompInput.getOmpNumThreads(), 
                        ompInput.getOmpStacksizeFlag(), ompInput.getOmpStacksize()));
            }
        }

    }

    private static class RunFDSmpiAction extends ARunFDSAction {

        private static final long serialVersionUID = -7891598376681965087L;

        public RunFDSmpiAction() {
            super(Intl.intl("Run FDS Parallel") + "...", PyroGuiUtil.loadEltaBexIcon("runparallel16.png"), Mode.PARALLEL);
        }

        @Override
        public File getFDSFile(File pyroFile, PyroMod pyMod) {
            return getDefaultFDSInputFile(pyroFile);
        }

        @Override
        protected File[] getFDSFiles(File pyroFile) throws CancelledException {
            return Actions.getFDSFiles(getFDSFile(pyroFile, EltaBex.getApp().getMediator()));
        }

        @Override
        public void run() {

            EltaBex app = (EltaBex) Application.getApp();
            PyroMod pyMod = app.getMediator();

            if(!validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI)) return;

            PROC_COUNT processRule =
                    GridProcessUtil.getProcCountForString(PyroPrefs.getString(PyroPrefs.PREF_MPI_PROC_COUNT));

            GridList meshMgr = pyMod.getGridManager();
            // Only enabled meshes are counted. The count becomes the first argument of
            // startFDSmpi, where the single run passes 1, so four enabled meshes give 4.
            int enabledGrids = (int) meshMgr.flatten().stream().filter(g -> g.isEnabled()).count();

            File inputFile = d_outFile;
            if ((inputFile == null) ||
                !EltaBex.getApp().writeFDSFile(inputFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI)) {
                return;
            }

            FDSRunMonitor runner =
                new FDSRunMonitor(
                    Intl.intl("FDS Parallel") + " - " + inputFile.getName(),
                    inputFile.getAbsolutePath());

            OpenMp ompInput = pyMod.getSimParams().getOpenMp();
            // Parallel runs use the MPI-specific OpenMP thread count and flag, while the stack
            // size settings are shared with single runs.
            runner.startFDSmpi(enabledGrids, processRule, 
                               new OpenMpOptions(ompInput.getOmpNumThreadsMPIFlag(), ompInput.getOmpNumThreadsMPI(),
                                                 ompInput.getOmpStacksizeFlag(), ompInput.getOmpStacksize()));

        }

    }

    private static class RunFDSClusterAction extends ARunFDSAction {

        private static final long serialVersionUID = -5511615526467851768L;

        /**
         * Host names with their counts, from the cluster dialog; set in getFDSFiles and read later
         * in run.
         */
        private Map<String, Integer> d_hosts;

        public RunFDSClusterAction() {
            super(Intl.intl("Run FDS Cluster..."), PyroGuiUtil.loadEltaBexIcon("runcluster.png"), FDSRun.Mode.CLUSTER);
        }

        private List<Grid> getActiveGrids(PyroMod model){

            Collection<Grid> grids = model.getGridManager().flatten(new Predicate<Grid>(){

                @Override
                public boolean test(Grid o) {
                    return o.isEnabled();
                }
                
            });

            return new ArrayList<>(grids);
        }

        /**
         * Prefers the saved cluster location, then the last run's path, then the default input
         * file beside the EltaBex file.
         */
        @Override
        public File getFDSFile(File pyroFile, PyroMod pyMod) {
            FDSClusterOptions options = pyMod.getClusterOptions();
            if (options != null) {
                return new File(options.lastFDSLocation);
            }
            else {
                return pyMod.getLastFDSRun().fdsFilepath != null
                        ? new File(pyMod.getLastFDSRun().fdsFilepath)
                        : getDefaultFDSInputFile(pyroFile);
            }
        }

        @Override
        protected File[] getFDSFiles(File pyroFile) throws CancelledException {

            EltaBex app = EltaBex.getApp();
            PyroMod pyMod = app.getMediator();
            List<Grid> gridsList = getActiveGrids(pyMod);
            ClusterFDSDlg dlg = new ClusterFDSDlg(app.getMainFrame(), gridsList, pyMod);

            File fdsFile = getFDSFile(pyroFile, pyMod);
            dlg.setFDSFile(fdsFile);

            FDSClusterOptions options = pyMod.getClusterOptions();
            // Hosts saved from an earlier cluster run prefill the dialog.
            if (options != null) {
                dlg.setHosts(options.hosts);
            }

            // 1 is the dialog's OK result
            if (dlg.doModal() != 1) {
                throw new CancelledException();
            }

            d_hosts = dlg.getHosts();
            // The dialog's output file, not the one suggested by getFDSFile, decides the input
            // file and its siblings.
            return Actions.getFDSFiles(dlg.getOutFile());
        }

        @Override
        protected void makeModelChanges(PyroMod model) throws CancelledException {

            // The previous options stop observing model events before the new ones, holding this
            // run's absolute path and hosts, are registered and stored.
            if (model.getClusterOptions() != null) {
                model.getEvents().removeObserver(model.getClusterOptions());
            }

            FDSClusterOptions opt = new FDSClusterOptions(d_outFile.getAbsolutePath(), d_hosts);
            model.getEvents().addObserver(opt);
            model.setClusterOptions(opt);
        }

        /**
         * Caps the hosts so their counts add up to at most the number of enabled meshes, in map
         * order. Five meshes with hosts a:4, b:4 and c:2 give a:4 and b:1, and c is dropped.
         */
        private Map<String, Integer> limitHosts(Map<String, Integer> hosts) {

            List<Grid> grids = getActiveGrids(EltaBex.getApp().getMediator());
            Map<String, Integer> result = new LinkedHashMap<>(hosts.size());

            int remaining = grids.size();
            for (Map.Entry<String, Integer> entry : hosts.entrySet()) {
                int count = Math.min(remaining, entry.getValue());
                if (count == 0) {
                    continue;
                }

                result.put(entry.getKey(), count);
                remaining -= count;

                if (remaining == 0) {
                    break;
                }
            }

            return result;
        }

        @Override
        public void run() {

            EltaBex app = (EltaBex) Application.getApp();

            // Here the input file is written first and validation follows it.
            if (!EltaBex.getApp().writeFDSFile(d_outFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLUSTER)) {
                JOptionPane.showMessageDialog(
                        app.getMainFrame(),
                        Intl.intl("Unable to write FDS file."));
                return;
            }

            File simulatorExe = new File(PyroPrefs.getFDSLocation());
            PyroMod pyMod = app.getMediator();
            // Counts every mesh, enabled or not, and never less than 1.
            int numGrids = Math.max(1, pyMod.getGridManager().flatten().size());

            if(!validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLUSTER)) return;

            FDSRunMonitor runner =
                new FDSRunMonitor(
                    Intl.intl("FDS Cluster") + " - " + d_outFile.getName(),
                    d_outFile.getAbsolutePath());
                
            OpenMp ompInput = pyMod.getSimParams().getOpenMp();
            OpenMpOptions omp = new OpenMpOptions(ompInput.getOmpNumThreadsMPIFlag(), ompInput.getOmpNumThreadsMPI(), 
                                                  ompInput.getOmpStacksizeFlag(), ompInput.getOmpStacksize());

            runner.startClusterFDS(limitHosts(d_hosts), numGrids, simulatorExe, omp);
        }
    }

    private static class RunFDSCloudAction extends ARunFDSAction {
        private static final long serialVersionUID = 1L;

        /**
         * Polling interval in milliseconds, 30 s; runtime sums the intervals slept so
         * printCloudLog can show the elapsed time.
         */
        private int period = 30 * 1000;
        private int runtime = 0;

        public RunFDSCloudAction() {
            super(Intl.intl("Run FDS Cloud") + "...", PyroGuiUtil.loadEltaBexIcon("run16.png"), Mode.CLOUD);
        }

        @Override
        public File getFDSFile(File pyroFile, PyroMod pyMod) {
            return getDefaultFDSInputFile(pyroFile);
        }

        @Override
        protected File[] getFDSFiles(File pyroFile) throws CancelledException {
            return Actions.getFDSFiles(getFDSFile(pyroFile, EltaBex.getApp().getMediator()));
        }

        /**
         * The companion geometry and floors files sit beside the input file and share its CHID,
         * with their own extensions.
         */
        private File getPyroGeomFile(File outfile) {
            String chid = FDSRenderer.getFdsChidFromFilename(outfile.getName(), true, 50);
            File fdsDir = outfile.getParentFile();
            return new File(fdsDir, chid + ".pyrogeom");
        }

        private File getPyroFloorsFile(File outfile) {
            String chid = FDSRenderer.getFdsChidFromFilename(outfile.getName(), true, 50);
            File fdsDir = outfile.getParentFile();
            return new File(fdsDir, chid + ".pyrofloors");
        }

        @Override
        public void run() {
            EltaBex app = (EltaBex)Application.getApp();
            PyroMod pyMod = app.getMediator();

            CloudFDSDlg dlg = new CloudFDSDlg(app.getMainFrame(), d_outFile);
            // 8 is the dialog's cancel result
            if (dlg.doModal() == 8) {
                return;
            }

            // The input file is written and then validated before anything is uploaded.
            if (!EltaBex.getApp().writeFDSFile(d_outFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLOUD)) {
                JOptionPane.showMessageDialog(
                    app.getMainFrame(),
                    Intl.intl("Unable to write FDS file."));
                return;
            }

            if(!validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLOUD)) return;

            FDSRunMonitor runner = 
                new FDSRunMonitor(
                    Intl.intl("FDS Simulation") + " - " + d_outFile.getName(),
                    d_outFile.getAbsolutePath());

            runner.configureCloudFDSStatus();
            runner.setVisible(true);
            
            runner.println(Intl.intl("Setting run parameters"));

            CloudFDSDlg.CFD_FEA_Params params = dlg.getParams();
            String cfdFEAFolderName = CloudFDSUtil.getFolderName(d_outFile);
            String uploadFolder;

            runner.println(Intl.intl("Uploading FDS input file"));
            // Each file gets its own upload location from the same folder name and dialog
            // parameters.
            uploadFolder = CloudFDSUtil.getUploadLocation(d_outFile, cfdFEAFolderName, params);
            CloudFDSUtil.uploadFile(uploadFolder, d_outFile);

            runner.println(Intl.intl("Uploading EltaBex files"));
            File pyroFloors = getPyroFloorsFile(d_outFile);
            uploadFolder = CloudFDSUtil.getUploadLocation(pyroFloors, cfdFEAFolderName, params);
            CloudFDSUtil.uploadFile(uploadFolder, pyroFloors);

            File pyroGeom = getPyroGeomFile(d_outFile);
            uploadFolder = CloudFDSUtil.getUploadLocation(pyroGeom, cfdFEAFolderName, params);
            CloudFDSUtil.uploadFile(uploadFolder, pyroGeom);

            runner.println(Intl.intl("Starting service"));

            JPanel simStatus = new JPanel();
            GridBagHelper gbh = new GridBagHelper(simStatus);
            try {
                HttpResponse simResponse = CloudFDSUtil.startSim(cfdFEAFolderName, params);
                int statusCode = simResponse.getStatusLine().getStatusCode();
                // Any status other than 200 reports the failure in a dialog and ends the run.
                if (statusCode != 200) {
                    runner.println(Intl.intl("Simulation failed to start."));
                    gbh.addRow(Intl.intl("Simulation failed to start."));
                    gbh.addRow(simResponse.getStatusLine().toString());
                    JOptionPane.showMessageDialog(app.getMainFrame(), simStatus);
                    return;
                }
                else {
                    // The response body is read as the simulation id; Integer.decode also accepts
                    // hexadecimal and octal forms.
                    final int id = Integer.decode(EntityUtils.toString(simResponse.getEntity()));
                    final String simulationLink = String.format("https://cloud.cfdfeaservice.it/en/simulation/view/%1$d", id);
                    runner.println(
                        String.format(
                            Intl.intl(
                                "Simulation %1$d started, for simulation status visit:\n" +
                                simulationLink +
                                "\nSimulation will continue after closing this window or EltaBex."
                            ),
                            id
                        ));
                    runner.setCloudFDSStatus(String.format("<a href=%1$s>%1$s</a>", simulationLink));
                    // The two monitor actions both stop the remote simulation and differ only in
                    // the boolean passed to stopSim.
                    runner.configureCloudFDSActions(
                        evt -> CloudFDSUtil.stopSim(params, id, true),
                        evt -> CloudFDSUtil.stopSim(params, id, false)
                    );

                    // Every period the status and the log's new lines are printed, until the run
                    // ends; a completed run's results are downloaded into the results folder.
                    runtime = 0;
                    // Number of log characters already printed, so each poll shows only the new
                    // part.
                    int printed = 0;
                    CloudFDSUtil.FDS_FEA_STATUS status;
                    do {
                        Thread.sleep(period);
                        runtime += period;
                        status = CloudFDSUtil.queryStatus(params, id);
                        String log = CloudFDSUtil.queryLogData(params, id);
                        printCloudLog(String.valueOf(status), runner, runtime);
                        // Only the part of the log past what was already printed is shown. A log
                        // that grew from 120 to 200 characters prints characters 120 to 199 and
                        // sets printed to 200.
                        if (log != null && log.length() > printed) {
                            printCloudLog(log.substring(printed).trim(), runner, runtime);
                            printed = log.length();
                        }
                    } while (status != CloudFDSUtil.FDS_FEA_STATUS.COMPLETED
                        && status != CloudFDSUtil.FDS_FEA_STATUS.ERROR
                        && status != CloudFDSUtil.FDS_FEA_STATUS.STOPPED);
                    // Results are downloaded into the input file's folder only when the run
                    // completed; ERROR or STOPPED ends without downloading.
                    if (status == CloudFDSUtil.FDS_FEA_STATUS.COMPLETED) {
                        runner.println(Intl.intl("Downloading results"));
                        CloudFDSUtil.downloadFile(params, id, d_outFile.getParent());
                    }
                }
            }
            catch (InterruptedException e) {
                // Re-sets the interrupt flag so code further up the thread can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            catch (IOException e) {
                runner.println(Intl.intl("Simulation failed to start."));
                gbh.addRow(Intl.intl("Simulation failed to start."));
                JOptionPane.showMessageDialog(app.getMainFrame(), simStatus);
            }
        }
    }

    /**
     * Prefixes each line with the elapsed time as hh:mm:ss from milliseconds. 3,690,000 ms gives
     * 3690 s, which prints as 01:01:30.
     */
    private static void printCloudLog(String log, FDSRunMonitor runner, int runtime){
        int hour = runtime/1000/3600;
        int minute = (runtime/1000/60)%60;
        int second = (runtime/1000)%60;
        runner.println(String.format("%02d:%02d:%02d : %s", hour, minute, second, log));
    }

    /**
     * The results id is the CHID from the EltaBex file name, cut to 50 characters.
     */
    public static String getResultsID(File eltabexFile) {

        return FDSRenderer.getFdsChidFromFilename(eltabexFile.getName(), true, 50);
    }

    /**
     * The folder of the FDS input file, or null when there is no input file to resolve.
     */
    public static File getResultsDir() {

        File fdsFile = getFDSFile();
        return (fdsFile == null ? null : fdsFile.getParentFile());
    }

    /**
     * Prefers the path stored on the last run. Otherwise the default input file beside the saved
     * model is used, and a never-saved model with no run path gives null.
     */
    public static File getFDSFile() {

        FDSRun lastRun = EltaBex.getApp().getMediator().getLastFDSRun();
        if (lastRun.fdsFilepath != null) {
            return new File(lastRun.fdsFilepath);
        }
        else if (EltaBex.getApp().getFilename() != null) {
            File pyroFile = new File(EltaBex.getApp().getFilename());
            return getDefaultFDSInputFile(pyroFile);
        }

        return null;
    }

    /**
     * Returns null when getFDSFile has nothing to resolve, so callers test the array for null
     * before indexing it.
     */
    public static File[] getFDSFiles() {

        File fdsFile = getFDSFile();
        if (fdsFile == null) {
            return null;
        }

        return getFDSFiles(fdsFile);
    }

    public static File getDefaultResultsDir(File eltabexFile) {
        return getDefaultFDSInputFile(eltabexFile).getParentFile();
    }

    public static File getDefaultFDSInputFile(File pyroFile) {
        return getFdsInputFileFromPsm(pyroFile, "");
    }
  /**
   * The input goes into a folder named after the CHID plus folderSuffix, beside the model file.
   * For CHID C and an empty suffix, that is C/C.fds next to the model file.
   */
  public static File getFdsInputFileFromPsm(File pyroFile, String folderSuffix) {
    String pyroFileName = pyroFile.getName();
    String chid = FDSRenderer.getFdsChidFromFilename(pyroFileName, true, 50);
    File dir = new File(pyroFile.getParentFile(), chid + folderSuffix);
    return new File(dir, chid + ".fds");
  }

  public static File[] getFDSFiles(File fdsFile) {
    // All companion files share the input's folder and a CHID derived from its name, in the order
    // the FDSFILE_ constants index.
    String chid = FDSRenderer.getFdsChidFromFilename(fdsFile.getName(), true, 50);
    File fdsDir = fdsFile.getParentFile();
    return new File[]{
        fdsFile,
        new File(fdsDir, chid + ".out"),
        new File(fdsDir, chid + ".smv"),
        new File(fdsDir, chid + "_hrr.csv"),
        new File(fdsDir, chid + "_devc.csv"),
        new File(fdsDir, chid + "_ctrl.csv")
    };
  }

  /**
   * Base for actions that show one existing result file. The enabled state tracks the file's
   * existence through filename events and a periodic timer.
   */
  private static abstract class ViewResultsAction extends guiAction implements IEventObserver {
    private static final long serialVersionUID = -2275722072265128579L;

    public ViewResultsAction(String name, Icon icon) {
      super(name, icon);
      putValue(SHORT_DESCRIPTION, getName());
      // Registers with the mediator that exists when the action is built. The results actions are
      // static fields, so the application and its mediator must already exist when Actions is
      // initialized.
      EltaBex.getApp().getMediator().getEvents().addObserver(this);

      // Enabled only while the results file exists
      setEnabledUpdator(() -> {
        File resultsFile = getResultsFile();
        return resultsFile != null && resultsFile.exists();
      });

      // Poll periodically, since results files can appear or disappear
      // without any model event
      ActionListener updator = (ActionEvent e) -> updateEnabled();
      // Polls every 2000 ms, since result files can appear or disappear without any model event.
      // Coalescing merges queued ticks when the event thread falls behind.
      Timer timer = new Timer(2000, updator);
      timer.setCoalesce(true);
      timer.start();
    }

    protected abstract File getResultsFile();

    protected abstract void showResults(File resultsFile);

    @Override
    public void actionPerformed(ActionEvent e) {
      File resultsFile = getResultsFile();
      if (resultsFile == null || !resultsFile.exists()) {
        String msg;
        if (resultsFile == null) {
          msg = Intl.intl("Results do not exist.");
        } else {
          msg = String.format(Intl.intl("Cannot find %s."), resultsFile.getAbsolutePath());
        }
        JOptionPane.showMessageDialog(
          EltaBex.getApp().getActiveFrame(),
          msg,
          Intl.intl("Missing Results"),
          JOptionPane.WARNING_MESSAGE
        );
      } else {
        showResults(resultsFile);
      }
    }

    @Override
    public void update(Events events) {
      // A filename change moves the default result locations, so the enabled state is rechecked at
      // once.
      if (events.getEvents(PyroMod.class).hasChangedObjs(PyroMod.EVT_FILENAME_CHANGED)) {
        updateEnabled();
      }
    }
  }

  private static class Results3dAction extends ViewResultsAction {

    private static final long serialVersionUID = 6453125073690686274L;

    public Results3dAction() {
      super(Intl.intl("View Results"), PyroGuiUtil.loadEltaBexIcon("burn16.png"));
    }

    @Override
    protected File getResultsFile() {
      File[] fdsFiles = getFDSFiles();
      if (fdsFiles != null) {
        // Index 2 is the .smv file.
        return fdsFiles[2];
      } else {
        return null;
      }
    }

    @Override
    protected void showResults(File file) {
      // Launches the viewer on a new thread, off the event thread.
      Runnable r = new Runnable() {
        @Override
        public void run() {
          runResults(file);
        }
      };
      new Thread(r).start();
    }

    private void runResults(File file) {
      FDSRunMonitor.showResults(FDSRunMonitor.ResultsApp.RESULTS, null, file);
    }
  }

  private static class RunResultsAction extends guiAction implements Runnable {
    private static final long serialVersionUID = 3775970234632272022L;
    private final Consumer<File> d_run;
    private final String[] d_filters;
    /**
     * Written on the event thread in actionPerformed and read by run on the new thread; volatile
     * makes the write visible there.
     */
    private volatile File d_tempFile;

    public RunResultsAction(String actionName, Icon icon, Consumer<File> run, String... filters) {
      super(actionName, icon);
      this.d_run = run;
      this.d_filters = filters;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      EltaBex app = EltaBex.getApp();

      File[] fdsFiles = getFDSFiles();
      // Suggests the current .smv file, index 2, when the run's files can be resolved.
      File defFile = fdsFiles == null ? null : fdsFiles[2];

      d_tempFile = app.getFilenameManager().getOpenFile(
        app.getMainFrame(),
        Intl.intl("Open"),
        defFile,
        d_filters
      );
      if (d_tempFile == null) {
        return;
      }

      new Thread(this).start();
    }

    @Override
    public void run() {
      File tempFile = d_tempFile;
      if (tempFile != null) {
        d_run.accept(tempFile);
      }
    }
  }

  /**
   * True only for an existing directory that lists at least one file.
   */
  public static boolean hasResults(File resultsDir) {
    return resultsDir != null && resultsDir.exists() &&
      resultsDir.isDirectory() && IOUtil.listFiles(resultsDir).size() > 0;
  }

  private static class ArchiveResultsAction extends guiAction {
    private static final long serialVersionUID = 8423782582048981884L;

    public ArchiveResultsAction() {
      super(Intl.intl("Archive FDS Results..."));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      EltaBex.getApp().beginWaitCursor();
      try {
        archiveResults(getResultsDir());
      } catch (CancelledException ex) {
        // cancelled by the user or after an error was shown
      } finally {
        EltaBex.getApp().endWaitCursor();
      }
    }
  }

  private static void archiveResults(File srcResultsDir) throws CancelledException {
    // Having no results shows a warning and returns normally rather than throwing
    // CancelledException.
    if (!hasResults(srcResultsDir)) {
      JOptionPane.showMessageDialog(
        EltaBex.getApp().getActiveFrame(),
        Intl.intl("There are no results to archive."),
        Intl.intl("No results"),
        JOptionPane.WARNING_MESSAGE
      );
      return;
    }

    String filename = EltaBex.getApp().getFilename();
    // Show dlg
    ArchiveResultsDlg dlg = new ArchiveResultsDlg(EltaBex.getApp().getActiveFrame());
    String suggestedName = suggestArchiveName(filename);
    dlg.setName(suggestedName);
    if (dlg.doModal() != 1) {
      throw new CancelledException();
    }

    String name = dlg.getName();
    ResultsArchive.IMethod method = dlg.getMethod();
    boolean keepCurrentResults = dlg.getRetainCurrentResults();
    Object options = dlg.getOptions();
    try {
      File pyroFile = new File(filename);
      // The archive goes into the model file's folder under the chosen name, and the chosen method
      // decides its form.
      method.archive(srcResultsDir, pyroFile.getParentFile(), name, keepCurrentResults, options);
      ResultsArchive.Record rec = new ResultsArchive.Record(
        name,
        method,
        Calendar.getInstance().getTimeInMillis()
      );
      // Recorded on the model's results archive with the current time in milliseconds, so the
      // restore dialog can list it.
      EltaBex.getApp().getMediator().getResultsArchive().addArchive(rec);
    } catch (IOException e) {
      showArchiveIOException(e);
      throw new CancelledException();
    }
  }

  private static void showArchiveIOException(IOException e) {
    showIOException(e, Intl.intl("Could not create archive."));
  }

  private static void showRestoreIOException(IOException e) {
    showIOException(e, Intl.intl("Could not restore archive."));
  }

  private static void showIOException(IOException e, String baseMsg) {
    JOptionPane.showMessageDialog(
      EltaBex.getApp().getActiveFrame(),
      baseMsg + "\n" + e.getClass().getSimpleName() + ": " + e.getLocalizedMessage(),
      Intl.intl("File Error"),
      JOptionPane.ERROR_MESSAGE
    );

  }

  private static String suggestArchiveName(String filename) {
    // The base name is CHID_results_year_month_day. Calendar.MONTH is zero-based, hence month + 1,
    // so month index 2 prints as 03.
    String chid = getResultsID(new File(filename));
    Calendar cal = Calendar.getInstance();
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH);
    int day = cal.get(Calendar.DAY_OF_MONTH);
    String baseName = String.format(
      "%s_results_%d_%02d_%02d",
      chid,
      year,
      month + 1,
      day
    );
    String suggestedName = baseName;
    File dir = new File(filename).getParentFile();
    // If an archive of that name exists under any method, _1, _2 and so on are appended until the
    // name is free.
    for (int id = 1; archiveNameExists(dir, suggestedName); id++) {
      suggestedName = baseName + "_" + id;
    }
    return suggestedName;
  }

  private static boolean archiveNameExists(File dir, String name) {
    for (ResultsArchive.IMethod method : ResultsArchive.ALL_METHODS) {
      if (method.exists(dir, name)) {
        return true;
      }
    }
    return false;
  }

  private static class RestoreResultsAction extends guiAction {
    private static final long serialVersionUID = -7446116802125072040L;

    public RestoreResultsAction() {
      super(Intl.intl("Restore FDS Results..."));
    }


    private List<ResultsArchive.Record> getActiveRecords() {
      String filename = EltaBex.getApp().getFilename();
      // Without a saved model there is no folder to look in, so no records are listed.
      if (filename == null) {
        return Collections.emptyList();
      }
      ResultsArchive archive = EltaBex.getApp().
        getMediator().getResultsArchive();
      return archive.getActiveArchives(new File(filename).getParentFile());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      EltaBex.getApp().beginWaitCursor();
      try {
        run();
      } finally {
        EltaBex.getApp().endWaitCursor();
      }
    }

    private void run() {
      List<ResultsArchive.Record> recs = getActiveRecords();
      if (recs.isEmpty()) {
        JOptionPane.showMessageDialog(
          EltaBex.getApp().getActiveFrame(),
          Intl.intl("There are currently no archived results."),
          Intl.intl("No Archived Results"),
          JOptionPane.WARNING_MESSAGE
        );
        return;
      }

      // Falls back to the default results folder beside the model file when the last run's folder
      // does not exist yet.
      File outputDir = getResultsDir();
      if (!outputDir.exists()) {
        // If the directory hasn't been created, fall back to the default results directory
        outputDir = getDefaultResultsDir(new File(EltaBex.getApp().getFilename()));
      }
      RestoreResultsDlg dlg = new RestoreResultsDlg(EltaBex.getApp().getActiveFrame());
      dlg.setDefaultDestination(outputDir);
      dlg.load(recs);
      if (dlg.doModal() != 1) {
        return;
      }

      outputDir = dlg.getDestinationDir();
      File workingDir = new File(EltaBex.getApp().getFilename()).getParentFile();
      boolean retain = dlg.getRetainArchive();
      ResultsArchive.Record rec = dlg.getSelectedRecord();

      // We should do the archive restore into a temporary directory
      // in case something goes wrong
      File tempOutputDir = getTempResultsDir(outputDir);
      try {
        // Restored into the temporary folder first, so the old results are deleted only after the
        // restore succeeded.
        rec.method.restore(workingDir, rec.name, tempOutputDir, retain);

        // An error has not occured so we can delete the old results safely
        // (Note that we delete the outputDir not the tempOutputDir)
        boolean modelFolder = outputDir.toPath().toAbsolutePath().normalize().equals(workingDir.toPath().toAbsolutePath().normalize());
        // Everything else in outputDir is deleted before the restored files move in.
        for (File child : IOUtil.listFiles(outputDir)) {
          // The temporary directory is created inside outputDir, so it must be skipped here or the
          // freshly restored files would be deleted along with the old results; so are the model
          // (.psm) and, when outputDir is the model's own folder, the archives (folders, .zip files),
          // unless the restored files hold one of the same name to take its place.
          if (child.getName().equals(tempOutputDir.getName()) || (child.getName().toLowerCase().endsWith(".psm")
              || modelFolder && (child.isDirectory() || child.getName().toLowerCase().endsWith(".zip")))
              && !new File(tempOutputDir, child.getName()).exists()) {
            continue;
          }
          IOUtil.delete(child);
        }

        // Now move temp files into the actual output directory
        for (File child : IOUtil.listFiles(tempOutputDir)) {
          File newName = new File(outputDir, child.getName());
          // A failed rename aborts with an IOException; files already moved stay in outputDir and
          // the temporary folder is deleted in the handler.
          if (!child.renameTo(newName)) {
            String msg = String.format(Intl.intl("Cannot rename %1$s to %2$s."),
              tempOutputDir.getAbsolutePath(), outputDir.getAbsolutePath());
            throw new IOException(msg);
          }
        }

        // Delete the temp results directory
        IOUtil.delete(tempOutputDir);
      } catch (IOException exc) {
        showRestoreIOException(exc);
        // Cleanup failures are only printed, so the user sees the restore error alone.
        try {
          if (tempOutputDir.exists()) {
            IOUtil.delete(tempOutputDir);
          }
          return;
        } catch (IOException exc2) {
          exc2.printStackTrace();
          return;
        }
      }
      JOptionPane.showMessageDialog(
        EltaBex.getApp().getActiveFrame(),
        String.format(Intl.intl("Archive, \"%1$s,\" successfully restored to%n%2$s."),
          rec.name, outputDir.getAbsolutePath()),
        Intl.intl("Archive Restored"),
        JOptionPane.INFORMATION_MESSAGE
      );
    }

    private static File getTempResultsDir(File actualResultsDir) {
      File parent = actualResultsDir;
      String actualResultsName = actualResultsDir.getName();
      // The temporary folder sits inside the results folder itself. For results folder room the
      // candidates are room/~room, then room/~room_1, and so on, while each exists.
      File result = new File(parent, "~" + actualResultsName);
      for (int ix = 1; result.exists(); ix++) {
        result = new File(parent, "~" + actualResultsName + "_" + ix);
      }
      return result;
    }
  }

  private static class ResultsPreviewAction extends guiAction implements Runnable {
    private static final long serialVersionUID = -8495001270655031766L;
    private static final ImageIcon ICON = null;

    public ResultsPreviewAction() {
      super(Intl.intl("Preview Model in Results") + "...", ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The whole preview, including writing the file, runs on a new thread.
      new Thread(this).start();
    }

    @Override
    public void run() {
      EltaBex app = (EltaBex) Application.getApp();
      PyroMod pyMod = app.getMediator();

      // Suspend model updates while the times are temporarily changed
      pyMod.pauseUpdates(false);

      // Force the start and stop time to be 0.0 in the temp file
      // without changing the actual user-entered start and stop time
      UnitDouble startTime = pyMod.getSimParams().getTime().getStartTime();
      // Start and stop times are forced to zero only for the temporary file; the user's values are
      // kept in local variables.
      pyMod.getSimParams().getTime().setStartTime(new UnitDouble(0.0, SI.SECOND));
      UnitDouble stopTime = pyMod.getSimParams().getTime().getStopTime();
      pyMod.getSimParams().getTime().setStopTime(new UnitDouble(0.0, SI.SECOND));

      // Get temp file name
      File tempFile = null;
      try {
        // A new temporary file with prefix "eltabex" and suffix ".data" receives the FDS input.
        tempFile = File.createTempFile("eltabex", ".data");
      } catch (Exception e) {
        JOptionPane.showMessageDialog(
          Application.getApp().getMainFrame(),
          Intl.intl("An error occurred trying to create a temporary file."),
          Intl.intl("Temporary File Error"),
          JOptionPane.ERROR_MESSAGE
        );
        pyMod.resumeUpdates();
        return;
      }

      // Write the FDS file to the temp file name
      boolean written = app.writeFDSFile(
        tempFile,
        false,
        FDSRenderer.RENDER_ORIGIN.DEFAULT
      );
      // The user's times are restored and updates resumed before the write result is checked.
      pyMod.getSimParams().getTime().setStartTime(startTime);
      pyMod.getSimParams().getTime().setStopTime(stopTime);
      pyMod.resumeUpdates();
      if (!written) {
        return;
      }

      // If the data file was successfully written run it
      FDSRunMonitor runner = new FDSRunMonitor(
        Intl.intl("Preview") + " - " + tempFile.getName(),
        tempFile.getAbsolutePath()
      );
      runner.previewResults(pyMod.getSimParams().getOpenMp());
    }
  }

  private static class TimeHistoryResultsAction extends ViewResultsAction {
    private static final long serialVersionUID = 3455292903861794750L;
    private final int d_fileIx;

    public TimeHistoryResultsAction(String name, Icon icon, int fileIx) {
      // The small per-file icon is decorated onto the common 2D results icon.
      super(
        name,
        new DecoratedIcon(PyroGuiUtil.loadEltaBexIcon("results2D16.gif"), icon, 3)
      );
      d_fileIx = fileIx;
    }

    @Override
    protected File getResultsFile() {
      File[] files = getFDSFiles();
      if (files != null) {
        // d_fileIx picks the csv file through the FDSFILE_ indices.
        return files[d_fileIx];
      } else {
        return null;
      }
    }

    @Override
    protected void showResults(File csvFile) {
      JFrame frm = EltaBex.getApp().getActiveFrame();
      try {
        TimeHistoryData data = new TimeHistoryData(csvFile);
        TimeHistoryPlotDlg dlg = new TimeHistoryPlotDlg(frm, data);
        dlg.setVisible(true);
      } catch (Throwable t) {
        // Any error while reading or plotting the csv, not only I/O errors, is shown as a CSV
        // error naming the file.
        guiUtil.showError(
          frm,
          Intl.intl("CSV Error"),
          String.format(Intl.intl("Error Reading %s"), csvFile.getName()),
          t
        );
      }
    }

  }

  private static class TCPlotsAction extends guiAction {
    private static final long serialVersionUID = 2337901439261898105L;
    private static final ImageIcon ICON = createIcon("eltabex/icons/results2D16.gif");

    public TCPlotsAction() {
      super(Intl.intl("Plot Time History Results") + "...", ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      EltaBex pySim = EltaBex.getApp();
      JFrame frm = pySim.getMainFrame();

      File[] fdsFiles = getFDSFiles();
      // Suggests the _hrr.csv file, index 3, when the run's files can be resolved.
      File defFile = fdsFiles == null ? null : fdsFiles[3];

      File csvFile = pySim.getFilenameManager().getOpenFile(
        frm,
        Intl.intl("Choose a Time History Plot"),
        defFile,
        "csv",
        Intl.intl("CSV Data")
      );
      if (csvFile == null) {
        return;
      }

      try {
        TimeHistoryData data = new TimeHistoryData(csvFile);
        TimeHistoryPlotDlg dlg = new TimeHistoryPlotDlg(frm, data);
        dlg.setVisible(true);
      } catch (Throwable t) {
        guiUtil.showError(
          frm,
          Intl.intl("CSV Error"),
          String.format(Intl.intl("Error Reading %s"), csvFile.getName()),
          t
        );
      }
    }
  }

  private static class ExtrudeLinesAction extends guiAction {
    private static final long serialVersionUID = -4524190554003085090L;

    public ExtrudeLinesAction() {
      super(Intl.intl("Convert CAD lines into Walls"));
      putValue(SHORT_DESCRIPTION, Intl.intl("Convert CAD lines into walls by extruding up."));
    }

    /**
     * Generic geometry sources in the flattened selection that qualify for conversion.
     */
    private Collection<GenericGeomSrc> getObjects() {
      return EltaBex.getApp().getMediator().
        getSelectionModel().flatten(GenericGeomSrc.class,
        new Predicate<GenericGeomSrc>() {
          @Override
          public boolean test(GenericGeomSrc o) {
            // objects whose primitives are all lines
            int lcount = o.getGeom().getNumPrims(2);
            return lcount != 0 &&
              lcount == o.getGeom().getNumPrims(7);
          }
        });
    }

    @Override
    public void updateEnabled() {
      setEnabled(!getObjects().isEmpty());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Collection<GenericGeomSrc> lobjs = getObjects();
      if (lobjs.isEmpty()) {
        return;
      }

      ConvertCadLinesDlg dlg = new ConvertCadLinesDlg(EltaBex.getApp().getMainFrame());
      if (dlg.doModal() != 1) {
        return;
      }

      PyroMod domain = EltaBex.getApp().getMediator();
      // The dialog values are converted to meters for WallGeom.
      double thickness = dlg.getWallThickness().get(SI.METER);
      double height = dlg.getWallHeight().get(SI.METER);
      // Walls are always centered on the CAD line.
      WallGeom.Alignment alignment = WallGeom.Alignment.CENTER;
      Surface[] surf = new Surface[]{domain.getDefaultSurface()};
      List<GenericGeomSrc> removeObjs = new ArrayList<>(lobjs.size());
      List<Obstruction> newObjs = new ArrayList<>(lobjs.size());
      for (GenericGeomSrc lobj : lobjs) {
        IGeomNode geom = lobj.getGeom();
        IPropsSrc oldProps = lobj.getDisplayProps();
        // The node is flattened before exploding, so curves inside child nodes are converted as
        // well.
        List<ICurve> curves = GeomUtil.explode(geom.flatten().
          getLocalGeom(), ICurve.class);
        List<WallGeom> wallGeoms = new ArrayList<>(curves.size());
        List<Color> newColors = new ArrayList<>();
        for (int m = 0; m < curves.size(); ++m) {
          // Display properties are indexed by curve position, m, in the exploded list.
          IPrimProps pprops = oldProps.get(m);
          ICurve curve = curves.get(m);
          WallGeom wgeom = new WallGeom(curve, alignment, thickness, height);
          wallGeoms.add(wgeom);

          // A wall from one curve may consist of several primitives, and each of them gets that
          // curve's color, keeping the color list in step with the grouped wall primitives.
          for (int i = 0; i < wgeom.getNumPrims(7); ++i) {
            newColors.add(pprops.getColor());
          }
        }

        geom = GeomNodeUtil.newNode(GeomUtil.group(wallGeoms));

        // The new obstruction keeps the CAD object's name and uses the default surface.
        Obstruction obst = new Obstruction(
          lobj.getName(),
          geom,
          surf
        );
        obst.setColors(eltabex.domain.GeomUtil.optimize(theUtil.toArray(newColors, Color.class)));
        removeObjs.add(lobj);
        newObjs.add(obst);
      }

      // The replacement runs inside a SelectTask, so the new walls end up selected and the
      // conversion undoes as one step.
      SelectTask selTask = new SelectTask(domain, newObjs);
      selTask.addTask(new ReplacePreserveTask(
        removeObjs,
        newObjs
      ));
      domain.getTaskManager().exec(selTask, Intl.intl("Convert Lines to Walls"));
    }

  }

  private static class SetReactionAction extends guiAction {
    private static final long serialVersionUID = -440688445518228251L;

    public SetReactionAction() {
      super(Intl.intl("Set as Active Reaction"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      PyroMod pyMod = EltaBex.getApp().getMediator();
      Collection<Reaction> selReacs = pyMod.
        getSelectionModel().getSelected(Reaction.class);
      // Acts only on exactly one selected reaction.
      if (selReacs.size() != 1) {
        return;
      }

      Task tsk = pyMod.getReactions().taskSetActiveReaction(
        selReacs.iterator().next()
      );
      pyMod.getTaskManager().exec(tsk, Intl.intl("Set Active Reaction"));
    }

  }


	private static class ClearReactionAction extends guiAction {
		private static final long serialVersionUID = 2848291704782496755L;

		public ClearReactionAction() {
			super(intl("Set Reaction Inactive"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod pyMod = EltaBex.getApp().getMediator();

			Collection<Reaction> selReacs = pyMod.getSelectionModel().getSelected(Reaction.class);

			if (selReacs.size() != 1) {
				return;
			}


			// The reaction list builds the change as a task, so it is undoable.
			Task tsk = pyMod.getReactions().taskClearActiveReaction(selReacs.iterator().next());

			pyMod.getTaskManager().exec(tsk, intl("Set Reaction Inactive"));
		}
	}


	private static class SetBackgroundSpecAction extends guiAction {
		private static final long serialVersionUID = 1L;

		public SetBackgroundSpecAction() {
			super(intl("Set as Background Species"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod pyMod = EltaBex.getApp().getMediator();

			Collection<ExSpec> selSpecs = pyMod.getSelectionModel().getSelected(ExSpec.class);

			// Acts only on exactly one selected species.
			if (selSpecs.size() != 1) {
				// do nothing
				return;
			}

			Task t = pyMod.getExSpecList().taskSetBackgroundSpecies(selSpecs.iterator().next());

			pyMod.getTaskManager().exec(t, intl("Set Background Species"));
		}
	}



	private static class ClearBackgroundSpecAction extends guiAction {
		private static final long serialVersionUID = 1L;


		public ClearBackgroundSpecAction() {
			super(intl("Set Species as Non-Background"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod pyMod = EltaBex.getApp().getMediator();

			// Passes null, clearing the background species whatever is selected; updateActions
			// enables it only when a single background species is selected.
			Task t = pyMod.getExSpecList().taskSetBackgroundSpecies(null);

			pyMod.getTaskManager().exec(t, getName());
		}
	}


	private static class SetAsDefaultSurfAction extends guiAction {
		private static final long serialVersionUID = 7406551533016012983L;


		public SetAsDefaultSurfAction() {
			super(intl("Set as the Default Surface"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod pyMod = EltaBex.getApp().getMediator();

			SimParams.Misc misc = pyMod.getSimParams().getMisc();

			Collection<Surface> selSurfs = pyMod.getSelectionModel().getSelected(Surface.class);

			if (selSurfs.size() != 1) {
				// do nothing
				return;
			}

			// The default is changed through the misc parameters' own task, so it is undoable.
			Surface selSurf = selSurfs.iterator().next();

			// Run
			pyMod.getTaskManager().exec(misc.taskSetSurfDefault(selSurf), intl("Set Default Surface"));
		}
	}
	
	
	
	private static abstract class AForceToWriteAction extends guiAction {
		private static final long serialVersionUID = 5798507937509893201L;

		public AForceToWriteAction(String name) {
			super(name);
		}
		
		public void actionPerformed(ActionEvent e) {
			EltaBex app = EltaBex.getApp();
			PyroMod mod = app.getMediator();
			
			app.beginWaitCursor();
			
			// Every selected named object is passed to the task, including the kinds updateState
			// ignores.
			Collection<NamedPyroObject> sel = getSelection(mod);
			NamedPyroObject[] objs = new NamedPyroObject[sel.size()];
			sel.toArray(objs);
			
			mod.getTaskManager().exec(
					new SetForceWriteTask(getEnabled(), objs),
					"Set Force Write");
			
			app.endWaitCursor();
		}
		
		private Collection<NamedPyroObject> getSelection(PyroMod mod) {
			return mod.getSelectionModel().getSelected(NamedPyroObject.class);
		}
		
		
		/** Specifies the value to set force-write to. */
		abstract boolean getEnabled();
		
		
		
		/**
		 * Enabled when some selected named object's force-write flag differs from the target and
		 * it is not a predefined surface, an AFDSObject or a Composite.
		 */
		public void updateState(PyroMod mod) {
			Collection<NamedPyroObject> selObjs = getSelection(mod);
			
			boolean shouldEnable = false;
			
			for (NamedPyroObject obj : selObjs) {
				if (obj.isForceWrite() != getEnabled()) {
					if (!(obj instanceof Surface && ((Surface) obj).isPredefined())
						&& !(obj instanceof AFDSObject)
						&& !(obj instanceof Composite)
					) {
						shouldEnable = true;
						break;
					}
				}
			}
			
			setEnabled(shouldEnable);
		}
		
	}

	
	private static class EnableForceToWriteAction extends AForceToWriteAction {
		private static final long serialVersionUID = 2883115053592738359L;

		public EnableForceToWriteAction() {
			super(intl("Enable Always Write"));
		}
		

		@Override
		boolean getEnabled() {
			return true;
		}
	}
	
	private static class DisableForceToWriteAction extends AForceToWriteAction {
		private static final long serialVersionUID = 7970169758889109186L;

		public DisableForceToWriteAction() {
			super(intl("Disable Always Write"));
		}
		

		@Override
		boolean getEnabled() {
			return false;
		}
	}
	
	
	
	
	
	private static class SelectHvacNetwork extends guiAction {
		private static final long serialVersionUID = 6100450032999815574L;

		public SelectHvacNetwork() {
			super(intl("Select HVAC Network"));
			putValue(SHORT_DESCRIPTION, intl("Select the entire HVAC network containing the selected objects."));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex app = EltaBex.getApp();
			PyroMod mod = app.getMediator();
			
			app.beginWaitCursor();
			
			Collection<IPyroObject> sel = getSelection(app.getMediator());
			
			// Breadth-first search. Can search both ways over any link
			
			// links to all components and vents in the network
			Map<IPyroObject, Collection<IPyroObject>> implicitLinks =
					new IdentityHashMap<IPyroObject, Collection<IPyroObject>>();
			
			// Creates the empty list stored for a key that computeIfAbsent has not seen yet.
			final Function<IPyroObject, Collection<IPyroObject>> listMaker =
					(node) -> { return new ArrayList<IPyroObject>(); };
			
			// get all implicit links
			for (HvacDuct duct : mod.getObstructions().flatten(HvacDuct.class)) {
				// Reverse links are built first: each node lists the ducts ending at it, and each
				// HVAC vent lists the vent nodes attached to it. The search can then also walk
				// from a node to its ducts and from a vent to its nodes.
				for (HvacNode node : duct.getNodes()) {
					if (node != null) {
						Collection<IPyroObject> ducts = implicitLinks.computeIfAbsent(node, listMaker);
						ducts.add(duct);
					}
				}
			}
			
			for (HvacNode node : mod.getObstructions().flatten(HvacNode.class)) {
				if (node.getNodeType() == HvacNode.NodeType.VENT && node.getVent() != null) {
					Collection<IPyroObject> nodes = implicitLinks.computeIfAbsent(node.getVent(), listMaker);
					nodes.add(node);
				}
			}
			
			
			List<IPyroObject> result = new ArrayList<IPyroObject>();
			
			// Breadth-first search from the selected HVAC objects. Selecting one vent, for
			// example, reaches its node, the ducts at that node, their other nodes and those
			// nodes' vents.
			Deque<IPyroObject> open = new ArrayDeque<IPyroObject>(sel);
			Set<IPyroObject> closed = new IdentityHashSet<IPyroObject>(sel);
			
			while (!open.isEmpty()) {
				IPyroObject comp = open.removeFirst();
				result.add(comp);
				
				for (IPyroObject obj : implicitLinks.getOrDefault(comp, Collections.<IPyroObject>emptyList())) {
					if (closed.add(obj)) {
						open.addLast(obj);
					}
				}
				
				// Forward links go from a vent node to its vent and from a duct to its end nodes.
				if (comp instanceof HvacNode) {
					HvacNode node = (HvacNode) comp;
					
					if (node.getNodeType() == HvacNode.NodeType.VENT) {
						Vent vent = node.getVent();
						if (vent != null && closed.add(vent)) {
							open.addLast(vent);
						}
					}
				} else if (comp instanceof HvacDuct) {
					HvacDuct duct = (HvacDuct) comp;
					
					for (HvacNode node : duct.getNodes()) {
						if (node != null) {
							if (closed.add(node)) {
								open.addLast(node);
							}
						}
					}
				}
			}
			
			// The network becomes the selection through a SelectTask, so the selection change is a
			// task-manager step.
			mod.getTaskManager().exec(
					new SelectTask(mod, result),
					intl("Select HVAC Network"));
			
			app.endWaitCursor();
			
			// Reports how many objects are now selected.
			String msg =
					result.isEmpty() 
					? intl("No objects selected")
					: String.format(intl("%d objects selected"), result.size());
			
			JOptionPane.showMessageDialog(app.getActiveFrame(), msg);
		}
		
		public void updateState(PyroMod mod) {
			boolean enabled = !getSelection(mod).isEmpty();
			setEnabled(enabled);
		}
		
		private Collection<IPyroObject> getSelection(PyroMod mod) {
			// Keeps HVAC geometry components and vents on the predefined HVAC surface.
			return mod.getSelectionModel().flatten(IPyroObject.class,
					(obj) -> { return obj instanceof IHvacGeomComp
							|| (obj instanceof Vent && ((Vent) obj).getSurface().isPredefined(PredefSurf.HVAC)); });
		}
		
	}
	


	private static class NewDeviceAction<T extends IDevice> extends guiAction {
		private static final long serialVersionUID = -2753847817063318197L;

		/**
		 * Device class handed to the DeviceDlg.
		 */
		private final Class<T> d_class;
		/**
		 * Builds the device editor for the current model when the action runs; a null editor means
		 * no dialog is shown.
		 */
		private final Function<PyroMod, ? extends IDevcEditor<T>> d_editor;

		public NewDeviceAction(String title, Class<T> type, int hvacType) {
			this(title, type, null, hvacType);
		}

		public NewDeviceAction(String title, Class<T> type, Icon icon, int hvacType) {
			// The default editor comes from DevcEditorFactory in CREATE mode with the given
			// hvacType.
			this(title, type, icon, (mod) -> {
				IDevcEditor<T> editor = DevcEditorFactory.create(mod, type, IDevcEditor.Mode.CREATE, hvacType);
				return editor;
			});
		}

		public NewDeviceAction(String title, Class<T> type, Icon icon, Function<PyroMod, ? extends IDevcEditor<T>> editor) {
			super(title, icon);

			d_class = type;
			d_editor = editor;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex pySim = EltaBex.getApp();
			PyroMod pyMod = pySim.getMediator();

			DeviceDlg<T> dlg = newDevcDlg(d_class, d_editor);
			// No editor means no dialog; newDevcDlg has already reported this on standard error.
			if (dlg == null) return;
			
			if (dlg.doModal() == 1) {
				// save(null) produces the new device from the dialog values.
				T obj = dlg.save(null);

				// Add the device and select it as well
				SelectTask wrapper = new SelectTask(pyMod, obj);

				// Added to the model's devices inside a SelectTask, so the new device ends up
				// selected.
				wrapper.addTask(new AddTask<>(pyMod.getDevices(), obj));

				pyMod.getTaskManager().exec(wrapper, intl("New Device"));
			}
		}
	}


	private static <T extends IDevice> DeviceDlg<T> newDevcDlg(Class<T> type, Function<PyroMod, ? extends IDevcEditor<T>> edFactory)
	{
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();

		IDevcEditor<T> editor = edFactory.apply(pyMod);

		if (editor == null) {
			System.err.println("No device editor for " + type);
			return null;
		}

		return new DeviceDlg<>(pySim.getActiveFrame(), pyMod, type, editor);
	}


	/**
	 * Edits an existing device in a dialog built from an EDIT-mode editor for the device's runtime
	 * class. On OK the save runs inside an AOneTimeTask executed by the task manager, with updates
	 * paused around it.
	 */
	public static <T extends IDevice> void editDevice(T devc, int hvacType)
	{
		DeviceDlg<T> dlg = newDevcDlg((Class<T>) devc.getClass(), (mod) -> {
			IDevcEditor<T> editor = DevcEditorFactory.create(mod, (Class<T>) devc.getClass(), IDevcEditor.Mode.EDIT, hvacType);
			return editor;
		});
		
		if (dlg == null) return;

		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();


		dlg.load(devc);

		if (dlg.doModal() == 1) {
			AOneTimeTask t = new AOneTimeTask() {

				@Override
				public void run() {
					pyMod.pauseUpdates();
					dlg.save(devc);
					pyMod.resumeUpdates();
				}
			};

			pyMod.getTaskManager().exec(t, intl("Edit Device"));
		}
	}



	private static class EditHvac extends guiAction {
		private static final long serialVersionUID = 7114950057820074299L;

		private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("hvac_fan16.png");

		public EditHvac() {
			super(intl("Edit HVAC..."), ICON);
			putValue(SHORT_DESCRIPTION, intl("Edit an HVAC Component"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editHvac(Collections.emptyList());
		}

	}




	private static class AddHvacVentNode extends guiAction {
		private static final long serialVersionUID = 3934500793661271882L;

		public AddHvacVentNode() {
			super(intl("Add HVAC Nodes..."));
			putValue(SHORT_DESCRIPTION, intl("Add an HVAC vent node"));

		}

		@Override
		public void updateEnabled() {
			PyroMod domain = EltaBex.getApp().getMediator();

			// Enabled when the flattened selection contains any vent, HVAC or not.
			setEnabled(!domain.getSelectionModel().flatten(Vent.class).isEmpty());
		}


		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod domain = EltaBex.getApp().getMediator();

			Collection<Vent> vents = domain.getSelectionModel().flatten(Vent.class);

			if (vents.isEmpty()) return;

			CompositeTask<PyroMod> task = new CompositeTask<>(EltaBex.getApp().getMediator());

			try {
				Task convertTask = uiConvertToHvac(EltaBex.getApp(), domain, vents,
						() -> {
							String msg = intl("Nodes can only be added for HVAC vents. Would you like to\n"
									+ "convert all vents in the selection to compatible vents?");

							int option = JOptionPane.showConfirmDialog(
									EltaBex.getApp().getActiveFrame(),
									msg,
									intl("Convert to HVAC Vents?"),
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE);
							
							if (option == JOptionPane.YES_OPTION)
								return true;
							else if (option == JOptionPane.NO_OPTION)
								return false;
							else {
								// Cancelled
								throw new CancellationException();
							}
						});

				// EmptyTask.INSTANCE comes back both when the user answers No and when every vent
				// is already HVAC; in the latter case the filter below keeps every vent.
				if (convertTask == EmptyTask.INSTANCE) {
					// User wants to leave vents as is. Only add nodes to HVAC vents

					vents = new ArrayList<>(theUtil.filter(vents, new Predicate<Vent>() {
						@Override
						public boolean test(Vent o) {
							return o.getSurface().isPredefined(PredefSurf.HVAC);
						}
					}));
				} else {
					// Need to convert
					task.addTask(convertTask);
				}
			}
			catch (CancellationException exc) {
				// Cancelled
				return;
			}
			
			List<HvacNode> newNodes = new ArrayList<>(vents.size());

			// Pregenerate names
			List<String> nodeNames = domain.getNames(HvacNode.class).generateNames(vents.size());

			int m = 0;
			for (Vent vent : vents) {
				// One name per vent, used in vent iteration order.
				String name = nodeNames.get(m++);

				HvacNode newNode = new HvacNode(name);
				newNode.setVent(vent);

				// We'll add the nodes after figuring out the correct obstructions list

				newNodes.add(newNode);
			}

			IPyroObject parentObj = Hierarchy.getCommonParent(vents);

			// The new nodes go under the vents' common parent when it is a composite, otherwise
			// under the obstructions root.
			Composite parent = parentObj instanceof Composite ? (Composite) parentObj : domain.getObstructions();

			// The conversion task, if any, runs before the nodes are added, within the same
			// composite task.
			task.addTask(new AddAutoRenameTask<>(parent, newNodes));

			// Execute the task
			domain.getTaskManager().exec(task, intl("Add HVAC Vent Nodes"));
		}

	}


	/**
	 * Returns a task switching the non-HVAC vents to the HVAC surface with null open properties,
	 * or EmptyTask.INSTANCE when every vent is already HVAC or convertAnswer returns false.
	 * convertAnswer is called only when some vent needs converting, and may throw
	 * CancellationException.
	 */
	private static Task uiConvertToHvac(EltaBex app, PyroMod domain,
			Collection<? extends Vent> vents,
			Supplier<Boolean> convertAnswer) {

		// Check if all compatible (hvac)
		boolean containsNonHVAC = vents.stream().anyMatch(v -> !v.getSurface().isPredefined(PredefSurf.HVAC));


		if (containsNonHVAC) {

			// Some are not HVAC - check if they should be converted

			boolean convert = convertAnswer.get();

			Surface hvacSurf = domain.getSurfaceMgr().get(PredefSurf.HVAC);

			if (convert) {
				// Need to convert
				CompositeTask<PyroMod> task = new CompositeTask<>(EltaBex.getApp().getMediator());

				// Convert
				VentSurfSnapshot hvacSnapshot = new VentSurfSnapshot(hvacSurf, null);

				// Vents already on the HVAC surface get no conversion task.
				for (Vent vent : vents) {
					if (!vent.getSurface().isPredefined(PredefSurf.HVAC)) {
						task.addTask(new ConvertToHvacTask(vent, hvacSnapshot));
					}
				}

				return task;
			}
		}

		// Nothing to convert
		return EmptyTask.INSTANCE;
	}

	/**
	 * Switches one vent between two surface states: AReplaceRefTask is given the vent's current
	 * state and the HVAC state, and applies them through set.
	 */
	private static class ConvertToHvacTask extends AReplaceRefTask<VentSurfSnapshot> {

		private final Vent d_vent;

		public ConvertToHvacTask(Vent vent, VentSurfSnapshot hvacSnapshot) {
			// The first snapshot captures the vent's surface and open properties at construction,
			// before any change.
			super(new VentSurfSnapshot(vent), hvacSnapshot);
			d_vent = vent;
		}

		@Override
		protected void set(VentSurfSnapshot obj) {
			obj.apply(d_vent);
		}

	}

	private static class VentSurfSnapshot {
		private final Surface d_surf;
		private final Vent.OpenProps d_openProps;
		
		
		public VentSurfSnapshot(Vent vent) {
			d_surf = vent.getSurface();
			d_openProps = vent.getOpenProps();
		}
		
		
		public VentSurfSnapshot(Surface surf, Vent.OpenProps openProps) {
			d_surf = surf;
			d_openProps = openProps;
		}


		/**
		 * Sets both the surface and the open properties, so applying a snapshot restores the vent
		 * fully.
		 */
		public void apply(Vent vent) {
			vent.setSurface(d_surf);
			vent.setOpenProps(d_openProps);
		}

	}


	private static class ConnectWithHvac extends guiAction {
		private static final long serialVersionUID = -3466016507346646669L;

		public ConnectWithHvac() {
			super(intl("Connect with HVAC..."));
			putValue(SHORT_DESCRIPTION, intl("Adds HVAC nodes and connects with an HVAC duct"));
		}
		
		public Collection<Vent> getObjs(PyroMod mod) {
			return mod.getSelectionModel().getSelected(Vent.class);
		}
		
		public void updateEnabled(PyroMod mod) {
			IFilteredCollection<Vent> vents = mod.getSelectionModel().getSelected(Vent.class);
			// Enabled only for exactly two selected objects that are all vents.
			boolean enabled = vents.isExclusive() && vents.size() == 2;
			setEnabled(enabled);
		}

		
		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mod = EltaBex.getApp().getMediator();

			List<Vent> vents = new ArrayList<>(getObjs(mod));

			assert vents.size() == 2;

			CompositeTask<PyroMod> task = new CompositeTask<>(EltaBex.getApp().getMediator());


			try {
				// Unlike AddHvacVentNode there is no No here: OK converts, and any other answer
				// cancels.
				Task convertTask = uiConvertToHvac(EltaBex.getApp(), mod, vents,
						() -> {
							String msg = intl("The vents in the selection will be converted to compatible HVAC vents.");

							int option = JOptionPane.showConfirmDialog(
									EltaBex.getApp().getActiveFrame(),
									msg,
									intl("Convert to HVAC Vents"),
									JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.WARNING_MESSAGE);

							if (option == JOptionPane.OK_OPTION) {
								return true;
							} else {
								// Cancelled
								throw new CancellationException();
							}

						});

				// When both vents are already HVAC, EmptyTask.INSTANCE is added as is.
				task.addTask(convertTask);
			} catch (CancellationException exc) {
				// Cancelled
				return;
			}

			// Both are now HVAC; create the nodes

			// pregenerate names
			NameGenerator nodeNames = mod.getNames(HvacNode.class);
			List<String> newNodeNames = nodeNames.generateNames(2);

			HvacNode node1 = newNode(newNodeNames.get(0), vents.get(0));
			HvacNode node2 = newNode(newNodeNames.get(1), vents.get(1));

			
			HvacDuct duct = new HvacDuct(mod.getNames(HvacDuct.class).generateName());
			// The duct runs from the node on the first vent to the node on the second.
			duct.setNodes(node1, node2);
			
			// Add the object to the correct composite
			IPyroObject parentObj = Hierarchy.getCommonParent(vents);

			Composite parent = parentObj instanceof Composite ? (Composite) parentObj : mod.getObstructions();

			// Both nodes and the duct are added in one AddAutoRenameTask under the vents' common
			// composite, or under the obstructions root.
			task.addTask(new AddAutoRenameTask<>(parent, node1, node2, duct));
			
			// select the duct
			task.addTask(new SelectTask(mod, duct));

			mod.getTaskManager().exec(task, intl("Connect with HVAC"));
			
			
			// Opens the Properties dialog for the selection once the task has been executed.
			Actions.editSelectedNode();
		}
		
		private static HvacNode newNode(String name, Vent vent) {
			HvacNode node = new HvacNode(name);
			node.setVent(vent);
			return node;
		}

	}
	

	/** Task to alter an obstruction's options individually */
	private static class SetObstOptionsTask extends AUndoableTask {

		public final Collection<? extends IObstruction> obsts;
		public final int options;
		public final boolean state;

		/**
		 * Filled by run in the collection's iteration order, so undo depends on obsts iterating in
		 * the same order; the ArrayList from SetObstOptionAction keeps that order.
		 */
		private int[] d_prevOptions = null;

		public SetObstOptionsTask(Collection<? extends IObstruction> obsts, int options, boolean state) {
			this.obsts = obsts;
			this.options = options;
			this.state = state;
		}

		@Override
		public void run() {
			// An empty collection does nothing and records nothing.
			if (obsts.isEmpty()) return;

			// Updates are paused on the first obstruction's domain, if it has one, while the
			// options change.
			PyroMod domain = obsts.iterator().next().getDomain();
			if (domain != null)
				domain.pauseUpdates();

			d_prevOptions = new int[obsts.size()];
			int ix = 0;
			for (IObstruction obst : obsts) {
				d_prevOptions[ix++] = obst.getSetOptions();
				// Only the given option bits change, set or cleared according to state; the
				// previous full option value was saved just above.
				obst.setOptions(options, state);
			}

			if (domain != null)
				domain.resumeUpdates();
		}

		@Override
		public void undo() {
			if (obsts.isEmpty()) return;

			PyroMod domain = obsts.iterator().next().getDomain();
			if (domain != null)
				domain.pauseUpdates();

			int ix = 0;
			for (IObstruction obst : obsts) {
				// clear the option bits, then restore the previous ones
				obst.setOptions(253, false);

				// Restores each obstruction's saved value from run.
				obst.setOptions(d_prevOptions[ix++], true);
			}

			// Cleared so a later undo cannot reuse stale values without a new run.
			d_prevOptions = null;

			if (domain != null)
				domain.resumeUpdates();
		}

	}

	private static class SetObstOptionAction extends guiAction {
		public SetObstOptionAction(String name, int options, boolean state) {
			super(name, e -> {
				PyroMod mod = EltaBex.getApp().getMediator();
				// The flattened selection is copied into an ArrayList so the task keeps a stable
				// order for undo.
				Collection<IObstruction> selObsts = new ArrayList<>(mod.getSelectionModel().flatten(IObstruction.class));
				SetObstOptionsTask task = new SetObstOptionsTask(selObsts, options, state);
				mod.getTaskManager().exec(task, name);
			});

			// Enabled when any selected obstruction's option differs from the state this action
			// would set.
			setEnabledUpdator(() -> {
				PyroMod mod = EltaBex.getApp().getMediator();
				Collection<? extends IObstruction> obsts = mod.getSelectionModel().flatten(IObstruction.class);
				return obsts.stream().anyMatch(o -> o.getOptions(options) != state);
			});
		}

		private static final long serialVersionUID = 1L;
	}

	private static class FindObjectsAction extends guiAction {
		public FindObjectsAction() {
			super(Intl.intl("Find Objects"), PyroGuiUtil.loadEltaBexIcon(null));
			putValue(Action.SHORT_DESCRIPTION, Intl.intl("Find objects matching a search string"));
			putValue(Action.ACCELERATOR_KEY, Accelerators.FIND);
		}

		public void actionPerformed(ActionEvent evt) {
			EltaBex app = EltaBex.getApp();
			// Shown modeless, so the find dialog stays open while the user works in the model.
			PyroFindDlg find = new PyroFindDlg(app.getActiveFrame(), app.getMediator());
			find.doModeless();
		}

		private static final long serialVersionUID = -6112121873537434014L;
	}

	private static class EditOpenMpAction extends guiAction {
		public EditOpenMpAction() {
			super(Intl.intl("OpenMP Environment..."));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final PyroMod pyMod = EltaBex.getApp().getMediator();
			SimParams sp = pyMod.getSimParams();
			OpenMpDlg dlg = new OpenMpDlg(EltaBex.getApp().getMainFrame());
			dlg.initFrom(sp.getOpenMp());
			if (dlg.doModal() == 1) {
				// Only OK saves, through the dialog's task on the model's OpenMP settings.
				Task tsk = dlg.getSaveTask(sp.getOpenMp());
				pyMod.getTaskManager().exec(tsk, Intl.intl("Edit OpenMP Environment"));
			}
		}

		private static final long serialVersionUID = 1903040629493204595L;
	}

	/**
	 * Returns IMPORT_ACTION, the same instance the IMPORT_ACTION field holds.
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
