/*
 * Wraps one shared Occupant record and drives it through a two-phase step. preMove reads the state
 * of all agents as it was at the start of the step and only builds an UpdatePacket; update then
 * applies that packet once, so every agent steers against the same snapshot. The occupant's
 * position, room, door-queue and waiting fields are the state other parts read, and position
 * writes are grouped under the occupant's lock. Door queues call back enterQueue and exitQueue,
 * and room changes go through moveToNode, which informs the rooms, the AI core and the formation.
 * init must succeed before the first preMove, because both phases use the AI core and the room it
 * sets up.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.ElevatorLevel;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IElevator;
import inferno.data2.IIdentifiable;
import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.data2.OccAnim;
import inferno.data2.Occupant;
import inferno.data2.PathSpeedHistory;
import inferno.data2.PolygonShape;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.geom.Inter;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.ai.AiUtil;
import inferno.sim.ai.IAiCore;
import inferno.sim.ai.IGoalAiCore;
import inferno.sim.ai.SevereInjuryAiCore;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.util.Filters;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

/**
 * The simulated occupant. Each step the engine calls, on every agent that is not done:
 * {@link #preMove} (the AI core's pre-move, then steering: a seek curve and a desired
 * velocity, turned into an {@link UpdatePacket}), then {@link #update} (the packet is applied:
 * the occupant moves over the mesh, crosses or queues at doors and changes rooms), and after
 * the doors and nodes are updated, the AI core's update (goal changes, statistics).
 */
public class OccAgent implements IAgent, IIdentifiable, Serializable {
    static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(OccAgent.class.getName());

    /** Passed as the last argument of getOccCollision: only agents passing the visibility test collide. */
    public static final boolean COLLIDE_ONLY_IF_VISIBLE = true;

    /** An occupant moving slower than this fraction of its maximum speed counts as slow. */
    private static final double SLOW_FRACTION = 0.25;
    /** Time an occupant must stay slow while seeking before it counts as stuck, s. */
    private static final double STUCK_TIME = 1.0;
    /** Distance an occupant is set inside its new triangle when a door queue releases it, m. */
    private static final double DOOR_NUDGE = 1.0e-3;
    /** Clearance added to the geometry shape by the safe collision shape, m. */
    private static final double SAFE_DIST = 0.01;

    /** The kind of movement a path filter is made for. */
    public enum PathFilterType {
        /** The move of the current time step: may step back into the occupant's own room. */
        TRANSIENT,
        /** Local route planning inside the current room and its doors. */
        LOCAL,
        /** Route estimates from a door to the goal. */
        DOOR_TO_GOAL
    }

    /** Computes an agent's move for a time step in place of its steering. */
    public interface IUpdator {
        /**
         * When an updator is set, preMove calls this instead of the default calcUpdate and then
         * overwrites the packet's targetDoor, pathStatus, lost and seeking fields, so an updator
         * need not fill them.
         */
        UpdatePacket calcUpdate(KB kb, Param p, double dt, OccAgent agent, Steer steer, SeekCurve seekCurve);
    }

    /**
     * The result of preMove: where the agent will be after this step. It is computed from the
     * state of all agents before the step and applied in update.
     */
    public static class UpdatePacket implements Serializable {
        static final long serialVersionUID = 1L;

        /**
         * The triangle and point the occupant stands at after the step; update copies the point
         * into the occupant.
         */
        public TriPoint loc;
        /**
         * The velocity actually achieved: move sets it to the displacement divided by dt, so it is
         * lower than the steer's velocity when walls or a door queue cut the move short.
         */
        public Vector3d vel;
        public Vector3d orient;
        public OccAnim anim;
        /**
         * Null when the agent did not steer this step; update then keeps the previous steer as the
         * last one.
         */
        public Steer steer;
        public SeekCurve seek;
        /** The door the path crosses next, with the direction; shown to other agents after the move. */
        public Pair<WingedEdge, DoorDir> targetDoor;
        /** The path status and whether the agent is lost or seeks; shown to other agents after the move. */
        public PathFollow.Status pathStatus;
        public boolean lost;
        public boolean seeking;
        /** Doors crossed this step with the direction of the crossing. */
        public final List<Pair<ANode, DoorDir>> crossedDoors = new ArrayList<>();
        /** A queuing door that stops the move: the occupant joins its queue. */
        public WingedEdge queueEdge;
        /**
         * The crossing direction for the queue, and the triangle on the far side of the door,
         * which is null when the crossing leaves the model; exitQueue steps the occupant into that
         * triangle.
         */
        public DoorDir queueDir;
        public Tri queueDestTri;

        /** A packet that keeps the occupant where it is. */
        public UpdatePacket(Occupant occ) {
            // The location is copied, so later changes to the packet leave the occupant's point
            // untouched; the velocity starts at zero, so an unmoved packet means standing still.
            loc = new TriPoint(occ.tri, new Point3d(occ.loc));
            vel = new Vector3d();
            orient = new Vector3d(occ.orient);
            anim = occ.anim;
        }
    }

    /** Running statistics of the occupant, read by the summary. */
    public static class Stats implements Serializable {
        static final long serialVersionUID = 1L;

        /**
         * Accumulated by updateStats: the total active time, the slow time split by terrain, and
         * the longest unbroken slow spell.
         */
        public double tActive = 0;
        public double tSlowTotal = 0;
        public double tOpenSlowTotal = 0;
        public double tStairsSlowTotal = 0;
        public double tRampsSlowTotal = 0;
        public double tSlowMaxContinuous = 0;
        /**
         * The length of the current slow spell; the first step above the speed threshold resets it
         * to 0.
         */
        private double tSlowContinuous = 0;
    }

    /**
     * The record other parts of the simulation read; the agent's own steering state is kept in the
     * fields below.
     */
    private final Occupant d_occ;
    /**
     * Null until init creates a default core (unless one was set first); preMove and update rely
     * on it being set.
     */
    private IAiCore d_ai;
    /** The last goal index set, kept for when the behavior stack has run empty. */
    private int d_goalIx;
    private boolean d_initialized;
    private IUpdator d_updator;
    /**
     * The packet from the last preMove, consumed and cleared by update, so an update without a
     * preMove does nothing.
     */
    private UpdatePacket d_update;
    private ISteeringBehavior d_steering;
    /**
     * Only replaced by a step that produced a steer, so priority and avoided agents stay as they
     * were while the agent stands in a queue or is lost.
     */
    private Steer d_lastSteer;
    private SeekCurve d_seekCurve;
    /**
     * These three values are copied from the packet in update; during preMove other agents
     * therefore read the values from the previous step.
     */
    private PathFollow.Status d_pathStatus;
    private boolean d_lost;
    private boolean d_seeking;
    private boolean d_selected;
    private AgentVehicle d_vehicle;
    private AssistedEvacClientAgent d_aeClient;
    private final Set<IRelation> d_relations;
    private double d_tModified;
    /**
     * Starts at negative infinity so dtModified returns d_tModified until the first step that
     * changes the position.
     */
    private double d_tMoved = Double.NEGATIVE_INFINITY;
    /**
     * The start of the stuck clock; update moves it forward on every step when the agent is not
     * slow or is waiting.
     */
    private double d_tLastNotSlow;
    private final Stats d_stats;
    /**
     * Filled once per update with the packet's velocity and read by getAverageSpeedAlongPath.
     */
    private final PathSpeedHistory d_speedHistory;
    /** Door edge and destination triangle of the door queue the occupant waits in. */
    private WingedEdge d_queueEdge;
    private Tri d_queueDestTri;

    /** Set while the occupant is part of a sub-unit (it then steers with the sub-unit's weights). */
    public boolean d_belongsToSubUnit = false;
    /** Scales the intervals between route re-evaluations. */
    public double d_realTimeModifier = 1.0;

