/*
 * PyroMod is the root of an editable fire-simulation model and the mediator that the rest of the
 * program talks to. All persistent data sits in one Serialized instance, and the getters read
 * straight through it. Transient helpers are built around that instance: the task manager,
 * selection model, rasterizations, geometry proximity and locator, the names database and the
 * scenario controller. setSerialized is the one place where the data is swapped and those helpers
 * are rebound. The reset, open, legacy-conversion and FDS6 paths pause events, swap the data,
 * resume and then raise EVT_MODEL_CHANGED with EVT_FILENAME_CHANGED. PyroEvents runs geometry,
 * selection and rasterization upkeep before each notification, while NilEvents discards
 * everything.
 */
package eltabex;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eltabex.domain.APyroObject;
import eltabex.domain.Composite;
import eltabex.domain.ExSpecList;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.FDSRun;
import eltabex.domain.FloorManager;
import eltabex.domain.GeomLocator;
import eltabex.domain.GeomProximity;
import eltabex.domain.GridList;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.ResultsArchive;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.PersList;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.scenario.ScenarioList;
import eltabex.domain.scenario.ScenariosCtrl;
import eltabex.domain.view.ViewMgr;
import eltabex.domain.zones.ZoneMgr;
import eltabex.event.NonModifyingEvent;
import eltabex.io.BimImporter;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParser;
import eltabex.io.eltabexV4V5.Convert;

import melvotra.gui.Application;
import melvotra.gui.Mediator;
import melvotra.gui.WarningDlg;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.PropsUtil;
import melvotra.util.AUndoableTask;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.NameGenerator;
import melvotra.util.Task;
import melvotra.util.Warning;
import melvotra.util.WarningReport;
import melvotra.util.theUtil;

/**
 * Acts as the root IPyroObject: it has no parent, is its own domain, is always enabled, and
 * ignores the enable and domain setters.
 */
public class PyroMod extends Mediator implements Serializable, IPyroObject {
  static final long serialVersionUID = 1L;

  /**
   * Keys passed to getEvents().changed to say what changed. Most are fresh Object instances, so no
   * key equals another. EVT_SEL, EVT_FILENAME_CHANGED, EVT_PREFS_CHANGED and
   * EVT_UNITSYSTEM_CHANGED are NonModifyingEvent instances instead.
   */
  public static final Object EVT_CHANGED = new Object();
  public static final Object EVT_SEL = new NonModifyingEvent();
  public static final Object EVT_CHILDREN_CHANGED = new Object();
  /**
   * A string literal, unlike its neighbours, so it equals any other "PARENT_CHANGED" string.
   */
  public static final Object EVT_PARENT_CHANGED = "PARENT_CHANGED";
  public static final Object EVT_ENABLED_CHANGED = new Object();
  public static final Object EVT_VISIBILITY_CHANGED = new Object();
  public static final Object EVT_FORCEWRITE_CHANGED = new Object();
  public final static Object EVT_CHILDREN_ADDED = new Object();
  public final static Object EVT_CHILDREN_REMOVED = new Object();
  public static final Object EVT_FILENAME_CHANGED = new NonModifyingEvent();
  public static final Object EVT_FDS_RUN_CHANGED = new Object();
  public static final Object EVT_FDS_CLUSTER_OPTIONS_CHANGED = new Object();
  public static final Object EVT_MODEL_CHANGED = new Object();
  public static final Object EVT_PREFS_CHANGED = new NonModifyingEvent();
  public static final Object EVT_UNITSYSTEM_CHANGED = new NonModifyingEvent();
  public static final Object EVT_UNPROC_RECS_CHANGED = new Object();
  public static final Object EVT_APPEARANCE = new Object();
  public static final Object EVT_FDS_EVAC_CHANGED = new Object();
  public static final Object EVT_RAST_PROPS = new Object();
  public static final Object EVT_NAME_CHANGED = new Object();
  public static final Object EVT_SCENARIO_CHANGED = new Object();

