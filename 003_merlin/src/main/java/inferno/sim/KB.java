/*
 * Holds the whole state of an evacuation simulation: navigation nodes, doors, stairs, occupants
 * and their agents, blockages, obscurations, appearance mods, cameras, occupant sources, scheduled
 * engine operations and the geometry mesh. Loading code first adds nodes, occupants and other
 * items. init() then builds agents, derives mesh and node data and picks the doors that queue. The
 * engine moves time forward through setCurrentSimTime and setDt, and drives updateDoors and the
 * occupant finder. Several lookups are cached lazily in transient maps that are rebuilt on first
 * use after deserialization. writeObject and readObject append per-node and per-agent
 * self-reference data after the default fields, in matching order.
 */
package inferno.sim;

import common.data.EscalatorPreference;

import inferno.data2.ANode;
import inferno.data2.AppearanceMod;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IProps;
import inferno.data2.Mesh;
import inferno.data2.NullProps;
import inferno.data2.Obscuration;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.PredefTag;
import inferno.data2.QSubUnit;
import inferno.data2.Region;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.geom.Inter;
import inferno.io.fdsout.DataFinder;
import inferno.io.fdsout.DataFinderSmvPlot3d;
import inferno.io.fdsout.DataInquisitor;
import inferno.io.fdsout.KbLink;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;
import melvotra.util.mtproc.MTListProcessorPool;
import melvotra.util.theUtil;

/**
 * !! IMPORTANT !!
 * Update write/readObject on serialization-related modifications!
 */
public class KB implements Serializable {
    /**
     * Fixed version tag for Java serialization; a stream written under a different value fails to
     * load.
     */
    static final long serialVersionUID = 1L;


    /**
     * Each debug switch is on when the named JVM system property is set to any value, for example
     * -DDEBUG_PATHS. It is read once, when the class loads.
     */
    public static final boolean DEBUG_PATHS = System.getProperty("DEBUG_PATHS") != null;
    public static final boolean DEBUG_STEERING = System.getProperty("DEBUG_STEERING") != null;

    private static final Logger LOGGER = Logger.getLogger(KB.class.getName());

    /**
     * Fixed seed, so updateDoors shuffles doors in the same order on every run with the same
     * doors.
     */
    private Random Q_SHUFFLER = new Random(1000);
    private Random agentsRandomCreator = new Random(1);

    private final Param d_param;

    private Estimate d_pathEstimates;

    /**
     * d_nodes holds every node. d_doorNodes and d_stairNodes are subsets filled through
     * registerDoor and registerStair. d_doors receives each registered door's queue in the same
     * order as d_doorNodes. isValid checks these links.
     */
    private final List<ANode> d_nodes;
    private final List<ANode> d_stairNodes;
    private final List<ANode> d_doorNodes;
    private final List<DoorQueue> d_doors;
    /**
     * Doors that updateDoors processes, chosen in init() according to the steering mode.
     */
    private final Set<ANode> d_queuingDoors;
    private final List<Occupant> d_occs;
    /**
     * d_agents loses finished agents in pruneFinishedAgents. d_allAgentsEver keeps every agent by
     * id in insertion order, so getAgent still finds pruned agents. invalidateAgents removes
     * agents from both.
     */
    private final List<OccAgent> d_agents;
    private final Map<Integer,OccAgent> d_allAgentsEver;

    private final OccLocator d_occFinder;

    private final ElevatorModel d_elevatorModel;

    private final List<Blockage> d_blockages;
    private final List<QSubUnit> d_subUnits;
    private final List<Obscuration> d_obscurations;
    /**
     * The id bit sets mark every id ever added. The remove methods do not clear the bit, so
     * getNext...Id does not hand out a removed id again.
     */
    private final BitSet d_obscurationIds;
    private final List<AppearanceMod> d_appearanceMods;
    private final BitSet d_appModIds;
    private final List<Camera> d_cameras;
    private final List<CameraAgent> d_camAgents;
    private final CycleBreaker d_cycleBreaker;
    private final List<Region> d_densityRegions;

    private final Map<PredefTag,Tag> d_predefTags;
    private final List<Tag> d_tags;//All tags
    private final Set<Tag> d_roomTags;

    /**
     * Occupant ids in use, set through addOcc, registerOccId and generateOccId; getNextOccId
     * searches it for a free id.
     */
    private final BitSet d_occIds = new BitSet();

    /**
     * Lazy lookup caches. Being transient, they are null after deserialization and get rebuilt on
     * first use. addBlockage drops the blockage cache; add/removeObscuration keep the obscuration
     * cache in step once it exists.
     */
    private transient Map<String, List<Blockage>> d_blockageNameCache;
    private transient Map<Integer, ANode> d_animatedNodesCache = null;
    private transient Map<Integer, Obscuration> d_obscurationIdCache = null;

    /**
     * Transient; readObject creates a fresh pool when it comes back null.
     */
    private transient MTListProcessorPool d_threadPool;


    private final List<Object> d_meta;
    /**
     * Transient; readObject resets it to NullProps.
     */
    private transient IProps d_dbgProps;
    private double d_simTime; //Sim time of last engine step
    private double d_maxInUseVel = Double.NaN; //Cached maximum speed of active agents; NaN when stale
    private double d_dt; //The dt for the last engine step

    private final Vector3d d_gravityAccel;

    private Mesh d_navMesh;
    private Mesh d_geomMesh;

    // Engine operations keyed by the time they are scheduled for.
    private final NavigableMap<Double,EngineOp> d_events;

    private final OccStats d_occStats;

    private boolean d_forceIdle; // signals engine to stop
    private KbLink d_fdsOutputData;
    private OccEnvData d_occEnvData;

    private List<AssistedEvacTeam> d_assistedEvacuationData; //Assisted evacuation teams
    private List<OccGroup> d_occupantGroups;
    private List<OccGroupType> d_occupantGroupTypes;

