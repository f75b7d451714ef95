/*
 * Holds the whole evacuation model: top-level composites of floors, occupants, profiles,
 * behaviors, cameras and the like, the name generators that label new objects, simulation
 * parameters and the unit system. It is the mediator for the model's events. Each notification
 * runs on the Swing event thread, where it refreshes the egress topology, drops removed objects
 * from the selection, updates the modified flag and backup, and only then notifies observers under
 * the read lock. Worker threads bracket their edits with beginWrite and endWrite so these
 * notifications never see half-made changes. It also places occupants by casting a ray into the
 * located geometry and testing the hit for walls, room filters and agents already there. Only
 * serialized state travels between instances: loadFrom copies it into a live instance, and
 * readObject rebuilds the unit system from a stored int.
 */
package merlin.data;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.BackupHandler;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.camera.CameraList;
import merlin.data.egress.EgressTopology;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.scripting.ScriptGroup;
import merlin.events.EventUtil;
import merlin.events.NonModifyingEvent;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.GeomLocation;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.guiUtil;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import melvotra.util.BitOptions;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;

import melvotra.geometry.AABox;
import melvotra.geometry.BoundingSphere;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.Application;
import melvotra.gui.Mediator;
import melvotra.gui.ModelBackup;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.TaskProgress;

/**
 * The instance is its own domain: setDomain hands it to every child composite, and the child
 * composites reach the shared event channel, lock and search helpers through it.
 */
public class MerlinData extends Mediator implements Serializable, IMerlinObj {

	public static final long serialVersionUID = 1l;
	public static final boolean PROFILE_EVENTS = false;

	/*
	 * Transient fields
	 */

	public transient String filename = null;
	/**
	 * Set true by ModifiedListener when a modifying event arrives, cleared by reset and copied by
	 * loadFrom; being transient, it never goes into a saved model.
	 */
	public transient boolean modified = false;

	/**
	 * Not registered as an observer; MerlinEvents.fireNotice calls it directly on each batch,
	 * after the topology and selection updates and before the ordinary observers run.
	 */
	private final transient IEventObserver d_modifiedListener = new ModifiedListener();

	private class ModifiedListener implements IEventObserver {

		private boolean isModifiedEvt(Events events) {
			IEventRecord<Object> oevts = events.getEvents(Object.class);
			return !oevts.getChangedObjs(EventUtil.acceptOnlyModifying()).isEmpty();
		}

		/**
		 * True when the batch carries a MODIFIED_CHANGED on MerlinData, which reset and loadFrom
		 * fire right after assigning modified themselves.
		 */
		private boolean hasExplicitModify(Events events) {
			IEventRecord<MerlinData> mevts = events.getEvents(MerlinData.class);
			return mevts.hasChangedObjs(MODIFIED_CHANGED);
		}

		/**
		 * Example: reset sets modified to false and fires MODIFIED_CHANGED in the same batch as
		 * its other changes; because the explicit branch is tested first, the backup gets false
		 * instead of being marked modified by the rest of that batch.
		 */
		@Override
		public void update(Events events) {
			// an explicit modified change wins over any other modifying events
			if (hasExplicitModify(events)) {
				backup.setModified(modified);
			} else if (isModifiedEvt(events)) {
				modified = true;
				backup.setModified(true);
			}
		}
	}

	/*
	 * Workspace and composites
	 */

	public GeomComposite<ICompElement> sceneGeom = new GeomComposite<>(Intl.intl("Imported Geometry"));
	public FloorComposite floors = new FloorComposite();

	public OccProfileComp profiles = new OccProfileComp();

	public VehicleShapeComp vehicleShapes = new VehicleShapeComp();

	public AssistedEvacTeamComp assistedEvacTeams = new AssistedEvacTeamComp();

	public EgressAgentComp agents = new EgressAgentComp(Intl.intl("Occupants"));
	public BehaviorRoot behaviors = new BehaviorRoot();

	public ElevatorRoot elevators = new ElevatorRoot();

	public CameraList cameras = new CameraList(Intl.intl("Views"));

	public JsonGroup json = new JsonGroup("");

	public ScriptGroup customScripts = new ScriptGroup("");

	public MeasurementRegions regions = new MeasurementRegions(Intl.intl("Measurement Regions"));

	public OccSourceObj.OccSourceComp occSources = new OccSourceObj.OccSourceComp();
	public OccGroupObj.OccGroupComp occGroups = new OccGroupObj.OccGroupComp();
	public OccGroupTypeObj.OccGroupTypeComp occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp();

	public OccAreaMgr occAreas = new OccAreaMgr();

	/**
	 * Defaults for getDefaultOccupancySpec: a spacing of 1 and a constant occupant count of 0.
	 */
	public final int defaultOccSpacing = 1;
	public final IOccCount defaultOccCount = new ConstOccCount(0);

	/**
	 * These three are final and are built in the constructor, so loadFrom copies state into them
	 * with restoreFrom and never replaces them.
	 */
	public final FloorSort floorSortOptions;
	public final ViewProps viewProps;
	public final RestorableProperties actionProps;

