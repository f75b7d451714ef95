/*
 * Converts the editor's data model (MerlinData) into the inputs of the inferno evacuation
 * simulator: a Param built by mkInfernoParam from the simulation settings, and a KB built by
 * mkInfernoKB. mkInfernoKB runs a fixed sequence of steps: navigation mesh and nodes, component
 * restrictions, assisted-evacuation teams, behaviors, profiles, vehicle bodies and occupants.
 * Identity maps from editor objects to their simulation counterparts are passed from each step to
 * the later ones. References that need objects built later, such as behavior or profile changes
 * and team assist orders, are filled in by separate finishing passes. The static refuge and
 * last-goal tags are reassigned on every mkInfernoKB call. InfernoGetter reuses the mesh step
 * alone to measure A* path lengths and to run clustering work on the KB's thread pool.
 */
package merlin.actions;

import common.io.FileUtil;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.ElevatorLevel;
import inferno.data2.EvacElevator;
import inferno.data2.IElevator;
import inferno.data2.ITimeEstimate;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.ElevatorGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IWaitUntilSrc;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.data2.value.IFunction1d;
import inferno.geom.Inter;
import inferno.parse2.SimpleParser;
import inferno.sim.BehaviorSim;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccSource;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.path.PathGen;

import java.awt.Color;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IGetJson;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.SimParams;
import merlin.data.camera.Camera;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.material.Material;
import merlin.data.scripting.ScriptObj;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.PiecewiseFunction1d;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.io.inferno.IInfernoComp;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.cad.out.TeciGeomWriter;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.PolyUtil;
import melvotra.image.IImage;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.Global;
import melvotra.util.IHasher;
import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.mtproc.MTListProcessor;
import melvotra.util.mtproc.MTProcessor;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.Urn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

/**
 * Stateless apart from the two static tags below; every method is static and takes its state
 * through parameters and the maps it returns.
 */
public class InfernoUtil {
	/**
	 * Units used whenever a UnitDouble is read out as a plain double for the simulator: lengths in
	 * metres, times in seconds, speeds in metres per second and occupant density per square metre.
	 */
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit TIME_UNIT = SI.SECOND;
	public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
	public static final Unit OCC_DENSITY_UNIT = Unit.ONE.divide(SI.METER.pow(2));

	private static final Logger LOGGER = Logger.getLogger(InfernoUtil.class.getName());

	/**
	 * Reassigned at the start of each mkInfernoKB call and then resolved by name through the
	 * TagGenerator in generateGoals, so goal generation has to run after that assignment.
	 */
	private static Tag TAG_LAST_GOAL_STARTED;
	private static Tag TAG_REFUGE_REACHED;

	/**
	 * Everything from the last path separator onward is kept, and that separator is part of the
	 * result. Repeated .pth or .txt endings are removed in any case. For example, "a.txt.pth"
	 * becomes "a".
	 */
	public static String rootFn(String pthFn) {
		// Both separator styles are checked so that Windows and Unix paths are handled the same
		// way; with neither present the index is -1 and the name is kept whole.
		int ixSlash = Math.max(pthFn.lastIndexOf('\\'), pthFn.lastIndexOf('/'));
		if(ixSlash > -1) {
			pthFn = pthFn.substring(ixSlash);
		}

		// The match runs on the lower-cased name, so ".TXT" is stripped as well; each pass removes
		// exactly four characters, so "run.pth.txt" loses both endings in two passes.
		while(pthFn.toLowerCase().endsWith(".pth") || pthFn.toLowerCase().endsWith(".txt")) {
			pthFn = pthFn.substring(0, pthFn.length() - 4);
		}

		return pthFn;
	}

	/**
	 * Builds a Param named by rootFn and rooted at the absolute path of dir, copying each
	 * SimParams setting across and converting UnitDouble values to plain doubles in SI units.
	 */
	public static Param mkInfernoParam(MerlinApp app, MerlinData md, File dir, String rootFn, boolean debug) {
		SimParams sp = md.simParams;

		Param p = new Param(rootFn, dir.getAbsolutePath());

		Unit invOccDensityu = SIUS.unit(3);

		// When the run-time limit is switched off, 0.0 is stored in place of the configured limit.
		p.max_time = sp.runTimeMaxFlag ? sp.runTimeMax.getValue(SI.SECOND) : 0.0;
		p.show_vis = sp.showVis;
		// Reactive steering sets three flags together: inertia follows it, while deriving velocity
		// from density is its opposite. This gives either steering with inertia or density-driven
		// speeds.
		p.reactive_steering = sp.reactiveSteering;
		p.inertia = sp.reactiveSteering;
		p.vel_from_density = !sp.reactiveSteering;
		// There are three cases for the maximum specific flow. Without reactive steering it is the
		// fixed 1.32. With reactive steering and door queues it is the user's value. With reactive
		// steering but no queues it is positive infinity.
		if(!sp.reactiveSteering) {
			p.specific_flowrate_max = 1.32; // TODO: Remove this magic number
		}
		else {
            if(sp.useDoorQueues) {
				p.specific_flowrate_max = sp.specificFlowSteering.getValue(SIUS.unit(12));
            }
            else {
				p.specific_flowrate_max = Double.POSITIVE_INFINITY;
            }
		}
		p.door_flow_from_density = sp.doorFlowDensityFlag;
		p.density_max = sp.densityMax.getValue(invOccDensityu);
		p.handle_collisions = sp.handleCollisions;
		p.force_separation = sp.forceSeparation;
		p.boundary_layer = sp.doorBoundaryLayer.getValue(SI.METER);


		p.dt_csv_data = sp.dtCSV.getValue(SI.SECOND);
		p.dt_init = sp.dtSim.getValue(SI.SECOND);
		p.dt_vis = sp.dtVis.getValue(SI.SECOND);
		p.dt_wall_meta = sp.dtStatus.getValue(SI.SECOND);
		p.dt_snapshot = sp.dtSnapshot.getValue(SI.SECOND);
		p.social_distance_csv_output = sp.socialDistanceEnable;
		p.social_distance_value = sp.socialDistance.get(SI.METER);

		p.min_flowrate_factor = sp.minFlowrateFactor;

		// The visualisation and view file paths are derived from the same directory and root name,
		// so the files written for a run share one name stem.
		p.imported_geom = FileUtil.getVisFn(dir, rootFn).getPath();
		p.views = FileUtil.getViewsFn(dir, rootFn).getPath();
		p.max_trim_error = sp.maxTrimError.getValue(SI.METER);
		// This replaces the show_vis value copied from sp.showVis above, so only the debug
		// argument decides whether visualisation is shown.
		p.show_vis = debug;
		p.low_speed_threshold = sp.lowSpeedThreshold.getValue(SI.METER.divide(SI.SECOND));
		p.occ_csv_file_as_one = sp.occCSVFileAsOne;
		p.write_occ_params_file = sp.writeOccParamsFile;
		p.measurement_region_seekspeed = sp.measurementRegionSeekSpeed;
		p.smvDataEnable = sp.smvDataEnable;
		// The smoke-data path and timestamp are reset first so a disabled run never carries them.
		// File.lastModified returns 0 for a missing file. The smoke-slowdown flag and hypoxia
		// limit are only assigned when smoke data is enabled.
		p.smvDataFilePath = null;
		p.smvDataLastModified = 0;
        if(sp.smvDataEnable) {
            p.smvSmokeSlowEnable = sp.smvSmokeSlowEnable;
			p.smvDataFilePath = sp.smvDataFileName;
			File f = new File(sp.smvDataFileName);
			p.smvDataLastModified = f.lastModified();
            p.smvHypoxiaLimit = sp.hypoxiaLimit.get(Unit.ONE);
        }

		return p;
	}

	/**
	 * Pairs the finished KB with the identity map from editor components to simulation nodes, so
	 * callers can find the node built for a given component.
	 */
	public static class KBInfo {
		public final KB kb;
		public final Map<IEgressComp, ANode> nodeMap;

		public KBInfo(KB kb, Map<IEgressComp, ANode> nodeMap) {
            this.kb = kb;
            this.nodeMap = nodeMap;
		}
	}

	// Creates the simulation data and also preserves maps so that we can look up
	// the inferno object that corresponds to the merlin object.
	public static KBInfo mkInfernoKB(MerlinData md, Param p, boolean annotateNames, List<SimError> errors) {
		KB kb = new KB(p);

		TagGenerator tags = new TagGenerator(kb);

		// Fresh tag objects are made on every call and registered with this call's TagGenerator,
		// so goals built later resolve to the tags of the current KB.
		TAG_LAST_GOAL_STARTED = new Tag("last_goal_started", "Last goal started", false);
		TAG_REFUGE_REACHED = new Tag("+", "Refuge reached", false);

		tags.add(TAG_LAST_GOAL_STARTED);
		tags.add(TAG_REFUGE_REACHED);

		Map<IEgressComp, ANode> nodeMap = new LinkedIdentityHashMap<IEgressComp, ANode>();
		Map<Elevator, IElevator> elevatorMap = new HashMap<Elevator, IElevator>();
		Set<IEgressComp> enabledComps = new LinkedIdentityHashSet<IEgressComp>();

		// buildMesh fills nodeMap, elevatorMap and enabledComps in place; each later step reads
		// these maps, so it must run first.
		buildMesh(md, kb, annotateNames, tags, errors, nodeMap, elevatorMap, enabledComps);

		Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRestrictionsMap = addCompRestrictions(md, nodeMap, enabledComps, elevatorMap);

		// Teams are created with empty occupant lists here; finishAETeams fills their assist order
		// once the occupants exist.
		Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> aeTeams = addAssistedEvacTeams(md, kb);

		Map<OccGroupObj, OccGroup> occGroups = new LinkedIdentityHashMap<OccGroupObj, OccGroup>();
		Map<OccGroupObj, OccGroupType> occGroupTypes = new LinkedIdentityHashMap<OccGroupObj, OccGroupType>();
		Map<ChangeProfileGoal, ChangeProfile> changeProfileMap = new LinkedIdentityHashMap<ChangeProfileGoal, ChangeProfile>();

		// Behaviors are built before profiles because getProfilesInUse also counts the target
		// profiles of ChangeProfile actions inside the behaviors that are used.
		Map<Behavior, BehaviorSim> behaviorMap = addBehaviors(md, kb, errors, tags, nodeMap, elevatorMap, aeTeams, changeProfileMap);

		Set<OccProfile> profilesInUse = getProfilesInUse(md, behaviorMap);

		// Vehicle bodies must exist before profiles are converted, because convertProfile looks up
		// polygon shapes in vehicleMap.
		Map<VehicleShape, VehicleBody> vehicleMap = addVehicleBodies(md, kb, profilesInUse);

		Map<OccProfile, OccProfileSim> profMap = addProfiles(profilesInUse, md, kb, vehicleMap, nodeMap, compRestrictionsMap, elevatorMap, behaviorMap);

		Map<EgressAgent, Occupant> occMap = addOccs(md, kb, nodeMap, md.agents.flatten(EgressAgent.class), errors, vehicleMap, elevatorMap, profMap, behaviorMap, compRestrictionsMap);

		// These passes run after occupants and profiles exist. They replace editor-object
		// references in the change-profile goals and in the team assist orders with the matching
		// simulation objects.
		finishBehaviors(behaviorMap, profMap, changeProfileMap);
		finishAETeams(aeTeams, occMap);

		// addOccGroups fills occGroupTypes, which addOccSources then reads to map each source's
		// group-template weights.
		addOccGroups(md, kb, occGroups, occGroupTypes, profMap, occMap);

		addOccSources(md, kb, profMap, behaviorMap, nodeMap, occGroupTypes);

		addJson(md, kb);

		// Runs last so that every tag created while building nodes and goals is handed to the KB.
		tags.finish(kb);

		return new KBInfo(kb, nodeMap);
	}

	/**
	 * Collects profiles referenced anywhere in the data, except references from disabled agents or
	 * disabled occupant sources. It also adds every profile that a ChangeProfile action inside a
	 * used behavior can switch to.
	 */
	private static Set<OccProfile> getProfilesInUse(MerlinData md, Map<Behavior, BehaviorSim> behaviorMap) {
		// TODO: Pass these profiles into all the subfunctions that need them instead
		// of checking them every time we need them.
		Set<OccProfile> inUseProfs = new LinkedHashSet<OccProfile>();
		Dependencies.getObjReferences(md, OccProfile.class, Filters.<IMerlinObj> acceptAll(), (source,target) -> {
			// Only count the profiles referenced by enabled agents
			// or enabled occupant sources.
			if((source instanceof EgressAgent) && !((EgressAgent)source).isEnabled()) {
				return;
			}

			if((source instanceof OccSourceObj) && !((OccSourceObj)source).isEnabled()) {
				return;
			}

			inUseProfs.add(target);
		});

		for(Behavior behavior : behaviorMap.keySet()) {
			Collection<ChangeProfile> changeProfileActions = behavior.flatten(ChangeProfile.class);
			changeProfileActions.forEach(a -> inUseProfs.addAll(a.getAllTargetProfiles()));
		}

		return inUseProfs;
	}

	/**
	 * Second pass over the goal lists. Each ChangeProfileGoal was created without its profile urn;
	 * here the action's weights, keyed by editor profile, are rekeyed to the converted simulation
	 * profiles and given to the goal.
	 */
	private static void finishBehaviors(Map<Behavior, BehaviorSim> behaviorMap, Map<OccProfile, OccProfileSim> profMap, Map<ChangeProfileGoal, ChangeProfile> changeProfileMap) {
		for(Behavior behavior : behaviorMap.keySet()) {
			BehaviorSim b = behaviorMap.get(behavior);

			for(IGoal goal : b.goals) {
				if(goal instanceof ChangeProfileGoal) {
					ChangeProfile changeProfile = changeProfileMap.get(goal);
					Map<OccProfile, Double> weights = changeProfile.get(ChangeProfile.PROP_PROFILE_DIST).getWeights();

					// Transfer all profile references.
					Map<OccProfileSim, Double> simProfileWeights = new LinkedIdentityHashMap<>();
					weights.forEach((k,v) -> {
						Double d = simProfileWeights.put(profMap.get(k), v);
					});

					((ChangeProfileGoal)goal).init(UrnUtil.newUrn(simProfileWeights));
				}
			}
		}
	}