    private List<OccSource> d_occSources;
    /**
     * Pre-seeded in the constructor with the SFPE stair and ramp speed curves, each mapped to
     * itself.
     */
    private Map<SlopeSpeed, SlopeSpeed> d_slopeSpeedMap;
    private double d_minOccArea; //Minimum projected area of an occupant (size of the smallest occupant)
    /**
     * Created once, in initOccSourcesRandom. It is not transient, so a restored KB keeps its
     * generator state.
     */
    private Random d_occSourceRandom;

    /**
     * Created lazily by getGroupExecutorWorker and shut down in finalize.
     */
    private transient ExecutorService d_movementGroupExecutor;

    private List<String> d_scripts;

    /**
     * Sets up empty collections and fixed defaults. Gravity points down z at 9.8, and the step
     * size starts at param.dt_init. One tag is created per PredefTag value and placed both in the
     * predefined map and in the full tag list, so getTags includes them.
     */
    public KB(Param param) {
        d_param = param;
        // A Vector, so single add and get calls on the node list are synchronized.
        d_nodes = new Vector<>();
        d_occs = new ArrayList<>();
        d_agents = new ArrayList<>();
        d_allAgentsEver = new LinkedHashMap<>();
        d_occFinder = new OccLocator();
        d_gravityAccel = new Vector3d(0,0,-9.8);
        d_doors = new ArrayList<>();
        d_doorNodes = new ArrayList<>();
        d_stairNodes = new ArrayList<>();

        d_dbgProps = new NullProps();

        d_pathEstimates = new Estimate(this);
        d_elevatorModel = new ElevatorModel();

        d_blockages = new ArrayList<>();
        d_subUnits = new ArrayList<>();

        d_obscurations = new ArrayList<>();
        d_obscurationIds = new BitSet();

        d_appearanceMods = new ArrayList<>();
        d_appModIds = new BitSet();

        d_cameras = new ArrayList<>();
        d_camAgents = new ArrayList<>();
        d_cycleBreaker = new CycleBreaker();
        d_densityRegions = new ArrayList<>();
        d_events = new TreeMap<>();
        d_occStats = new OccStats();

        d_queuingDoors = new LinkedIdentityHashSet();

        d_forceIdle = false;

        d_meta = new ArrayList<>();

        d_fdsOutputData = null;
        d_occEnvData = new OccEnvData();

        d_occSources = new ArrayList<>();

        d_predefTags = new HashMap<>();
        d_tags = new ArrayList<>();

        d_dt = d_param.dt_init;

        for(PredefTag predef: PredefTag.values()) {
            Tag tag = predef.newTag.get();
            d_predefTags.put(predef, tag);
            d_tags.add(tag);
        }
        
        d_roomTags = new LinkedIdentityHashSet<Tag>();
        
        d_slopeSpeedMap = new HashMap<>();
        d_slopeSpeedMap.put(KnownFuncs.SFPE_STAIR_SPEED, KnownFuncs.SFPE_STAIR_SPEED);
        d_slopeSpeedMap.put(KnownFuncs.SFPE_RAMP_SPEED, KnownFuncs.SFPE_RAMP_SPEED);

        d_threadPool = new MTListProcessorPool();

        d_scripts = new ArrayList<>();
    }

    /**
     * Writes the default fields first, then each node's and each agent's self-reference data in
     * list order. readObject reads in the same order, so the two methods' loops must stay matched.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        for (ANode n : d_nodes)
            n.writeSelfRefData(out);

        for(OccAgent agent: d_agents)
            agent.writeSelfRefData(out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        for (ANode n : d_nodes)
            n.readSelfRefData(in);

        for(OccAgent agent: d_agents)
            agent.readSelfRefData(in);

        // The pool is transient and comes back null, so a new one is created.
        if(d_threadPool == null) d_threadPool = new MTListProcessorPool();

        // A loaded KB always starts with debug props off.
        d_dbgProps = new NullProps();
    }

    public List<Tag> getTags() {
        return d_tags;
    }

    public void addTags(Collection<Tag> tags) {
        d_tags.addAll(tags);
    }

    public Tag getPredefTag(PredefTag ptag) {
        return d_predefTags.get(ptag);
    }
    
    public Set<Tag> getRoomTags() {
        return d_roomTags;
    }

    public void setFdsOutputData(KbLink dataLink) {
        d_fdsOutputData = dataLink;
    }

    public KbLink getFdsOutputData() {
        return d_fdsOutputData;
    }

    public OccEnvData getOccEnvData() {
        return d_occEnvData;
    }
    
    public boolean getForceIdle() {
        return d_forceIdle;
    }

    public synchronized void setForceIdle(boolean flag) {
        d_forceIdle = flag;
    }

    public void clearPerTimeStepCaches() {
    }

    public MTListProcessorPool getThreadPool() {
        return d_threadPool;
    }

    /**
     * Picks the door flow rule from the params. Without reactive steering, door_flow_from_density
     * chooses between SFPE from density and SFPE specific flow. With reactive steering the rule is
     * UNLIMITED when specific_flowrate_max is infinite, else SPECIFIC_FLOW.
     */
    public IDoorFlowrate getDefaultFlowrate() {
        if(!d_param.reactive_steering) {
            if(d_param.door_flow_from_density)
                return IDoorFlowrate.SFPE_FROM_DENSITY;
            else {
                return IDoorFlowrate.SFPE_SPECIFIC_FLOW;
            }
        }
        else {
            if(Double.isInfinite(d_param.specific_flowrate_max))
                return IDoorFlowrate.UNLIMITED;
            else
                return IDoorFlowrate.SPECIFIC_FLOW;
        }
    }

    public NavigableMap<Double,EngineOp> getEvents()
    {
        return d_events;
    }

    /**
     * XORs the seed with 1000 times the sim time, truncated to a long, so a run restarted at a
     * later time draws a different sequence. For example, seed 5 at time 2.5 gives 5 ^ 2500 =
     * 2497.
     */
    public Random getTimeBasedRandom(long rseed) {
        long seed = rseed ^ (long) (1000d * this.getCurrentSimTime()); //When restarting we should flush out the PRNG this way.
        return new Random(seed);
    }