    /**
     * Only records the occupant and the start times; the triangle, room, AI core and vehicle are
     * set up by init.
     */
    public OccAgent(KB kb, Param p, Occupant occ) {
        d_occ = occ;
        d_goalIx = 0;
        d_initialized = false;
        d_relations = new LinkedHashSet<>();
        d_pathStatus = PathFollow.UNKNOWN_STATUS;
        d_tModified = kb.getCurrentSimTime();
        d_tLastNotSlow = kb.getCurrentSimTime();
        d_stats = new Stats();
        d_speedHistory = new PathSpeedHistory(p.max_pathspeed_history, p.pathspeed_history_freq);
    }

    // ACCESSORS

    public Occupant getOcc() { return d_occ; }
    @Override
    public int getId() { return d_occ.id; }
    public String getName() { return d_occ.name; }
    public Point3d getPos() { return d_occ.loc; }
    public TriPoint getLoc() { return new TriPoint(d_occ.tri, d_occ.loc); }
    public Vector3d getVel() { return d_occ.vel; }
    public Vector3d getDirFacing() { return d_occ.orient; }
    public IAgentBodyShape getShape() { return d_occ.bodyShape; }
    public double getOccupantRadius() { return d_occ.bodyShape.getOccRadius(); }
    public double getGeometryRadius() { return d_occ.bodyShape.getGeomRadius(); }
    public double getHeight() { return d_occ.bodyShape.getHeight(); }
    public double getCollisionFactor() { return d_occ.getCollisionFactor(); }
    public float getSocialDistance() { return d_occ.socialDist; }
    public Stats getStats() { return d_stats; }
    public Steer getLastSteer() { return d_lastSteer; }
    public UpdatePacket getUpdatePacket() { return d_update; }
    public ISteeringBehavior getSteeringBehavior() { return d_steering; }
    public IAiCore getAiCore() { return d_ai; }
    /** Index of the current goal in the behavior on top of the occupant's behavior stack. */
    public int getGoalIx() {
        // With an empty behavior stack the last index passed to setGoalIx is returned, 0 before
        // any call.
        BehaviorSim.BehaviorInProgress top = d_occ.behaviorStack.peek();
        return top != null ? top.goalIndex : d_goalIx;
    }

    public void setGoalIx(int ix) {
        // The top entry is popped and a new entry with the same behavior and the new index is
        // pushed, so the depth of the stack stays the same; with an empty stack only d_goalIx
        // changes.
        BehaviorSim.BehaviorInProgress top = d_occ.behaviorStack.poll();
        if (top != null) d_occ.behaviorStack.push(new BehaviorSim.BehaviorInProgress(top.behavior, ix));
        d_goalIx = ix;
    }
    public boolean isSelected() { return d_selected; }
    public void setSelected(boolean selected) { d_selected = selected; }
    public boolean isLost() { return d_lost; }
    public boolean isBehaviorSeeking() { return d_seeking; }
    public PathFollow.Status getPathStatus() { return d_pathStatus; }
    public boolean hasVehicle() { return d_vehicle != null; }
    public AgentVehicle getVehicle() { return d_vehicle; }
    public Optional<AssistedEvacClientAgent> getAssistedEvacClientModule() { return Optional.ofNullable(d_aeClient); }
    public void setCanMove(boolean canMove) { d_occ.canMove = canMove; }

    public synchronized void setUpdator(IUpdator updator) { d_updator = updator; }

    /** Replaces the AI core (already initialised); its steering is taken up at the next step. */
    public synchronized void setAiCore(IAiCore ai) {
        d_ai = ai;
    }

    /** The AI core's current goal instance. */
    public IGoalInstance getCurrentGoalInstance(KB kb) {
        // Cores that do not track goal instances fall back to the goal found by AiUtil.
        return d_ai instanceof IGoalAiCore ? ((IGoalAiCore) d_ai).getCurrentGoalInstance(this) : AiUtil.getCurrentGoal(this);
    }

    /** The AI core's progress; an agent not yet initialised counts as progressing. */
    public IProgressNote getProgress(KB kb) {
        return d_ai != null ? d_ai.getProgress(kb, this) : IProgressNote.PROGRESSING;
    }

    public PathFollow getPathFollow() {
        return d_steering != null ? d_steering.getPathFollow(this) : null;
    }

    /** Distance left along the path to the current destination at the last step; NaN when unknown. */
    public double getRemainingDistance() {
        // Read from the status published by the last update, not recomputed from the path.
        return d_pathStatus.remainingDist;
    }

    public IParametric3D getSeekCurve() {
        return d_seekCurve != null ? d_seekCurve.curve : null;
    }

    /** Unit direction the occupant seeks in; its facing when there is no seek curve. */
    public Vector3d getSeekDir() {
        IParametric3D curve = getSeekCurve();
        if (curve != null) {
            // The tangent at parameter 0, the start of the curve; a tangent shorter than 1e-9
            // falls through to a copy of the facing.
            Vector3d dir = curve.getTangent(0);
            if (Util.safeNormalize(dir, 1e-9) > 0) return dir;
        }
        return new Vector3d(d_occ.orient);
    }

    /**
     * The door the occupant's path crosses next and the direction it crosses it in. With
     * {@code update} the value is taken from the current path, otherwise the value from the
     * last step is returned.
     */
    public Pair<WingedEdge, DoorDir> getTargetDoor(boolean update) {
        // The live value comes from the steering's current path and may differ from the one
        // published to other agents until the next update.
        if (update) {
            PathFollow pf = getPathFollow();
            return pf != null && pf.getPath() != null ? pf.getPath().getTargetDoor() : null;
        }
        return d_occ.targetDoor;
    }

    /** Effective priority: the priority given by the last steer, else the occupant's own. */
    public double getPriority(KB kb) {
        return d_lastSteer != null ? d_lastSteer.priority : d_occ.priority;
    }

    public OccAgent getAvoidOcc() {
        OccAgent[] avoid = getAvoidOccs();
        return avoid.length > 0 ? avoid[0] : null;
    }

    /** The agents the last steer yielded to. */
    public OccAgent[] getAvoidOccs() {
        // An empty array when there is no steer or no list; null entries in the steer's list are
        // dropped.
        if (d_lastSteer == null || d_lastSteer.avoidOccs == null) return new OccAgent[0];
        List<OccAgent> avoid = new ArrayList<>();
        for (OccAgent a : d_lastSteer.avoidOccs) {
            if (a != null) avoid.add(a);
        }
        return avoid.toArray(new OccAgent[avoid.size()]);
    }

    public boolean isActive() {
        // False before a successful init and after the occupant is done.
        return d_initialized && !isDone();
    }

    @Override
    public boolean isDone() {
        return d_occ.isDone();
    }

    /** True when the occupant is held in a door queue or its goal is not a seek goal. */
    public boolean isWaiting(KB kb) {
        // Also true before init, while the AI core is still null.
        return d_occ.waiting || d_ai == null || !d_ai.isSeeking(kb, this);
    }

    public boolean isAwaitingAssistance() {
        return d_occ.requiresAssistance && !d_occ.canMove;
    }

    public boolean isSeverelyInjured() {
        return d_ai instanceof SevereInjuryAiCore;
    }

    public boolean isControlled() {
        // Looks at the goals of the occupant's current behavior only.
        for (IGoal goal : d_occ.behavior) {
            if (goal instanceof ControlledOccGoal) return true;
        }
        return false;
    }

    public boolean isSocialDistancingEnabled() {
        // A NaN or non-positive social distance turns the feature off.
        return !Float.isNaN(d_occ.socialDist) && d_occ.socialDist > 0;
    }

    public float getSocialDistance(OccAgent other) {
        if (!isSocialDistancingEnabled()) return 0;
        // Members of the same group keep no social distance from each other.
        if (d_occ.occupantGroup != null && d_occ.occupantGroup == other.getOcc().occupantGroup) return 0;
        return d_occ.socialDist;
    }

    public boolean isSlow(KB kb, double speed) {
        return isSlow(kb, speed, SLOW_FRACTION);
    }