	/** Naming schemes for various types */
	// prefix is intl("Room")
	public INameGenerator roomNameGen;
	// prefix is intl("Door")
	public INameGenerator doorNameGen;
	// prefix is intl("Stair")
	public INameGenerator stairNameGen;
	// prefix is intl("Ramp")
	public INameGenerator rampNameGen;
	// prefix is intl("Blockage")
	public INameGenerator blockageNameGen;
	public IOccNameGen occNameGen;
	// prefix is intl("Profile")
	public SequentialNameGen profNameGen;
	public INameGenerator vehicleShapeNameGen;
	public INameGenerator assistedEvacTeamNameGen;
	public INameGenerator cameraNameGen;
	public INameGenerator cameraTourNameGen;
	// prefix is intl("Region")
	public INameGenerator densityNameGen;
	public INameGenerator occSourceNameGen;
	public INameGenerator occGroupNameGen;
	public INameGenerator occGroupTypeNameGen;
	public INameGenerator customScriptNameGen;

	/**
	 * Serialized with the model and copied by loadFrom; fireNotice deselects objects as they are
	 * removed, so it never holds removed objects.
	 */
	public MerlinSelectionModel selection = new MerlinSelectionModel();
	public transient MerlinHierarchy hierarchy = new MerlinHierarchy();
	public Proxies proxies = new Proxies();
	public SimParams simParams = new SimParams();
	public MaterialDB materials;
	/**
	 * The transient helpers from here on are built in the constructor around this instance;
	 * loadFrom copies only serialized parts from the other instance, so each live instance keeps
	 * its own.
	 */
	public final transient GeomLocation geomLocation;
	public final transient AgentOverlapDetector agentOverlapDetector;
	public final transient EgressTopology topology;
	public final transient DisplayFilter displayFilter;
	/**
	 * ModifiedListener mirrors the modified flag into the backup, and updateBackup pushes the
	 * preference settings and filename into it.
	 */
	public final transient ModelBackup backup = new ModelBackup("Pathfinder", "pth", new BackupHandler());
	/**
	 * Created and registered only when the constructor is called with autosave set to true.
	 */
	private transient BackupEvtListener d_backupListener;
	private transient UnitSystem d_unitSystem;
	/**
	 * readObject maps 0 to SIUS and any other value to EnglishUS; setUnitSystem stores 0 for SIUS
	 * and 1 for anything else.
	 */
	private int d_unitSystemInt = 0;	//so that serialization doesn't require disk version dependencies on UnitSystem
	/**
	 * The read side guards queries and observer notification; the write side is taken by workers
	 * through beginWrite and by fireNotice while it updates topology and selection.
	 */
	private final transient ReadWriteLock d_lock = new ReentrantReadWriteLock();

	/**
	 * The events object is set first because setDomain, pauseUpdates and the autosave listener all
	 * go through getEvents. The search and topology helpers receive this instance while it is
	 * still being built.
	 */
	public MerlinData(boolean autosave) {
		setEvents(new MerlinEvents());
		initNameGenerators();

		floorSortOptions = new FloorSort();
		floorSortOptions.setDomain(this);
		viewProps = new ViewProps();
		viewProps.setDomain(this);
		actionProps = new RestorableProperties();
		actionProps.setDomain(this);

		geomLocation = new GeomLocation(this);
		agentOverlapDetector = new AgentOverlapDetector(this);
		topology = new EgressTopology(this);
		displayFilter = new DisplayFilter(this);
		
		// With no running Application, libDir stays null and MaterialDB is given null for its
		// library directory.
		File libDir = null;
		if (Application.getApp() != null) {
			libDir = new File(Application.getApp().getInstallDir(), "lib");
		}
		materials = new MaterialDB(libDir, Intl.intl("Materials"));

		setDomain();

		if (autosave) {
			d_backupListener = new BackupEvtListener();
			getEvents().addObserver(d_backupListener);
			updateBackup();
		}
	}

	/**
	 * Cloning is not supported: with assertions enabled the call fails, otherwise it returns null.
	 */
	@Override
	public Object clone() {
		assert false;
		return null;
	}

	/**
	 * The lock is reentrant, so nested reads on one thread are allowed; each beginRead must be
	 * matched by endRead on the same thread.
	 */
	public void beginRead() {
		d_lock.readLock().lock();
	}

	public void endRead() {
		d_lock.readLock().unlock();
	}

	/**
	 * Events are paused before locking so that changes made under the write lock queue up instead
	 * of firing. The assertion matters because fireNotice runs on the event thread and itself
	 * takes the write lock, while ui blocks the worker until it finishes.
	 */
	public void beginWrite() {
		assert !EventQueue.isDispatchThread() : "Workers should not be run from the event queue thread except at program termination.";
		pauseUpdates();
		d_lock.writeLock().lock();
	}

	/**
	 * The lock is released before events resume. If resuming fires a notification, ui waits for
	 * fireNotice on the event thread, which needs the write lock; unlocking afterwards would leave
	 * both threads waiting on each other.
	 */
	public void endWrite() {
		d_lock.writeLock().unlock();
		resumeUpdates();
	}