    /**
     * Keeps one map entry per exact time. A second op at the same key is wrapped with the first
     * into a MultiOp, and later ones are appended to that MultiOp's list. Keys compare by exact
     * double value, so 1.0 and 1.0000001 stay separate events.
     */
    public void addEvent(Double t, EngineOp op) {
        EngineOp existing = d_events.get(t);
        if(existing != null) {
            // The map already holds this MultiOp object, so appending in place needs no re-put.
            if(existing instanceof EngineOp.MultiOp) {
                ((EngineOp.MultiOp)existing).ops.add(op);
            }
            else {
                op = new EngineOp.MultiOp(existing, op);
                d_events.put(t, op);
            }
        }
        else {
            d_events.put(t, op);
        }
    }

    public Estimate getPathEstimates() {
        return d_pathEstimates;
    }
    public void setPathEstimates(Estimate est) {
        d_pathEstimates = est;
    }

    public OccStats getOccStats() {
        return d_occStats;
    }

    public IProps getProps() {
        return d_dbgProps;
    }
    public void setProps(IProps props) {
        // Occupants' per-occupant debug maps change only when debugging is switched on or off: off
        // sets each to null, on gives each a new synchronized map. Replacing one non-null props
        // with another keeps the existing maps. Each occupant is locked while its field is set.
        if(d_dbgProps.isNull() != props.isNull()) {
            for(Occupant occ: getOccs()) {
                synchronized(occ) {
                    occ.dbgProps = props.isNull()? null: Collections.synchronizedMap(new HashMap<>());
                }
            }
        }
        d_dbgProps = props;
    }

    public Param getParams() {
        return d_param;
    }

    public void setMesh(Mesh mesh) {
        assert mesh != null;
        d_geomMesh = mesh;
    }
    public Mesh getMesh() {
        return d_geomMesh;
    }

    public Vector3d getGravityAccel() {
        return d_gravityAccel;
    }

    /**
     * Refreshes the spatial index from the active agents at the current time and the given step.
     * getOverlappingOccs calls this first, so its results use current positions.
     */
    public OccLocator updateOccFinder(double dt) {
        d_occFinder.update(getActiveAgents(), getCurrentSimTime(), dt);
        return d_occFinder;
    }
    public OccLocator getOccFinder() {
        return d_occFinder;
    }

    /**
     * Active means not done. Finished agents stay in d_agents until pruneFinishedAgents runs.
     */
    public Collection<OccAgent> getActiveAgents() {
        return theUtil.filter(d_agents, a -> !a.isDone());
    }
    public Collection<OccAgent> getActiveAgents(Predicate<OccAgent> filter) {
        return theUtil.filter(d_agents, Predicates.and(a -> !a.isDone(), filter));
    }
    public Collection<OccAgent> getFinishedAgents() {
        return theUtil.filter(d_agents, a -> a.isDone());
    }

    /**
     * Collects matches into a new list by handing the list and the filter to a CollResult.
     */
    public List<OccAgent> findOccs(ITest<AABox> test, Predicate<OccAgent> filter, boolean includePassive) {
        List<OccAgent> result = new ArrayList<>();
        findOccs(test, includePassive, new CollResult<>(result, OccAgent.class, filter));
        return result;
    }

    /**
     * When passive occupants are excluded, the result is wrapped so only non-passive ones reach
     * the caller's result.
     */
    public void findOccs(ITest<AABox> test, boolean includePassive, IResult<OccAgent> result) {
        if(!includePassive) {
            final IResult<OccAgent> baseResult = result;
            result = (occ,ctmt) -> {
                if(!occ.getOcc().isPassive) baseResult.mark(occ,ctmt);
            };
        }

        if(!d_occFinder.isEmpty()) { //We are probably runnning the engine so use the quadtree in occFinder.
            d_occFinder.find(test, result);
        }
        else {
            //We are examining the KB without running the world, so we need to do this another way
            for(OccAgent occ: getActiveAgents()) {
                // Fallback tests each active agent's bounding box and passes the Containment along
                // only when it is positive.
                AABox bb = occ.getOcc().getBoundingBox(true);
                Containment contain = test.test(bb);
                if(contain.positive) result.mark(occ, contain);
            }
        }
    }

    /**
     * Stops at the first overlap: the callback throws CancellationException, which is caught here,
     * so the remaining candidates are skipped.
     */
    public boolean occOverlapsOthers(Occupant occ, Point3d loc, double epsilon) {
        final boolean result[] = new boolean[] {false};
        try {
            getOverlappingOccs(occ, loc, otherOcc -> {
                result[0] = true;
                throw new CancellationException();
            });
        }
        catch(CancellationException ce) { }

        return result[0];
    }

    /**
     * The occupant itself is skipped by identity. In the fallback, a cheap bounding-box test runs
     * before the exact shape test, which uses the body shape moved to loc.
     */
    public void getOverlappingOccs(Occupant occ, Point3d loc, Consumer<? super OccAgent> overlappingOccs) {
        updateOccFinder(getDt());
        if(!d_occFinder.isEmpty()) {
            //We should be running the engine so use the quadtree
            d_occFinder.getOverlappingOccs(occ, loc, overlappingOccs);
        }
        else {
            //We are examining the KB without running the world, so we need to do this another way
            AABox oabb = occ.getBoundingBox(loc, true);
            for(OccAgent otherOcc: getActiveAgents()) {
                if(!(occ == otherOcc.getOcc()) && oabb.intersects(otherOcc.getOcc().getBoundingBox(true)) && Inter.shapesOverlap(occ.bodyShape.moveTo(loc), otherOcc.getOcc().bodyShape))
                    overlappingOccs.accept(otherOcc);
            }
        }
    }

    public ElevatorModel getElevatorModel() {
        return d_elevatorModel;
    }

