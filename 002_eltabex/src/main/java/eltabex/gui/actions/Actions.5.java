package eltabex.gui.actions;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.swing.Action;
import javax.swing.ImageIcon;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.WriteProtect;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.bridge.IBridgeObj;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.geom.ModelObjectDialog;
import eltabex.io.PyroDataContainer;
import eltabex.io.fds.EnabledFilter;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.FDSStringRenderer;
import melvotra.gui.Application;
import melvotra.gui.guiAction;
import melvotra.io.ObjectSelection;
import melvotra.util.IdentityHashSet;
import melvotra.util.Sets;
import melvotra.util.TaskManager;
import melvotra.util.theUtil;

@SuppressWarnings("deprecation")
public class Actions {

  public static DataFlavor PYRO_DATA_FLAVOR = new DataFlavor(PyroDataContainer.class, "Mixed EltaBex Data");
  public static DataFlavor FDS_DATA_FLAVOR = DataFlavor.stringFlavor;

  public static final ViewActions.SetActiveViewAction SET_ACTIVE_VIEW_ACTION = new ViewActions.SetActiveViewAction();
  public static final ViewActions.ShowViewpoint CONTEXT_SHOW_VIEW_CAMERA = new ViewActions.ShowViewpoint(true);

  public static final EditSelectedNodeAction EDIT_SELECTED_NODE_ACTION = new EditSelectedNodeAction();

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