  /**
   * Holds every piece of persistent model state and is the only thing saveModel writes. Swapping
   * it through setSerialized changes what every getter below returns.
   */
  private Serialized ser;

  /**
   * The transient helpers below are not part of the saved data; saveModel writes only ser.
   */
  private final transient PyroTaskManager d_taskMan;
  private transient EltaBexSelectionModel d_selModel;

  /**
   * Built in the field initializer with this, before the constructor body runs; PyroEvents
   * refreshes it on each notification.
   */
  private final transient FDSRasterization d_rasterizations = new FDSRasterization(this);

  /**
   * Gates updateGeom only. readFDS6File turns it off on its temporary model so parsing does not
   * trigger proximity updates.
   */
  private boolean d_autoProxUpdate = true;
  private final transient GeomProximity d_geomProx;
  private final transient GeomLocator d_geomLocator;

  /**
   * Rebuilt from ser on every setSerialized, so names always match the current model data.
   */
  private PyroNamesDB d_names;

  /**
   * Re-attached to this on every setSerialized.
   */
  private final ScenariosCtrl d_scenarioCtrl;

  /**
   * Pairs one of the PASTE_* command codes (0 to 3) with a parameter whose meaning depends on the
   * command.
   */
  public static class PasteOption {
    public static final int PASTE_ADD_INCOMING = 0;
    public static final int PASTE_REPLACE_EXISTING = 1;
    public static final int PASTE_KEEP_EXISTING = 2;
    public static final int PASTE_MAKE_INCOMING_UNIQUE = 3;

    public final int command;
    public final Object param;

    public PasteOption(int command, Object param) {
      this.command = command;
      this.param = param;
    }
  }

  /**
   * Builds an empty model with no defaults and events enabled.
   */
  public PyroMod() {
    this(false);
  }

  public PyroMod(boolean initDefaults) {
    this(null, initDefaults, true);
  }

  /**
   * Wraps existing data with events enabled and without adding defaults.
   */
  public PyroMod(Serialized preSer) {
    this(preSer, false, true);
  }

  /**
   * Events, the selection model and the scenario controller are created before setSerialized is
   * called. setSerialized calls resetEvents, clearSelection and attach on them, so any other order
   * would fail on null fields.
   */
  public PyroMod(Serialized preSer, boolean initDefaults, boolean enableEvents) {
    if (enableEvents) {
      setEvents(new PyroEvents());
    } else {
      setEvents(new NilEvents());
    }
    d_selModel = new EltaBexSelectionModel(this);
    d_taskMan = new PyroTaskManager(this);
    d_geomLocator = new GeomLocator();
    d_geomProx = new GeomProximity(this);
    d_scenarioCtrl = new ScenariosCtrl();

    // With no data passed in, a fresh Serialized is made, seeded with defaults only if
    // initDefaults is true.
    if (preSer == null) {
      // create default object structure
      setSerialized(new Serialized(initDefaults));
    } else {
      setSerialized(preSer);
    }

    ser.setDomain(this);
  }

  @Override public Collection<? extends IPyroObject> getMembers() {
    return getMembers(ser, getFdsEvacEnabled());
  }

  /**
   * Lists the top-level containers in a fixed order; the eight evacuation composites are appended
   * only when fdsEvac is true. Callers such as getAllGeom therefore skip evacuation objects while
   * evacuation is disabled.
   */
  public static Collection<? extends IPyroObject> getMembers(Serialized ser, boolean fdsEvac) {
    List<IPyroObject> members = new ArrayList<IPyroObject>();

    // Arrays.asList gives a fixed-size view, so its entries are copied into the mutable ArrayList
    // that is returned.
    List<? extends IPyroObject> core = Arrays.asList(new APyroObject[] {
        ser.boundaryOutput,
        ser.controls,
        ser.devices,
        ser.exSpecs,
        ser.floors,
        ser.grids,
        ser.heatLinkModels,
        ser.hvacSystem,
        ser.isosurfaces,
        ser.matmgr,
        ser.msrStats,
        ser.obstructions,
        ser.particles,
        ser.plot3d,
        ser.profs,
        ser.reactions,
        ser.simParams,
        ser.slices,
        ser.slices3d,
        ser.smokeLinkModels,
        ser.sprayModels,
        ser.sprkLinkModels,
        ser.surfmgr,
        ser.appearances,
        ser.zones,
        ser.bridges,
        ser.views,
        ser.scenarios
        });
    members.addAll(core);

    if (fdsEvac) {
      List<? extends IPyroObject> evac = Arrays.asList(new Composite[] {
          ser.corrs,
          ser.doors,
          ser.entrs,
          ser.evacs,
          ser.evhos,
          ser.evsss,
          ser.exits,
          ser.perss
          });
      members.addAll(evac);
    }

    return members;
  }