    public double getCurrentSimTime() {
        return d_simTime;
    }
    /**
     * A change of time marks the cached maximum speed stale (NaN), so the next getMaxInUseVel
     * recomputes it. Setting the same time keeps the cache.
     */
    public void setCurrentSimTime(double time) {
        if(d_simTime != time) {
            d_simTime = time;
            d_maxInUseVel = Double.NaN;
        }
    }

    public double getDt() {
        return d_dt;
    }
    public void setDt(double dt) {
        d_dt = dt;
    }

    /**
     * Compares squared speeds and takes a single square root at the end; with no active agents the
     * result is 0. For example, speeds 1.2 and 0.8 give a max square of 1.44 and a result of 1.2.
     * Synchronized, so a second caller sees the value already computed instead of recomputing.
     */
    private synchronized void updateMaxInUseVel() {
        if(!Double.isNaN(d_maxInUseVel))
            return;

        double maxsq = 0;
        for(OccAgent agent: d_agents) {
            if(!agent.isDone()) {
                double velsq = agent.getVel().lengthSquared();
                if(velsq > maxsq) maxsq = velsq;
            }
        }

        d_maxInUseVel = Math.sqrt(maxsq);
    }
    public double getMaxInUseVel() {
        updateMaxInUseVel();
        return d_maxInUseVel;
    }

    public void trimMeshes(double maxDist) {
        trimMeshes(maxDist, new ArrayList<Double>());
    }
    /**
     * Gathers every body radius that agents and sources may take, plus any already in allRadii,
     * which is sorted in place. It keeps a descending subset where each kept radius is more than
     * maxDist below the last kept one, and hands that subset to the mesh. For example, radii 0.30,
     * 0.28, 0.25, 0.20 with maxDist 0.04 keep 0.30, 0.25 and 0.20.
     */
    public void trimMeshes(double maxDist, List<Double> allRadii) {
        // Nothing to trim when there are no agents, no sources and no preset radii.
        if(d_agents.isEmpty() && d_occSources.isEmpty() && allRadii.isEmpty()) return;

        // Skips a radius equal to the last one added, dropping consecutive duplicates reported by
        // an agent before the sort.
        DoubleConsumer addRadius = (double r) -> {
            if(allRadii.isEmpty() || allRadii.get(allRadii.size()-1).doubleValue() != r) {
                allRadii.add(r);
            }
        };

        for(OccAgent agent: d_agents) {
            agent.getAllPossibleRadii(false,addRadius);
            agent.getAllPossibleRadii(true,addRadius);
        }

        for(OccSource occSource: d_occSources) {
            allRadii.addAll(occSource.getAllGeomAndOccRadii());
        }

        // Descending order lets the loop below walk from the largest radius down.
        Collections.sort(allRadii); //Sorts to ascending order
        Collections.reverse(allRadii); //Reverses to descending order

        List<Double> trimRadii = new ArrayList<>();
        // The largest radius is always kept. The loop starts from it again, which adds nothing
        // because its gap to itself is 0.
        double curr = allRadii.get(0).doubleValue();
        trimRadii.add(curr);
        for(Double next: allRadii) {
            if(curr - next > maxDist) {
                trimRadii.add(next);
                curr = next;
            }
        }

        LOGGER.log(Level.FINER, "Trimming meshes using " + trimRadii.size() + " radii...");
        LOGGER.log(Level.FINER, Arrays.toString(trimRadii.toArray()));

        getMesh().shrinkInternalEdgesFromBoundary(trimRadii);

        LOGGER.log(Level.FINER, "Done trimming meshes");
    }

    /**
     * A door node must be registered along with its queue, and a stair node must be in the stair
     * list. When assertions are enabled a failed check throws; otherwise the method returns false.
     */
    public boolean isValid() {
        for (ANode n : d_nodes) {
            if (n.isDoor() && (!d_doorNodes.contains(n))) {
                assert(false);
                return false;
            }

            if (n.isDoor() && (!d_doors.contains(n.doorQueue))) {
                assert(false);
                return false;
            }

            boolean isStair = (n.stairData != null);
            if (isStair && (!d_stairNodes.contains(n))) {
                assert(false);
                return false;
            }
        }

        return true;
    }

    /**
     * Built once, on first use, from nodes with an animation id of zero or more; negative ids mean
     * not animated. A later node with the same id replaces an earlier one.
     */
    protected Map<Integer, ANode> getAnimNodes() {
        if(d_animatedNodesCache == null) {
            d_animatedNodesCache = new HashMap<>();
            for(ANode node: d_nodes) {
                if(node.getAnimationId() >= 0) d_animatedNodesCache.put(node.getAnimationId(), node);
            }
        }

        return d_animatedNodesCache;
    }
    public ANode getAnimatedNode(int animId) {
        return getAnimNodes().get(animId);
    }

    public void addNode(ANode n) {
        d_nodes.add(n) ;
    }

    /**
     * The node must already be added through addNode. The node and its queue are appended
     * together, so d_doors and d_doorNodes stay aligned.
     */
    public void registerDoor(ANode n) {
        assert(d_nodes.contains(n));
        assert(n.isDoor());

        d_doors.add(n.doorQueue);
        d_doorNodes.add(n);
    }

    public void registerStair(ANode n) {
        assert(d_nodes.contains(n));
        assert(n.stairData != null);

        d_stairNodes.add(n);
    }

    public List<ANode> getNodes() {
        return d_nodes;
    }

    public List<ANode> getDoorNodes() {
        return d_doorNodes;
    }

    public List<ANode> getStairNodes() {
        return d_stairNodes;
    }

    /**
     * Marks the occupant's id as taken, so getNextOccId skips it.
     */
    public void addOcc(Occupant o) {
        d_occs.add(o);
        registerOccId(o.id);
    }