	/**
	 * Taking the read lock before releasing the write lock is the downgrade order
	 * ReentrantReadWriteLock allows, and it leaves no gap for another writer to get in.
	 */
	public void downgradeWriteLock() {
		d_lock.readLock().lock();
		d_lock.writeLock().unlock();
	}

	/**
	 * ReentrantReadWriteLock cannot upgrade in place, so the read lock is dropped first. Another
	 * writer may run in the gap, so anything read before must be checked again. A thread holding
	 * the read lock more than once would block forever on the write lock.
	 */
	public void upgradeReadLock() {
		d_lock.readLock().unlock();
		d_lock.writeLock().lock();
	}

	/**
	 * Collects connectors from every IEgressComp nested anywhere under floors and keeps those
	 * reporting isExit; with no floors or no exits the list is empty.
	 */
	public List<IEgressConnector> getAllExits() {
		List<IEgressConnector> connectors = new ArrayList<>();
		for (IEgressComp comp : this.floors.getDeepMembers(IEgressComp.class)) {
			comp.getConnectors(connectors);
		}
		List<IEgressConnector> exits = new ArrayList<>();
		for (IEgressConnector connector : connectors) {
			if (connector.isExit()) {
				exits.add(connector);
			}
		}
		return exits;
	}

	/**
	 * Runs the worker directly when already on the event thread, otherwise blocks in
	 * invokeAndWait. A CancellationException reaches the caller, either directly or unwrapped from
	 * InvocationTargetException. Any other failure goes to MerlinApp.crash, and the method then
	 * returns null.
	 */
	public <T> T ui(Callable<T> worker) throws CancellationException {
		try {
			if (EventQueue.isDispatchThread()) {
				return worker.call();
			} else {
				// A one-element array carries the result out of the lambda, because a captured
				// local must be effectively final.
				Object[] result = new Object[1];
				EventQueue.invokeAndWait(() -> result[0] = call(worker));
				return (T) result[0];
			}
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof CancellationException) {
				throw (CancellationException) e.getCause();
			}
			MerlinApp.crash(e);
		} catch (CancellationException e) {
			throw e;
		} catch (Throwable e) {
			MerlinApp.crash(e);
		}
		return null;
	}

	/**
	 * Same rules as the Callable form: cancellation is passed to the caller, and any other failure
	 * goes to MerlinApp.crash.
	 */
	public void ui(Runnable worker) throws CancellationException {
		try {
			if (EventQueue.isDispatchThread()) {
				worker.run();
			} else {
				EventQueue.invokeAndWait(worker);
			}
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof CancellationException) {
				throw (CancellationException) e.getCause();
			}
			MerlinApp.crash(e);
		} catch (CancellationException e) {
			throw e;
		} catch (Throwable e) {
			MerlinApp.crash(e);
		}
	}

	/**
	 * Queues the worker without waiting. The assertion requires a caller off the event thread.
	 */
	public void uiLater(Runnable worker) {
		assert !EventQueue.isDispatchThread();
		EventQueue.invokeLater(worker);
	}

	/**
	 * Wraps the worker inside invokeAndWait so that failures other than cancellation are reported
	 * on the event thread, and the worker then yields null.
	 */
	private <T> T call(Callable<T> worker) throws CancellationException {
		try {
			return worker.call();
		} catch (CancellationException e) {
			throw e;
		} catch (Throwable e) {
			MerlinApp.crash(e);
		}
		return null;
	}

	/**
	 * Updates are paused so that the domain changes of all children reach observers as one batch
	 * on resume. Selection, json and customScripts are not in getChildren, so they get their
	 * domain here separately.
	 */
	public void setDomain() {
		pauseUpdates();
		for (IMerlinObj child : getChildren()) {
			child.setDomain(this, this);
		}
		selection.setDomain(this);
		json.setDomain(this);
		customScripts.setDomain(this);
		floorSortOptions.setDomain(this);
		viewProps.setDomain(this);
		actionProps.setDomain(this);
		resumeUpdates();
	}

	/** Creates any name generators that are not set yet */
	public void initNameGenerators() {
		if (roomNameGen == null) {
			roomNameGen = new SequentialNameGen(Intl.intl("Room"), 2);
		}
		if (doorNameGen == null) {
			doorNameGen = new SequentialNameGen(Intl.intl("Door"), 2);
		}
		if (stairNameGen == null) {
			stairNameGen = new SequentialNameGen(Intl.intl("Stair"), 2);
		}
		if (rampNameGen == null) {
			rampNameGen = new SequentialNameGen(Intl.intl("Ramp"), 2);
		}
		if (blockageNameGen == null) {
			blockageNameGen = new SequentialNameGen(Intl.intl("Blockage"), 2);
		}
		if (occNameGen == null) {
			occNameGen = new SeqOccNameGen("", 5);
		}
		if (profNameGen == null) {
			profNameGen = new SequentialNameGen(Intl.intl("Profile"), 2);
		}
		if (vehicleShapeNameGen == null) {
			vehicleShapeNameGen = new SequentialNameGen(Intl.intl("VehicleShape"), 2);
		}
		if (assistedEvacTeamNameGen == null) {
			assistedEvacTeamNameGen = new SequentialNameGen(Intl.intl("AETeam"), 2);
		}
		if (cameraNameGen == null) {
			cameraNameGen = new SequentialNameGen(Intl.intl("View"), 2);
		}
		if (cameraTourNameGen == null) {
			cameraTourNameGen = new SequentialNameGen(Intl.intl("Tour"), 2);
		}
		if (densityNameGen == null) {
			densityNameGen = new SequentialNameGen(Intl.intl("Region"), 2);
		}
		if (occSourceNameGen == null) {
			occSourceNameGen = new SequentialNameGen(Intl.intl("OccSource"), 2);
		}
		if (occGroupNameGen == null) {
			occGroupNameGen = new SequentialNameGen(Intl.intl("MovementGroup"), 2);
		}
		if (occGroupTypeNameGen == null) {
			occGroupTypeNameGen = new SequentialNameGen(Intl.intl("MovementGroupTemplate"), 2);
		}
		if (customScriptNameGen == null) {
			customScriptNameGen = new SequentialNameGen("Script", 2);
		}
	}

	/**
	 * Everything is cleared with updates paused, so observers receive a single batch carrying
	 * MODIFIED_CHANGED and MODEL_RESET. modified is cleared before firing, so ModifiedListener
	 * pushes false to the backup. Clearing it again after resume leaves it false when reset
	 * returns, whatever the observers did during resume. System.gc asks the JVM to reclaim the
	 * dropped model.
	 */
	public void reset() {
		pauseUpdates();
		floors.reset();
		profiles.reset();
		vehicleShapes.reset();
		assistedEvacTeams.reset();
		agents.clear();
		behaviors.reset();
		elevators.clear();
		sceneGeom.clear();
		selection.clear();

		occNameGen.reset();
		densityNameGen.reset();

		vehicleShapeNameGen.reset();
		assistedEvacTeamNameGen.reset();

		occSourceNameGen.reset();
		occGroupNameGen.reset();
		occGroupTypeNameGen.reset();

		roomNameGen.reset();
		doorNameGen.reset();
		stairNameGen.reset();
		rampNameGen.reset();
		blockageNameGen.reset();

		simParams.reset();
		displayFilter.reset();
		floorSortOptions.reset();
		viewProps.reset();
		actionProps.clear();
		materials.reset();
		cameras.clear();
		cameraNameGen.reset();

		json.clear();
		customScripts.clear();
		regions.clear();
		occSources.clear();
		occGroups.clear();
		occGroupTypes.clear();

		modified = false;
		getEvents().changed(this, MODIFIED_CHANGED);
		getEvents().changed(this, MODEL_RESET);
		resumeUpdates();

		modified = false;
		filename = null;

		System.gc();
	}

	/**
	 * selection.restoreFrom brings over the source's selection. A selected top-level composite of
	 * the source is swapped for this instance's matching composite, so the selection refers to
	 * objects that live here.
	 */
	private void replaceInSel(Object old, Object repl) {
		if (selection.isSelected(old)) {
			selection.deselect(old);
			selection.select(repl);
		}
	}

	/**
	 * Copies the serialized content of md into this live instance piece by piece, with updates
	 * paused, so the final and transient members stay in place. The display filter and locator are
	 * reset first so that no search state from the old geometry survives. Name generators are
	 * taken by reference, so both instances share them afterwards. MODEL_LOADED triggers
	 * updateBackup when autosave is on, and filename is cleared so the loaded model has no file of
	 * its own.
	 */
	public void loadFrom(MerlinData md) {
		pauseUpdates();

		displayFilter.reset();
		geomLocation.getLocator().reset();

		sceneGeom.restoreFrom(md.sceneGeom);
		floors.restoreFrom(md.floors);
		profiles.restoreFrom(md.profiles);
		vehicleShapes.restoreFrom(md.vehicleShapes);
		assistedEvacTeams.restoreFrom(md.assistedEvacTeams);
		agents.restoreFrom(md.agents);
		behaviors.restoreFrom(md.behaviors);
		elevators.restoreFrom(md.elevators);
		cameras.restoreFrom(md.cameras);
		json.restoreFrom(md.json);
		customScripts.restoreFrom(md.customScripts);
		regions.restoreFrom(md.regions);
		occSources.restoreFrom(md.occSources);
		occGroups.restoreFrom(md.occGroups);
		occGroupTypes.restoreFrom(md.occGroupTypes);
		selection.restoreFrom(md.selection);

		replaceInSel(md.agents, agents);
		replaceInSel(md.behaviors, behaviors);
		replaceInSel(md.elevators, elevators);
		replaceInSel(md.sceneGeom, sceneGeom);
		replaceInSel(md.floors, floors);
		replaceInSel(md.profiles, profiles);
		replaceInSel(md.vehicleShapes, vehicleShapes);
		replaceInSel(md.assistedEvacTeams, assistedEvacTeams);
		replaceInSel(md.cameras, cameras);
		replaceInSel(md.json, json);
		replaceInSel(md.customScripts, customScripts);
		replaceInSel(md.regions, regions);
		replaceInSel(md.occSources, occSources);
		replaceInSel(md.occGroups, occGroups);
		replaceInSel(md.occGroupTypes, occGroupTypes);

		simParams.restoreFrom(md.simParams);

		occNameGen = md.occNameGen;
		roomNameGen = md.roomNameGen;
		doorNameGen = md.doorNameGen;
		stairNameGen = md.stairNameGen;
		rampNameGen = md.rampNameGen;
		blockageNameGen = md.blockageNameGen;

		cameraNameGen = md.cameraNameGen;
		densityNameGen = md.densityNameGen;
		occSourceNameGen = md.occSourceNameGen;
		occGroupNameGen = md.occGroupNameGen;
		occGroupTypeNameGen = md.occGroupTypeNameGen;

		floorSortOptions.restoreFrom(md.floorSortOptions);
		viewProps.restoreFrom(md.viewProps);
		actionProps.restoreFrom(md.actionProps);
		materials.loadFrom(md.materials);

		setUnitSystem(md.getUnitSystem());

		modified = md.modified;
		getEvents().changed(this, MODIFIED_CHANGED);

		getEvents().changed(this, MODEL_LOADED);
		resumeUpdates();

		filename = null;

		System.gc();
	}

	/**
	 * With no filename the result is the translated "untitled" followed by the suffix; otherwise
	 * the suffix follows the file name as guiUtil.getFileNameNoExt returns it. The read lock
	 * guards filename against a concurrent writer.
	 */
	public String getNewFilename(String suffix) {
		beginRead();
		try {
			return (filename == null) ? Intl.intl("untitled") + suffix : guiUtil.getFileNameNoExt(filename) + suffix;
		} finally {
			endRead();
		}
	}

	/**
	 * Builds a fresh spec on each call, so callers may change it without touching the defaults.
	 */
	public OccupancySpec getDefaultOccupancySpec() {
		OccupancySpec occ = new OccupancySpec();
		occ.setSpacing(defaultOccSpacing);
		occ.setOccCount(defaultOccCount);
		return occ;
	}

	/**
	 * Refreshes only the parts the overlap detector and geometry locator have marked dirty.
	 */
	public void updateSearches() {
		agentOverlapDetector.updateDirty();
		geomLocation.updateDirty();
	}

	public void updateTopology() {
		topology.update();
	}

	/**
	 * Overrides fireNotification so that every notification, from any thread, runs fireNotice on
	 * the event thread through ui.
	 */
	private class MerlinEvents extends Events {

		/**
		 * The topology is rebuilt under the write lock first, so observers see connections that
		 * match the change. Deselecting removed objects is done with updates paused, so the
		 * selection changes it causes queue up instead of firing in the middle of this
		 * notification. ModifiedListener then runs ahead of all other observers. The base
		 * notification runs under the read lock, so observers can read while no worker writes. The
		 * wait cursor is ended in finally even if a step throws.
		 */
		private void fireNotice() {
			Application app = Application.getApp();
			if (app != null) {
				app.beginWaitCursor();
			}
			try {
				d_lock.writeLock().lock();
				try {
					updateTopology();
				} finally {
					d_lock.writeLock().unlock();
				}

				MerlinData.this.pauseUpdates(false);
				d_lock.writeLock().lock();
				try {
					for (EventChannel<?> channel : getAffectedChannels(Object.class)) {
						selection.deselectAll(channel.getRemovedObjs());
					}
				} finally {
					d_lock.writeLock().unlock();
				}
				MerlinData.this.resumeUpdates();

				d_modifiedListener.update(MerlinEvents.this);

				beginRead();
				try {
					fireNotification2();
				} finally {
					endRead();
				}
			} finally {
				if (app != null) {
					app.endWaitCursor();
				}
			}
		}

		/**
		 * Lets fireNotice reach the base class notification, which this class overrides.
		 */
		protected void fireNotification2() {
			super.fireNotification();
		}

		@Override
		protected void fireNotification() {
			Runnable noticer = new Runnable() {
				@Override
				public void run() {
					fireNotice();
				}
			};
			ui(noticer);
		}
	}

	private static void printStackTrace(Thread thread) {
		StackTraceElement[] trace = thread.getStackTrace();
		for (int m = 3; m < trace.length; m++) {
			System.err.println("\t" + trace[m]);
		}
	}

	/**
	 * @return the active floor
	 */
	public Floor activeFloor() {
		return floors.getActive();
	}

	/**
	 * A fixed-size list in a fixed order, which setDomain follows when it assigns domains.
	 */
	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return Arrays.asList(new Composite[] {
				materials,
				cameras,
				sceneGeom,
				profiles,
				vehicleShapes,
				assistedEvacTeams,
				behaviors,
				occSources,
				agents,
				occGroups,
				occGroupTypes,
				elevators,
				floors,
				regions});
	}

	@Override
	public MerlinData getDomain() {
		return this;
	}

	/**
	 * Both overloads do nothing, because this object is the root and has no parent or outer
	 * domain.
	 */
	@Override
	public void setDomain(MerlinData domain, IMerlinObj parent) {
	}

	@Override
	public void setDomain(MerlinData owner) {
	}

	@Override
	public boolean changedEvt(Object... changes) {
		return false;
	}

	/**
	 * Each pause must be matched by a resume: beginWrite with endWrite, and the pairs inside
	 * setDomain, reset, loadFrom and fireNotice.
	 */
	public void pauseUpdates() {
		getEvents().pause();
	}

	/**
	 * Resumes event notifications.
	 * @return the result of resuming the events
	 */
	public boolean resumeUpdates() {
		return getEvents().resume();
	}

	public AgentOverlapDetector getOverlapDetector() {
		return agentOverlapDetector;
	}

	/**
	 * Bit flags combined with |, e.g. 6 suppresses boundary checks and tests the attached-position
	 * outline of a vehicle.
	 */
	public static final int FOPT_SUPPRESS_OCCS = 1;
	public static final int FOPT_SUPPRESS_BOUNDARIES = 2;
	public static final int FOPT_ATTACHED_POSITIONS = 4;
	public static final int FOPT_VISIBLE_GEOM_ONLY = 8;

	/**
	 * Ignores no agents when testing overlap.
	 */
	public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d loc, UnitDouble shoulderWidth, double angle, int options,
			Predicate<IEgressOccupiable> roomFilter) {
		return findValidOccLocation(shape, loc, shoulderWidth, angle, options, roomFilter, Filters.alwaysFalse());
	}

	/**
	 * Casts a ray straight down from just above loc to one shoulder width below it. Example: z = 0
	 * and a shoulder width of 0.5 in Geometry.LENGTH_UNIT give a ray from 1e-6 to -0.5, so a floor
	 * exactly at z = 0 is still hit. With no hit, the location is scored with a null room, half
	 * the width as radius and boundary checks off.
	 */
	public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d loc, UnitDouble shoulderWidth, double angle, int options,
			Predicate<IEgressOccupiable> roomFilter, Predicate<EgressAgent> toIgnore) {
		double shoulderWidthVal = shoulderWidth.getValue(Geometry.LENGTH_UNIT);
		Point3d begin = new Point3d(loc.x, loc.y, loc.z + 1e-6);
		Point3d end = new Point3d(begin.x, begin.y, loc.z - shoulderWidthVal);

		OccLocation occLoc = findValidOccLocation(shape, begin, end, shoulderWidth, angle, options, roomFilter,
				toIgnore);
		//If we can't find a room under the cylinder bottom, then we can't be over a boundary,
		//so we don't care if we do collide with a boundary, we just want to be in a room.
		if (occLoc == null) {
			options |= FOPT_SUPPRESS_BOUNDARIES;

			double radius = shoulderWidthVal * 0.5;
			occLoc = getValidOccLoc(shape, null, loc, radius, angle, options, roomFilter, toIgnore);
		}

		return occLoc;
	}

	/**
	 * Hits come nearest first from rayBegin. The first room that forbids occupants ends the search
	 * with null. The first location with a room, no wall overlap, no filter failure and no
	 * overlapping agents wins. If none qualifies, the nearest hit's location is returned; null
	 * means nothing was hit.
	 */
	public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d rayBegin, Point3d rayEnd, UnitDouble shoulderWidth, double angle, int options,
			Predicate<IEgressOccupiable> roomFilter, Predicate<EgressAgent> toIgnore) {
		double shoulderWidthVal = shoulderWidth.getValue(Geometry.LENGTH_UNIT);
		double radius = shoulderWidthVal * 0.5;
		beginRead();
		try {
			//Ray-trace using pickpoints to allow outside origin
			int finderOptions = ((options & FOPT_VISIBLE_GEOM_ONLY) == 0) ? 3 : 0;
			Collection<Pair<IEgressOccupiable, Point3d>> isects = findLineSegIsects(rayBegin, rayEnd, IEgressOccupiable.class, finderOptions);
			if (!isects.isEmpty()) {
				OccLocation first = null;
				for (Pair<IEgressOccupiable, Point3d> isect : isects) {
					if (!isect.v1.getOccupantsAllowed()) {
						return null;
					}
					OccLocation loc = getDomain().getValidOccLoc(shape, isect.v1, isect.v2,
							radius, angle, options, roomFilter, toIgnore);
					if ((loc.room != null) && !loc.overlapsWalls && !loc.failsFilter
							&& loc.getOverlappingAgents().isEmpty()) {
						return loc;
					} else if (first == null) {
						first = loc;
					}
				}
				// The list is not empty, and each pass either returns or sets first on its first
				// iteration, so first is set here.
				assert first != null;
				return first;
			}
			return null;
		} finally {
			endRead();
		}
	}

	private static class ElevatorFilter<T> implements Predicate<T> {

		@Override
		public boolean test(T o) {
			return !(o instanceof IElevatorComp);
		}
	}

	/**
	 * The locator walks its candidates with an R-tree segment test. For each candidate of the
	 * wanted type, mark collects pick points along the segment and stores them keyed by squared
	 * distance from p1. The TreeMap's values therefore come back nearest first; two hits at
	 * exactly the same distance keep only the later one.
	 */
	private <T extends IMerlinGeomSrc> Collection<Pair<T, Point3d>> findLineSegIsects(Point3d p1, Point3d p2, Class<T> type, int options) {
		Vector3d rayDirN = Util3D.vectorN(p1, p2);

		Map<Double, Pair<T, Point3d>> isects = new TreeMap<>();
		LineSegRTreeTest tester = new LineSegRTreeTest(p1, p2);

		IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
			List<Point3d> d_points = new ArrayList<>();
			IIsectCollector d_isects = new IIsectCollector() {
				private final TaskProgress d_progress = new TaskProgress();

				@Override
				public TaskProgress getProgress() {
					return d_progress;
				}

				@Override
				public void addNonFace(Object obj, Point3d p, GeomType type) {
					d_points.add(p);
				}

				@Override
				public void addFace(Object obj, Point3d p, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
						IPrimProps faceProps) {
					d_points.add(p);
				}

				@Override
				public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
					d_points.add(p);
				}
			};
			DefaultFilter d_filter = new DefaultFilter(GeomType.FACE);

			@Override
			public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
				if (!type.isInstance(obj)) {
					return;
				}
				// The point list is shared across candidates, so it is cleared first to keep one
				// object's points from being credited to the next.
				d_points.clear();
				type.cast(obj).pickPoints(d_isects, d_filter, p1, p2, rayDirN, (ITest) tester);
				for (Point3d p : d_points) {
					double dist = p1.distanceSquared(p);
					isects.put(dist, new Pair<T, Point3d>(type.cast(obj), p));
				}
			}
		};
		geomLocation.getLocator().find((ITest) tester, result, options);
		return isects.values();
	}

	/**
	 * Agent overlap is always computed. The room filter and walls are tested only when a room is
	 * given, and walls only when FOPT_SUPPRESS_BOUNDARIES is not set.
	 */
	private OccLocation getValidOccLoc(OccProfile.OccShape shape, IEgressOccupiable room, Point3d loc, double radius,
			double angle, int options, Predicate<IEgressOccupiable> roomFilter, Predicate<EgressAgent> toIgnore) {
		BitOptions opts = new BitOptions(options);
		Collection<EgressAgent> overlappingOccs = agentOverlapDetector.detectOverlap(shape, loc, radius, angle, opts.get(FOPT_ATTACHED_POSITIONS), toIgnore);
		boolean failsFilter = (room != null) && !roomFilter.test(room);
		//For a cylindrical shape or no shape, we save a bit of effort by simply checking for a boundary within radius of center
		boolean overlapsWall = false;
		// Example for the circle test: radius 0.25 and a boundary whose nearest point is 0.2 from
		// loc marks a wall overlap; at 0.3 it does not.
		if ((room != null) && !opts.get(FOPT_SUPPRESS_BOUNDARIES)) {
			if ((shape == null) || shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
				ITest<AABox> test = (ITest) new BoundingSphere(loc, radius);
				List<? extends ICurve> nearBounds = RoomUtil.findBoundaries(room, test);
				for (ICurve boundarySeg : nearBounds) {
					Point3d nearestPt = boundarySeg.project(loc, 1e-6);
					if (loc.distance(nearestPt) < radius) {
						overlapsWall = true;
						break;
					}
				}
			} else {
				// Checking boundaries for vehicle is going to be slower.
				Point3d[] pointsOnFace = shape.vehicleShape.getBodyPoints(loc, angle);
				if (opts.get(FOPT_ATTACHED_POSITIONS)) {
					pointsOnFace = shape.vehicleShape.getOuterPoints(loc, angle);
				}
				ITest<AABox> test = (ITest) new AABox(pointsOnFace); //bounding box of the face
				List<? extends ICurve> nearBounds = RoomUtil.findBoundaries(room, test);
				for (ICurve boundarySeg : nearBounds) {
					Mesh segments = boundarySeg.getSegments(1e-6);
					for (Point3d p : segments.vertices) {
						if (Inter3D.pointInPoly(1e-6, p, pointsOnFace)) {
							overlapsWall = true;
							break;
						}
					}
					Collection<IGeom> lineSegs = segments.explode(new ArrayList<IGeom>());
					for (IGeom l : lineSegs) {
						if (!(l instanceof LineSeg)) {
							continue;
						}
						LineSeg lineSeg = (LineSeg) l;
						for (int i = 0; i < pointsOnFace.length; i++) {
							Point3d p1 = pointsOnFace[i];
							// The modulo closes the polygon: with four points the edges are 0-1,
							// 1-2, 2-3 and 3-0.
							Point3d p2 = pointsOnFace[(i + 1) % pointsOnFace.length];
							if (Inter3D.getLineSegLineSegIntersection(lineSeg.p1, lineSeg.p2, p1, p2, 1e-6, 1e-6) != null) {
								overlapsWall = true;
								break;
							}
						}
					}
				}
			}
		}
		return new OccLocation(room, overlappingOccs, overlapsWall, failsFilter, loc);
	}

	/**
	 * IMerlinObj defers to its entry point, other displayable sources report their own flag, and
	 * anything else counts as visible.
	 */
	public boolean isVisible(Object obj) {
		if (obj instanceof IMerlinObj) {
			return isVisible((IMerlinObj) obj);
		} else if (obj instanceof IDisplayableGeomSrc) {
			return ((IDisplayableGeomSrc) obj).isVisible();
		}
		return true;
	}

	public boolean isVisible(IMerlinObj obj) {
		return EntryPointFactory.get(obj).isVisible(this, obj);
	}

	/**
	 * Assigns the field only, firing no event.
	 */
	public void setInitialUnitSystem(UnitSystem us) {
		d_unitSystem = us;
	}

	/**
	 * SIUS is matched by identity; any other system is stored as 1 and comes back as EnglishUS
	 * after reading.
	 */
	public void setUnitSystem(UnitSystem us) {
		d_unitSystem = us;
		d_unitSystemInt = (us == SIUS.getInstance()) ? 0 : 1;
		getEvents().changed(this, UNITSYSTEM_CHANGED);
	}

	public UnitSystem getUnitSystem() {
		return d_unitSystem;
	}

	/**
	 * Combines textures of the blockages found among the floors' flattened members with every
	 * Material referenced from the model. The set works by identity, so distinct Material objects
	 * are each kept even if equal.
	 */
	public Set<Material> getMaterialsInUse() {
		Set<Material> usedMats = new LinkedIdentityHashSet();
		for (EgressBlockage eb : MerlinUtil.flatten(floors.getMembers(), EgressBlockage.class)) {
			Material tex = eb.getTexture();
			if (tex != null) {
				usedMats.add(tex);
			}
		}
		Set<Material> refMats = Dependencies.getObjReferences(this, Material.class, Predicates.alwaysTrue());
		usedMats.addAll(refMats);
		return usedMats;
	}

	/**
	 * Rebuilds the transient unit system from the stored int after the default fields are read.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (d_unitSystemInt == 0) {
			d_unitSystem = SIUS.getInstance();
		} else {
			d_unitSystem = EnglishUS.getInstance();
		}
	}

	/**
	 * Registered only when the constructor gets autosave; reset, load, save and preference changes
	 * each refresh the backup settings.
	 */
	private class BackupEvtListener implements IEventObserver {

		@Override
		public void update(Events events) {
			if (events.getEvents(MerlinData.class).hasChangedObjs(MODEL_RESET, MODEL_LOADED, MODEL_SAVED, PREFS_CHANGED)) {
				updateBackup();
			}
		}
	}

	/**
	 * Preferences are read afresh on each call, with the autosave interval in minutes. Only the
	 * filename read is guarded by the read lock.
	 */
	private void updateBackup() {
		UnitDouble autosavePeriod = MerlinPrefs.getUnitDouble(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, NonSI.MINUTE);
		backup.setAutosavePeriod(autosavePeriod);
		beginRead();
		backup.setFilename(filename);
		endRead();
		boolean autosaveEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE);
		backup.setAutosaveEnabled(autosaveEnabled);
		boolean backupEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN);
		backup.setBackupEnabled(backupEnabled);
	}

	//~Static fields/initializers
	public final static Object MODEL_RESET = "MODEL_RESET", MODEL_LOADED = "MODEL_LOADED", MODEL_BACKUP_RESTORED = "MODEL_BACKUP_RESTORED", MODEL_SAVED = "MODEL_SAVED", MODIFIED_CHANGED = "MODIFIED_CHANGED", SELECTION_CHANGED = new NonModifyingEvent("SELECTION_CHANGED"), MESH_CHANGED = "MESH_CHANGED", VISIBILITY = "VISIBILITY", CHILD_REMOVED = "CHILD_REMOVED", CHILDREN_CHANGED = "CHILDREN_CHANGED", CHILD_ADDED = "CHILD_ADDED", PARENT_CHANGED = "PARENT_CHANGED", UNITSYSTEM_CHANGED = new NonModifyingEvent("UNITSYSTEM_CHANGED"), SIM_PARAMS_CHANGED = "SIM_PARAMS_CHANGED", PREFS_CHANGED = new NonModifyingEvent("PREFS_CHANGED");

	/**
	 * Further change keys; unlike SELECTION_CHANGED, UNITSYSTEM_CHANGED and PREFS_CHANGED above,
	 * none of these is wrapped in NonModifyingEvent.
	 */
	public final static Object COLOR = "MerlinData.COLOR", OPACITY = "MerlinData.OPACITY", TOPOLOGY = "TOPOLOGY", CONNECTION = "CONNECTION", ENABLED = "ENABLED";
}