  public Collection<? extends IPyroObject> getSelectableMembers() {
    return getSelectableMembers(ser);
  }

  /**
   * Each manager is followed by all of its deep members, in the order views, grids, zones,
   * reactions and so on down to obstructions. LinkedHashSet keeps that order and drops any object
   * reached twice. Floors, appearances and the evacuation lists are left out, unlike in
   * getMembers.
   */
  public static Collection<? extends IPyroObject> getSelectableMembers(Serialized ser) {
    Set<IPyroObject> members = new LinkedHashSet<IPyroObject>();

    members.add(ser.views);
    members.addAll(ser.views.getDeepMembers());
    members.add(ser.grids);
    members.addAll(ser.grids.getDeepMembers());
    members.add(ser.zones);
    members.addAll(ser.zones.getDeepMembers());
    members.add(ser.reactions);
    members.addAll(ser.reactions.getDeepMembers());
    members.add(ser.matmgr);
    members.addAll(ser.matmgr.getDeepMembers());
    members.add(ser.surfmgr);
    members.addAll(ser.surfmgr.getDeepMembers());
    members.add(ser.exSpecs);
    members.addAll(ser.exSpecs.getDeepMembers());
    members.add(ser.particles);
    members.addAll(ser.particles.getDeepMembers());
    members.add(ser.devices);
    members.addAll(ser.devices.getDeepMembers());
    members.add(ser.controls);
    members.addAll(ser.controls.getDeepMembers());
    members.add(ser.msrStats);
    members.addAll(ser.msrStats.getDeepMembers());
    members.add(ser.slices);
    members.addAll(ser.slices.getDeepMembers());
    members.add(ser.slices3d);
    members.addAll(ser.slices3d.getDeepMembers());
    members.add(ser.hvacSystem);
    members.addAll(ser.hvacSystem.getDeepMembers());
    members.add(ser.obstructions);
    members.addAll(ser.obstructions.getDeepMembers());

    return members;
  }

  /**
   * Sets the appearance database directory before running the scan.
   */
  public void initializeDatabases(File dbDir) {
    // init appearance DB
    ser.appearances.setDBDir(dbDir);
    ser.appearances.scan();
  }

  /**
   * Gathers the non-null appearance of every surface, plus the materials referenced by the
   * geometry and display properties of generic geometry sources. Identity sets merge repeats only
   * when they are the same object.
   */
  public Set<Material> getInUseAppearances() {
    Set<Material> inUse = new LinkedIdentityHashSet<>();

    // add all surface material properties
    for (Surface surf: getSurfaceMgr().flatten()) {
      Material appearance = surf.getAppearance();
      if (appearance != null) {
        inUse.add(appearance);
      }
    }

    // add all geom surfaces
    Set<IMaterial> inUseIMats = new LinkedIdentityHashSet<>();
    for (GenericGeomSrc geomSrc: getObstructions().flatten(GenericGeomSrc.class)) {
      PropsUtil.getReferencedMaterials(geomSrc.getGeom(), geomSrc.getDisplayProps(), inUseIMats);
    }
    inUse.addAll(theUtil.filter(inUseIMats, Material.class));

    return inUse;
  }

  //====================
  //==== Spacial Ds ====
  //====================