    /**
     * Places an occupant through OccAdder, applies the profile with every property except its
     * name, then lets testOcc reject it. The adder is finished only for an accepted occupant.
     * Returns null if placement fails or the test rejects the occupant.
     */
    public Occupant createOcc(OccProfileSim profile, BehaviorSim behavior, long seed, Point3d loc, Random rnd, String name, Predicate<Occupant> testOcc) {
        OccAdder adder = new OccAdder(getMesh());

        Occupant occ = adder.add(name, seed, seed, profile, behavior, loc, this);
        if(occ == null) return null;

        profile.applyToOcc(occ, rnd, seed, Filters.reject(OccProfileSim.PROP_NAME), this); //Don't overwrite the occupant's name with the profile's.
        if(!testOcc.test(occ)) return null;

        adder.finish(this);
        return occ;
    }

    /**
     * Order matters here. Agents must exist before initMinOccArea and initTriFlags read them.
     * Occupants and the mesh must already be loaded, because initOccSourcesRandom seeds from their
     * sizes.
     */
    public void init() {
        createAgents();
        createCamAgents();
        initOccSourcesRandom();
        initMinOccArea();
        updateNodeArea(d_param.density_max);
        initTriFlags();

        // If loading the SMV data fails, createSmvDataLink returns null and the KB runs with no
        // FDS data link.
        if(getParams().smvDataEnable) {
            KbLink fdsData = createSmvDataLink(getParams().smvDataFilePath);
            setFdsOutputData(fdsData);
        }

        d_occEnvData.init(this);
        d_elevatorModel.init();

        // Without reactive steering every door queues; with it, only doors queueable in at least
        // one direction do.
        if(!d_param.reactive_steering) {
            d_queuingDoors.addAll(d_doorNodes);
        }
        else {
            for(ANode door: d_doorNodes) {
                //Only doors that can queue in at least one direction
                if(door.doorQueue.isQueueable(this, DoorDir.POSITIVE) || door.doorQueue.isQueueable(this, DoorDir.NEGATIVE))
                    d_queuingDoors.add(door);
            }
        }

        // Room tags are the union of all node tags.
        for(ANode node: d_nodes) {
            d_roomTags.addAll(node.getTags());
        }
    }

    /**
     * Gives the mesh a supplier for the farthest reach of any occupant in one step: largest radius
     * plus top speed times dt, over agents and sources. In realtime mode dt is taken as 1. For
     * example, radius 0.3 and speed 1.5 with dt 0.1 give 0.45.
     */
    private void initTriFlags() {
        DoubleSupplier getMaxBadTriSearchDist = () -> {
            double maxBadTriSearchDist = 0;
            double dt = getParams().realtime? 1: getParams().dt_init;

            for(OccAgent agent: getAgents()) {
                double dist = agent.getRadiusRangeEver(true)[1];
                dist += agent.getMaxVelRangeEver()[1] * dt;
                if(dist > maxBadTriSearchDist) maxBadTriSearchDist = dist;
            }

            for(OccSource os: getOccSources()) {
                double dist = os.getMaxGeomRadius();

                double maxVel = os.getMaxVel();
                dist += maxVel * dt;
                if(dist > maxBadTriSearchDist) maxBadTriSearchDist = dist;
            }

            return maxBadTriSearchDist;
        };

        d_geomMesh.initTriFlags(getMaxBadTriSearchDist);
    }

    /**
     * Only the first call creates the generator, so calling init again keeps its state. The seed
     * is occupant count plus triangle count; for example, 120 occupants on a 5000-triangle mesh
     * seed 5120.
     */
    private void initOccSourcesRandom() {
        if(d_occSourceRandom != null) return;

        //Use the number of occs and mesh size as a seed so that it is different but predictable (unlike time seed).
        long seed = (long)(d_occs.size() + d_geomMesh.getTris().length);
        d_occSourceRandom = new Random(seed);
    }

    /**
     * Zero or negative areas are ignored. If no positive area is found, the minimum stays positive
     * infinity.
     */
    private void initMinOccArea() {
        double minArea = Double.POSITIVE_INFINITY;
        for(OccAgent agent: getAgents()) {
            IAgentBodyShape shape = agent.getOcc().bodyShape;
            double area = shape.getProjectedArea();
            if(area > 0) minArea = Math.min(minArea, area);
        }

        for(OccSource os: getOccSources()) {
            for(OccProfileSim profile: os.getProfiles()) {
                OccProfileSim.IShapeGen shape = profile.getProperty(OccProfileSim.PROP_SHAPE);
                double area = shape.getProjectedArea(true, false);
                if(area > 0) minArea = Math.min(minArea, area);
            }
        }

        d_minOccArea = minArea;
    }

    /**
     * Registers one sensor per quantity found, labelled "name (unit)". Any exception is logged and
     * the method returns null.
     */
    private KbLink createSmvDataLink(String smvFn) {
        try {
            File smvFile = new File(smvFn);
            DataFinder smvDataFinder = new DataFinderSmvPlot3d(smvFile);
            DataInquisitor inquisitor = new DataInquisitor(smvDataFinder);
            KbLink smvLink = new KbLink(inquisitor);

            DataFinder.Quantity[] quantities = inquisitor.getQuantities();

            for(DataFinder.Quantity q: quantities) {
                smvLink.addSensor(new KbLink.SensorInfo(q, String.format("%s (%s)", q.friendlyName, q.unit)));
            }

            return smvLink;
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
            return null;
        }
    }

    /**
     * Without reactive steering, a stair node's usable area loses a strip along its boundary:
     * boundary length times boundary_layer. For example, a boundary length of 20 with a layer of
     * 0.15 removes 3. Max density is set only in that mode; the max count is updated for every
     * node.
     */
    private void updateNodeArea(double dmax) {
        for(ANode n: getNodes()) {
            double area = getArea(n.getMesh());

            if(!d_param.reactive_steering && n.stairData!= null) {
                area -= getBoundaryLayerArea(n.getMesh(),d_param.boundary_layer);
            }
            n.setArea(area);

            if(!d_param.reactive_steering) {
                n.setMaxOccDensity(dmax, false);
            }
            n.updateMaxOccCount(false);
        }
    }

    private double getArea(List<Tri> mts) {
        double area = 0;
        for(Tri mt: mts)
            area += mt.getArea();
        return area;
    }