    public boolean isSlow(KB kb, double speed, double fraction) {
        // Compared with the maximum speed at the current room density and terrain; with the
        // default fraction 0.25 and a maximum of 1.2 m/s, any speed below 0.3 m/s is slow.
        return speed < fraction * getMaxVel(kb, d_occ, null);
    }

    /** True when the occupant wants to move but has been slow for a while. */
    public boolean isStuck(KB kb) {
        // For example, with the last not-slow time at t = 10 s the agent counts as stuck from t =
        // 11 s on, provided it still seeks and is not in a door queue.
        return !d_occ.waiting && d_seeking && kb.getCurrentSimTime() - d_tLastNotSlow >= STUCK_TIME;
    }

    public boolean hasTightGeomRepresentation() {
        return d_occ.bodyShape instanceof PolygonShape;
    }

    public double getComfortDist(KB kb) {
        return d_occ.comfortDist;
    }

    public double getComfortDist(KB kb, double squeezeFactor) {
        return d_occ.comfortDist * squeezeFactor;
    }

    /** Shape used against other occupants, scaled by the squeeze factors. */
    public IAgentBodyShape getCollisionShape() {
        // The shape is adjusted at the current location, so the result reflects where the occupant
        // stands when it is called.
        return d_occ.bodyShape.adjust(d_occ.loc, d_occ.getCollisionFactor());
    }

    public IAgentBodyShape getCollisionShape(double factor) {
        return d_occ.bodyShape.adjust(d_occ.loc, factor);
    }

    public IAgentBodyShape getGeomCollisionShape(KB kb, boolean safe, boolean tight) {
        return getGeomCollisionShape(d_occ, kb, d_occ.loc, safe, tight);
    }

    /**
     * Shape used against the walls at the given location. A cylinder uses the geometry radius
     * (rounded up to the radius the mesh was trimmed for, unless tight); the safe shape keeps a
     * small clearance.
     */
    public static IAgentBodyShape getGeomCollisionShape(Occupant occ, KB kb, Point3d loc, boolean safe, boolean tight) {
        IAgentBodyShape shape = occ.bodyShape;
        if (shape instanceof CylinderShape) {
            // For a cylinder of geometry radius 0.25 m the tight safe shape has radius 0.26 m;
            // without tight the radius is first replaced by the mesh's cached radius.
            double r = shape.getGeomRadius();
            if (!tight && kb.getMesh() != null) r = kb.getMesh().getCachedRadius(r);
            if (safe) r += SAFE_DIST;
            return new CylinderShape(new Point3d(loc), r, r, shape.getHeight(), occ.orient, occ.id);
        }
        // Other shapes are moved to the location, and the safe variant is scaled by (r + 0.01) /
        // r; an enclosing radius of 0.5 m gives the factor 1.02 and an enclosing radius of 0.51 m.
        IAgentBodyShape moved = shape.moveTo(loc);
        if (safe) {
            double r = moved.getEnclosingRadius();
            moved = moved.adjust(loc, (r + SAFE_DIST) / r);
        }
        return moved;
    }

    public int getCorrespondingOccCount() {
        // Without a vehicle the agent stands for one occupant.
        return d_vehicle != null ? d_vehicle.getCorrespondingOccCount() : 1;
    }

    public int getFormationSize() {
        IFormationLeaderAgent leader = d_occ.formationLeader;
        return leader != null ? leader.getFormationSize() : 1;
    }

    public int getFormationCorrespondingOccCount() {
        IFormationLeaderAgent leader = d_occ.formationLeader;
        // An agent outside a formation reports its own count.
        return leader != null ? leader.getFormationCorrespondingOccCount() : getCorrespondingOccCount();
    }

    // RELATIONS

    public synchronized void addRelation(IRelation rel) { d_relations.add(rel); }
    public synchronized void removeRelation(IRelation rel) { d_relations.remove(rel); }
    public synchronized Collection<IRelation> getRelations() { return new ArrayList<>(d_relations); }

    /** Returns the first relation of the given type, or null. */
    public synchronized IRelation getRelation(Class<? extends IRelation> type) {
        // The set keeps insertion order, so the oldest matching relation is found first.
        for (IRelation rel : d_relations) {
            if (type.isInstance(rel)) return rel;
        }
        return null;
    }

    /** True when this agent helps the other one, through a relation or as an attached helper. */
    public boolean isAssisting(KB kb, OccAgent other) {
        // A new Assisting relation is built only to look up an equal one in the set, so this
        // depends on the relation's equality test.
        if (d_relations.contains(new IRelation.Assisting(other))) return true;
        return other.d_aeClient != null && other.d_aeClient.isAttached(this);
    }

    /** True when the other agent can be seen from this one through the walkable mesh. */
    public boolean isVisible(KB kb, OccAgent other) {
        TriPoint from = getLoc();
        // The line of sight may not cross any boundary edge; the other agent is visible as soon as
        // one of its visibility points lies on the mesh and can be reached unobstructed from this
        // agent's location.
        Predicate<WingedEdge> cross = EdgeFilters.rejectAllBoundaries();
        for (TriPoint tp : other.getOcc().bodyShape.getVisibilityPoints(kb, other)) {
            if (tp.tri != null && !kb.getMesh().isPathObstructed(from, tp, 0, cross)) return true;
        }
        return false;
    }

    /** Waiting agents close to this one (within its comfort distance of touching). */
    public List<OccAgent> getWaitingOccs(KB kb) {
        // The search radius is twice the enclosing radius plus the comfort distance, counted as at
        // least 0.5 m: an enclosing radius of 0.25 m and a comfort distance of 0.3 m give 0.5 +
        // 0.5 = 1.0 m.
        double r = d_occ.bodyShape.getEnclosingRadius() * 2 + Math.max(d_occ.comfortDist, 0.5);
        return kb.findOccs(OccLocator.testCyl(this, r), a -> a != this && a.isWaiting(kb), false);
    }

    // MODIFICATION TRACKING

    /** Time the agent last changed or moved: its path following refreshes the seek point from there. */
    public double dtModified() { return Math.max(d_tModified, d_tMoved); }

    /** Records that the agent changed (room, profile, vehicle) at time t, so cached seeks are refreshed. */
    public void markModified(double t) {
        d_tModified = t;
    }

    public boolean isModifiedSince(double t, boolean inclusive) {
        // With inclusive a change made at exactly t counts.
        return inclusive ? d_tModified >= t : d_tModified > t;
    }

    /** The time of the next steering evaluation after a reaction time. */
    public double calcNextUpdate(KB kb, double reacTime) {
        // For example, at t = 5 s with a reaction time of 0.5 s and a modifier of 2 the next
        // evaluation is at 6 s; a negative reaction time counts as 0.
        return kb.getCurrentSimTime() + Math.max(reacTime, 0) * d_realTimeModifier;
    }

    // SPEEDS AND KINEMATICS

    public double getMaxStartAccel(KB kb) {
        // Without inertia the acceleration is unlimited, so stop distances from calcStopDist
        // become 0.
        if (!kb.getParams().inertia) return Double.POSITIVE_INFINITY;
        return d_occ.maxVel * d_occ.accelFactor;
    }

    public double getMaxStopAccel(KB kb) {
        // The deceleration is the start acceleration times the occupant's deceleration factor; an
        // infinite start acceleration stays infinite.
        return getMaxStartAccel(kb) * d_occ.decelFactor;
    }

    /** Speed along the path averaged over the last {@code avgTime} seconds. */
    public double getAverageSpeedAlongPath(KB kb, double avgTime) {
        double t = kb.getCurrentSimTime();
        // Falls back to the current speed when there is no history yet, no averaging window, or
        // the occupant has not started moving.
        if (d_speedHistory.isEmpty() || avgTime <= 0 || t - d_occ.tStarted <= 0) return d_occ.vel.length();
        return d_speedHistory.getAverage(t, avgTime);
    }