  /** Enables automatic updates of the geometry searching DSs. */
  public void setAutoProxUpdate(boolean autoUpdate) {
    d_autoProxUpdate = autoUpdate;
  }

  public GeomLocator getGeomLocator() {
    return d_geomLocator;
  }

  public GeomProximity getGeomProx() {
    return d_geomProx;
  }

  /**
   * Turns proximity searching on or off. When turning it on, every geometry source from getAllGeom
   * is registered, then one update runs with events paused so that its changes are batched until
   * resumeUpdates.
   */
  public void updateGeomSearchesEnabled(boolean enabled) {
    d_geomProx.setEnabled(enabled);

    if (enabled) {
      Collection<? extends IPyroGeomSrc> geoms = getAllGeom();
      for (IPyroGeomSrc src: geoms) {
        d_geomProx.add(src);
      }

      pauseUpdates(false);
      d_geomProx.update();
      resumeUpdates();
    }
  }

  /** Force an update of the geometry searching DSs. */
  public void updateGeom() {
    if (d_autoProxUpdate) {
      boolean modChanged = getEvents().getEvents(PyroMod.class).containsChange(EVT_MODEL_CHANGED);
      if (modChanged) {
        pauseUpdates(false);
      }
      d_geomProx.update();
      if (modChanged) {
        resumeUpdates();
      }
    }
  }

  /**
   * Runs model upkeep before each notification: proximity data is refreshed, removed objects are
   * deselected and rasterizations are rebuilt. Only then does the base notification run, so
   * observers see that state already in order.
   */
  private class PyroEvents extends Events {

    @Override protected void fireNotification() {
      // update geometry searching DSs
      PyroMod.this.updateGeom();

      // deselect objects being removed
      PyroMod.this.pauseUpdates(false);
      // Deselection is batched under one pause across all channels, so objects removed on any
      // channel leave the selection together.
      for (EventChannel channel: getChannels()) {
        PyroMod.this.d_selModel.deselectAll(channel.getRemovedObjs());
      }
      PyroMod.this.resumeUpdates();

      // re-create outstanding rasterizations
      PyroMod.this.d_rasterizations.update(this);

      super.fireNotification();
    }
  }

  //===========================
  //==== public operations ====
  //===========================

  public FDSRasterization getRasterizations() {
    return d_rasterizations;
  }

  public PyroTaskManager getTaskManager() {
    return d_taskMan;
  }

  public EltaBexSelectionModel getSelectionModel() {
    return d_selModel;
  }

  /**
   * setSerialized clears the event history, so EVT_MODEL_CHANGED is raised after resume, once that
   * reset has happened, and cannot be wiped by it.
   */
  public void resetModel(boolean initDefaults) {
    pauseUpdates(false);

    d_selModel.clearSelection();

    setSerialized(new Serialized(initDefaults));

    resumeUpdates();

    getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
  }

  public RasterizationOptions getRastOptions() {
    return ser.rastProps;
  }

  /**
   * Fires EVT_RAST_PROPS only when the new options differ by equals; equal options leave the model
   * and events untouched.
   */
  public void setRastProps(RasterizationOptions props) {
    if (ser.rastProps.equals(props)) {
      return;  // no change
    }
    ser.rastProps = props;
    getEvents().changed(this, EVT_RAST_PROPS);
  }

  //========================
  //==== Access Methods ====
  //========================

  /** @return Global root of model obstruction trees. */
  public ModelComposite getObstructions() {
    return ser.obstructions;
  }


  public ScenarioList getScenarios() {
    return ser.scenarios;
  }


  public SimParams getSimParams() {
    return ser.simParams;
  }

  public MaterialManager getMaterialMgr() {
    return ser.matmgr;
  }

  public SurfaceManager getSurfaceMgr() {
    return ser.surfmgr;
  }

  public ReactionList getReactions() {
    return ser.reactions;
  }

  public String getUnprocessedRecords() {
    return ser.unprocessedRecords;
  }