    /**
     * Sums the lengths of boundary edge uses over the triangles. An edge counts once for each
     * triangle use that refers to it.
     */
    private double getBoundaryLayerArea(List<Tri> mts, double boundaryLayer) {
        double lengthBoundaryEdges = 0;
        for (Tri mt : mts) {
            for (WingedEdgeUse wu : mt.eu) {
                if (wu.wedge.isBoundary()) {
                    Point3d a = wu.wedge.base.n1.p;
                    Point3d b = wu.wedge.base.n2.p;
                    lengthBoundaryEdges += a.distance(b);
                }
            }
        }

        return lengthBoundaryEdges * boundaryLayer;
    }

    public void addMetaData(Object meta) {
        d_meta.add(meta);
    }

    public List<Object> getMetaData() {return d_meta;}

    public double getMinOccArea() {
        return d_minOccArea;
    }

    public boolean hasQueueingDoors() {
        return !d_queuingDoors.isEmpty();
    }
    public Set<ANode> getQueuingDoors() {
        return d_queuingDoors;
    }
    public boolean isQueueingDoor(ANode door) {
        return d_queuingDoors.contains(door);
    }

    protected void createAgents() {
        for(Occupant o: d_occs)
            createAgent(o, false);
    }
    /**
     * Gives the occupant a synchronized debug map only when debugging is on. Registers the agent
     * in both the live list and the by-id map. When collisions are handled, the agent is put in
     * the spatial index at once.
     */
    public OccAgent createAgent(Occupant o, boolean live) {
        if(!getProps().isNull()) o.dbgProps = Collections.synchronizedMap(new HashMap<>());

        OccAgent agent = new OccAgent(this, d_param, o);

        d_agents.add(agent);
        d_allAgentsEver.put(agent.getId(), agent);

        if(d_param.handle_collisions) d_occFinder.update(agent, d_dt);

        return agent;
    }

    public List<OccAgent> getAgents() {
        return d_agents;
    }
    public Collection<OccAgent> getAllAgentsEver() {
        return d_allAgentsEver.values();
    }

    public OccAgent getAgent(int id) {
        return d_allAgentsEver.get(id);
    }

    /**
     * Walks backwards, so removing by index does not shift entries still to be visited. Pruned
     * agents remain reachable through getAgent.
     */
    public void pruneFinishedAgents() {
        for(int m = d_agents.size()-1; 0 <= m; --m) {
            OccAgent oa = d_agents.get(m);
            if(oa.isDone())
                d_agents.remove(m);
        }
    }

    /**
     * Unlike pruning, this also drops the agents from the by-id map, so getAgent no longer finds
     * them.
     */
    public void invalidateAgents(Collection<OccAgent> agents) {
        d_agents.removeAll(agents);
        d_allAgentsEver.keySet().removeAll(theUtil.map(agents, a -> a.getId()));
    }

    /**
     * One default profile shared by every controlled agent.
     */
    private static final OccProfileSim s_controlledProfile = new OccProfileSim();
    /**
     * Builds an occupant driven only by ControlledOccGoal. It has a cylinder body of the given
     * radius at the default height, all speed factors fixed at 1, accel factor 2, no one-way door
     * rules, and it walks escalators. Throws IllegalArgumentException when the point is off the
     * mesh. The occupant is registered before its agent is created and initialized.
     */
    public OccAgent addControlledAgent(String name, String modelid, Point3d addPt, double radius, double maxVel, Vector3d orientation) {
        Tri t = getMesh().getTri(addPt);

        if(t == null) {
            String msg = String.format("The point (%.2f, %.2f, %.2f) does not lie on the simulation mesh.",
                                              addPt.x, addPt.y, addPt.z);
            throw new IllegalArgumentException(msg);
        }

        int id = getNextOccId();

        List<IGoal> goals = new ArrayList<>();
        goals.add(ControlledOccGoal.INSTANCE);
        BehaviorSim behavior = new BehaviorSim("controlled", null, goals);

        Occupant occ = new Occupant(id, name, 0L, 0L, s_controlledProfile, behavior, t, addPt, getCurrentSimTime());
        occ.avatar = modelid;
        // Height is read from the body shape set up by the Occupant constructor, before that shape
        // is replaced.
        occ.bodyShape = new CylinderShape(addPt,radius, radius, occ.bodyShape.getHeight(), orientation, id);
        occ.maxVel = (float)maxVel;
        occ.accelFactor = 2;
        IFunction1d fone = new ConstFunction1d(1);
        SlopeSpeed sone = new SlopeSpeed(fone, fone, fone, fone);
        occ.fundamental = fone;//All speeds are 1
        occ.stairSpeed  = sone;//All speeds are 1
        occ.rampSpeed   = sone;//All speeds are 1

        occ.obeyOnewayDoors = false;
        occ.movingTerrainPref = EscalatorPreference.WALK;
        occ.orient = orientation;
        occ.compRestrictions = new OccProfileSim.CompRestrictions();

        addOcc(occ);

        OccAgent agent = createAgent(occ, false);
        agent.init(this, getParams());

        return agent;
    }

    /**
     * Lowest unused id at or above the current occupant count; for example, with 3 occupants and
     * ids 0 to 4 taken it returns 5. This does not reserve the id; generateOccId does.
     */
    public int getNextOccId() {
        return d_occIds.nextClearBit(d_occs.size());
    }

    public int generateOccId() {
        int id = getNextOccId();
        registerOccId(id);
        return id;
    }

    public void registerOccId(int id) {
        d_occIds.set(id);
    }

    /**
     * Read-only view; occupants are added through addOcc.
     */
    public List<Occupant> getOccs() {
        return Collections.unmodifiableList(d_occs);
    }

    public List<Blockage> getBlockages() {return d_blockages;}
    public Set<String> getBlockageNames() {return getBlockageMap().keySet();}
    /**
     * An unknown name gives an empty list, never null.
     */
    public List<Blockage> getBlockages(String name) {
        List<Blockage> blockages = getBlockageMap().get(name);
        return blockages == null? Collections.emptyList(): blockages;
    }