    /** Maximum speed in the given direction at the density of the occupant's room (SFPE mode). */
    public static double getMaxVel(KB kb, Occupant occ, Vector3d dir) {
        Param p = kb.getParams();
        double density = 0;
        // Density counts only when speed follows density, reactive steering is off, and the room
        // has a positive area; otherwise speeds are taken at density 0.
        if (p.vel_from_density && !p.reactive_steering && occ.curNode != null && occ.curNode.getArea() > 0) {
            density = occ.curNode.getDensity();
        }
        return getMaxVel(kb, occ, density, dir);
    }

    /** Maximum speed in the given direction at the given density, for the occupant's terrain. */
    public static double getMaxVel(KB kb, Occupant occ, double density, Vector3d dir) {
        Tri tri = occ.tri;
        double v;
        // The terrain of the current triangle picks the speed model: the plain maximum when off
        // the mesh or without terrain, otherwise the stair, ramp or open-floor curve.
        if (tri == null || tri.terrain == null) {
            v = occ.maxVel;
        }
        else if (tri.terrain.isStair()) {
            v = occ.stairSpeed.getMaxSpeed(occ, density, dir);
        }
        else if (tri.terrain.isRamp()) {
            v = occ.rampSpeed.getMaxSpeed(occ, density, dir);
        }
        else {
            v = KnownFuncs.getOpenSpeed(occ.maxVel, !occ.movingTerrainPref.standing, occ.fundamental, tri, density);
        }
        // The smoke factor scales the terrain speed, and the result is clamped so it is never
        // negative.
        return Math.max(0, v * getEnvSpeedFactor(kb, occ));
    }

    /** Largest speed the occupant can reach in any direction on its current terrain. */
    public static double getTotalMaxVel(KB kb, Occupant occ) {
        Tri tri = occ.tri;
        double v;
        if (tri == null || tri.terrain == null) {
            v = occ.maxVel;
        }
        else if (tri.terrain.isStair()) {
            // Taken at density 0, giving the highest speed the terrain allows.
            v = occ.stairSpeed.getAbsoluteMaxSpeed(occ, 0);
        }
        else if (tri.terrain.isRamp()) {
            v = occ.rampSpeed.getAbsoluteMaxSpeed(occ, 0);
        }
        else {
            v = KnownFuncs.getOpenSpeed(occ.maxVel, !occ.movingTerrainPref.standing, occ.fundamental, tri, 0);
        }
        return Math.max(0, v * getEnvSpeedFactor(kb, occ));
    }

    /** Smoke slows occupants when the FDS coupling asks for it. */
    private static double getEnvSpeedFactor(KB kb, Occupant occ) {
        // Without the option or a reduction curve the factor is 1; otherwise the first entry for
        // soot visibility with a number picks the factor from the occupant's curve, in the map's
        // iteration order.
        if (!kb.getParams().smvSmokeSlowEnable || occ.visReduction == null) return 1;
        Map<OccEnvData.QInfo, Double> values = kb.getOccEnvData().getValues(occ);
        if (values == null) return 1;
        for (Map.Entry<OccEnvData.QInfo, Double> e : values.entrySet()) {
            if (OccEnvData.FDS_SOOT_VIS.equals(e.getKey().fdsName) && e.getValue() != null && !e.getValue().isNaN()) {
                return occ.visReduction.get(e.getValue());
            }
        }
        return 1;
    }

    /** Distance needed to stop from speed {@code v} at deceleration {@code a}. */
    public static double calcStopDist(double v, double a) {
        // From v² = 2·a·d: 1.2 m/s at 0.6 m/s² needs 1.2 m, and an infinite deceleration gives 0.
        return v * v / (2 * a);
    }

    public static double calcStopTime(double v, double a) {
        return v / a;
    }

    /** Time to speed up from v0 to v1 at acceleration a; 0 when no speed-up is needed. */
    public static double calcSpeedupTime(double v0, double v1, double a) {
        // From 0.5 to 1.2 m/s at 0.35 m/s² takes 2 s; a v1 below v0 gives 0.
        return Math.max(0, v1 - v0) / a;
    }

    /** Highest speed from which a stop within {@code dist} is possible. */
    public static double calcMaxVelToStop(double v, double a, double dist) {
        // From v² = 2·a·dist: with a = 1 and dist = 0.5 the result is 1; a negative distance
        // counts as 0.
        return Math.sqrt(2 * a * Math.max(dist, 0));
    }

    /**
     * Peak speed reachable over {@code dist} when starting at vc with acceleration a1 and
     * ending at vf with deceleration a2.
     */
    public static double calcMaxVel(double vc, double vf, double a1, double a2, double dist) {
        // Speeding up from vc to v covers (v² − vc²)/(2·a1) and slowing from v to vf covers (v² −
        // vf²)/(2·a2); setting their sum to dist and solving gives this. With vc = vf = 0, a1 = a2
        // = 1 and dist = 1: num = 1, den = 1, and the peak is 1, reached after 0.5 m.
        double num = dist + vc * vc / (2 * a1) + vf * vf / (2 * a2);
        double den = 1 / (2 * a1) + 1 / (2 * a2);
        return Math.sqrt(Math.max(num, 0) / den);
    }

    /** Distance travelled in time t, speeding up from v0 towards vmax at acceleration a. */
    public static double calcTravelDist(double v0, double vmax, double a, double t) {
        // At or above vmax the speed is taken as vmax for the whole time. With v0 = 0, vmax = 1, a
        // = 1 and t = 2: tAcc = 1, giving 0.5 m while speeding up plus 1 m at vmax, 1.5 m in all.
        if (v0 >= vmax) return vmax * t;
        double tAcc = Math.min(t, (vmax - v0) / a);
        return v0 * tAcc + 0.5 * a * tAcc * tAcc + vmax * (t - tAcc);
    }

    /** Time to travel dist, speeding up from v0 towards vmax at acceleration a. */
    public static double calcTravelTime(double v0, double vmax, double a, double dist) {
        // A speed that can never be positive means the distance is never covered.
        if (vmax <= 0) return Double.POSITIVE_INFINITY;
        if (v0 >= vmax) return dist / vmax;
        double tAcc = (vmax - v0) / a;
        double dAcc = v0 * tAcc + 0.5 * a * tAcc * tAcc;
        // With v0 = 0, vmax = 1 and a = 1 the speed-up takes 1 s over 0.5 m, so 1.5 m takes 1 + 1
        // = 2 s, while 0.125 m falls in the quadratic case below and takes 0.5 s.
        if (dist >= dAcc) return tAcc + (dist - dAcc) / vmax;
        // Reaches dist while still speeding up: solve 0.5*a*t^2 + v0*t - dist = 0.
        return (-v0 + Math.sqrt(v0 * v0 + 2 * a * dist)) / a;
    }

    // RADII AND SPEEDS EVER USED (for trimming the mesh)

    /** Every radius the occupant may have, now or after a profile change of its behaviors. */
    public void getAllPossibleRadii(boolean geom, DoubleConsumer result) {
        // The current radius is reported first, then half of every width the future profile shapes
        // may have; the same value can be reported more than once, and the identity set is passed
        // on to mark behaviors already visited.
        result.accept(geom ? getGeometryRadius() : getOccupantRadius());
        Set<BehaviorSim> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        d_occ.behavior.getFutureProfileValues(visited, OccProfileSim.PROP_SHAPE,
                shapeGen -> shapeGen.getAllWidths(geom, w -> result.accept(w / 2)));
    }