      if (mod.isWriteProtected()) {
        //remove protection
        boolean checkPassword = WriteProtect.isPasswordProtected(mod);

        WriteProtect.RemoveProtectionDlg dlg = new WriteProtect.RemoveProtectionDlg(app.getMainFrame(), checkPassword);
        if (dlg.doModal() == 1) {
          WriteProtect.removeProtection(mod);
          mod.getEvents().changed(mod, PyroMod.EVT_CHANGED);
        }

      } else {
        //add protection
        WriteProtect.AddProtectionDlg dlg = new WriteProtect.AddProtectionDlg(app.getMainFrame());
        if (dlg.doModal() == 1) {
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

  private static class CrashAction extends guiAction {
    private static final long serialVersionUID = 1519871291030549471L;

    public CrashAction() {
      super("x_x", e -> {throw new RuntimeException();});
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
   * Copies the current selection to the clipboard in the given flavors. Failures are shown to the
   * user rather than thrown. The wait cursor is ended after the try, not in a finally, so an
   * unexpected runtime exception would leave it showing.
   */
  public static void doCopy(PyroMod srcContainer, Clipboard c, DataFlavor... copyFlavors) {
    System.out.println("Copying...");
    final Application app = Application.getApp();
    app.beginWaitCursor();

    final Collection<IPyroObject> sel = srcContainer.getSelectionModel().getSelected(IPyroObject.class);
    try {
      ObjectSelection os = copyObjects(srcContainer, sel, true, copyFlavors);
      // The selection is also passed as its own clipboard owner.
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

  /**
   * Builds clipboard contents for the given objects in each requested flavor. With
   * includeBridgeObjs, any bridge whose bridged objects are all in the copy set, after flattening
   * composites, is added, so a pasted group keeps the links among its members. A bridge that
   * bridges nothing is skipped.
   */
  public static ObjectSelection copyObjects(PyroMod container, Collection<? extends IPyroObject> objectsToCopy, boolean includeBridgeObjs, DataFlavor... flavors) throws IOException {
    if (includeBridgeObjs) {
      Set<? extends IPyroObject> copySet = null;
      // A Set argument is used directly for the membership test. Any other collection gets an
      // identity set built on demand, only once a bridge with referents is found.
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
          // The outer zone is dropped from a leak's referents, so a leak is copied whenever its
          // other zones are selected, even though the outer zone itself never is.
          bridgedObjs.remove(container.getZoneMgr().getOuter());
        }

        if (copySet == null) {
          copySet = new IdentityHashSet<IPyroObject>(objectsToCopy);
        }

        // Add bridge to mandatory selection list if all elements are selected.
        if (Hierarchy.flattenComposites(copySet).containsAll(bridgedObjs)) {
          // The caller's collection is copied to a list before the first add and never modified.
          // Later bridges append to that same private list.
          if (!modified) {
            objectsToCopy = new ArrayList<>(objectsToCopy);
          }
          modified = true;
          ((List) objectsToCopy).add(bridge);
        }
      }
    }
    PyroDataContainer pyroRenData = null;
    if (theUtil.contains(PYRO_DATA_FLAVOR, flavors)) {
      // The serial copy needs a Serializable collection. Non-serializable collections are wrapped
      // in an ArrayList first.
      if (!(objectsToCopy instanceof Serializable)) {
        objectsToCopy = new ArrayList<>(objectsToCopy);
      }
      // The serialized deep copy makes the clipboard data independent of later edits to the model.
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
      // Renders records only for the flattened objects. Rasterizing uses just the enabled grids
      // from the supplier set above.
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
    doDelete(srcContainer);
    app.endWaitCursor();
  }

  private static final List<guiAction> DEFAULT_ACTIONS = Arrays.asList(SET_ACTIVE_VIEW_ACTION,
      CONTEXT_SHOW_VIEW_CAMERA,
      EDIT_SELECTED_NODE_ACTION);

  /**
   * Returns the first enabled action in DEFAULT_ACTIONS order, so view activation wins over camera
   * display, which wins over editing. Returns null when none are enabled. The domain argument is
   * not used.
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
     * Types listed here are never editable. EDIT_TYPES can force types to editable, but it is
     * empty.
     */
    private static final Set<Class> NONEDIT_TYPES = Sets.fromArrayHS(new Class[]{
        CameraState.class, DeviceManager.class, View.class, ViewList.class});
    private static final Set<Class> EDIT_TYPES = Sets.fromArrayHS(new Class[0]);

    private static final Map<Class, Boolean> EDIT_CACHE = new HashMap<>();
    private static final Function<Class, Boolean> EDIT_FUNC;

    static {
      for (Class type : NONEDIT_TYPES) {
        EDIT_CACHE.put(type, false);
      }
      for (Class type : EDIT_TYPES) {
        EDIT_CACHE.put(type, true);
      }

      EDIT_FUNC = type -> {
        if (!eltabex.domain.IPyroObject.class.isAssignableFrom(type)) {
          return false;
        }

        // The lookup goes through theUtil.findObjectForClass, so a type not cached directly can
        // take its entry from a related cached class. Types with no entry at all default to
        // editable. Anything that is not an IPyroObject is never editable.
        Boolean result = theUtil.findObjectForClass(EDIT_CACHE, type);
        return (result != null) ? result : true;
      };
    }
    private static Predicate<Object> EDIT_FILTER = o -> {
      // Each concrete class is resolved once and memoized in EDIT_CACHE. The cache is a plain
      // HashMap, so it assumes access from a single thread, the UI thread.
      return EDIT_CACHE.computeIfAbsent(o.getClass(), EDIT_FUNC);
    };

    /**
     * Enables editing only when every selected object is editable and all of them share the same
     * category root. An empty selection leaves the category null, which disables the action.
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
   * Counts how many arguments are positive. For example, (2, 0, 5) gives 2.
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
   * Counts how many collections are non-empty. Null collections are not allowed.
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
   * Opens the editor for the selection only when exactly one kind of object is selected. For
   * example, two grids count as one group and are allowed, but a grid plus a surface count as two
   * groups and do nothing.
   */
  public static void editSelectedNode() {
    PyroMod pyMod = ((EltaBex) Application.getApp()).getMediator();

    EltaBexSelectionModel selModel = pyMod.getSelectionModel();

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
    int selHvac = selModel.getNum(IHvacObject.class);
    int selSectionBoxes = selModel.getNum(SectionBox.class);

    // Model objects count as a single group by their collection size. Every other type counts by
    // its selection count.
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
      // For single-object editors, the first selected item is passed, so only that one is
      // preselected. A list or manager selection passes null, which opens the editor with no
      // preselection.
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
      editDevice((IDevice) selModel.getSelected(IDevice.class).iterator().next(), 0);
    } else if (selCtrlMgr > 0) {
      editControls(null);
    } else if (selCtrls > 0) {
      editControls((ControlBridge) selModel.getSelected(ControlBridge.class).iterator().next());
    } else if (selStatMgr > 0) {   // allowable dlg on StatMgr - may do many stats at once
      // Manager selections pass an empty list, so the multi-object dialog opens without any
      // preselected items.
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
      // A parent that is not a composite is replaced by the obstructions root. The cast below
      // assumes that object is a ModelComposite.
      if (!(parent instanceof ModelComposite)) {
        parent = pyMod.getObstructions();
      }

      // The dialog receives a copy of the selection, while saveValues writes back to the original
      // selection collection.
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
   * These are bit flags for paste options and can be combined with |.
   */
  public static final int PASTEOPT_SELECT_INSERTED_OBJS = 0x0001;
  public static final int PASTEOPT_INSERT_ALL_AS_IMPLICIT = 0x0002;
  public static final int PASTEOPT_INSERT_ALL_AS_EXPLICIT = 0x0004;

}