  /**
   * Always fires EVT_UNPROC_RECS_CHANGED on this, even when the text is unchanged.
   */
  public void setUnprocessedRecords(String unprocessedRecords) {
    ser.unprocessedRecords = unprocessedRecords;
    changedEvt(EVT_UNPROC_RECS_CHANGED);
  }

  //=====================
  //==== Serialization ====
  //=====================

  /**
   * Converts a legacy model into this model.
   *
   * @param dbDir directory with the databases.
   * @param pyModOld Old format serialized object being converted.
   * @param warnings Any issues encountered.
   * @return true if everything went ok.
   */
  public boolean fromLegacy(File dbDir, eltabex.legacy_2006_2.PyroMod pyModOld, WarningReport<Warning> warnings) {
    eltabex.legacy_2006_2.Serialized serOld = pyModOld.ser;

    pauseUpdates(false);

    eltabex.legacy_2012_1.domain.Serialized ser;
    try {
      // clear model
      resetModel(false);

      // convert to the intermediate format
      Convert cvt = new Convert(dbDir, warnings);
      ser = new eltabex.legacy_2012_1.domain.Serialized(false);

      // run conversion
      ser = cvt.fromLegacy(ser, serOld);
    } finally {
      resumeUpdates();
    }

    eltabex.legacy_2012_1.PyroMod pyModMed = new eltabex.legacy_2012_1.PyroMod(ser);

    return fromLegacy(dbDir, pyModMed, warnings);
  }

  /**
   * Converts a legacy model into this model.
   *
   * @param dbDir directory with the databases.
   * @param pyModOld Old format serialized object being converted.
   * @param warnings Any issues encountered.
   * @return true if everything went ok.
   */
  public boolean fromLegacy(File dbDir, eltabex.legacy_2012_1.PyroMod pyModOld, WarningReport<Warning> warnings) {
    eltabex.legacy_2012_1.domain.Serialized serOld = pyModOld.ser;

    pauseUpdates(false);

    try {
      // clear model
      resetModel(false);

      // run conversion
      eltabex.io.eltabexV5V6.Convert cvt = new eltabex.io.eltabexV5V6.Convert(dbDir, warnings);
      Serialized ser = new Serialized(false);
      ser = cvt.fromLegacy(ser, serOld, getAppearances());
      setSerialized(ser);
    } finally {
      resumeUpdates();
    }

    getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);