    public double[] getRadiusRangeEver(boolean geom) {
        // The range starts inverted so the first radius sets both ends; the current radius is
        // always reported, so the range returned is never left inverted.
        double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE};
        getAllPossibleRadii(geom, r -> {
            range[0] = Math.min(range[0], r);
            range[1] = Math.max(range[1], r);
        });
        return range;
    }

    public double[] getMaxVelRangeEver() {
        // Starts from the current maximum speed and widens it with each future speed curve's
        // minimum and maximum, in speed units.
        double[] range = {d_occ.maxVel, d_occ.maxVel};
        Set<BehaviorSim> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        d_occ.behavior.getFutureProfileValues(visited, OccProfileSim.PROP_MAXVEL, curve -> {
            range[0] = Math.min(range[0], curve.getMin().get(OccProfileSim.SPEED_UNIT));
            range[1] = Math.max(range[1], curve.getMax().get(OccProfileSim.SPEED_UNIT));
        });
        return range;
    }

    // PATHS

    /**
     * The filter of mesh changes the occupant may make: the given triangle and edge filters,
     * the occupant's door restrictions, permanently closed doors and, when it obeys them,
     * one-way doors. The move of a time step also stops at closed doors, and may step back into
     * the occupant's room.
     */
    public Predicate<PathChange> generatePathFilter(KB kb, Predicate<Tri> triFilter, Predicate<WingedEdge> edgeFilter, PathFilterType type) {
        // The caller's edge filter is combined with the occupant's door restrictions and with the
        // rejection of permanently closed doors.
        Predicate<WingedEdge> edges = Predicates.and(edgeFilter, Predicates.and(d_occ.getRestrictedDoorsFilter(), EdgeFilters.rejectPermanentlyClosedDoors()));
        // Only the transient filter lets the triangle filter accept steps back into the occupant's
        // own room.
        Predicate<PathChange> filter = Filters.and(PathFilters.filterTriangles(type == PathFilterType.TRANSIENT, triFilter), PathFilters.filterEdges(edges));
        if (d_occ.obeyOnewayDoors) {
            filter = Filters.and(filter, PathFilters.rejectInvalidOnewayCrossings());
        }
        if (type == PathFilterType.TRANSIENT) {
            // A step never goes through a closed door, but it may step back into the agent's room.
            filter = Filters.and(filter, PathFilters.filterEdges(EdgeFilters.rejectAllClosedDoors()));
            // OR-ed last, so corrections back into the current room pass even when the other
            // filters reject them.
            if (d_occ.curNode != null) filter = Filters.or(filter, PathFilters.acceptNodeCorrections(d_occ.curNode));
        }
        return filter;
    }

    public Mesh.EdgeCrossing getCrossedEdges(Mesh mesh, TriPoint loc, Vector3d dir, Predicate<PathChange> pathFilter, double maxDist)
            throws Mesh.CrossedEdgesException {
        // Only unpacks the triangle and point; the search itself is the mesh's.
        return mesh.getCrossedEdges(loc.tri, loc.p, dir, pathFilter, maxDist);
    }

    /**
     * First collision of this agent with one of the candidates within {@code maxT}, the agent
     * moving from {@code pos} at {@code vel} and then along the given edge crossings (each
     * starting a straight piece of the path at its entry point and velocity).
     * @param shapeAt the agent's shape at a position
     * @param otherMoving whether the candidates move at their own velocity, else they stand
     * @param onlyIfVisible whether only candidates passing {@code isVisible} can be hit
     * @return the agent hit (null when none) and the time of the hit ({@code maxT} when none)
     */
    public Pair<OccAgent, Double> getOccCollision(KB kb, double maxT,
            Function<OccAgent, IAgentBodyShape> getShape, Function<OccAgent, Vector3d> getVel,
            ToDoubleFunction<OccAgent> getSpeed, Function<Point3d, IAgentBodyShape> shapeAt,
            Vector3d vel, Point3d pos, List<Mesh.EdgeCrossing> crossings, Collection<OccAgent> candidates,
            Predicate<OccAgent> isVisible, boolean otherMoving, boolean onlyIfVisible) {
        // straight pieces of the path: start time, start point, velocity
        List<Double> starts = new ArrayList<>();
        // Each crossing starts a new straight piece; the list stops at the first crossing at or
        // after maxT, or one missing an entry point or velocity, so crossings are expected in time
        // order.
        List<Point3d> points = new ArrayList<>();
        List<Vector3d> vels = new ArrayList<>();
        starts.add(0.0);
        points.add(pos);
        vels.add(vel);
        for (Mesh.EdgeCrossing c : crossings) {
            if (c.t >= maxT || c.enterLoc == null || c.tangentVel == null) break;
            starts.add(c.t);
            points.add(c.enterLoc.p);
            vels.add(c.tangentVel);
        }
        OccAgent hit = null;
        double tHit = maxT;
        Vector3d zero = new Vector3d();
        for (OccAgent other : candidates) {
            if (other == this || (onlyIfVisible && !isVisible.test(other))) continue;
            // A candidate that is not moving, or when others are treated as standing, keeps its
            // current position for the whole interval.
            Vector3d v2 = otherMoving && getSpeed.applyAsDouble(other) > 0 ? getVel.apply(other) : zero;
            IAgentBodyShape otherShape = getShape.apply(other);
            for (int k = 0; k < starts.size(); k++) {
                double t0 = starts.get(k);
                // The last piece runs to maxT; pieces that start after the earliest hit found so
                // far cannot give an earlier one.
                double t1 = k + 1 < starts.size() ? starts.get(k + 1) : maxT;
                if (t0 >= tHit) break;
                // The candidate is assumed to keep a constant velocity from time 0, so its shape
                // is moved to where it is when the piece starts.
                Vector3d offset = new Vector3d(v2);
                offset.scale(t0);
                double t = Inter.getOccCollision(shapeAt.apply(points.get(k)), vels.get(k), otherShape.move(offset), v2, 1e-6);
                // A collision time is relative to the start of the piece; a negative value means
                // no hit. A hit counts only before the piece ends: for a piece from 0 to 0.4 s, a
                // hit after 0.5 s of that piece is ignored and the next piece is tested.
                if (t >= 0 && t0 + t <= Math.min(t1, tHit)) {
                    tHit = t0 + t;
                    hit = other;
                    // Pieces are tested in time order, so the first hit on a piece is this
                    // candidate's earliest one.
                    break;
                }
            }
        }
        return new Pair<>(hit, tHit);
    }

    // VEHICLES AND ASSISTED EVACUATION

    /** (Re)creates the vehicle when the occupant's shape is a vehicle body. */
    public void initVehicle(KB kb) {
        // A valid vehicle is kept; an invalid one is abandoned before a new one is built, and the
        // agent is marked modified in both of those cases.
        if (d_vehicle != null && d_vehicle.isValid()) return;
        if (d_vehicle != null) {
            d_vehicle.abandon(kb, this);
            d_vehicle = null;
        }
        // A vehicle is built only for a polygon body with a vehicle body when the occupant already
        // lies on a triangle.
        if (d_occ.bodyShape instanceof PolygonShape && ((PolygonShape) d_occ.bodyShape).vehicleBody != null && d_occ.tri != null) {
            d_vehicle = new AgentVehicle(kb, this);
        }
        markModified(kb.getCurrentSimTime());
    }

    /** Makes this agent a client of assisted evacuation, with the helper places of its vehicle. */
    public void initAssistedEvacClientModule(KB kb) {
        if (d_aeClient != null) return;
        // The helper places come from the vehicle; without one the client gets none.
        List<Point3d> spots = d_vehicle != null ? d_vehicle.getStaticAttachedAgentsPositions() : Collections.<Point3d>emptyList();
        d_aeClient = new AssistedEvacClientAgent(d_occ, this, spots, kb);
    }

    /** Sets the velocity of an agent steered from outside (the real-time server). */
    public void impell(Vector3d vel, double turnVel) {
        // Ignored unless the current steering is the external controls.
        if (d_steering instanceof ControlledOccGoal.Controls) {
            ((ControlledOccGoal.Controls) d_steering).set(vel, turnVel);
        }
    }

    // LIFE CYCLE

    @Override
    public synchronized boolean init(KB kb, Param p) {
        // Calling this again after success does nothing.
        if (d_initialized) return true;
        double t = kb.getCurrentSimTime();
        if (d_occ.tri == null) {
            // An occupant whose point is not on the mesh makes this return false without being
            // initialised, and a later call repeats the lookup.
            d_occ.tri = kb.getMesh().getTri(d_occ.loc);
            if (d_occ.tri == null) return false;
        }
        if (d_occ.curNode == null) {
            d_occ.curNode = d_occ.tri.node;
            // The first room is entered without a door.
            d_occ.curNode.enter(kb, this, null, t);
        }
        d_tLastNotSlow = t;
        initVehicle(kb);
        if (d_ai == null) d_ai = AiUtil.newCore(this);
        // The flag is set before the core's init runs, so isActive already returns true during it,
        // unless the occupant is done.
        d_initialized = true;
        d_ai.init(kb, this);
        d_steering = d_ai.getSteering(this);
        d_seeking = d_ai.isSeeking(kb, this);
        if (d_vehicle != null) d_vehicle.init(kb, p);
        return true;
    }

    @Override
    public void preMove(KB kb, Param p, double dt) {
        // An agent that left through an exit but whose behavior did not finish it ends here.
        if (d_occ.curNode == null) {
            finish(kb);
            return;
        }
        // The core's pre-move runs first, so the steering and the seeking flag taken next reflect
        // any goal change it makes.
        d_ai.preMove(kb, this, dt);
        d_steering = d_ai.getSteering(this);
        boolean seeking = d_ai.isSeeking(kb, this);

        // Held in a door queue: stand at the door until the queue releases the agent.
        if (d_occ.doorQueue != null) {
            // The packet keeps last step's seek, target door, path status and lost flag, and it
            // has no steer, so update keeps the previous steer.
            UpdatePacket packet = new UpdatePacket(d_occ);
            packet.anim = idleAnim();
            packet.seek = d_seekCurve;
            packet.targetDoor = d_occ.targetDoor;
            packet.pathStatus = d_pathStatus;
            packet.lost = d_lost;
            packet.seeking = seeking;
            d_update = packet;
            return;
        }

        SeekCurve seek;
        boolean lost = false;
        try {
            seek = d_steering.generateSeekCurve(kb, this);
        }
        catch (LostException e) {
            // No route for now (the doors into a full room let no one in): the goal lets go of
            // what it holds and the agent waits where it is, its steering trying again next step.
            if (!d_lost) {
                // Logged and passed to the core only on the first lost step, since d_lost still
                // holds the previous step's value here.
                LOGGER.log(Level.WARNING, String.format("%s is lost at t=%.2f", d_occ.name, kb.getCurrentSimTime()));
                d_ai.processLost(this);
            }
            lost = true;
            seeking = false;
            seek = null;
        }
        // The seek curve, steer, target door, path status and lost and seeking flags of this
        // step are shown to the other agents only in update: in this phase they read those of
        // the last step.
        PathFollow pf = getPathFollow();
        PathFollow.Status status = pf != null ? pf.getStatus(kb, this) : PathFollow.UNKNOWN_STATUS;
        Pair<WingedEdge, DoorDir> target = getTargetDoor(true);
        // The elevator is called from the live target door, before the step moves the agent.
        callElevator(kb, target);

        Steer steer = null;
        if (seek != null) {
            // The filter keeps the agent from steering around itself.
            steer = d_steering.steer(kb, this, seek, a -> a != this);
        }

        IUpdator updator = d_updator;
        // The fields set below are always those computed here, whichever computed the packet.
        UpdatePacket packet = updator != null
                ? updator.calcUpdate(kb, p, dt, this, steer, seek)
                : calcUpdate(kb, p, dt, steer, seek, target);
        packet.targetDoor = target;
        packet.pathStatus = status;
        packet.lost = lost;
        packet.seeking = seeking;
        d_update = packet;
    }

    /**
     * Presses the hall call of the elevator whose door the agent heads for, once it is within the
     * elevator's call distance of that door (the calls are cleared after each scheduling step).
     */
    private void callElevator(KB kb, Pair<WingedEdge, DoorDir> target) {
        // Only for an elevator door that leads into the pickup room of its level, and only when
        // the elevator model knows an elevator for that level.
        if (target == null || !target.v1.isElevatorDoor()) return;
        Optional<ElevatorLevel> level = target.v1.getElevatorLevel();
        if (!level.isPresent() || target.v1.getDestNode(target.v2) != level.get().pickupNode) return;
        IElevator elevator = kb.getElevatorModel().findElevator(level.get());
        if (elevator == null) return;
        Point3d onDoor = Inter.nearPointOnLineSeg(d_occ.loc, target.v1.p1(), target.v1.p2());
        // The distance is measured in 2D from the nearest point on the door segment; with a call
        // distance of 2 m and an occupant radius of 0.25 m the call is made within 2.25 m.
        if (Util.dist2d(onDoor, d_occ.loc) <= elevator.getCallDistance() + getOccupantRadius()) {
            level.get().call();
        }
    }

    private OccAnim idleAnim() {
        // A vehicle can replace the standing animation with its own.
        return d_vehicle != null ? d_vehicle.calcOccAnim(getLoc(), new Vector3d(), () -> OccAnim.STANDIDLE) : OccAnim.STANDIDLE;
    }

    /** The default move: speed up or slow down towards the steer's velocity, then trace the mesh. */
    private UpdatePacket calcUpdate(KB kb, Param p, double dt, Steer steer, SeekCurve seek, Pair<WingedEdge, DoorDir> target) {
        UpdatePacket packet = new UpdatePacket(d_occ);
        packet.steer = steer;
        packet.seek = seek;
        // No steer, an occupant that may not move, or a zero step leave the agent standing where
        // it is.
        if (steer == null || !d_occ.canMove || dt <= 0) {
            packet.anim = idleAnim();
            return packet;
        }

        // Velocity: the change is limited by the occupant's acceleration when inertia is on.
        Vector3d vel = new Vector3d(steer.vel);
        // Speeding up is limited by the start acceleration and slowing down by the stop
        // acceleration, and only the velocity change is clamped. From (1,0,0) towards (0,1,0) with
        // dt = 0.1 s and 1 m/s², the change (−1,1,0) is cut to length 0.1 and the new velocity is
        // about (0.929,0.071,0).
        if (p.inertia) {
            Vector3d dv = new Vector3d(vel);
            dv.sub(d_occ.vel);
            double accel = vel.lengthSquared() >= d_occ.vel.lengthSquared() ? getMaxStartAccel(kb) : getMaxStopAccel(kb);
            double maxDv = accel * dt;
            if (dv.length() > maxDv) {
                dv.scale(maxDv / dv.length());
                vel.set(d_occ.vel);
                vel.add(dv);
            }
        }
        // The velocity is projected onto the triangle's plane along z, so the occupant follows
        // stairs and ramps; an invalid result becomes zero.
        if (d_occ.tri != null) Util.projectAlongZEq(d_occ.tri.plane, vel);
        if (!Util.isValid(vel)) vel.set(0, 0, 0);

        // Orientation: turn to the goal orientation or at the given turn rate.
        if (steer.goalOrient != null) {
            // The goal orientation is flattened to the horizontal, and a vertical or zero one is
            // ignored.
            Vector3d o = new Vector3d(steer.goalOrient.x, steer.goalOrient.y, 0);
            if (Util.safeNormalize(o, 1e-9) > 0) packet.orient = o;
        }
        else if (!Double.isNaN(steer.turnVel) && steer.turnVel != 0) {
            // Rotates the facing about z by turnVel·dt: (1,0,0) turned at π/2 per second for 1 s
            // becomes (0,1,0).
            double a = steer.turnVel * dt;
            Vector3d o = packet.orient;
            packet.orient = new Vector3d(o.x * Math.cos(a) - o.y * Math.sin(a), o.x * Math.sin(a) + o.y * Math.cos(a), o.z);
        }

        if (vel.lengthSquared() > 0 && d_occ.tri != null) {
            // The seek curve's own transient filter takes precedence over the default one, which
            // accepts every triangle and edge.
            Predicate<PathChange> pathFilter = seek != null && seek.transientPathFilter != null ? seek.transientPathFilter
                    : generatePathFilter(kb, Filters.acceptAll(Tri.class), EdgeFilters.acceptAll(), PathFilterType.TRANSIENT);
            move(kb, packet, vel, dt, pathFilter, steer.tightGeometry, target);
        }

        // Final copies for the lambda; the vehicle may replace the base animation.
        final Vector3d fvel = packet.vel;
        final Tri ftri = packet.loc.tri;
        packet.anim = d_vehicle != null
                ? d_vehicle.calcOccAnim(packet.loc, fvel, () -> baseAnim(ftri, fvel))
                : baseAnim(ftri, fvel);
        return packet;
    }

    /** Walking (up or down on stairs) while moving, else standing. */
    private static OccAnim baseAnim(Tri tri, Vector3d vel) {
        // Speeds below about 1 mm/s (squared below 1e-6) count as standing.
        if (vel.lengthSquared() <= 1e-6) return OccAnim.STANDIDLE;
        if (tri != null && tri.terrain != null && tri.terrain.isStair()) {
            // On stairs the sign of the vertical velocity chooses up or down.
            return vel.z >= 0 ? OccAnim.WALKUPSTAIRS : OccAnim.WALKDOWNSTAIRS;
        }
        return OccAnim.MOVEFLAT;
    }

    /**
     * Traces the move over the mesh. Door crossings along the way are recorded; a door that
     * queues stops the move just before the door, where the agent joins the queue if it is the
     * {@code target} door of its path (or it has none).
     */
    private void move(KB kb, UpdatePacket packet, Vector3d vel, double dt, Predicate<PathChange> pathFilter, boolean tight,
            Pair<WingedEdge, DoorDir> target) {
        Mesh mesh = kb.getMesh();
        TriPoint start = getLoc();
        // The unsafe shape is traced, so the trace keeps no extra clearance.
        IAgentBodyShape shape = getGeomCollisionShape(kb, false, tight);
        Mesh.ShapeTrace trace = mesh.traceMovingShape(start, vel, pathFilter, dt, shape);
        if (trace == null) {
            // The walk failed from the stored triangle (the point lies on its edge, in the next
            // triangle): start again from the triangle the mesh finds at the point.
            Tri tri = mesh.getTri(start.p);
            if (tri != null && tri != start.tri) {
                start = new TriPoint(tri, start.p);
                trace = mesh.traceMovingShape(start, vel, pathFilter, dt, shape);
            }
        }
        // If the trace fails, the packet still holds the current location and zero velocity.
        if (trace == null || trace.loc == null || trace.loc.tri == null) return;
        double tEnd = trace.t;

        // Door crossings between the start and the end of the move.
        Mesh.EdgeCrossing last;
        try {
            // The crossings are found again along the same velocity and time, independent of the
            // trace; when that search fails, the move keeps its end point but records no doors.
            last = mesh.getCrossedEdges(start.tri, start.p, vel, pathFilter, dt);
        }
        catch (Mesh.CrossedEdgesException e) {
            last = null;
        }
        TriPoint end = trace.loc;
        if (last != null) {
            for (Mesh.EdgeCrossing c : last.flatten()) {
                // Crossings after the end of the trace were not reached, and edges that are not
                // doors are ignored.
                if (c.t > tEnd + 1e-9 || !c.edge.isDoor()) continue;
                ANode door = c.edge.data.node;
                // An exit uses the edge's exit direction; otherwise the direction follows the
                // triangle entered.
                DoorDir dir = c.type == Mesh.EdgeCrossing.Type.EXIT ? c.edge.getExitDir() : c.edge.getDir(c.enterLoc.tri);
                // A door without a queue is neither recorded nor stops the move, because update
                // reports crossings through the door's queue.
                if (door.doorQueue == null) continue;
                if (kb.isQueueingDoor(door) && !door.isInternalDoor()) {
                    // Stop just before the door and queue there; another queueing door than the
                    // one the path heads for stops the agent as a wall does.
                    Tri srcTri = c.type == Mesh.EdgeCrossing.Type.EXIT ? c.enterLoc.tri : c.edge.getAdjTri(c.enterLoc.tri);
                    Point3d onEdge = c.enterLoc.p;
                    Point3d p = nudge(onEdge, srcTri != null ? srcTri : start.tri);
                    end = new TriPoint(srcTri != null ? srcTri : start.tri, p);
                    // The queue fields are set only for the door the path heads for, or when there
                    // is no target; another queueing door just stops the agent.
                    if (target == null || target.v1.data.node == door) {
                        packet.queueEdge = c.edge;
                        packet.queueDir = dir;
                        packet.queueDestTri = c.type == Mesh.EdgeCrossing.Type.EXIT ? null : c.enterLoc.tri;
                    }
                    break;
                }
                // A door passed freely is recorded in order for update; an exit ends the walk
                // because nothing lies beyond it.
                packet.crossedDoors.add(new Pair<>(door, dir));
                if (c.type == Mesh.EdgeCrossing.Type.EXIT) break;
            }
        }
        packet.loc = end;
        // The velocity is the displacement over the step: a stop 0.3 m from the start with dt =
        // 0.5 s gives 0.6 m/s, even if the steer asked for more.
        Vector3d moved = new Vector3d(end.p);
        moved.sub(d_occ.loc);
        moved.scale(1.0 / dt);
        packet.vel = moved;
    }

    /** A point moved from {@code p} a little towards the centre of {@code tri}. */
    private static Point3d nudge(Point3d p, Tri tri) {
        // The point moves towards the triangle's centre by 1 mm, or by half the distance when the
        // centre is closer: a centre 0.4 mm away gives a move of 0.2 mm.
        Vector3d in = new Vector3d(tri.center);
        in.sub(p);
        double len = in.length();
        Point3d result = new Point3d(p);
        if (len > 0) {
            in.scale(Math.min(DOOR_NUDGE, len * 0.5) / len);
            result.add(in);
        }
        return result;
    }

    @Override
    public void update(KB kb, Param p, double dt) {
        UpdatePacket packet = d_update;
        if (packet == null) return;
        // t is the end of the step, the time used for door, room and movement events.
        double t = kb.getCurrentSimTime() + dt;
        // The vehicle is prepared before the occupant moves and finished after all room and door
        // changes.
        if (d_vehicle != null) d_vehicle.preUpdate(kb, p, dt);
        // The packet is used once.
        d_update = null;
        d_seekCurve = packet.seek;
        if (packet.steer != null) d_lastSteer = packet.steer;
        d_occ.targetDoor = packet.targetDoor;
        d_pathStatus = packet.pathStatus;
        d_lost = packet.lost;
        d_seeking = packet.seeking;

        Point3d prev = new Point3d(d_occ.loc);
        // The position, display and orientation fields are written together under the occupant's
        // lock.
        synchronized (d_occ) {
            d_occ.tri = packet.loc.tri;
            d_occ.loc = new Point3d(packet.loc.p);
            d_occ.displayLoc = new TriPoint(packet.loc.tri, new Point3d(packet.loc.p));
            d_occ.vel = packet.vel;
            d_occ.orient = packet.orient;
            d_occ.displayOrient = packet.orient;
            d_occ.anim = packet.anim;
            // Records the speed modifier of the triangle now stood on.
            if (d_occ.tri != null) d_occ.terrainSpeed = (float) d_occ.tri.getSpeedModifier().getTerrainSpeed();
            // The body shape follows the occupant (a vehicle's polygon is moved by the vehicle).
            if (d_occ.bodyShape instanceof CylinderShape) ((CylinderShape) d_occ.bodyShape).update(d_occ.loc, d_occ.orient);
        }
        d_occ.totalDistanceMeters += prev.distance(d_occ.loc);
        // Only a real change of position moves the time used by dtModified.
        if (!prev.equals(d_occ.loc)) d_tMoved = t;
        // The speed holds from the start of the step, the time the path estimates read it at.
        d_speedHistory.record(kb.getCurrentSimTime(), this, packet.vel);

        // Doors passed freely this step, in order.
        for (Pair<ANode, DoorDir> crossing : packet.crossedDoors) {
            // Each door's queue handles the crossing; a crossing that takes the agent out of the
            // model ends the loop.
            DoorQueue queue = crossing.v1.doorQueue;
            queue.passThrough(kb, t, this, crossing.v2, true);
            if (d_occ.curNode == null) break;
        }

        // A room changed without a door (open edges between rooms).
        if (d_occ.curNode != null && d_occ.tri != null && d_occ.tri.node != d_occ.curNode && packet.queueEdge == null) {
            moveToNode(kb, null, d_occ.tri.node, t);
        }

        // Joining a door queue.
        if (packet.queueEdge != null && d_occ.curNode != null) {
            // The door node is entered before its queue, and the edge and destination triangle are
            // kept for exitQueue.
            ANode door = packet.queueEdge.data.node;
            d_queueEdge = packet.queueEdge;
            d_queueDestTri = packet.queueDestTri;
            door.enter(kb, this, door.doorQueue, t);
            door.doorQueue.enter(kb, this, t, packet.queueDir);
        }

        if (d_vehicle != null) d_vehicle.postUpdate(kb, p, dt);
        if (d_aeClient != null) d_aeClient.update(kb, p, dt);
        // The steer's post-operation runs last, after the vehicle and the assisted-evacuation
        // client have been updated.
        if (packet.steer != null && packet.steer.postOp != null) packet.steer.postOp.accept(kb, this);

        // The stuck clock runs only while the agent is slow outside a door queue.
        if (d_occ.waiting || !isSlow(kb, d_occ.vel.length())) {
            d_tLastNotSlow = t;
        }
    }

    // DOORS AND ROOMS

    /** Called by a door queue when the agent joins it. */
    public void enterQueue(DoorQueue queue, DoorDir dir, double t) {
        // The occupant stops at once and is held until exitQueue clears these fields.
        d_occ.doorQueue = new Pair<>(queue, dir);
        d_occ.waiting = true;
        d_occ.vel = new Vector3d();
    }

    /**
     * Called by a door queue when it lets the agent go: through the door into {@code destRoom},
     * or back into the room it came from.
     */
    public void exitQueue(KB kb, DoorQueue queue, ANode destRoom, double t) {
        // The queue state is cleared before anything else, so a release back into the current room
        // only leaves the door.
        d_occ.doorQueue = null;
        d_occ.waiting = false;
        ANode door = queue.getNode();
        door.exit(kb, this, queue, t);
        WingedEdge edge = d_queueEdge;
        Tri destTri = d_queueDestTri;
        d_queueEdge = null;
        d_queueDestTri = null;
        if (destRoom == d_occ.curNode) return;
        // Step over the door into the next room.
        if (destRoom != null && edge != null && destTri != null) {
            synchronized (d_occ) {
                Point3d onEdge = Inter.nearPointOnLineSeg(d_occ.loc, edge.p1(), edge.p2());
                d_occ.tri = destTri;
                d_occ.loc = nudge(onEdge, destTri);
                d_occ.displayLoc = new TriPoint(destTri, new Point3d(d_occ.loc));
                if (d_occ.bodyShape instanceof CylinderShape) ((CylinderShape) d_occ.bodyShape).update(d_occ.loc, d_occ.orient);
            }
        }
        // A null destRoom makes the agent leave the model.
        moveToNode(kb, queue, destRoom, t);
    }

    /**
     * Moves the agent from its room to another one, through the given door (null for an open
     * edge or a transport). A null destination means the agent left the model.
     */
    public void moveToNode(KB kb, DoorQueue door, ANode destNode, double t) {
        ANode prev = d_occ.curNode;
        // Room bookkeeping happens only when the room actually changes; a door inside the same
        // room is still reported below.
        if (prev != destNode) {
            if (prev != null) prev.exit(kb, this, door, t);
            // Leaving the model through an exit door counts for the room left (the door counts its own).
            if (prev != null && destNode == null && door != null && door.isExitDoor()) prev.incrementExitCount();
            d_occ.prevNode = prev;
            d_occ.curNode = destNode;
            if (destNode != null) destNode.enter(kb, this, door, t);
            markModified(t);
        }
        // A door crossed (also one inside a room) is reported to the AI and the formation.
        if (door != null && d_ai != null) {
            d_ai.doorCrossed(t, this, door);
        }
        if (door != null && d_occ.formationLeader != null) {
            // The direction is the one that leads into the destination room.
            d_occ.formationLeader.formationCrossingDoor(door, this, door.getDir(destNode));
        }
    }

    /** Ends the agent: it leaves its room (and any door queue) and is marked finished. */
    public void finish(KB kb) {
        double t = kb.getCurrentSimTime();
        // The occupant is first taken out of any door queue, then out of its room; the vehicle is
        // abandoned last.
        if (d_occ.doorQueue != null) {
            d_occ.doorQueue.v1.removeFromQueue(this);
        }
        if (d_occ.curNode != null) {
            d_occ.curNode.exit(kb, this, null, t);
            d_occ.prevNode = d_occ.curNode;
            d_occ.curNode = null;
        }
        if (d_vehicle != null) {
            d_vehicle.abandon(kb, this);
        }
        d_occ.vel = new Vector3d();
        // The occupant is marked finished at the current time with zero velocity.
        d_occ.finish(t);
    }

    /** Ends the agent without counting it as having exited. */
    public void finishNoExit(KB kb) {
        double t = kb.getCurrentSimTime();
        // Leaves the room like finish and records it as the previous room.
        if (d_occ.curNode != null) {
            d_occ.curNode.exit(kb, this, null, t);
            d_occ.prevNode = d_occ.curNode;
            d_occ.curNode = null;
        }
        d_occ.vel = new Vector3d();
        d_occ.finishNoExit();
    }

    /** Accumulates the time statistics after the AI update of a step. */
    public void updateStats(KB kb, double dt) {
        // Done agents and empty steps add nothing.
        if (isDone() || dt <= 0) return;
        Stats s = d_stats;
        s.tActive += dt;
        double speed = d_occ.vel.length();
        // With a threshold of 0.1 m/s and dt = 0.5 s, three slow steps make the current spell and
        // the maximum 1.5 s; the next fast step resets only the current spell.
        if (speed < kb.getParams().low_speed_threshold) {
            s.tSlowTotal += dt;
            Tri tri = d_occ.tri;
            if (tri != null && tri.terrain != null && tri.terrain.isStair()) s.tStairsSlowTotal += dt;
            else if (tri != null && tri.terrain != null && tri.terrain.isRamp()) s.tRampsSlowTotal += dt;
            else s.tOpenSlowTotal += dt;
            s.tSlowContinuous += dt;
            s.tSlowMaxContinuous = Math.max(s.tSlowMaxContinuous, s.tSlowContinuous);
        }
        else {
            s.tSlowContinuous = 0;
        }
    }

    // SERIALIZATION OF REFERENCES BETWEEN AGENTS

    /**
     * Writes the assisted-evacuation client's references to other agents; read back by
     * readSelfRefData in the same order, after all agents themselves were read.
     */
    public void writeSelfRefData(ObjectOutputStream oos) throws IOException {
        // Only the client's references are written, and only when the agent has a client.
        if (d_aeClient != null) d_aeClient.writeSelfRefData(oos);
    }

    public void readSelfRefData(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // The same client must exist on reading as on writing, or the stream reads out of order.
        if (d_aeClient != null) d_aeClient.readSelfRefData(ois);
        // the vehicle's agent is not written with it: it is this agent
        if (d_vehicle != null) d_vehicle.setAgent(this);
    }

    @Override
    public String toString() {
        return "[OccAgent] " + d_occ.name;
    }
}