	/**
	 * Builds the static model in dependency order. It gathers enabled components and their
	 * geometry, makes one node per component and fills in node data, adds security cameras and
	 * blockage materials, triangulates, and assembles the mesh. Elevators are added after the
	 * mesh, and their triangle search links are set up from its triangles.
	 */
	private static void buildMesh(
			MerlinData md,
			KB kb,
			boolean annotateNames,
			TagGenerator tags,
			List<SimError> errors,
			Map<IEgressComp, ANode> nodeMap,
			Map<Elevator, IElevator> elevatorMap,
			Set<IEgressComp> enabledComps)
	{
		enabledComps.addAll(collectEnabledComps(md));

		List<InfernoGeom> igeoms = collectInfernoGeom(enabledComps);

		nodeMap.putAll(mkNodeMap(md, igeoms, annotateNames));

		addNodes(md, kb, igeoms, annotateNames, nodeMap, tags);

		Map<Camera, Integer> camIdMap = new HashMap<>();
		addSecurityCameras(md, kb, annotateNames, camIdMap);

		Map<merlin.data.material.Material, inferno.data2.Material> matMap = mkMatMap(md, kb);

		// Only the first mesh produced by the triangulation is turned into the simulation mesh.
		InfernoGeomBuilder[] meshes = constructMeshes(md, igeoms, errors);

		Mesh mesh = createInfernoMesh(kb, igeoms, nodeMap, matMap, meshes[0], errors);

		kb.setMesh(mesh);

		addElevators(md, kb, nodeMap, elevatorMap);

		kb.getElevatorModel().initTriSearchConnections(mesh.getTris());
	}

	/**
	 * Converts each distinct component-restriction object, compared by identity, into its
	 * simulation form. It covers the restrictions of the global profiles and those defined locally
	 * on agents. Each restriction keeps only components that are enabled, plus enabled elevators.
	 */
	private static Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> addCompRestrictions(
			MerlinData md,
			Map<IEgressComp, ANode> nodeMap,
			Set<IEgressComp> enabledComps,
			Map<Elevator, IElevator> elevatorMap)
	{
		Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> map = new LinkedIdentityHashMap<>();

		Function<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> mapRestrictions = merlinComps -> {
			Set<ANode> restrictedNodes = new LinkedHashSet<>();

			// Elevators are tested by their own enabled flag because collectEnabledComps adds an
			// elevator's rooms and doors to enabledComps, not the elevator object itself.
			Predicate<IMerlinObj> filter = comp -> enabledComps.contains(comp) || ((comp instanceof Elevator) ? ((Elevator) comp).isEnabled() : false);

			Set<IMerlinObj> rejectedComps = theUtil.filter(merlinComps.getAllRejected(md), filter);
			Set<IMerlinObj> acceptedComps = theUtil.filter(merlinComps.getAllAccepted(md), filter);

			// Whichever list is shorter is stored, and the flag records which kind it is. With 2
			// rejected and 10 accepted components, the 2 rejected nodes are kept with reject true.
			// A tie also stores the rejected list.
			boolean reject = rejectedComps.size() <= acceptedComps.size();

			Set<IMerlinObj> comps = reject ? rejectedComps : acceptedComps;
			for(IMerlinObj comp : comps) {
				// An elevator is represented by the pickup node of each of its levels, so
				// restricting an elevator restricts every floor stop.
				if(comp instanceof Elevator) {
					IElevator elevator = elevatorMap.get(comp);
					for(ElevatorLevel level : elevator.getLevels()) {
						restrictedNodes.add(level.pickupNode);
					}
				}
				else {
					ANode node = nodeMap.get(comp);
					restrictedNodes.add(node);
				}
			}

			return new OccProfileSim.CompRestrictions(
					restrictedNodes,
					reject,
					OccProfile.CompRestrictions.Mode.FROM_BEHAVIOR.equals(merlinComps.elevatorInfo.mode));
		};

		// Make sure that we support the global profiles as well as the local profiles for agents.
		for(OccProfile prof : md.profiles.flatten(OccProfile.class)) {
			OccProfile.CompRestrictions restrictedComps = prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
			// computeIfAbsent on the identity map converts a restriction object shared by several
			// profiles only once; convertProfile later looks each one up by the same identity.
			map.computeIfAbsent(restrictedComps, mapRestrictions);
		}

		for(EgressAgent a : md.agents.flatten(EgressAgent.class)) {
			// Agents whose profile does not define the restriction itself are skipped; only local
			// overrides add entries here.
			if(!a.getProfile().isDefinedLocally(OccProfile.PROP_RESTRICTED_COMPONENTS)) {
				continue;
			}

			OccProfile.CompRestrictions restrictedComps = (OccProfile.CompRestrictions) a.getProfileProp(OccProfile.PROP_RESTRICTED_COMPONENTS);

			map.computeIfAbsent(restrictedComps, mapRestrictions);
		}

		return map;
	}

	/**
	 * Collects the behaviors referenced by enabled agents and enabled occupant sources, adds the
	 * behaviors those call, and builds a goal list for each. A second pass then wires every
	 * ChangeBehaviorGoal to the simulation behaviors it can switch to.
	 */
	private static Map<Behavior, BehaviorSim> addBehaviors(
			MerlinData md,
			KB kb,
			List<SimError> errors,
			TagGenerator tags,
			Map<IEgressComp, ANode> nodeMap,
			Map<Elevator, IElevator> elevatorMap,
			Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> aeTeamMap,
			Map<ChangeProfileGoal, ChangeProfile> changeProfileMap)
	{
		GoalBuilder goals = new GoalBuilder();
		Set<Behavior> usedBehaviors = new LinkedHashSet<>();

		Dependencies.getObjReferences(md, Behavior.class, Predicates.alwaysTrue(), (source,target) -> {
			// We only care about the behaviors used by enabled agents and occupant sources.
			if((source instanceof EgressAgent) && !((EgressAgent)source).isEnabled()) {
				return;
			}

			if((source instanceof OccSourceObj) && !((OccSourceObj)source).isEnabled()) {
				return;
			}

			usedBehaviors.add(target);
		});

		// Behaviors may call other behaviors. Make sure we also count those.
		// Make a copy because we'll be modifying it.
		Set<Behavior> allUsedBehaviors = new LinkedHashSet<>(usedBehaviors);
		// The loop runs over the original set while getReferencedBehaviors adds into the copy, so
		// the set being iterated is never modified.
		usedBehaviors.forEach(b -> b.getReferencedBehaviors(allUsedBehaviors));

		Map<Behavior, BehaviorSim> behaviorMap = new LinkedIdentityHashMap<>();

		// The other behaviors may not be generated yet, so we need to resolve them later.
		Map<ChangeBehaviorGoal, ChangeBehavior> behaviorReferencesMap = new LinkedIdentityHashMap<>();

		Consumer<Behavior> createBehavior = behavior -> {
			// One GoalBuilder is shared by all behaviors, so equal goals from different behaviors
			// resolve to the same goal instance.
			List<IGoal> goalList = generateGoals(md, kb, errors, tags, behavior, goals, nodeMap, elevatorMap, aeTeamMap, behaviorMap, behaviorReferencesMap, changeProfileMap);
			goalList = Collections.unmodifiableList(goalList);

			behaviorMap.put(behavior, new BehaviorSim(behavior.getName(), behavior.getColor(), goalList));
		};

		allUsedBehaviors.forEach(createBehavior);

		// Transfer all behavior references.
		for(Behavior behavior : behaviorMap.keySet()) {
			BehaviorSim b = behaviorMap.get(behavior);

			for(IGoal goal : b.goals) {
				if(goal instanceof ChangeBehaviorGoal) {
					ChangeBehavior changeBehavior = behaviorReferencesMap.get(goal);
					assert changeBehavior != null;

					IUrn<Behavior> behaviorUrn = changeBehavior.get(ChangeBehavior.PROP_BEHAVIOR_DIST);

					Map<Behavior, Double> behaviorWeights = behaviorUrn.getWeights();

					Map<BehaviorSim, Double> simBehaviorWeights = new LinkedIdentityHashMap<>();
					behaviorWeights.forEach((k,v) -> {
						Double d = simBehaviorWeights.put(behaviorMap.get(k), v);
					});

					((ChangeBehaviorGoal)goal).init(UrnUtil.newUrn(simBehaviorWeights));
				}
			}
		}

		return behaviorMap;
	}

	/**
	 * Builds one OccProfileSim per profile in use. Each profile is converted through the shared
	 * override profile, with the profile set as its parent, so override settings take precedence
	 * and everything else comes from the profile.
	 */
	private static Map<OccProfile, OccProfileSim> addProfiles(Set<OccProfile> inUseProfs, MerlinData md, KB kb, Map<VehicleShape, VehicleBody> vehicleMap, Map<IEgressComp, ANode> nodeMap, Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRestrictionsMap, Map<Elevator, IElevator> elevatorMap, Map<Behavior, BehaviorSim> behaviorMap) {
		Map<OccProfile, OccProfileSim> profMap = new LinkedIdentityHashMap<>();
		OccProfile advancedOverride = getAdvancedOverrideProfile(md);
		for(OccProfile prof : theUtil.filter(inUseProfs, OccProfile.class)) {
			// FIXME: Instead of using converted occ profiles, we should make the sim
			// able to recognize the OccProfile objects directly.

			advancedOverride.setProfParent(prof);
			OccProfileSim simProf = convertProfile(md, advancedOverride, vehicleMap, compRestrictionsMap);
			profMap.put(prof, simProf);
		}

		return profMap;
	}