    return true;
  }

  /**
   * Does nothing for an empty report. Otherwise the warnings are shown in a modal dialog on the
   * main frame, or printed to standard output when suppress is true.
   */
  private static void showWarnings(WarningReport<Warning> warnings, boolean suppress) {
    if (!warnings.isEmpty()) {
      if (!suppress) {
        WarningDlg<Warning> dlg = new WarningDlg<Warning>(
            Application.getApp().getMainFrame(),
            Intl.intl("PSM Warnings"),
            Intl.intl("There were some problems reading the EltaBex file.  The following table lists the problems and how they were resolved."),
            warnings);
        dlg.doModal();
      } else {
        System.out.println("Warnings:\n" + warnings.prepareReport());
      }
    }
  }

  /**
   * Reads the model from the stream and replaces the current one.
   * @param ois Object input stream containing the model.
   * @param suppressWarnings print warnings instead of showing a dialog.
   */
  public void openModel(EltaBexObjectInputStream ois, boolean suppressWarnings) throws IOException, ClassNotFoundException, Exception {
    pauseUpdates(false);
    try {
      Serialized serNew = ois.readModel();

      setSerialized(serNew);

      showWarnings(ois.getWarnings(), suppressWarnings);
    } catch (Exception e) {
      throw e;
    } finally {
      resumeUpdates();
    }

    getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
  }

  /**
   * Writes the model to the stream.
   *
   * @param oos stream to write to.
   */
  public void saveModel(ObjectOutputStream oos) throws IOException {
    oos.writeObject(ser);
  }

  /**
   * @param filename BIM file to import.
   * @return True if success.
   */
  public boolean readBIMFile(String filename) {
    boolean result = true;
    pauseUpdates();

    try {
      BimImporter.open(ser, filename);

    } catch (Throwable e) {
      result = false;
      e.printStackTrace();
    }

    resumeUpdates();
    return result;
  }

  /**
   * Parses into a throwaway model, so a failed parse leaves the current data untouched. Defaults
   * are filled in on the parsed data before it is adopted. Floor defaults are added afterwards,
   * since they go into the adopted data. On an exception, updates resume and the exception is
   * rethrown; otherwise true is returned after the model-change event.
   */
  public boolean readFDS6File(String filename, boolean suppressWarnings) throws Exception {
      pauseUpdates(false);

      try {
          PyroMod tempMod = new PyroMod();
          tempMod.setAutoProxUpdate(false);

          // parse file using custom EltaBex parser
          FDSParser parser = FDS.newParser(6);
          FDSParseResult result = parser.parseFile(filename, tempMod);

          result.warningReport.showWarnings(suppressWarnings);

          tempMod.ser.initDefaults();
          setSerialized(tempMod.ser);
          getFloorManager().addDefaults();
          tempMod = null;

          resumeUpdates();

          getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);

          return true;

      } catch (Exception e) {
          resumeUpdates();
          throw e;
      }
  }

  //======================
  //==== Name Database ====
  //======================

  public PyroNamesDB getNames() {
    return d_names;
  }

  /**
   * Delegates to the names database built from the current data.
   */
  public NameGenerator getNames(Object obj) {
    return d_names.getNames(obj);
  }

  public NameGenerator getNames(Class type) {
    return d_names.getNames(type);
  }

  //===============================
  //==== Serializable operators ====
  //===============================

  public void setSerialized(PyroMod tempMod) {
    pauseUpdates();

    try {
      tempMod.ser.setDomain(null);
      setSerialized(tempMod.ser);
    } finally {
      resumeUpdates();
    }
  }

  /**
   * Swaps in new data and rebinds everything that depends on it. An existing MaterialDB instance
   * is kept, so references to it stay valid, and the incoming database's contents are loaded into
   * it. On the first call, from the constructor, ser is null and the incoming database is used as
   * is.
   */
  public void setSerialized(Serialized serialized) {
    MaterialDB matDB = null;
    MaterialDB newMatDB = serialized.appearances;

    if (ser != null) {
      ser.setDomain(null);
      matDB = ser.appearances;
    }

    // replace serialized instance
    ser = serialized;

    // generate the names
    d_names = ser.generateNamesDB();

    // use material DB from before
    if (matDB != null) {
      ser.appearances = matDB;
    }
    // Binding the domain before loadFrom means the loaded materials already belong to this model.
    ser.setDomain(this);

    // load new materials
    if (matDB != null) {
      matDB.loadFrom(newMatDB);
    }

    // clear selection
    d_selModel.clearSelection();

    // clear event history
    getEvents().resetEvents();

    // scenario ctrl
    d_scenarioCtrl.attach(this);
  }

  //===========================
  //==== Main Model Access ====
  //===========================

  public GridList getGridManager() {
    return ser.grids;
  }

  public ZoneMgr getZoneMgr() {
    return ser.zones;
  }

  public BridgeList getBridges() {
    return ser.bridges;
  }

  public FloorManager getFloorManager() {
    return ser.floors;
  }

  /**
   * The event is raised on the new record object rather than on this, and without an equality
   * check; setSimParams and setBoundaries work the same way.
   */
  public void setPL3DRecord(Plot3d rec) {
    ser.plot3d = rec;
    getEvents().changed(ser.plot3d);
  }

  public void setSimParams(SimParams params) {
    ser.simParams = params;
    getEvents().changed(ser.simParams);
  }

  public SmokeLinkModelMgr getSmokeLinkModels() {
    return ser.smokeLinkModels;
  }

  public HeatLinkModelMgr getHeatLinkModels() {
    return ser.heatLinkModels;
  }

  public SprinklerLinkModelMgr getSprinklerLinkModels() {
    return ser.sprkLinkModels;
  }

  public SprayModelMgr getSprayModels() {
    return ser.sprayModels;
  }

  public DeviceManager getDevices() {
    return ser.devices;
  }

  public ControlMgr getControls() {
    return ser.controls;
  }

  public Boundaries getBoundaryOutput() {
    return ser.boundaryOutput;
  }

  public void setBoundaries(Boundaries bounds) {
    ser.boundaryOutput = bounds;
    getEvents().changed(ser.boundaryOutput);
  }

  public IsosurfaceMgr getIsofList() {
    return ser.isosurfaces;
  }

  public SliceList getSlcfList() {
    return ser.slices;
  }

  public Slice3dList getSlcf3dList() {
    return ser.slices3d;
  }

  public ParticleList getPartList() {
    return ser.particles;
  }

  public ExSpecList getExSpecList() {
    return ser.exSpecs;
  }

  public HvacList getHvacList() {
    return ser.hvacSystem;
  }

  /**
   * Also decides whether getMembers, and so getAllGeom, include the evacuation lists.
   */
  public boolean getFdsEvacEnabled() {
    return ser.enableFdsEvac;
  }

  /**
   * Undo writes the negation of flag rather than a saved earlier value; both directions fire
   * EVT_FDS_EVAC_CHANGED on this.
   */
  private Task taskSetFdsEvacEnabled(final boolean flag) {
    return new AUndoableTask() {
      @Override public void undo() {
        set(!flag);
      }

      @Override public void run() {
        set(flag);
      }

      private void set(boolean flag) {
        ser.enableFdsEvac = flag;
        getEvents().changed(PyroMod.this, EVT_FDS_EVAC_CHANGED);
      }
    };
  }

  /**
   * Goes through the task manager with a localized description, so the change can be undone.
   */
  public void setEvacEnabled(boolean flag) {
    Task t = taskSetFdsEvacEnabled(flag);
    String desc = flag ? Intl.intl("Enable FDS+EVAC") : Intl.intl("Disable FDS+Evac");
    getTaskManager().exec(t, desc);
  }

  public EvacList getEvacList() {
    return ser.evacs;
  }

  public EntrList getEntrList() {
    return ser.entrs;
  }

  public EvhoList getEvhoList() {
    return ser.evhos;
  }

  public CorrList getCorrList() {
    return ser.corrs;
  }

  public EvssList getEvssList() {
    return ser.evsss;
  }

  public ExitList getExitList() {
    return ser.exits;
  }

  public PersList getPersList() {
    return ser.perss;
  }

  public DoorList getDoorList() {
    return ser.doors;
  }

  public Plot3d getPlot3d() {
    return ser.plot3d;
  }

  public ProfList getProfList() {
    return ser.profs;
  }

  public StatisticMgr getMsrStatMgr() {
    return ser.msrStats;
  }

  public ViewMgr getViews() {
    return ser.views;
  }

  public MaterialDB getAppearances() {
    return ser.appearances;
  }

  /**
   * Looks up the predefined INERT surface in the surface manager.
   */
  public Surface getDefaultSurface() {
    return getSurfaceMgr().get(PredefSurf.INERT);
  }

  public ResultsArchive getResultsArchive() {
    return ser.resultsArchive;
  }

  /**
   * Built from getMembers, so evacuation geometry is included only while evacuation is enabled.
   */
  public Collection<? extends IPyroGeomSrc> getAllGeom() {
    return Hierarchy.flatten(getMembers(), IPyroGeomSrc.class);
  }

  public DepSnapshot getDependencies(IPyroObject... interestingDepOns) {
    return getDependencies(Arrays.asList(interestingDepOns));
  }

  /**
   * The snapshot records the objects of interest and then walks dependencies starting from this
   * model and its data.
   */
  public DepSnapshot getDependencies(Collection<? extends IPyroObject> interestingDepOns) {
    DepSnapshot ds = new DepSnapshot(interestingDepOns);
    collectDeps(ds);
    return ds;
  }

  private void collectDeps(DepSnapshot ds) {
    ds.start(this, ser);
  }

  /**
   * Returns the current Serialized, so the lock object is replaced whenever setSerialized swaps
   * the data.
   */
  public Object getLockObj() {
    return ser;
  }

  /**
   * Fires EVT_FDS_RUN_CHANGED only when theUtil.equal reports a different run.
   */
  public void setLastFDSRun(FDSRun run) {
    if (theUtil.equal(run, ser.lastFDSRun)) {
      return;  // no change
    }

    ser.lastFDSRun = run;
    getEvents().changed(this, EVT_FDS_RUN_CHANGED);
  }

  public FDSRun getLastFDSRun() {
    return ser.lastFDSRun;
  }


  //=================
  //==== FDSCluster ====
  //=================

  public FDSClusterOptions getClusterOptions() {
    return ser.clusterOptions;
  }

  /**
   * Always fires EVT_FDS_CLUSTER_OPTIONS_CHANGED, even when the options are the same.
   */
  public void setClusterOptions(FDSClusterOptions options) {
    ser.clusterOptions = options;
    getEvents().changed(this, EVT_FDS_CLUSTER_OPTIONS_CHANGED);
  }

  //=======================================
  //==== IPyroObject Interface Methods ====
  //=======================================

  public void setWriteProtected(boolean flag, byte[] passHash) {
    assert passHash != null;
    ser.d_protect = flag;
    ser.d_protectPassHash = passHash;
  }

  public boolean isWriteProtected() {
    return ser.d_protect;
  }

  public byte[] getWriteProtectedPassHash() {
    return ser.d_protectPassHash;
  }

  @Override public PyroMod getDomain() {
    return this;
  }

  @Override public boolean changedEvt(Object... changes) {
    return getEvents().changed(this, changes);
  }

  @Override public boolean isEnabled() {
    return true;
  }

  @Override public void setEnabled(boolean enabled) { }

  @Override public void setDomain(PyroMod domain) { }

  @Override public void setDomain(PyroMod domain, IPyroObject parent) { }

  @Override public IPyroObject getParent() {
    return null;
  }

  /**
   * Equivalence is identity: no other model counts as equivalent.
   */
  @Override public boolean isEquiv(Object obj) {
    return this == obj;
  }

  /**
   * Cloning the root model is not supported. With assertions enabled the call fails; otherwise it
   * returns null.
   */
  @Override public Object clone() {
      assert false;
      return null;
  }

  /**
   * Used when a model is built with enableEvents false. Observers, pauses and change reports are
   * all ignored: the change methods return false, resume returns false and the channel queries
   * return empty sets.
   */
  private static class NilEvents extends Events {

    @Override public void addObserver(IEventObserver o) { /* do nothing */ }

    @Override public void removeObserver(IEventObserver o) { /* do nothing */ }

    @Override public void clearObservers() { /* do nothing */ }

    @Override public void resetEvents() { /* do nothing */ }

    @Override public Set<EventChannel> getAffectedChannels(Class type, Class... exclusions) {
      return Collections.emptySet();
    }

    @Override public void pause() { /* do nothing */ }

    @Override public void pause(boolean listenToEvents) { /* do nothing */ }

    @Override public boolean resume() {
      return false;
    }

    @Override public boolean willFireOnResume() {
      return false;
    }

    @Override public Collection<EventChannel> getChannels() {
      return Collections.emptySet();
    }

    @Override public boolean added(Object obj) {
      return false;
    }

    @Override public boolean added(Object... objs) {
      return false;
    }

    @Override public boolean added(Collection<?> objs) {
      return false;
    }

    @Override public boolean removed(Object obj) {
      return false;
    }

    @Override public boolean removed(Object... objs) {
      return false;
    }

    @Override public boolean removed(Collection<?> objs) {
      return false;
    }

    @Override public boolean changed(Object obj, Object... changes) {
      return false;
    }

    @Override public boolean changed(Collection<?> objs, Object... changes) {
      return false;
    }
  }
}