    /**
     * Groups blockages by name, keeping first-seen name order and each group's list order.
     */
    protected Map<String, List<Blockage>> getBlockageMap() {
        if(d_blockageNameCache == null) {
            d_blockageNameCache = new LinkedHashMap<>();
            for(Blockage blkg: d_blockages) {
                List<Blockage> blockages = d_blockageNameCache.get(blkg.getName());
                if(blockages == null) {
                    blockages = new ArrayList<>();
                    d_blockageNameCache.put(blkg.getName(), blockages);
                }
                blockages.add(blkg);
            }
        }

        return d_blockageNameCache;
    }

    /**
     * Dropping the cache makes the next name lookup regroup and include the new blockage.
     */
    public void addBlockage(Blockage blkg) {
        d_blockages.add(blkg);
        d_blockageNameCache = null;
    }

    public List<QSubUnit> getSubUnits() {return d_subUnits;}
    public void addSubUnit(QSubUnit su) {d_subUnits.add(su);}
    public void updateSubunits(double dt) {
        for(QSubUnit su: d_subUnits)
            su.update(this, dt);
    }

    public List<Camera> getCameras() {return d_cameras;}
    public void addCamera(Camera camera) {d_cameras.add(camera);}
    protected void createCamAgents() {
        for (Camera c: d_cameras)
            createCamAgent(c);
    }
    public CameraAgent createCamAgent(Camera o) {
        CameraAgent agent = new CameraAgent(o);
        d_camAgents.add(agent);
        return agent;
    }

    public List<CameraAgent> getCameraAgents() {
        return d_camAgents;
    }

    public List<Region> getDensityRegions() {
        return d_densityRegions;
    }
    public void addDensityRegion(Region r) {
        d_densityRegions.add(r);
    }

    /**
     * For example, with ids 0 and 2 added this returns 1.
     */
    public int getNextAppearanceModId() {
        return d_appModIds.nextClearBit(0);
    }
    public void addAppearanceMod(AppearanceMod appMod) {
        d_appearanceMods.add(appMod);
        d_appModIds.set(appMod.id);
    }
    public void removeAppearanceMod(AppearanceMod appMod) {
        d_appearanceMods.remove(appMod);
    }
    public List<AppearanceMod> getAppearanceMods() {
        return d_appearanceMods;
    }

    public int getNextObscurationId() {
        return d_obscurationIds.nextClearBit(0);
    }
    /**
     * Updates the id cache only if it has already been built; otherwise getObscuration builds it
     * later from the list.
     */
    public void addObscuration(Obscuration obsc) {
        d_obscurations.add(obsc);
        d_obscurationIds.set(obsc.id);

        if(d_obscurationIdCache != null) d_obscurationIdCache.put(obsc.id, obsc);
    }
    public void removeObscuration(Obscuration obsc) {
        d_obscurations.remove(obsc);

        if(d_obscurationIdCache != null) d_obscurationIdCache.remove(obsc.id);
    }
    public List<Obscuration> getObscurations() {
        return d_obscurations;
    }

    public Obscuration getObscuration(int id) {
        if(d_obscurationIdCache == null) {
            d_obscurationIdCache = new HashMap<>();
            for(Obscuration obsc: d_obscurations)
                d_obscurationIdCache.put(obsc.id, obsc);
        }

        return d_obscurationIdCache.get(id);
    }

    private ANode findNode(String name) {
        for(ANode node: getNodes())
            if(node.name.equals(name)) return node;

        return null;
    }

    /**
     * Makes repeated passes over the doors, each in a fresh shuffled order, until every door's
     * updateQueue reports complete. A door that returns false is retried in the next pass. The
     * loop ends only once all doors complete, so updateQueue must eventually return true.
     */
    public void updateDoors(double dt) {
        if(d_queuingDoors.isEmpty()) return;

        List<ANode> dqs = new ArrayList<>(d_queuingDoors);

        while(!dqs.isEmpty()) {
            //Update the doors in random order, repeating for those that did not complete.
            Collections.shuffle(dqs, Q_SHUFFLER);

            List<ANode> incompleteDoors = new ArrayList<>();

            for(ANode dq: dqs) {
                boolean complete = dq.doorQueue.updateQueue(this, dt);
                if(!complete) {
                    incompleteDoors.add(dq);
                }
            }

            dqs = incompleteDoors;
        }
    }

    public CycleBreaker getCycleBreaker() {
        return d_cycleBreaker;
    }