	private static OccProfile getAdvancedOverrideProfile(MerlinData md) {
		// Steering-related settings get put here so they override any profile settings.
		// These are only applied if advanced profiles are not enabled, since
		// advanced profiles may want to override these properties of the advanced
		// override profile.
		OccProfile advancedOverride = new OccProfile();
		// Unless reactive steering or the profiles' own fundamental curve is chosen, every profile
		// is forced onto the SFPE fundamental curve scaled by minSFPEVelFrac.
		if(!md.simParams.reactiveSteering && !md.simParams.useProfileFundamental) {
			advancedOverride.setProperty(OccProfile.PROP_FUNDAMENTAL, OccProfile.getSFPEFundamentalCurve(md.simParams.minSFPEVelFrac));
		}

		// Ramp and stair speeds and fundamentals are set to each property's default value, so
		// values defined in individual profiles are replaced.
		if(!md.simParams.reactiveSteering && !md.simParams.useAdvancedProfileSpeeds) {
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_SPEED_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_SPEED_UP);
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_FUNDAMENTAL_UP);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_SPEED_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_SPEED_UP);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_FUNDAMENTAL_UP);
		}
		return advancedOverride;
	}


	/**
	 * Every team referenced anywhere in the data becomes a simulation team, numbered from 0 in the
	 * set's iteration order. Unlike behaviors and profiles, references from disabled agents still
	 * count here.
	 */
	private static Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> addAssistedEvacTeams(MerlinData md, KB kb) {
		Set<AssistedEvacTeam> usedTeams = Dependencies.getObjReferences(md, AssistedEvacTeam.class, Filters.<IMerlinObj>acceptAll());

		Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> result = new LinkedIdentityHashMap<>();
		int ix = 0;
		for(AssistedEvacTeam team : usedTeams) {
			// Assist list requires occ references, so we don't set that in the occ initialization.
			List<Integer> occIDs = Collections.emptyList();
			String teamName = team.getName();
			inferno.data2.ai.AssistedEvacTeam iteam = new inferno.data2.ai.AssistedEvacTeam(teamName, occIDs, ix++);
			result.put(team, iteam);
		}
		kb.setAssistedEvacTeams(result.values());

		return result;
	}

	/**
	 * Replaces each team's empty assist list with occupant ids, taken in the order set on the
	 * editor team.
	 */
	private static void finishAETeams(Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> teams, Map<EgressAgent, Occupant> occMap) {
		for(Map.Entry<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> entry : teams.entrySet()) {
			List<EgressAgent> assistOrder =  entry.getKey().getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER);
			ArrayList<Integer> occIDs = new ArrayList<>();
			assistOrder.forEach(a -> {
				// Disabled agents, and agents that could not be placed, have no occupant and are
				// left out of the assist order.
				Occupant occ = occMap.get(a);
				if(a.isEnabled() && occ != null) {
					occIDs.add(occ.id);
				}
			});
			entry.getValue().setAssistOrder(occIDs);
		}
	}

	/**
	 * Converts explicit occupant groups into OccGroup objects and group templates into
	 * OccGroupType objects, in that order, then the built-in no-group type. Groups are added to
	 * the KB here; group types are only stored in occGroupTypes for addOccSources.
	 */
	private static void addOccGroups(MerlinData md, KB kb, Map<OccGroupObj, OccGroup> occGroups, Map<OccGroupObj, OccGroupType> occGroupTypes, Map<OccProfile, OccProfileSim> profMap, Map<EgressAgent, Occupant> occMap) {
		// Separate ID counters, starting at 0: [0] for groups, [1] for group types.
		int[] groupIDs = new int[]{ 0, 0 };

		Consumer<OccGroupObj> processGroup = group -> {
			double maxDistance = group.getProperty(OccGroupObj.PROP_MAX_DISTANCE).get(LENGTH_UNIT);
			double slowdownTime = group.getProperty(OccGroupObj.PROP_SLOWDOWN_TIME).get(SI.SECOND);
			boolean requiresLeader = group.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER);
			boolean respectSocialDist = group.getProperty(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP);

			Collection<Proxy> proxies = group.flatten(Proxy.class);
			List<Occupant> members = new ArrayList<>();
			// A member counts only if its proxy's ENABLED property is Boolean true and it points
			// at an EgressAgent that is itself enabled. Anything else in the group is skipped.
			for(Proxy<?> proxy : proxies) {
				Object enabled = proxy.getProperty(MerlinData.ENABLED);
				if(!(enabled instanceof Boolean) || !((Boolean)enabled)) {
					continue;
				}

				ICompElement obj = proxy.getObj();
				if(!(obj instanceof EgressAgent)) {
					continue;
				}

				if(!((EgressAgent)obj).isEnabled()) {
					continue;
				}

				members.add(occMap.get(obj));
			}

			// Templates always produce a group type, even with no members, because occupant
			// sources draw from them later.
			if(group instanceof OccGroupTypeObj) {
				ICurve minNumMembers = group.getProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS);
				ICurve prefNumMembers = group.getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS);
				boolean allowSmallerGroups = group.getProperty(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS);
				boolean useExactCalc = group.getProperty(OccGroupTypeObj.PROP_USE_EXACT_DIST_CALCULATION);
				double heightMultiplier = group.getProperty(OccGroupTypeObj.PROP_HEIGHT_MULTIPLIER).getValue(Unit.ONE);

				Map<OccProfileSim, OccGroupType.GroupCreationData> infernoProfMap = null;
				OccProfileSim leaderProfile = null;

				// We don't set this up when we are not going to be using per-profile
				// parameters to avoid having to find all the profiles.
				if(group.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
					Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> merlinProfMap = group.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);

					infernoProfMap = new LinkedHashMap<>();
					for(Map.Entry<OccProfile, OccGroupTypeObj.GroupCreationDataObj> entry : merlinProfMap.entrySet()) {
						OccProfile prof = entry.getKey();
						OccGroupTypeObj.GroupCreationDataObj merlinGroupData = entry.getValue();
						// Ignore profiles that cannot join groups to save time.
						if((merlinGroupData.prefNumberOfMembers == null || merlinGroupData.prefNumberOfMembers.getMax().get(Unit.ONE) <= 0.0) &&
						   (merlinGroupData.minNumberOfMembers == null || merlinGroupData.minNumberOfMembers.getMax().get(Unit.ONE) <= 0.0))
						{
							continue;
						}

						infernoProfMap.put(profMap.get(prof), new OccGroupType.GroupCreationData(merlinGroupData.prefNumberOfMembers, merlinGroupData.allowSmallerGroups, merlinGroupData.minNumberOfMembers));
					}

					OccProfile leaderProf = group.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE);
					if(leaderProf != null) {
						leaderProfile = profMap.get(leaderProf);
					}
				}

				Color c = group.getProperty(OccGroupObj.PROP_COLOR);

				// Group-type ids are counted separately from group ids, in processing order. The
				// second-to-last flag is true only for the built-in no-group type.
				OccGroupType groupType = new OccGroupType(groupIDs[1]++, group.getName(), maxDistance, slowdownTime,
				                                          requiresLeader, minNumMembers, prefNumMembers, allowSmallerGroups,
				                                          useExactCalc, heightMultiplier,
				                                          group.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES),
				                                          infernoProfMap, leaderProfile, false, c,
				                                          group == md.occGroupTypes.NO_GROUP_TYPE, respectSocialDist);
				occGroupTypes.put(group, groupType);
			}
			else {
				// If there are no members in the group, then don't bother adding the group.
				if(members.isEmpty()) {
					return;
				}

				Color c = group.getProperty(OccGroupObj.PROP_COLOR);
				Color tc = group.getProperty(OccGroupObj.PROP_TEMPLATE_COLOR);

				OccGroup igroup = new OccGroup(groupIDs[0]++, group.getName(), maxDistance, slowdownTime, requiresLeader,
						                       respectSocialDist, c, tc);

				for(Occupant occ : members) {
					igroup.addOccOnInit(occ);
				}

				// The leader is read from the group's leader property and mapped to its occupant.
				if(requiresLeader) {
					EgressAgent leader = group.getProperty(OccGroupObj.PROP_GROUP_LEADER);

					igroup.addLeaderOnInit(occMap.get(leader));
				}

				occGroups.put(group, igroup);
			}
		};

		for(OccGroupObj group : md.occGroups.flatten(OccGroupObj.class)) {
			processGroup.accept(group);
		}

		for(OccGroupObj groupType : md.occGroupTypes.flatten(OccGroupTypeObj.class)) {
			processGroup.accept(groupType);
		}
		processGroup.accept(md.occGroupTypes.NO_GROUP_TYPE);
		kb.addOccupantGroups(occGroups.values());
	}

	/**
	 * Turns each enabled occupant source into an OccSource. Its profile, behavior and
	 * group-template weights are rekeyed from editor objects to simulation objects. The KB
	 * receives only the group types that some enabled source can use, sorted by id.
	 */
	private static void addOccSources(MerlinData md, KB kb, Map<OccProfile, OccProfileSim> profMap, Map<Behavior, BehaviorSim> behaviorMap, Map<IEgressComp, ANode> nodeMap, Map<OccGroupObj, OccGroupType> occGroupTypesMap) {
		Set<OccGroupType> usedGroupTypes = new LinkedIdentityHashSet<>();

		for(OccSourceObj merlinOccSource : md.occSources.flatten(OccSourceObj.class)) {
			if(!merlinOccSource.isEnabled()) {
				continue;
			}

			// The flow-rate function is converted with time in seconds on the x axis and persons
			// per second on the y axis.
			IFunction1d flowRate = convert(merlinOccSource.get(OccSourceObj.PROP_FLOW_RATE), SI.SECOND, Unit.ONE.alternate("pers").divide(SI.SECOND));
			// The enforce flag is drawn once per source from its urn, using a new unseeded Random,
			// so it only repeats between runs when the urn holds a single value.
			boolean enforceFlowrate = ((IUrn<Boolean>)merlinOccSource.get(OccSourceObj.PROP_ENFORCE_FLOWRATE)).getValue(new Random());

			IUrn<OccProfile> profUrn = merlinOccSource.get(OccSourceObj.PROP_PROFILE_DIST);
			Map<OccProfile, Double> profWeights = profUrn.getWeights();

			Map<OccProfileSim, Double> simProfWeights = new LinkedIdentityHashMap<>();
			for(OccProfile prof : profWeights.keySet()) {
				simProfWeights.put(profMap.get(prof), profWeights.get(prof));
			}

			IUrn<Behavior> behaviorUrn = merlinOccSource.get(OccSourceObj.PROP_BEHAVIOR_DIST);
			Map<Behavior, Double> behaviorWeights = behaviorUrn.getWeights();

			Map<BehaviorSim, Double> simBehaviorWeights = new LinkedIdentityHashMap<>();
			for(Behavior behavior : behaviorWeights.keySet()) {
				simBehaviorWeights.put(behaviorMap.get(behavior), behaviorWeights.get(behavior));
			}

			Map<OccGroupType, Double> simGroupTemplateWeights = null;

			IUrn<OccGroupTypeObj> groupTemplateUrn = merlinOccSource.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST);
			Map<OccGroupTypeObj, Double> groupTemplateWeights = groupTemplateUrn.getWeights();

			simGroupTemplateWeights = new LinkedIdentityHashMap<>();
			for(OccGroupTypeObj groupTemplate : groupTemplateWeights.keySet()) {
				simGroupTemplateWeights.put(occGroupTypesMap.get(groupTemplate), groupTemplateWeights.get(groupTemplate));
				usedGroupTypes.add(occGroupTypesMap.get(groupTemplate));
			}

			IEgressComp component = merlinOccSource.get(OccSourceObj.PROP_COMPONENT);
			// A source with no component gets a null node.
			ANode comp = null;
			if(component != null) {
				comp = nodeMap.get(component);
			}

			OccSource occSource = new OccSource(
					merlinOccSource.getName(),
					merlinOccSource.getBounds(),
					flowRate,
					UrnUtil.newUrn(simProfWeights),
					UrnUtil.newUrn(simBehaviorWeights),
					enforceFlowrate,
					comp,
					simGroupTemplateWeights != null ? UrnUtil.newUrn(simGroupTemplateWeights) : null,
					kb
					);
			kb.addOccSource(occSource);
		}
		List<OccGroupType> usedGroupTypesList = new ArrayList<OccGroupType>(usedGroupTypes);
		// Sorting by id restores the creation order of addOccGroups after collection in source
		// order. Ids are small non-negative counters, so the subtraction cannot overflow.
		Collections.sort(usedGroupTypesList, (g1,g2) -> {
			return g1.getID() - g2.getID();
		});
		kb.setOccupantGroupTypes(usedGroupTypesList);
	}

    /**
     * Feeds three kinds of JSON-backed objects into the KB through the parser: plain JSON objects,
     * enabled measurement regions and custom scripts. getJson is called outside the try block, so
     * only parsing failures are caught.
     */
    private static void addJson(MerlinData md, KB kb) {
		Collection<IGetJson> stuffToWriteAsJson = new ArrayList<IGetJson>();

		stuffToWriteAsJson.addAll(md.json.flatten(JsonObj.class));
		stuffToWriteAsJson.addAll(md.regions.flatten(MeasurementRegionObj.class, r -> r.isEnabled()));
		stuffToWriteAsJson.addAll(md.customScripts.flatten(ScriptObj.class));

		for(IGetJson obj : stuffToWriteAsJson) {
			String str = obj.getJson();
			try {
				SimpleParser.parseJSON(kb, str);
			} catch(Throwable e) {
				// Objects that fail to parse are logged and skipped.
				String name = obj.getClass().getName();
				LOGGER.log(Level.SEVERE, "Error adding JSON object type=" + name);
				LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
	}

	/**
	 * Get the list of enabled components that should be simulated.
	 */
	public static Set<IEgressComp> collectEnabledComps(MerlinData md) {
		Set<IEgressComp> enabledComps = new LinkedIdentityHashSet<>();

		// Don't add pieces of elevators unless they have at least one door enabled.
		Collection<Elevator> elevators = md.elevators.getDeepMembers(Elevator.class);
		Collection<IEgressComp> elevatorComps = new LinkedHashSet<>();
		for(Elevator el : elevators) {
			Collection<ElevatorDoor> elDoors = el.getDeepMembers(ElevatorDoor.class);
			Collection<ElevatorDoor> enabledDoors = theUtil.filter(elDoors, c -> c.isEnabled());

			if(!enabledDoors.isEmpty()) {
				// An elevator that passes the check contributes all of its rooms but only its
				// enabled doors.
				elevatorComps.addAll(el.getDeepMembers(ElevatorRoom.class));
				elevatorComps.addAll(enabledDoors);
			}
		}

		// Elevator parts are added first, so they come first in the linked set's order. Floor
		// components are then filtered by their entry point's enabled test.
		enabledComps.addAll(elevatorComps);
		collectAllComponents(md, md.floors.getDeepMembers(IEgressComp.class), enabledComps);

		return enabledComps;
	}

	/**
	 * Each component appends its own geometry pieces. A component may add several, so the same
	 * source can appear more than once in the list; mkNodeMap skips repeats.
	 */
	private static List<InfernoGeom> collectInfernoGeom(Set<IEgressComp> comps) {
		List<InfernoGeom> igeoms = new ArrayList<>();
		for(IEgressComp comp : comps) {
			comp.getInfernoGeom(igeoms);
		}
		return igeoms;
	}

	/**
	 * Get the inferno geometry of the enabled components that should be simulated.
	 */
	public static List<InfernoGeom> collectInfernoGeom(MerlinData md) {
		return collectInfernoGeom(collectEnabledComps(md));
	}

	private static void collectAllComponents(MerlinData md, Collection<? extends IEgressComp> objs, Set<IEgressComp> result) {
		objs = getEnabledMembers(md, objs, IEgressComp.class);
		for(IEgressComp obj : objs) {
			result.add(obj);
		}
	}

	
	/**
	 * Get the members of an object that are of a specific type and are enabled.
	 * Since some objects might delegate the enabled property to other children,
	 * this should be used to get members of an object.
	 */
	private static <T> Collection<T> getEnabledMembers(MerlinData md, Composite<? extends ICompElement> root, Class<T> type, boolean deep) {
		Collection<T> base = deep ? root.getDeepMembers(type) : root.getMembers(type);
		return getEnabledMembers(md, base, type);
	}

	/**
	 * Filter the enabled objects out of the list.
	 */
	private static <T> Collection<T> getEnabledMembers(MerlinData md, Collection<?> objs, Class<T> type) {
		// Whether an object is enabled is decided by its entry point's tvEntryPoint, not by a flag
		// read directly from the object.
		return theUtil.filter(objs, type, o -> EntryPointFactory.get(o).tvEntryPoint.isEnabled(md, o));
	}

	/**
	 * Samples the agent's diameter from its profile distribution. If the profile has a vehicle
	 * shape, the width is instead twice the body's radius about the pivot; a radius of 0.6 gives a
	 * width of 1.2.
	 */
	private static UnitDouble getOccWidth(EgressAgent occ, Random rnd) {
		UnitDouble width = (UnitDouble)occ.calcDistributedProfileVal(OccProfile.PROP_DIAMETER, rnd);

		VehicleShape vehicleShape = occ.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
		if(vehicleShape != null) {
			Point3d pivot = vehicleShape.getProperty(VehicleShape.PROP_PIVOT);
			Point3d[] points = vehicleShape.getBodyPoints();
			double widthD = 2.0 * VehicleBody.computeRadius(pivot, points);
			width = new UnitDouble(widthD, Geometry.LENGTH_UNIT);
		}

		return width;
	}

	private static void addElevators(MerlinData md, KB kb, Map<IEgressComp, ANode> nodeMap, Map<Elevator, IElevator> elevatorMap) {
		// Floors are numbered 0, 1, 2 in member order; the map's size before each insert is the
		// new floor's id.
		Map<Floor, Integer> floorIdMap = new IdentityHashMap<>();
		for(Floor floor : md.floors.getMembers(Floor.class)) {
			floorIdMap.put(floor, floorIdMap.size());
		}

		// Each enabled elevator becomes an EvacElevator. Its size factor and maximum density come
		// from the discharge room's area and the nominal load in persons. A load of 12 persons in
		// an area of 4 gives a maxDensity of 3.
		for(Elevator elevator : getEnabledMembers(md, md.elevators, Elevator.class, true)) {
			ANode discharge = nodeMap.get(elevator.getDischargeRoom());

			UnitDouble area = elevator.getDischargeRoom().getArea();
			double pers = elevator.getNominalLoad().getValue(SIUS.unit(9));
			double szFactor = Elevator.getSizeFactorFromLoad(area, pers);
			double maxDensity = pers / area.getValue(SIUS.unit(4));

			ANode initRoom = nodeMap.get(elevator.getInitRoom());

			boolean isDoubleDeck = elevator.isDoubleDeck();

			double callDistance = elevator.getCallDistance().getValue(LENGTH_UNIT);
			EvacElevator ielevator = new EvacElevator(elevator.getName(), discharge, elevator.getOpenDelay().getValue(SI.SECOND),
			                             elevator.getCloseDelay().getValue(SI.SECOND),
			                             szFactor, maxDensity, initRoom, callDistance, isDoubleDeck);

			kb.getElevatorModel().addElevator(ielevator);

			// A room on an enabled floor becomes an enabled level. Otherwise the floor lookup is
			// repeated with its flag set to true, and any floor found there becomes a disabled
			// level. A room with no floor either way is left out.
			for(ElevatorRoom ev : elevator.getDeepMembers(ElevatorRoom.class)) {
				Floor floor = ElevatorUtil.getFloor(md, ev, false);
				boolean enabled = floor != null;
				if(!enabled) {
					floor = ElevatorUtil.getFloor(md, ev, true);
				}

				if(floor == null) {
					continue;
				}

				int floorid = floorIdMap.get(floor);
				ANode node = nodeMap.get(ev);

				Elevator.LevelData ld = elevator.getLevelData(ev);
				ElevatorLevel ilevel = new ElevatorLevel(floorid, node, ld.openTime.getValue(SI.SECOND),
						                                 ld.closeTime.getValue(SI.SECOND),
						                                 ld.pickupTime.getValue(SI.SECOND),
						                                 ld.dischargeTime.getValue(SI.SECOND),
						                                 ld.delay.getValue(SI.SECOND), enabled);
				ielevator.addLevel(ilevel);
			}

			// Priority floors are passed as floor ids from floorIdMap; an empty list leaves the
			// elevator's priority unset.
			List<Floor> floorPriority = elevator.getFloorPriority();
			if(!floorPriority.isEmpty()) {
				List<Integer> ifloorPriority = new ArrayList<>(floorPriority.size());
				for(Floor floor : floorPriority) {
					ifloorPriority.add(floorIdMap.get(floor));
				}

				ielevator.setTopPriorityFloors(ifloorPriority);
			}

			// endInit is called after all levels and priorities are added and before the elevator
			// is stored in the map.
			ielevator.endInit();

			elevatorMap.put(elevator, ielevator);
		}

		// Only groups that are direct members of the elevator container are read, but their
		// elevators are found at any depth. Linking needs at least two elevators.
		for(ElevatorGroup eg : getEnabledMembers(md, md.elevators, ElevatorGroup.class, false)) {
			List<IElevator> linkedElevators = new ArrayList<>();
			for(Elevator elevator : getEnabledMembers(md, eg, Elevator.class, true)) {
				linkedElevators.add(getNonNull(elevatorMap, elevator));
			}

			if(linkedElevators.size() > 1) {
				kb.getElevatorModel().linkElevators(linkedElevators);
			}
		}
	}

	/**
	 * Checks the lookup only when assertions are enabled; otherwise a missing key returns null.
	 */
	private static <K, V> V getNonNull(Map<K, V> map, K key) {
		V result = map.get(key);
		assert result != null;
		return result;
	}

	/**
	 * Creates one ANode for each distinct component that produced geometry, in geometry order. The
	 * identity set skips later pieces from a source already seen. Each node's name is the
	 * component's path from the floor or elevator container.
	 */
	private static Map<IEgressComp, ANode> mkNodeMap(MerlinData md, List<InfernoGeom> igeoms, boolean annotateNames) {
		Set<IInfernoComp> closed = new IdentityHashSet<>();
		Map<IEgressComp, ANode> nodeMap = new LinkedIdentityHashMap<>();
		for(InfernoGeom ig : igeoms) {
			if(!closed.add(ig.source)) {
				continue;
			}

			if(!(ig.source instanceof IEgressComp)) {
				continue;
			}

			IEgressComp node = (IEgressComp) ig.source;

			String name = getPathName(md, getStopParent(md, node), node, annotateNames);
			ANode anode = new ANode(name);
			nodeMap.put(node, anode);
		}

		return nodeMap;
	}

	/**
	 * Returns the container the component sits under: floors first, then elevators, otherwise the
	 * data root. getPathName stops there, so names leave that container out.
	 */
	private static Object getStopParent(MerlinData md, IEgressComp obj) {
		if(md.hierarchy.isDescendent(md.floors, obj)) {
			return md.floors;
		}

		if(md.hierarchy.isDescendent(md.elevators, obj)) {
			return md.elevators;
		}

		return md;
	}

	/**
	 * Returns null unless the connector has a Limited flowrate. An infinite maximum maps to
	 * UNLIMITED, and any other maximum to a Fixed rate with that value.
	 */
	private static IDoorFlowrate getFlowrate(MerlinData md, IEgressConnector door) {
    	IEgressFlowrate flowrate = door.getFlowrate();
    	if(flowrate == null || !(flowrate instanceof IEgressFlowrate.Limited)) {
    		return null;
    	}

    	IEgressFlowrate.Limited lflow = (IEgressFlowrate.Limited)flowrate;
    	double flowVal = lflow.maxVal.getValue(SIUS.unit(13));
    	if(Double.isInfinite(flowVal)) {
    		return IDoorFlowrate.UNLIMITED;
    	}

    	return new IDoorFlowrate.Fixed(flowVal);
	}

	/**
	 * Registers each node with the KB in nodeMap order and sets up per-node data: door queues for
	 * connectors, tread sizes for stairs, animation ids, tags, capacity and elevator restrictions.
	 */
	private static void addNodes(MerlinData md, KB kb, List<InfernoGeom> igeoms, boolean annotateNames, Map<IEgressComp, ANode> nodeMap, TagGenerator tags) {
		SimParams merP = md.simParams;
		Param params = kb.getParams();

		// animation ids are used to spawn occupants on elevators and command
		// doors to open and close.
		int animId = 0;
		for(Map.Entry<IEgressComp, ANode> entry : nodeMap.entrySet()) {
			IEgressComp comp = entry.getKey();
			ANode node = entry.getValue();
			kb.addNode(node);

			Set<Tag> nodeTags = new LinkedIdentityHashSet<>();

			if(comp instanceof IEgressConnector) {
				IEgressConnector connector = (IEgressConnector)comp;

		        IEgressComp[] conns = connector.getConnectedComps();

		        UnitDouble wid = connector.getUDWidth();
		        double dWid = wid.getValue(LENGTH_UNIT);

		        // With door queues, the boundary layer narrows the usable width on each side.
		        double boundaryLayer = 0.0;
		        if(merP.useDoorQueues) {
					boundaryLayer = merP.doorBoundaryLayer.getValue(LENGTH_UNIT);
		        }

				// With a 1.0 m door and a 0.15 m layer, 0.7 m remains. A layer wider than half the
				// door would make the width negative, so it is clamped to 0.
				dWid -= 2.0 * boundaryLayer;
				if(dWid < 0) {
					dWid = 0;
				}

		        IDoorFlowrate flowrate = getFlowrate(md, connector);

				IDistributedVal<UnitDouble> waitTime = connector.getWaitTime();
				// Only a ConstantCurve within 1e-6 of zero is treated as no wait; a distributed
				// wait time is always kept.
				if(waitTime instanceof ConstantCurve && theUtil.eq0(((ConstantCurve)waitTime).getAvg().getValueNoUnit(), 1e-6)) {
					// Setting the wait time to null saves some computing.
					waitTime = null;
				}

		        // The first two connected components give the nodes on either side of the door
		        // queue.
		        ANode connNode1 = nodeMap.get(conns[0]);
		        ANode connNode2 = nodeMap.get(conns[1]);

				node.createDoorQueueData(kb, params, connNode1, connNode2, flowrate, dWid, waitTime);
			}

			if(comp instanceof EgressStair) {
				EgressStair stair = (EgressStair) comp;

				node.createStairData(kb, stair.getTreadRise().getValue(LENGTH_UNIT), stair.getTreadRun().getValue(LENGTH_UNIT));
			}

			// Only spawn at nodes that we can open. This way, we have a guarantee that
			// we can spawn on them.
			if(comp instanceof ElevatorRoom) {
				// The discharge room gets an animation id. On a double-deck elevator, the room
				// after it in member order gets one too. Ids go up in nodeMap order and are shared
				// with the doors below.
				Elevator parent = (Elevator) md.hierarchy.getParent(comp);
				if(parent != null && parent.getDischargeRoom() == comp) {
					node.setAnimationId(animId++);
				}
				else if(parent != null && parent.isDoubleDeck() && findDoubleDeckTopDischargeRoom(parent) == comp) {
					node.setAnimationId(animId++);
				}
			}

			if(comp instanceof EgressDoor) {
				EgressDoor door = (EgressDoor) comp;

				IVariant<EgressDoorDir> state = door.getState();
				List<DiscreteVariant.Entry<EgressDoorDir>> vals = VariantUtil.getDiscreteValues(state, true);

				// A door counts as closable if any entry of its state table, initial value
				// included, is NONE.
				boolean willClose = false;
				for(DiscreteVariant.Entry<EgressDoorDir> entryVal : vals) {
					if(entryVal.val == EgressDoorDir.NONE) {
						willClose = true;
						break;
					}
				}

				// Only spawn at nodes that we can close, rather than any other doors.
				// This way, we will always be able to close any door that someone
				// spawns on.
				// TODO: Maybe only allow spawning on elevator doors since we can close those
				// on command.
				if(willClose || door.getRoom1() instanceof ElevatorRoom || door.getRoom2() instanceof ElevatorRoom) {
					node.setAnimationId(animId++);
				}
			}

			// Add tags
			if(comp instanceof IEgressOccupiable) {
				IEgressOccupiable room = (IEgressOccupiable) comp;

				for(String tag : room.getTags()) {
					nodeTags.add(tags.getTag(tag));
				}

				// A fixed count becomes an occupant Count. An area per occupant becomes a Density
				// of its inverse, so an area of 0.5 gives 2.0.
				if(room.getCapacityEnabled()) {
					IOccCount occCount = room.getCapacity();
					ANode.Capacity capacity = null;

					if(occCount instanceof ConstOccCount) {
						capacity = new ANode.Count(((ConstOccCount) occCount).count);
					}
					else if(occCount instanceof IOccArea) {
						capacity = new ANode.Density(1.0 / ((IOccArea) occCount).getArea().getValue(SIUS.unit(2)), node);
					}
					else {
						assert false;
					}

					node.setCapacity(capacity);
				}
			}

			// Nodes with no tags are left without a tag list.
			if(!nodeTags.isEmpty()) {
				node.setTags(new ArrayList<>(nodeTags));
			}


			node.calcElevatorRestrictions(kb.getElevatorModel());
		}
	}

	private static IEgressComp findDoubleDeckTopDischargeRoom(Elevator elevator) {
		// For double decks, the rooms with the discharge rooms alternate between the
		// upper and lower decks. Find the second discharge room.
		List<ElevatorRoom> elevatorRooms = new ArrayList<>(elevator.getDeepMembers(ElevatorRoom.class));
		int dischargeIndex = elevatorRooms.indexOf(elevator.getDischargeRoom());
		// The discharge room must not be the last room, since the room after it is returned.
		assert dischargeIndex < elevatorRooms.size() - 1;
		return elevatorRooms.get(dischargeIndex + 1);
	}

	/**
	 * Writes the diffuse image of each textured blockage under the floors once, next to the
	 * results file. Each image becomes a simulation material sized by the texture's width and
	 * height. Blockages with no texture, or with a texture that has no diffuse image, are skipped.
	 */
	private static Map<merlin.data.material.Material, inferno.data2.Material>
		mkMatMap(MerlinData md, KB kb)
	{
		File outDir = new File(kb.getParams().out_results).getParentFile();

		Map<merlin.data.material.Material, inferno.data2.Material>
			mats = new LinkedIdentityHashMap<>();

		for(EgressBlockage blkg : MerlinUtil.flatten(md.floors.getMembers(), EgressBlockage.class)) {
			merlin.data.material.Material tex = blkg.getTexture();
			if(tex == null) {
				continue;
			}

			inferno.data2.Material mat = mats.get(tex);
			if(mat != null) {
				continue;
			}

			Texture gtex = tex.getAttributes().getTexture(MatChannel.DIFFUSE);
			if(gtex == null) {
				continue;
			}

			IImage img = gtex.image;
			String imgName = TeciGeomWriter.writeImage(outDir, img.getFilename(), img);

			mat = new inferno.data2.Material(imgName, tex.getWidth().getValue(LENGTH_UNIT), tex.getHeight().getValue(LENGTH_UNIT));
			mats.put(tex, mat);
		}

		return mats;
	}

	/**
	 * Builds the simulation mesh from the triangulation. Triangles are tagged with their node and
	 * terrain, and marked edges with doors or boundaries. Door-state, speed-modifier and blockage
	 * events are then scheduled, and mesh errors are mapped back to editor components. Finally the
	 * code reports components with no node, and doors whose connections differ from the mesh.
	 */
	private static Mesh createInfernoMesh(KB kb, List<InfernoGeom> igeoms, Map<IEgressComp, ANode> nodeMap,
			Map<merlin.data.material.Material, inferno.data2.Material> matMap, InfernoGeomBuilder triMesh, List<SimError> errors) {
		MeshBuilder mb = new MeshBuilder(triMesh.getPoints());

		Map<MeshBuilder.MTri, InfernoGeomBuilder.NavTriangle> triMap = new LinkedIdentityHashMap<>();
		Map<MeshBuilder.MEdge, InfernoGeomBuilder.MarkedEdge> edgeMap = new LinkedIdentityHashMap<>();
		Map<EgressBlockage, List<MeshBuilder.MTri>> blockageMap = new LinkedIdentityHashMap<>();

		for(InfernoGeomBuilder.NavTriangle tri : triMesh.getTriangles()) {
			// Triangles whose best source is missing or is not a component are dropped. Triangles
			// the builder rejects (null) are dropped as well and never enter triMap.
			InfernoGeom ig = tri.getBestSource();
			if(ig == null || !(ig.source instanceof IEgressComp)) {
				continue;
			}

			// Set terrain type from the source object
        	ANode triNode = getNode(nodeMap, (IEgressComp) ig.source);
        	MeshBuilder.MTri t = mb.addTri(triNode, mkTerrain((IEgressComp) ig.source), tri.i1, tri.i2, tri.i3);
        	if(t == null) {
        		continue;
        	}
			triMap.put(t, tri);

			// A triangle can lie under several geometries; only the removable ones, which are
			// blockages, record the triangle for their blockage.
			for(InfernoGeom igeom : tri.igeoms) {
				if(igeom.type == InfernoType.REMOVABLE) {
					assert igeom.source instanceof EgressBlockage;
					EgressBlockage eb = (EgressBlockage) igeom.source;
					List<MeshBuilder.MTri> tris = blockageMap.get(eb);
					if(tris == null) {
						tris = new ArrayList<>();
						blockageMap.put(eb, tris);
					}
					tris.add(t);
				}
			}
		}

		for(InfernoGeomBuilder.MarkedEdge bedge : triMesh.getMarkedEdges()) {
			ANode node = getNode(nodeMap, bedge.igeom.source);
			MeshBuilder.MEdge medge = null;
			// Only exit doors, internal doors and boundaries become mesh edges; other marked edge
			// types are ignored.
			switch(bedge.igeom.type) {
			case EXIT_DOOR:
				medge = mb.addExitDoorEdge(node, bedge.i1, bedge.i2);
				break;
			case INTERNAL_DOOR:
				medge = mb.addDoorEdge(node, bedge.i1, bedge.i2);
				break;
			case BOUNDARY:
				medge = mb.addBoundaryEdge(bedge.i1, bedge.i2);
				break;
			default:
				break;
			}
			if(medge != null) {
				edgeMap.put(medge, bedge);
			}
		}

		List<MeshBuilder.Error> mbErrors = new ArrayList<>();
		Mesh mesh = mb.finish(mbErrors, UnitSystem.getType(0, false));

		for(Map.Entry<IEgressComp, ANode> entry : nodeMap.entrySet()) {
			IEgressComp comp = entry.getKey();
			addEvents(kb, comp, entry.getValue());
		}

		for(Map.Entry<EgressBlockage, List<MeshBuilder.MTri>> entry : blockageMap.entrySet()) {
			addBlkgEvents(kb, mb, matMap, entry.getKey(), entry.getValue());
		}

		for(MeshBuilder.Error error : mbErrors) {
			// Light errors only go to the log and never reach the user's error list.
			if(error.level == MeshBuilder.ErrorLevel.LIGHT) {
				// Light errors are only logged, not reported to the user.
				LOGGER.log(Level.WARNING, "Error: " + error.msg);
				LOGGER.log(Level.WARNING, "Fix:   " + error.fix);
			}
			else {
				Set<IMerlinObj> offendingObjs = new LinkedIdentityHashSet<IMerlinObj>();

				// Works through a queue of offending mesh objects. A marked edge resolves to its
				// source component. An unmarked edge is replaced by the triangles on both sides,
				// pushed to the front. A triangle resolves to its best source, so an unmarked edge
				// between two rooms reports both rooms.
				Deque<MeshBuilder.MObj> mbObjs = new ArrayDeque<MeshBuilder.MObj>(error.offendingObjs);
				while(!mbObjs.isEmpty()) {
					MeshBuilder.MObj mobj = mbObjs.removeFirst();

					// Convert to merlin objects.
					if(mobj instanceof MeshBuilder.MEdge) {
						MeshBuilder.MEdge iedge = (MeshBuilder.MEdge)mobj;
						InfernoGeomBuilder.MarkedEdge se = edgeMap.get(iedge);


						if(se != null) {
							if(se.igeom.source instanceof IMerlinObj) {
								offendingObjs.add((IMerlinObj)se.igeom.source);
							}
						}
						else {
							// If the edge is not a marked edge, consider the triangles
							// on both sides of the edge instead.
							for(MeshBuilder.MTri mtri : mb.getAdjTris(iedge)) {
								mbObjs.addFirst(mtri);
							}
						}
					}
					else if(mobj instanceof MeshBuilder.MTri) {
						MeshBuilder.MTri mtri = (MeshBuilder.MTri)mobj;
						InfernoGeomBuilder.NavTriangle nt = triMap.get(mtri);
						InfernoGeom igeom = nt.getBestSource();
						if(igeom.source instanceof IMerlinObj) {
							offendingObjs.add((IMerlinObj)igeom.source);
						}
					}
				}

				// An error with no object that can be traced back is dropped. CRITICAL keeps its
				// level, and any other non-light level is reported as MODERATE.
				if(!offendingObjs.isEmpty()) {
					SimError.Level level;
					switch(error.level) {
					case CRITICAL:
						level = SimError.Level.CRITICAL;
						break;
					default:
						level = SimError.Level.MODERATE;
					}

					errors.add(new SimError(level, error.msg, error.fix, offendingObjs));
				}
			}
		}

		// A reverse map from node to component, used to name the other component in the adjacency
		// messages below.
		Map<ANode, IEgressComp> compMap = new IdentityHashMap<ANode, IEgressComp>();
		for(Map.Entry<IEgressComp, ANode> entry : nodeMap.entrySet()) {
			compMap.put(entry.getValue(), entry.getKey());
		}

		// Every geometry piece whose source got no node produces a "could not be represented"
		// error naming that source.
		for(InfernoGeom ig : igeoms) {
			if(!(ig.source instanceof IMerlinObj)) {
				continue;
			}

			ANode node = nodeMap.get(ig.source);
			if(node == null) {
				String name = (ig.source instanceof INamed) ? ((INamed)ig.source).getName() : ig.source.getClass().getSimpleName();
				String err = String.format(Intl.intl("Component, \"%s\", could not be represented in the simulation."), name);
				String fix = Intl.intl("Check the geometry of the component.");
				errors.add(new SimError(SimError.Level.MODERATE, err, fix, (IMerlinObj)ig.source));
			}
		}

		for(InfernoGeom ig : igeoms) {
			if(!(ig.source instanceof IEgressComp)) {
				continue;
			}

			IEgressComp comp = (IEgressComp) ig.source;

			ANode node = nodeMap.get(ig.source);

			if(node == null || !node.isDoor()) {
				continue;
			}

			// Logical neighbours come from the node's adjacency, and physical ones from both sides
			// of its door edges. If a door is meant to join A and B but its edges touch A and C, B
			// is reported as not connected and C as unexpectedly connected.
			Set<ANode> logicallyAdjNodes = new LinkedIdentityHashSet<ANode>(node.getAdjacentNodes());
			Set<ANode> physicallyAdjNodes = new LinkedIdentityHashSet<ANode>();
			for(WingedEdge we : node.getDoorEdges()) {
				ANode node1 = we.getNode1();
				ANode node2 = we.getNode2();

				if(node2 != null) {
					physicallyAdjNodes.add(node2);
				}

				if(node1 != null) {
					physicallyAdjNodes.add(node1);
				}
			}

			Set<ANode> missingLogical = new LinkedIdentityHashSet<ANode>(logicallyAdjNodes);
			Set<ANode> unexpectedPhysical = new LinkedIdentityHashSet<ANode>(physicallyAdjNodes);
			missingLogical.removeAll(physicallyAdjNodes);
			unexpectedPhysical.removeAll(logicallyAdjNodes);

			for(ANode lanode : missingLogical) {
				IEgressComp adjComp = compMap.get(lanode);
				assert adjComp != null;

				if(adjComp == null) {
					continue;
				}

				String err = String.format(Intl.intl("Component, \"%1$s\", did not connect to \"%2$s\"."), comp.getName(), adjComp.getName());
				String fix = Intl.intl("Check the geometry of the two components where they connect and adjust if necessary.");
				errors.add(new SimError(SimError.Level.MODERATE, err, fix, Arrays.asList(comp, adjComp)));
			}

			for(ANode panode : unexpectedPhysical) {
				IEgressComp adjComp = compMap.get(panode);
				assert adjComp != null;

				if(adjComp == null) {
					continue;
				}

				String err = String.format(Intl.intl("Component, \"%1$s\", unexpectedly connected to \"%2$s\"."), comp.getName(), adjComp.getName());
				String fix = Intl.intl("Check the geometry of the two components where they connect and adjust if necessary.");
				errors.add(new SimError(SimError.Level.MODERATE, err, fix, Arrays.asList(comp, adjComp)));
			}
		}

		return mesh;
	}

	


	/**
	 * Adds each enabled agent as an occupant. It takes the agent's behavior, shifts the location
	 * by the vehicle pivot, and places the occupant on the mesh with its parent profile. It then
	 * applies a profile converted for this agent alone. Agents that cannot be placed are reported
	 * and left out of the returned map.
	 */
	private static Map<EgressAgent, Occupant> addOccs(
			MerlinData md,
			KB kb,
			Map<IEgressComp, ANode> nodeMap,
			Collection<EgressAgent> agents,
			List<SimError> errors,
			Map<VehicleShape, VehicleBody> vehicleMap,
			Map<Elevator, IElevator> elevatorMap,
			Map<OccProfile, OccProfileSim> profMap,
			Map<Behavior, BehaviorSim> behaviorMap,
			Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRestrictionsMap)
	{
		Map<EgressAgent, Occupant> occMap = new LinkedIdentityHashMap<>();

        OccAdder adder = new OccAdder(kb.getMesh());

        Random rnd = new Random();

		theTimer timer = new theTimer();

		OccProfile advancedOverride = getAdvancedOverrideProfile(md);
		for(EgressAgent a : agents) {
			if(!a.isEnabled()) {
				continue;
			}

            BehaviorSim behavior = behaviorMap.get(a.getBehavior());

			// Pointing the override profile at the agent's own profile lets property reads see the
			// override first, then the agent's local settings, then their parent.
			advancedOverride.setProfParent(a.getProfile());
			PropGetter props = new PropGetter(a, rnd);
			Point3d shiftedLoc = getShiftedLoc(advancedOverride, props, a);

			// The agent's own profile is expected to have a parent in profMap, so that shared
			// profile is what the occupant is placed with.
			OccProfileSim parentProfile = profMap.get(a.getProfile().getProfParent());
			assert parentProfile != null;

			Occupant occ = adder.add(
			            a.getName(),
						a.getProfileSeed(),
						a.getOrientSeed(),
						parentProfile,
						behavior,
				        shiftedLoc,
				        kb);
            if(occ == null) {
            	String error = String.format(Intl.intl("Invalid occupant, \"%1$s\", being added to simulation at%nlocation %2$s."), a.getName(), format(a.getLocation()));
            	String fix = Intl.intl("The navigation mesh may not have triangulated correctly or\nthe occupant may need to be moved.");
				errors.add(new SimError(SimError.Level.MODERATE, error, fix, a));
				continue;
            }

            // Converted per agent so that settings the agent defines locally take effect; this
            // costs one profile conversion per agent.
            OccProfileSim profile = convertProfile(md, advancedOverride, vehicleMap, compRestrictionsMap);

			// Every property is first applied from the occupant's profile seed. Initial
			// orientation is then applied again from its own seed, so it depends only on the
			// orientation seed.
			profile.applyToOcc(occ, rnd, occ.rseed, (Predicate)Filters.<IPropertySet.Prop<?>>acceptAll(), kb);
			profile.applyToOcc(occ, rnd, occ.orientSeed, OccProfileSim.PROP_INIT_ORIENT, kb);

            occ.name = a.getName();

            occMap.put(a, occ);
		}
    	// finish is called once, after every agent has been added.
    	adder.finish(kb);

		LOGGER.log(Level.FINE, String.format("Convert occs: %g%n", timer.curr()));

		return occMap;
	}

	/**
	 * Gathers the polygon shapes used by enabled agents and by profiles in use, and builds one
	 * VehicleBody per distinct shape. All points are moved so that the pivot sits at the origin: a
	 * pivot at (1,2,0) gives origin (-1,-2,0), and a body point at (1,2,0) becomes (0,0,0).
	 */
	private static Map<VehicleShape, VehicleBody> addVehicleBodies(MerlinData md, KB kb, Set<OccProfile> profilesInUse) {
		Map<VehicleShape, VehicleBody> vehicleMap = new LinkedIdentityHashMap<>();

		// Add the vehicle shapes used by the occ profiles to the KB.
		BiConsumer<OccProfile.OccShape, Set<VehicleShape>> addVehicle = (shape, set) -> {
			if(shape.type.equals(VehicleShape.ShapeType.POLYGON)) {
				set.add(shape.vehicleShape);
			}
		};

		Set<VehicleShape> usedVehicles = new IdentityHashSet<>();
		for(EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			if(!agent.isEnabled()) {
				continue;
			}

			OccProfile.OccShape shape = (OccProfile.OccShape) agent.getProfileProp(OccProfile.PROP_SHAPE);
			addVehicle.accept(shape, usedVehicles);
		}

		for(OccProfile profile : profilesInUse) {
			addVehicle.accept(profile.getProperty(OccProfile.PROP_SHAPE), usedVehicles);
		}

		for(VehicleShape vehicleShape : usedVehicles) {
			// FIXME: Make VehicleBody use PolySegments.
			Point3d[] bodyShapePoints = PolyUtil.getLoop(vehicleShape.getProperty(VehicleShape.PROP_POINTS), 0, false);

			UnitDouble height = vehicleShape.getProperty(VehicleShape.PROP_HEIGHT);
			// FIXME: Remove conditional check for null once we can get rid of OccShape and use VehicleBody directly.
			Point3d[] attachedAgentsPositions = vehicleShape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS);
			Point3d pivot = vehicleShape.getProperty(VehicleShape.PROP_PIVOT);

			VehicleShape.AnimType atype = vehicleShape.getProperty(VehicleShape.PROP_ANIM_TYPE);
			VehicleBody.AnimType iAnimType;
			// Wheelchair and bed animations map across directly; any other animation type becomes
			// NORMAL.
			switch(atype) {
			case WHEELCHAIR:
				iAnimType = VehicleBody.AnimType.WHEELCHAIR;
				break;
			case BED:
				iAnimType = VehicleBody.AnimType.BED;
				break;
			default:
				iAnimType = VehicleBody.AnimType.NORMAL;
			}

			// Abstract avatar -> model path
			IAvatar model = vehicleShape.getProperty(VehicleShape.PROP_MODEL);
			String modelFile = getAvatarId(model);
			Point3d avatarOffset = vehicleShape.getProperty(VehicleShape.PROP_OCCAVATAR_OFFSET).getPoint3dValue(Geometry.LENGTH_UNIT);

			Point3d origin = new Point3d(-pivot.x, -pivot.y, -pivot.z);

			VehicleBody vehicleBody = new VehicleBody(vehicleShape.getName(),
			                                          origin,
													  translatePoints(bodyShapePoints, origin),
													  height.get(LENGTH_UNIT),
                                                      md.simParams.enableVehicleLateralMovementVis && vehicleShape.getProperty(VehicleShape.PROP_ALLOW_LATERAL),
			                                          attachedAgentsPositions != null ? Arrays.asList(translatePoints(attachedAgentsPositions, origin)) :
			                                        	                                Collections.<Point3d>emptyList(),
			                                          iAnimType,
			                                          Util3D.add(avatarOffset, origin),
			                                          modelFile
													  );
			vehicleMap.put(vehicleShape, vehicleBody);
		}

		return vehicleMap;
	}

	/**
	 * Returns a new array of points shifted by the offset; the input array is left unchanged.
	 */
	private static Point3d[] translatePoints(Point3d[] points, Point3d offset) {
		Point3d[] translated = new Point3d[points.length];
		for(int i = 0; i < points.length; i++) {
              translated[i] = Util3D.add(points[i], offset);
		}

		return translated;
	}

	/**
	 * Writes the default value explicitly so that it is set on the override profile itself.
	 */
	private static <T> void setToDefault(OccProfile profile, IPropertySet.Prop<T> prop) {
		profile.setProperty(prop, prop.defVal);
	}

	/**
	 * Resource avatars give their path, shape avatars an empty string, and anything else,
	 * including null, gives null. The result is used as the model file and as the key of the
	 * occupant-model urn.
	 */
	public static String getAvatarId(IAvatar avatar) {
	    if(avatar instanceof ResourceAvatar) {
		return ((ResourceAvatar)avatar).path;
	    } else if(avatar instanceof ShapeAvatar) {
		return "";
	    } else {
		return null;
	    }
	}

	/**
	 * Without a vehicle the agent's location is used unchanged. Otherwise the pivot is rotated in
	 * the plane by a sampled initial orientation and added to the location. With angle 0, a pivot
	 * of (0.5,0,0) at location (3,4,0) gives (3.5,4,0).
	 */
	private static Point3d getShiftedLoc(OccProfile prof, PropGetter props, EgressAgent a) {
		VehicleShape vehicleShape = prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
		if(vehicleShape == VehicleShape.NONE) {
			return a.getLocation();
		}

		Point3d pivot = vehicleShape.getProperty(VehicleShape.PROP_PIVOT);
		double angleRad = props.getCurved(OccProfile.PROP_INIT_ORIENT, SI.RADIAN);

		// rotate the pivot so we know how much to transform the center point by
		Vector3d rotatedPivot = new Vector3d(pivot);
		Inter.rotateTuple2D(rotatedPivot, angleRad, new Point3d(0, 0, 0));

		Point3d loc = new Point3d(a.getLocation());
		loc.add(rotatedPivot);
		return loc;
	}

	/**
	 * Without units, the raw numbers of each entry are copied.
	 */
	private static IFunction1d convert(merlin.data.value.IFunction1d func) {
		return convert(func, null, null);
	}

	/**
	 * Piecewise functions are copied point by point into parallel x and y arrays, and constants
	 * become constant functions. Each value is read in the given unit, or raw when that unit is
	 * null. Other function types fail the assertion and give null.
	 */
	public static IFunction1d convert(merlin.data.value.IFunction1d func, Unit xUnit, Unit yUnit) {
		if(func instanceof PiecewiseFunction1d) {
			PiecewiseFunction1d mfunc = (PiecewiseFunction1d)func;
			double[] x = new double[mfunc.entries.length];
			double[] y = new double[mfunc.entries.length];
			for(int m = 0; m < mfunc.entries.length; m++) {
				x[m] = xUnit == null ? mfunc.entries[m].x.getValueNoUnit() : mfunc.entries[m].x.get(xUnit);
				y[m] = yUnit == null ? mfunc.entries[m].y.getValueNoUnit() : mfunc.entries[m].y.get(yUnit);
			}
			return new inferno.data2.value.PiecewiseFunction1d(x, y, false);
		}
		else if(func instanceof ConstFunction1d) {
			ConstFunction1d cfunc = (ConstFunction1d)func;
			double val = yUnit == null ? cfunc.val.getValueNoUnit() : cfunc.val.get(yUnit);
			return new inferno.data2.value.ConstFunction1d(val);
		}
		assert false;
		return null;
	}

	/**
	 * Builds a simulation profile from every editor profile property whose key has a counterpart
	 * in OccProfileSim. Each value is read through the profile's inheritance, and editor-only
	 * value types are converted to the simulator's own classes. Properties without a counterpart
	 * are skipped.
	 */
	private static OccProfileSim convertProfile(MerlinData md, OccProfile profile, Map<VehicleShape, VehicleBody> vehicleMap,
	                                            Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRestrictionsMap
	                                           )
	{
		OccProfileSim newProf = new OccProfileSim();

		Predicate<IPropertySet.Prop<?>> propFilter = Filters.<IPropertySet.Prop<?>>acceptAll();
		Map<Object, IPropertySet.Prop<?>> newPropsMap = OccProfileSim.PROP_TYPES_MAP;
		for(IPropertySet.Prop<?> p : theUtil.filter(OccProfile.ALL_PROPS, propFilter)) {
			Object prop = profile.getProperty(p);


			// From here p refers to the simulation property, which is why the branches below
			// compare it with OccProfileSim constants.
			p = newPropsMap.get(p.key);
			if(p == null) {
				continue;
			}

			// Since there are multiple versions of the same class, but from
			// different packages, we have to convert them to the simulation's versions.
			if(prop instanceof merlin.data.value.IFunction1d) {
				prop = convert((merlin.data.value.IFunction1d)prop);
			}
			else if(prop instanceof OccProfile.FromLevelFundamental) {
				prop = OccProfileSim.FromLevelFundamental.INSTANCE;
			}
			else if(prop instanceof OccProfile.ConstProfileFunction) {
				prop = new OccProfileSim.ConstProfileFunction(convert(((OccProfile.ConstProfileFunction)prop).function));
			}
			else if(prop instanceof OccProfile.Spacing) {
				OccProfile.SpacingType type = ((OccProfile.Spacing)prop).type;
				OccProfileSim.SpacingType newType = null;
				// There is no default case, so a spacing type not listed leaves newType null.
				switch(type) {
				case AREA:
					newType = OccProfileSim.SpacingType.AREA;
					break;
				case COMFORT_DIST:
					newType = OccProfileSim.SpacingType.COMFORT_DIST;
					break;
				case DENSITY:
					newType = OccProfileSim.SpacingType.DENSITY;
					break;
				}

				prop = new OccProfileSim.Spacing(newType, ((OccProfile.Spacing)prop).val);
			}
			else if(p == OccProfileSim.PROP_OCCMODEL) {
				// Avatars are replaced by their ids. Two avatars with the same id collapse into
				// one entry, which keeps the later weight.
				Map<IAvatar, Double> map = ((IUrn<IAvatar>)prop).getWeights();
				Map<String, Double> stringMap = new LinkedHashMap<String, Double>();
				for(Map.Entry<IAvatar, Double> entry : map.entrySet()) {
					stringMap.put(getAvatarId(entry.getKey()), entry.getValue());
				}
				prop = UrnUtil.newUrn(stringMap);
			}
			else if(p == OccProfileSim.PROP_RESTRICTED_COMPONENTS) {
				// Restrictions are looked up by identity in the map built by addCompRestrictions,
				// which must already hold every restriction a profile can carry.
				prop = compRestrictionsMap.get(prop);
				assert prop != null;
			}
			else if(p == OccProfileSim.PROP_SHAPE) {
				OccProfile.OccShape shape = ((OccProfile.OccShape) prop);

				switch(shape.type) {
				case CYLINDER: {
					prop = new OccProfileSim.CylShapeGen(shape.shoulderWidth, shape.geomShoulderWidth, shape.height);
					break;
				}
				case POLYGON:
					prop = new OccProfileSim.PolyShapeGen(vehicleMap.get(shape.vehicleShape));
					break;
				default:
					assert false;
				}
			}

			// Based on the test above, the types should be correct.
			newProf.setProperty((Object)p, prop);
		}

		// Inject necessary profile settings from flow settings
		newProf.setProperty(OccProfileSim.PROP_REAC_TIME, (float) md.simParams.dtSteerUpdate.getValue(TIME_UNIT));
		return newProf;
	}


	/**
	 * Samples an agent's distributed profile values with a shared Random and reads them out in the
	 * requested unit.
	 */
	private static class PropGetter {
		public final EgressAgent agent;
		public final Random rnd;

        public PropGetter(EgressAgent agent, Random rnd) {
            this.agent = agent;
            this.rnd = rnd;
        }

        public double getCurved(OccProfile.Prop<ICurve> prop, Unit unit) {
        	return ((UnitDouble)agent.calcDistributedProfileVal(prop, rnd)).getValue(unit);
        }
	}

	/**
	 * A null stop parent means the data root. With annotate set, names along the path are joined
	 * with "->", for example "Level 1->Lobby". Otherwise only the last name on the path is used.
	 */
	public static String getPathName(MerlinData md, Object stopParent, Object obj, boolean annotate) {
		if(stopParent == null) {
			stopParent = md;
		}

		Object[] path = md.hierarchy.getPath(obj, stopParent, false);
		String pathName = "";
		if(annotate) {
			for(int m = 0; m < path.length; m++) {
				if(m != 0) {
					pathName += "->";
				}
				assert (path[m] instanceof INamed);
				INamed node = (INamed)path[m];
				pathName += node.getName();
			}
		}
		else {
			int size = path.length;
			assert (path[size - 1] instanceof INamed);
			INamed node = (INamed)path[size - 1];
			pathName += node.getName();
		}

		return pathName;
	}


	/**
	 * Treats two marked edges as equal when they join the same two point indices in either
	 * direction. The sum hash matches that: (3,7) and (7,3) both hash to 10.
	 */
	private static class BoundaryEdgeHasher implements IHasher<InfernoGeomBuilder.MarkedEdge> {
		@Override
		public boolean equal(InfernoGeomBuilder.MarkedEdge be1, Object o2) {
			if(!(o2 instanceof InfernoGeomBuilder.MarkedEdge)) {
				return false;
			}

			InfernoGeomBuilder.MarkedEdge be2 = (InfernoGeomBuilder.MarkedEdge)o2;
			return (be1.i1 == be2.i1) && (be1.i2 == be2.i2) || (be1.i1 == be2.i2) && (be1.i2 == be2.i1);
		}

		@Override
		public int hash(Object o) {
			if(!(o instanceof InfernoGeomBuilder.MarkedEdge)) {
				return o.hashCode();
			}

			InfernoGeomBuilder.MarkedEdge be = (InfernoGeomBuilder.MarkedEdge)o;
			return be.i1 + be.i2;
		}
	}

	private static String format(Point3d p) {
		return String.format("(%s, %s, %s)", Global.format(p.x), Global.format(p.y), Global.format(p.z));
	}


	/**
	 * Builds one goal list at a time while sharing a cache across lists, so equal goals, by equals
	 * and hashCode, reuse the first instance seen. newList swaps in a new list, so a list returned
	 * by finishList is not changed by later adds.
	 */
	private static class GoalBuilder {
		private ArrayList<IGoal> goals = new ArrayList<IGoal>();
		private final Map<IGoal, IGoal> goalCache = new HashMap<>();

		public void add(IGoal goal) {
			IGoal existing = goalCache.putIfAbsent(goal, goal);
			if(existing == null) {
				existing = goal;
			}

			goals.add(existing);
		}

		public void newList() {
			goals = new ArrayList<IGoal>();
		}

		public List<IGoal> finishList() {
			goals.trimToSize();
			return goals;
		}
	}

	/**
	 * Maps tag names to tags, seeded with the KB's predefined tags. The first request for an
	 * unknown name creates a tag that uses the name as both id and label, and later requests
	 * return that same tag. finish hands only the non-predefined tags to the KB.
	 */
	private static class TagGenerator {
		public final Map<String, Tag> tags = new LinkedHashMap<>();

    	public TagGenerator(KB kb) {
    		for(PredefTag ptag : PredefTag.values()) {
    			Tag tag = kb.getPredefTag(ptag);
    			add(tag);
    		}
		}

    	public void add(Tag tag) {
    		tags.put(tag.name, tag);
    	}

    	private static final Function<String, Tag> s_newTag = name -> {
    		return new Tag(name, name, false);
    	};

    	public Tag getTag(String name) {
    		return tags.computeIfAbsent(name, s_newTag);
    	}

    	public void finish(KB kb) {
    		kb.addTags(theUtil.filter(tags.values(), t -> !t.predefined));
    	}
	}

	/**
	 * A mutable holder so the lambdas in generateGoals can track which teams the occupant
	 * currently waits for. Null means unknown, an empty list means none, and a non-empty list
	 * names those teams.
	 */
	private static class AssistInfo {
		public Collection<inferno.data2.ai.AssistedEvacTeam> currAssistTeams = null;
	}

    /**
     * Turns a behavior's actions, in member order, into a goal list. It starts with the initial
     * delay, tags the start of the last action, and adds each action's goals. Refuge and
     * assistance actions also get detach and tagging goals. ChangeBehavior and ChangeProfile goals
     * are left empty, and their actions are recorded for the caller's second pass.
     */
    private static List<IGoal> generateGoals(
			MerlinData md,
			KB kb,
			List<SimError> errors,
			TagGenerator tags,
			Behavior behavior,
			GoalBuilder goalBuilder,
			Map<IEgressComp, ANode> nodeMap,
			Map<Elevator, IElevator> elevatorMap,
			Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> aeTeamMap,
			Map<Behavior, BehaviorSim> behaviorMap,
			Map<ChangeBehaviorGoal, ChangeBehavior> behaviorReferencesMap,
			Map<ChangeProfileGoal, ChangeProfile> changeProfileMap)
    {
        goalBuilder.newList();

        Collection<Elevator> allElevators = getEnabledMembers(md, md.elevators, Elevator.class, true);

        // A constant wait of zero or less adds no goal; distributed waits are always added.
        Consumer<IDistributedVal<UnitDouble>> addWait = wait -> {
        	if((wait instanceof ConstantCurve) && ((ConstantCurve)wait).getValue().get(SI.SECOND) <= 0) {
        		return;
        	}
        	goalBuilder.add(new WaitGoal(wait));
        };

        final AssistInfo assistInfo = new AssistInfo();
        Runnable addDetachTeams = () -> {
        	// Since the holder starts at null, the first detach point always adds DETACH_ALL. Its
        	// list is then emptied, so a second DetachAssistants right after adds nothing. A later
        	// WaitForAssistance stores its teams, and the next detach point detaches only those.
        	if(assistInfo.currAssistTeams == null || !assistInfo.currAssistTeams.isEmpty()) {
    			// we should detach the occ from their assisted evac team
    			// if they're currently assisting
    			goalBuilder.add(FillRoomGoal.ONLY_IF_NECESSARY);
    			if(assistInfo.currAssistTeams == null) {
    				goalBuilder.add(DetachGoal.DETACH_ALL);
    			}
    			else {
        			goalBuilder.add(new DetachGoal(assistInfo.currAssistTeams));
    			}
    			assistInfo.currAssistTeams = Collections.emptyList();
    		}
        };

        addWait.accept(behavior.getInitialDelay());

        List<IBehaviorAction> actions = new ArrayList<>(behavior.getMembers(IBehaviorAction.class));
        for(int m = 0; m < actions.size(); m++) {
        	List<Tag> tagsToAdd=  new ArrayList<>();

        	// Mark the start of the last action, unless that action is a ChangeBehavior.
        	if(m == actions.size() - 1 && !(actions.get(m) instanceof ChangeBehavior)) {
        		tagsToAdd.add(tags.getTag(TAG_LAST_GOAL_STARTED.name));
        	}

        	if(!tagsToAdd.isEmpty()) {
        		goalBuilder.add(new ChangeTagGoal(ChangeTagGoal.Op.TAG, tagsToAdd));
        	}

        	IBehaviorAction action = actions.get(m);

        	if(action instanceof Wait) {
        		Wait wait = (Wait) action;
        		addWait.accept(wait.getWaitTime());
        	}
        	else if(action instanceof WaitUntil) {
        		WaitUntil wu = (WaitUntil) action;
        		goalBuilder.add(new WaitUntilGoal(convertWaitSrc(wu.getSource())));
        	}
        	else if(action instanceof GotoWaypoint) {
        		GotoWaypoint wp = (GotoWaypoint) action;
				// A waypoint off the mesh adds a CRITICAL error to the list.
				Tri tri = kb.getMesh().getTri(wp.getLocation());
				if (tri == null) {
			    	String error = String.format(Intl.intl("Invalid waypoint, \"%1$s\", being added to simulation at%nlocation %2$s."), wp.getName(), format(wp.getLocation()));
			    	String fix = Intl.intl("The navigation mesh may not have triangulated correctly or\nthe waypoint may need to be moved.");
					errors.add(new SimError(SimError.Level.CRITICAL, error, fix, wp));
				}
				TriPoint tp = new TriPoint(tri, wp.getLocation());
        		goalBuilder.add(new PointGoal(tp, wp.getArriveRadius().getValue(Geometry.LENGTH_UNIT)));
        	}
        	else if(action instanceof GotoElevators) {
        		GotoElevators ge = (GotoElevators) action;

        		// An empty selection means every enabled elevator, and the flag passed to the goal
        		// records that. Elevators without a simulation counterpart are skipped.
        		Collection<Elevator> occElevators = ge.getElevators().isEmpty() ? allElevators : ge.getElevators();

        		List<IElevator> ielevs = new ArrayList<>();
        		for(Elevator e : occElevators) {
        			if(elevatorMap.containsKey(e)) {
        				ielevs.add(elevatorMap.get(e));
        			}
        		}

        		ElevatorGoal eg = new ElevatorGoal(kb,
        				                           ge.getElevators().isEmpty(),
        				                           Collections.unmodifiableList(ielevs));
				goalBuilder.add(eg);
        	}
        	else if(action instanceof GotoRooms) {
        		GotoRooms gr = (GotoRooms) action;

        		Collection<IEgressOccupiable> rooms = gr.getRooms();
        		// With no rooms listed and any room allowed, every occupiable component under the
        		// floors that passes the action's filter becomes a target. Disabled rooms are
        		// skipped either way.
        		if(rooms.isEmpty() && gr.getAnyAllowed()) {
        			// If no rooms were specified, then we allow occupants to head
        			// towards any room.
        			rooms = md.floors.flatten(IEgressOccupiable.class, gr.getFilter());
        		}
        		List<ANode> nodes = new ArrayList<>(rooms.size());
        		for(IEgressOccupiable room : rooms) {
        			if(!room.isEnabled()) {
        				continue;
        			}

        			assert nodeMap.get(room) != null : "Null lookup for room=" + room;
        			nodes.add(nodeMap.get(room));
        		}
        		goalBuilder.add(new RoomGoal(nodes));

        		// If this is a go-to-refuge action, then add end-of-action stuff
        		// like dropping assisted evacuees and recording that the occ has
        		// reached a refuge.
        		if(gr.getFilter() instanceof RefugeFilter) {
        			addDetachTeams.run();

        			goalBuilder.add(ChangeTagGoal.tag(kb.getPredefTag(PredefTag.REPORT_REFUGE_REACHED)));

        			goalBuilder.add(ChangeTagGoal.tag(tags.getTag(TAG_REFUGE_REACHED.name)));

        			goalBuilder.add(new WaitUntilTaggedGoal(Predicates.alwaysTrue(),
        	          Predicates.alwaysTrue(),  // Maybe we should set the priority to 0?
        	          Filters.<Tag>accept(tags.getTag(TAG_REFUGE_REACHED.name), kb.getPredefTag(PredefTag.FINISHED))));


        			goalBuilder.add(new SetOccPropGoal<>(OccProfileSim.PROP_REMOVE_WHEN_FINISHED,
        			  new Urn<>(Boolean.FALSE)));
        		}
        	}
        	else if(action instanceof GotoExits) {
        		GotoExits ge = (GotoExits) action;
        		Set<EgressDoor> exits = ge.get(GotoExits.PROP_EXITS);

        		Collection<ANode> exitNodes;
        		// With no exits selected, the goal gets null instead of a list. Otherwise
        		// duplicate exit nodes are removed while keeping their order.
        		if(exits.isEmpty()) {
        			exitNodes = null;
        		}
        		else {
        			Collection<ANode> allowedExitNodes = new LinkedIdentityHashSet<>(exits.size());

        			for(EgressDoor exit : exits) {
        				allowedExitNodes.add(nodeMap.get(exit));
        			}
        			exitNodes = new ArrayList<ANode>(allowedExitNodes);
        		}

        		goalBuilder.add(new ExitGoal(exitNodes));
        	}
        	else if(action instanceof WaitForAssistance) {
        		addDetachTeams.run();

        		WaitForAssistance wfa = (WaitForAssistance) action;
        		Set<AssistedEvacTeam> teams = wfa.get(WaitForAssistance.TEAMS);

        		Set<inferno.data2.ai.AssistedEvacTeam> iteams;
        		// An empty team selection means waiting for any team; the teams chosen become the
        		// ones the next detach point releases.
        		if(teams.isEmpty()) {
        			iteams = new LinkedIdentityHashSet<inferno.data2.ai.AssistedEvacTeam>(aeTeamMap.values());
        		}
        		else {
        			iteams = new LinkedIdentityHashSet<inferno.data2.ai.AssistedEvacTeam>(teams.size());

        			for(AssistedEvacTeam team : teams) {
        				inferno.data2.ai.AssistedEvacTeam iteam = aeTeamMap.get(team);
        				assert iteam != null;
        				iteams.add(iteam);
        			}
        		}

        		goalBuilder.add(new WaitForAssistanceGoal(iteams));
        		assistInfo.currAssistTeams = iteams;
        	}
        	else if(action instanceof DetachAssistants) {
        		addDetachTeams.run();
        	}
        	else if(action instanceof AssistOccupants) {
        		addDetachTeams.run();

        		AssistOccupants ao = (AssistOccupants) action;
        		inferno.data2.ai.AssistedEvacTeam iteam = aeTeamMap.get(ao.get(AssistOccupants.TEAM));
        		assert iteam != null;
        		goalBuilder.add(new AssistOccupantsGoal(iteam));
        	}
        	else if(action instanceof ChangeBehavior) {
        		// The target behaviors are filled in by addBehaviors once every behavior has been
        		// built.
        		ChangeBehaviorGoal changeBehaviorGoal = new ChangeBehaviorGoal();
        		goalBuilder.add(changeBehaviorGoal);
        		behaviorReferencesMap.put(changeBehaviorGoal, (ChangeBehavior)action);
        	}
        	else if(action instanceof ChangeProfile) {
        		ChangeProfileGoal changeProfileGoal = new ChangeProfileGoal(ChangeProfileGoal.UI_PROP_FILTER);
        		goalBuilder.add(changeProfileGoal);
        		changeProfileMap.put(changeProfileGoal, (ChangeProfile)action);
        	}
        }

        return goalBuilder.finishList();
    }

    /**
     * Maps each of the three editor wait sources to the simulator class of the same kind, field by
     * field. Any other kind fails the assertion and gives null.
     */
    private static IWaitUntilSrc convertWaitSrc(merlin.data.egress.scripting.IWaitUntilSrc mWait) {
		if(mWait instanceof merlin.data.egress.scripting.IWaitUntilSrc.SimpleWaitUntilSrc) {
			return new inferno.data2.ai.IWaitUntilSrc.SimpleWaitUntilSrc(((merlin.data.egress.scripting.IWaitUntilSrc.SimpleWaitUntilSrc) mWait).d_waitTime);
		}
		else if(mWait instanceof merlin.data.egress.scripting.IWaitUntilSrc.CycledWaitUntilSrc) {
			merlin.data.egress.scripting.IWaitUntilSrc.CycledWaitUntilSrc merlinCycleWait = (merlin.data.egress.scripting.IWaitUntilSrc.CycledWaitUntilSrc) mWait;
			return new inferno.data2.ai.IWaitUntilSrc.CycledWaitUntilSrc(merlinCycleWait.d_initialTime, merlinCycleWait.d_intervalTime);
		}
		else if(mWait instanceof merlin.data.egress.scripting.IWaitUntilSrc.ListedWaitUntilSrc) {
			merlin.data.egress.scripting.IWaitUntilSrc.ListedWaitUntilSrc merlinListWait = (merlin.data.egress.scripting.IWaitUntilSrc.ListedWaitUntilSrc) mWait;
			return new inferno.data2.ai.IWaitUntilSrc.ListedWaitUntilSrc(merlinListWait.d_goTimes);
		}
		assert false; // Unknown IWaitSrc
		return null;
	}

	private static ANode getNode(Map<IEgressComp, ANode> nodeMap, IInfernoComp modComp) {
		ANode node = nodeMap.get(modComp);
		assert node != null;
		return node;
	}

	/**
	 * Stairs become stair terrain and corridors ramp terrain; every other component is open floor.
	 */
	private static Tri.Terrain mkTerrain(IEgressComp comp) {
		if(comp instanceof EgressStair) {
			return Tri.Terrain.STAIR;
		}

		if(comp instanceof EgressCorridor) {
			return Tri.Terrain.RAMP;
		}

		return Tri.Terrain.OPEN;
	}

	/**
	 * Adds each camera marked as a security camera, numbered from 0. Its name, view, zoom, field
	 * of view and pan-tilt-zoom limits are copied across. Orthographic cameras use their world
	 * height as the field-of-view value; any other camera is read as perspective.
	 */
	private static void addSecurityCameras(MerlinData md, KB kb, boolean annotateNames, Map<Camera, Integer> camIdMap) {
		int id = 0;
		for(Camera cam : md.cameras.getDeepMembers(Camera.class)) {
			if(!cam.get(Camera.PROP_SECURITY)) {
				continue;
			}

			inferno.data2.Camera icam = new inferno.data2.Camera(id);
			String name = getPathName(md, md.cameras, cam, annotateNames);
			icam.set(inferno.data2.Camera.PROP_NAME, name);

			CameraRecord cr = cam.getCameraState();
			inferno.data2.Camera.Type itype = null;
			double fov;
			if(cr.frustum instanceof OrthoCamera.FrustumRecord) {
				itype = inferno.data2.Camera.Type.ORTHO;
				fov = ((OrthoCamera.FrustumRecord)cr.frustum).worldHeight;
			}
			else {
				itype = inferno.data2.Camera.Type.PERSPECTIVE;
				fov = ((PerspectiveCamera.FrustumRecord)cr.frustum).fov;
			}
			icam.set(inferno.data2.Camera.PROP_TYPE, itype);

			icam.set(inferno.data2.Camera.PROP_LOC, cr.loc);
			icam.set(inferno.data2.Camera.PROP_REF, cr.ref);
			icam.set(inferno.data2.Camera.PROP_UP, cr.up);
			icam.set(inferno.data2.Camera.PROP_ZOOM, cr.zoom);
			icam.set(inferno.data2.Camera.PROP_ZOOM_LOC, cr.zoomLoc);

			icam.set(inferno.data2.Camera.PROP_FOV, fov);

			copyProps(cam, icam, Camera.PROP_SECURITY, inferno.data2.Camera.PROP_SECURITY);

			copyPTZProps(cam, icam, Camera.PROP_PAN_INFO, inferno.data2.Camera.PROP_PAN_INFO);
			copyPTZProps(cam, icam, Camera.PROP_TILT_INFO, inferno.data2.Camera.PROP_TILT_INFO);
			copyPTZProps(cam, icam, Camera.PROP_ZOOM_INFO, inferno.data2.Camera.PROP_ZOOM_INFO);

			copyProps(cam, icam, Camera.PROP_PTZ_ORIENT, inferno.data2.Camera.PROP_PTZ_ORIENT);

			kb.addCamera(icam);
			camIdMap.put(cam, id);
			id++;
		}
	}

	private static <T> void copyProps(IPropertySet set1, IPropertySet set2, IPropertySet.Prop<T> set1Prop, IPropertySet.Prop<T> set2Prop) {
		set2.set(set2Prop, set1.get(set1Prop));
	}

	private static void copyPTZProps(IPropertySet set1, IPropertySet set2,
		IPropertySet.Prop<Camera.PTZSpec> spec1, IPropertySet.Prop<inferno.data2.Camera.PTZSpec> spec2)
	{
		// A new simulator PTZSpec is built from the editor spec's range and maximum speed, since
		// the two PTZSpec classes differ.
		Camera.PTZSpec spec = (Camera.PTZSpec) set1.get(spec1);
		set2.set(spec2, new inferno.data2.Camera.PTZSpec(spec.rangeMin, spec.rangeMax, spec.maxSpeed));
	}


	/**
	 * Adds the blockage over its mesh triangles, using the current blockage count as its id, so
	 * ids follow the order of addition. If its initial state is true it is added at time 0, then
	 * each entry of its state table adds or removes it at that time.
	 */
	private static void addBlkgEvents(KB kb, MeshBuilder mb, Map<merlin.data.material.Material, inferno.data2.Material> matMap, EgressBlockage eblockage, List<MeshBuilder.MTri> tris) {
		int[] triids = new int[tris.size()];
		for(int m = 0; m < tris.size(); m++) {
			triids[m] = mb.indexOf(tris.get(m));
		}

		int id = kb.getBlockages().size();

		merlin.data.material.Material tex = eblockage.getTexture();
		inferno.data2.Material imat = tex != null ? matMap.get(tex) : null;

		Blockage iblockage = new Blockage(id, eblockage.getName(), imat, eblockage.getSpeedFactor(), triids);
		kb.addBlockage(iblockage);

		IVariant<Boolean> state = eblockage.getState();
		if(VariantUtil.getInitialValue(state)) {
			kb.addEvent(0.0, new EngineOp.AddBlockage(iblockage));
		}

		for(DiscreteVariant.Entry<Boolean> ventry : VariantUtil.getDiscreteValues(state, false)) {
			EngineOp op = ventry.val ? new EngineOp.AddBlockage(iblockage) :
									   new EngineOp.RemoveBlockage(iblockage);

			kb.addEvent(ventry.t.getValue(SI.SECOND), op);
		}
	}


	/**
	 * A component that is both occupiable and a door gets both kinds of events.
	 */
	private static void addEvents(KB kb, IEgressComp comp, ANode node) {
		if(comp instanceof IEgressOccupiable) {
			addSpeedModifierEvents(kb, (IEgressOccupiable)comp, node);
		}

		if(comp instanceof EgressDoor) {
			addDoorStateEvents(kb, (EgressDoor)comp, node);
		}
	}

	private static void addDoorStateEvents(KB kb, EgressDoor door, ANode node) {
		IVariant<EgressDoorDir> state = (IVariant) door.getProperty(IEgressConnector.STATE);

		addComponentStateEvents(kb, node, state, doorDir -> {
			return door.adjustForDoor(doorDir);
		});
	}

	/**
	 * Returns the time of the first entry from index from onward whose state is not NONE, or
	 * FOREVER if none. For entries [NONE at 10, NONE at 20, EAST at 30] searched from index 1, the
	 * estimate is 30.
	 */
	private static ITimeEstimate getComponentReopenTimeEst(List<DiscreteVariant.Entry<EgressDoorDir>> tableEntries, int from) {
		for(int i = from; i < tableEntries.size(); i++) {
			DiscreteVariant.Entry<EgressDoorDir> ventry = tableEntries.get(i);
			if(ventry.val != EgressDoorDir.NONE) {
				return new ITimeEstimate.Specific(ventry.t.getValue(SI.SECOND));
			}
		}

		return ITimeEstimate.FOREVER;
	}

	/**
	 * ALL opens the door, except at time 0. NONE closes it and passes the time it next opens. A
	 * compass direction opens it and sets its direction as a vector adjusted for this door. Each
	 * operation is scheduled at its entry's time.
	 */
	private static void addComponentStateEvents(KB kb, ANode node, IVariant<EgressDoorDir> state, Function<EgressDoorDir, Vector2d> adjustForDoor) {
		// Convert the door state table into open/close/direction events.
		List<DiscreteVariant.Entry<EgressDoorDir>> tableEntries = VariantUtil.getDiscreteValues(state, true);
		for(int i = 0; i < tableEntries.size(); i++) {
			DiscreteVariant.Entry<EgressDoorDir> ventry = tableEntries.get(i);

			EngineOp op = null;
			switch(ventry.val) {
			case ALL:
           	    if(theUtil.gt0(ventry.t.get(SI.SECOND), 0)) {
           	    	op = EngineOp.SetDoorState.openDoor(node);
           	    }
           	    break;
			case NONE:
				ITimeEstimate estReopen = getComponentReopenTimeEst(tableEntries, i + 1);
				op = EngineOp.SetDoorState.closeDoor(node, estReopen);
				break;
			case EAST: case WEST: case NORTH: case SOUTH:
				op = EngineOp.SetDoorState.openAndSetDirection(node, adjustForDoor.apply(ventry.val));
				break;
			default:
			}

			if(op != null) {
				kb.addEvent(ventry.t.getValue(SI.SECOND), op);
			}
		}
	}

	/**
	 * Skips nodes with no triangles and components without a SpeedModifier. Each table entry
	 * becomes an event that sets the modifier on the node's triangles, read in the modifier's
	 * unit.
	 */
	private static void addSpeedModifierEvents(KB kb, IEgressOccupiable comp, ANode node) {
		List<Tri> mesh = node.getMesh();
		if(mesh.isEmpty()) {
			return;
		}

		Object modObj = comp.getProperty(IEgressOccupiable.SPEED_MODIFIER);
		if(!(modObj instanceof SpeedModifier)) {
			return;
		}

		SpeedModifier modifier = (SpeedModifier) modObj;

		inferno.data2.SpeedModifier.Type type = null;
		Unit unit = null;
		switch(modifier.type) {
		case CONSTANT:
			type = inferno.data2.SpeedModifier.Type.CONSTANT;
			unit = SIUS.unit(5);
			break;
		case FACTOR:
			type = inferno.data2.SpeedModifier.Type.FACTOR;
			unit = Unit.ONE;
			break;
		}

		List<DiscreteVariant.Entry<UnitDouble>> vals = VariantUtil.getDiscreteValues(modifier.value, true);
		for(int m = 0; m < vals.size(); m++) {
			DiscreteVariant.Entry<UnitDouble> entry = vals.get(m);

			double t = entry.t.getValue(SI.SECOND);
			double val = entry.val.getValue(unit);
			inferno.data2.SpeedModifier iModifier = new inferno.data2.SpeedModifier(type, val);
			// As an optimization, we skip setting the identity modifier as
			// the initial state.
			if(m != 0 || !iModifier.equals(inferno.data2.SpeedModifier.IDENTITY)) {
				kb.addEvent(t, new EngineOp.SetSpeedModifier(mesh, iModifier));
			}
		}
	}


	/**
	 * Without the edge-length setting, edges are effectively unlimited and the minimum angle is 0.
	 * The largest width among enabled agents, sampled with a new Random, and all occupant sources
	 * sets the clearance passed on, which is half that width: a widest occupant of 0.8 m gives 0.4
	 * m.
	 */
	public static InfernoGeomBuilder[] constructMeshes(MerlinData md, List<InfernoGeom> igeoms, List<SimError> errors) {
		UnitDouble maxEdgeLen;
		double minAngle = 0;
		if(md.simParams.maxEdgeLengthFlag) {
			maxEdgeLen = md.simParams.maxEdgeLength;
			minAngle = md.simParams.minAngle;
		}
		else {
			maxEdgeLen = new UnitDouble(Double.MAX_VALUE, SI.METER);
		}

		Random rnd = new Random();

		UnitDouble maxWidth = new UnitDouble(0, SI.METER);

		for(EgressAgent occ : getEnabledMembers(md, md.agents, EgressAgent.class, true)) {
			UnitDouble width = getOccWidth(occ, rnd);
			if(width.compareTo(maxWidth) > 0) {
				maxWidth = width;
			}
		}

		for(OccSourceObj occSource : md.occSources.getDeepMembers(OccSourceObj.class)) {
			UnitDouble occSourceWidth = occSource.getMaxWidth();
			if(occSourceWidth.compareTo(maxWidth) > 0) {
				maxWidth = occSourceWidth;
			}
		}

		return constructMeshes(igeoms, maxEdgeLen, minAngle, maxWidth, errors);
	}

	private static InfernoGeomBuilder[] constructMeshes(List<InfernoGeom> igeoms,
			UnitDouble maxEdgeLen,
			double minAngle,
			UnitDouble maxShoulderWidth,
			List<SimError> errors) {
		// The minimum angle is given in degrees.
		return InfernoGeomBuilder.constructMeshes(
				igeoms,
				errors,
				maxShoulderWidth.getValue(SI.METER) * 0.5,
				new InfernoGeomBuilder.Param(maxEdgeLen, new UnitDouble(minAngle, NonSI.DEGREE_ANGLE)));
	}

	/**
	 * Builds a mesh-only KB for path-length queries and parallel clustering work. initKBForAStar
	 * must be called first, since the other methods read kb.
	 */
	public static class InfernoGetter{
		KB kb;

		public void initKBForAStar(MerlinData md, List<Double> allRadii) {
			Param p = new Param("", "");
			kb = new KB(p);

			TagGenerator tags = new TagGenerator(kb);

			// The node, elevator and component maps and the error list are thrown away; only the
			// mesh and elevator model inside kb are kept.
			buildMesh(md, kb, false, tags, new ArrayList<>(), new LinkedIdentityHashMap<>(), new HashMap<>(), new LinkedIdentityHashSet<>());

			kb.trimMeshes(p.max_trim_error,allRadii);
		}

		/**
		 * Returns empty when either point is off the mesh or no path is found within abortDist.
		 * Otherwise it returns the length of the path's point list.
		 */
		public Optional<Double> getAStarPathLength(Point3d startPt, Point3d goalPt, double bodyRadius, double abortDist, MerlinData md) {
			Tri startTri = kb.getMesh().getTri(startPt);
			Tri goalTri = kb.getMesh().getTri(goalPt);

			if(startTri == null || goalTri == null) {
				return Optional.empty();
			}

			PathGen.PointGoal goal = new PathGen.PointGoal(new TriPoint(goalTri, goalPt));
			Pair<List<TriPoint>, List<TriEdge>> path = PathGen.getPath(kb.getMesh(), startTri, null, null, startPt, goal, bodyRadius, abortDist, Predicates.<inferno.sim.path.PathChange> alwaysTrue());

			if(path == null) {
				return Optional.empty();
			}

			double pathLength = PathGen.getPathLength(path.v1);
			return Optional.of(pathLength);
		}


		/**
		 * Updates each data point's distances on the KB's thread pool with dynamic scheduling.
		 * Failures caused by cancellation are ignored, and any other failure is logged.
		 */
		public void updateClusteringDistancesParallel(List<CreateGroupsAction.SizeConstrainedKMeans.DataPoint> dataPoints) {
			MTListProcessor<CreateGroupsAction.SizeConstrainedKMeans.DataPoint> processor = new MTListProcessor<CreateGroupsAction.SizeConstrainedKMeans.DataPoint>(Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, kb.getThreadPool());
			processor.setList(dataPoints);
			try {
			processor.process(new MTProcessor.IProc<CreateGroupsAction.SizeConstrainedKMeans.DataPoint>() {
				@Override
				public void process(CreateGroupsAction.SizeConstrainedKMeans.DataPoint dataPoint, int threadNum, int ix) {
					dataPoint.updateDistances();
				}
			});
			} catch(ExecutionException e) {
				if(!(e.getCause() instanceof CancellationException)) {
					LOGGER.log(Level.SEVERE, e.toString(), e);
				}
			}
		}

		/**
		 * Checks clusters in parallel and adds the failing ones to toRemove from worker threads,
		 * so the set passed in must accept adds from several threads at once.
		 */
		public void verifyClusters(Collection<CreateGroupsAction.SizeConstrainedKMeans.Cluster> clusters, Function<CreateGroupsAction.SizeConstrainedKMeans.Cluster,Boolean> verifyCluster, Set<CreateGroupsAction.SizeConstrainedKMeans.Cluster> toRemove) {
			MTListProcessor<CreateGroupsAction.SizeConstrainedKMeans.Cluster> processor = new MTListProcessor<CreateGroupsAction.SizeConstrainedKMeans.Cluster>(Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, kb.getThreadPool());
			processor.setList(new ArrayList<>(clusters));
			try {
				processor.process(new MTProcessor.IProc<CreateGroupsAction.SizeConstrainedKMeans.Cluster>() {
					@Override
					public void process(CreateGroupsAction.SizeConstrainedKMeans.Cluster c, int threadNum, int ix) {
						if(!verifyCluster.apply(c)) {
							toRemove.add(c);
						}
					}
				});
			} catch(ExecutionException e) {
				if(!(e.getCause() instanceof CancellationException)) {
					LOGGER.log(Level.SEVERE, e.toString(), e);
				}
			}
		}
	}

	private static interface TriFunc<T1, T2, T3, R> {
		public R apply(T1 p1, T2 p2, T3 p3);
	}

	private  static interface QuadFunc<T1, T2, T3, T4, R> {
		public R apply(T1 p1, T2 p2, T3 p3, T4 p4);
	}
}