    /**
     * Lists each field declared by the runtime class as a name=value line, read through
     * reflection. Entries come from a HashMap, so their order is not fixed. A field that cannot be
     * read is logged and left out.
     */
    @Override
    public String toString() {
        Map<String,Object> fieldMap = new HashMap<>();

        Field fields[] = this.getClass().getDeclaredFields();

        for(Field fd: fields) {
            String name = fd.getName();
            fd.setAccessible(true);

            try {
                Object obj = fd.get(this);
                fieldMap.put(name, obj);
            }
            catch(IllegalArgumentException e) {
                LOGGER.log(Level.SEVERE, e.toString(), e);
            }
            catch(IllegalAccessException e) {
                LOGGER.log(Level.SEVERE, e.toString(), e);
            }
        }

        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String,Object> entry: fieldMap.entrySet()) {
            sb.append(entry.toString());
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Stores a copy, so later changes to the caller's collection do not reach the KB.
     */
    public void setAssistedEvacTeams(Collection<AssistedEvacTeam> assistedEvacuationData) {
        d_assistedEvacuationData = new ArrayList<>(assistedEvacuationData);
    }
    public List<AssistedEvacTeam> getAssistedEvacTeams() {
        return d_assistedEvacuationData;
    }

    /**
     * The list is created on the first add, so getOccupantGroups returns null until then.
     */
    public void addOccupantGroups(Collection<OccGroup> occGroups) {
        if(d_occupantGroups == null) d_occupantGroups = new ArrayList<>();
        d_occupantGroups.addAll(occGroups);
    }

    public List<OccGroup> getOccupantGroups() {
        return d_occupantGroups;
    }

    public void setOccupantGroupTypes(Collection<OccGroupType> occGroupTypes) {
        d_occupantGroupTypes = new ArrayList<>(occGroupTypes);
    }
    public List<OccGroupType> getOccupantGroupTypes() {
        return d_occupantGroupTypes;
    }

    public void addOccSource(OccSource occSource) {
        d_occSources.add(occSource);
    }
    public List<OccSource> getOccSources() {
        return d_occSources;
    }
    /**
     * Sources not yet finished at the current sim time.
     */
    public Collection<OccSource> getActiveOccSources() {
        return theUtil.filter(d_occSources, os -> !os.isFinished(d_simTime));
    }
    public Random getOccSourceRGen() {
        return d_occSourceRandom;
    }

    /**
     * Boundaries are always checked; occupant overlap is checked only when requested.
     */
    public List<Occupant> getInvalidOccs(List<Occupant> occs, boolean checkOccsOverlap) {
        List<Occupant> invalidOccs = new ArrayList<>();

        for(Iterator<Occupant> occIt = occs.iterator(); occIt.hasNext();) {
            Occupant occ = occIt.next();

            if(!isOccValid(occ, true, checkOccsOverlap)) {
                invalidOccs.add(occ);
            }
        }

        return invalidOccs;
    }

    /**
     * The first boundary or occupant reported sets the result to false and aborts the search by
     * throwing CancellationException.
     */
    public boolean isOccValid(Occupant occ, boolean checkBoundaries, boolean checkOccsOverlap) {
        final boolean[] result = new boolean[] {true};
        try {
            testOccLocation(occ, checkBoundaries, checkOccsOverlap, obj -> {
                result[0] = false;
                throw new CancellationException();
            });
        }
        catch(CancellationException ce) { }

        return result[0];
    }

    /**
     * The boundary check uses the occupant's geometric collision shape at its location; the
     * occupant check passes a copy of the location.
     */
    public void testOccLocation(Occupant occ, boolean checkBoundaries, boolean checkOccsOverlap, Consumer<Object> overlappingObjs) {
        if(checkBoundaries) getOverlappingBoundaries(occ, OccAgent.getGeomCollisionShape(occ, this, occ.loc, false, true), 0, overlappingObjs);
        if(checkOccsOverlap) getOverlappingOccs(occ, new Point3d(occ.loc), overlappingObjs);
    }

    public boolean clipsBoundary(Occupant occ) {
        return clipsBoundary(occ, OccAgent.getGeomCollisionShape(occ, this, occ.loc, false, true));
    }
    public boolean clipsBoundary(Occupant occ, IAgentBodyShape shape) {
        return clipsBoundary(occ, shape, 0);
    }
    /**
     * Stops at the first boundary edge reported, using the same exception pattern as isOccValid.
     */
    public boolean clipsBoundary(Occupant occ, IAgentBodyShape shape, double tol) {
        boolean[] result = new boolean[] {false};
        try {
            getOverlappingBoundaries(occ, shape, tol, boundary -> {
                result[0] = true;
                throw new CancellationException();
            });
        }
        catch(CancellationException ce) { }

        return result[0];
    }

    /**
     * Fetches boundary edges within the shape's enclosing radius, then refines them by shape. A
     * cylinder hits an edge whose squared distance passes theUtil.lt against radius squared, using
     * tol or 1e-12 when tol is 0; radius 0.25 gives 0.0625. A polygon hits an edge that intersects
     * its outline within tol. Other shapes report nothing.
     */
    public void getOverlappingBoundaries(Occupant occ, IAgentBodyShape shape, double tol, Consumer<? super WingedEdge> overlappingBoundaries) {
        double radius = shape.getEnclosingRadius();
        List<Mesh.EdgeDist> edges = getMesh().getCloseBoundaries(occ.tri, occ.loc, occ.curNode, radius, Filters.acceptAll(PathChange.class));

        if(shape instanceof CylinderShape) {
            double rsq = radius*radius;

            for(Mesh.EdgeDist ed: edges) {
                if(theUtil.lt(ed.distSq, rsq, tol==0? 1e-12: tol)) {
                    overlappingBoundaries.accept(ed.edge);
                }
            }
        }

        if(shape instanceof PolygonShape) {
            Point3d bodyPoints[] = ((PolygonShape)shape).getPoints();

            for(Mesh.EdgeDist ed: edges) {
                if(Inter.isectLineSegPoly(ed.edge.p1(), ed.edge.p2(), bodyPoints, tol))
                    overlappingBoundaries.accept(ed.edge);
            }
        }
    }

    /**
     * Returns true when there are no sources at all.
     */
    public boolean checkOccSourcesFinished() {
        for(OccSource occSource: d_occSources) {
            if(!occSource.isFinished(getCurrentSimTime())) return false;
        }

        return true;
    }

    public Map<SlopeSpeed, SlopeSpeed> getSlopeSpeedMap() {
        return d_slopeSpeedMap;
    }

    /**
     * Created on the first call with one thread per engine processing thread. Synchronized, so
     * only one pool is ever made.
     */
    public synchronized ExecutorService getGroupExecutorWorker() {
        if(d_movementGroupExecutor == null) {
            d_movementGroupExecutor = Executors.newFixedThreadPool(Engine.getNumProcThreads());
        }

        return d_movementGroupExecutor;
    }

    public void addScript(String script) {
        d_scripts.add(script);
    }
    /**
     * Read-only view; scripts are added through addScript.
     */
    public List<String> getScripts() {
        return Collections.unmodifiableList(d_scripts);
    }

    /**
     * Shuts down the group executor if one was created, so its worker threads can end.
     */
    @Override
    protected void finalize() throws Throwable {
        if(d_movementGroupExecutor != null) {
            d_movementGroupExecutor.shutdown();
        }

        super.finalize();
    }


    private static interface QuadFunc<T1,T2,T3,T4,R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }
}
