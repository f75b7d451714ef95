/*
 * Holds the whole per-occupant state of the simulation: identity and random seeds, position on a
 * triangle, movement and steering parameters, behaviour stack, door routing, and timing results.
 * The constructor gives most parameters fixed defaults (for example a mass of 67.5, a maximum
 * velocity of 1.24 and a cylinder body), which callers may overwrite afterwards. Bounding boxes
 * come from bodyShape moved to a location, either unchanged or adjusted by the collision factor.
 * finish or finishNoExit sets the done flag read by isDone.
 */
package inferno.data2;

import common.data.EscalatorPreference;

import inferno.data2.value.IFunction1d;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KnownFuncs;
import inferno.sim.OccGroup;
import inferno.sim.OccProfileSim;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Color3b;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.util.Filters;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.Predicates;

/**
 * Represents an occupant in the simulation.
 */
@SuppressWarnings("WeakerAccess")
public class Occupant implements Serializable, IIdentifiable {
  static final long serialVersionUID = 1L;

  public static final Color3b DEF_COLOR = new Color3b((byte) 204, (byte) 204, (byte) 255);
  /**
   * Declared transient, so debug properties are not serialized; the field starts as null.
   */
  public transient Map<String, Serializable> dbgProps = null;
  public int id;
  public long rseed;
  /**
   * getSeed returns this seed only for the initial-orientation property and returns rseed for
   * every other property.
   */
  public long orientSeed;
  public String name;
  public String avatar;
  public float boundaryLayer;
  @Steering public float mass;
  public float accelFactor;
  public float decelFactor;
  public float radialAccelFactor;
  public Color3b visColor;
  public final TriPoint initLoc;
  public Tri tri;
  public Point3d loc;
  public TriPoint displayLoc;
  /**
   * When this is null, getDisplayLoc returns the raw display point; when it is set, the point is
   * transformed first.
   */
  public Matrix4d xform;
  public OccAnim anim;
  public float terrainSpeed;
  public BehaviorSim behavior;
  /**
   * The constructor pushes the initial goal, so the stack is never empty right after construction.
   */
  public Deque<BehaviorSim.BehaviorInProgress> behaviorStack;
  public Vector3d vel;
  public Vector3d orient;
  public Vector3d displayOrient;
  public ANode curNode;
  public Pair<DoorQueue, DoorDir> doorQueue;
  public ANode prevNode;
  public boolean waiting;
  /**
   * Private, and set true only by finish or finishNoExit; read it through isDone.
   */
  private boolean d_finished;
  public boolean removeWhenFinished;
  @Steering public float squeezeFactor;
  @Steering public float minSqueezeFactor;
  public float nodeSqueezeFactor;
  @Steering public float reacTime;
  @Steering public float collisionResponseTime;
  @Steering public float comfortDist;
  @Steering public float socialDist;
  /**
   * Encoded by OccPriority. The default init(0, 0) yields 0.0, which is level 0 with no sublevel.
   */
  public double priority;
  @Steering public float persistTime;
  @Steering public float slowFactor;
  public boolean reqAssistedBy;
  public boolean obeyOnewayDoors;
  public EscalatorPreference movingTerrainPref;
  public double localQueueTimeFactor;
  public double localTravelTimeFactor;
  public double tailTimeFactor;
  public double currDoorFactor;
  public double distTravelledFactor;
  public int outputTimeHistory;
  public double tFinished;
  public double tStarted;
  public double totalDistanceMeters;
  public Pair<WingedEdge, DoorDir> targetDoor;
  public IAgentBodyShape bodyShape;
  public float maxVel;
  public IFunction1d fundamental;
  public SlopeSpeed stairSpeed;
  public SlopeSpeed rampSpeed;
  public IFunction1d visReduction;
  public boolean isPassive = false;

  public IFormationLeaderAgent formationLeader = null;
  public OccProfileSim parentProfile;

  public boolean canMove = true;
  public boolean requiresAssistance = false;
  public boolean isGroupLeader = false;

  public OccGroup occupantGroup;
  public OccProfileSim.CompRestrictions compRestrictions;
  public OccProfileSim.DynamicCompRestrictions dynamicCompRestrictions;
  public OccProfileSim.ElevatorWaitTime elevatorWaitTime;
  public Occupant(int id, String name, long seed, long orientSeed, OccProfileSim profile,
      BehaviorSim goal, Tri initTri, Point3d loc, double currTime) {
    this.id = id;
    this.name = name;
    avatar = "";
    curNode = null;
    prevNode = null;
    this.behavior = goal;
    behaviorStack = new ArrayDeque<>();
    behaviorStack.push(new BehaviorSim.BehaviorInProgress(goal));
    parentProfile = profile;

    this.tri = initTri;
    this.loc = new Point3d(loc);
    this.displayLoc = new TriPoint(initTri, new Point3d(loc));
    anim = OccAnim.STANDIDLE;
    terrainSpeed = 0.f;
    xform = null;
    initLoc = new TriPoint(initTri, this.loc);

    // Body shape
    minSqueezeFactor = 0.60f;
    squeezeFactor = 1.f;
    nodeSqueezeFactor = 1.f;

    mass = 67.5f;

    maxVel = 1.24f;

    stairSpeed = KnownFuncs.SFPE_STAIR_SPEED;
    rampSpeed = KnownFuncs.SFPE_RAMP_SPEED;

    accelFactor = 0.9090909f;
    decelFactor = 2.f;
    radialAccelFactor = 1.5f;

    orient = new Vector3d(0, 1, 0);
    displayOrient = orient;
    vel = new Vector3d();

    // The literals are meters: 9 inches converts to 0.2286 m, and 1.8288 m equals 6 feet.
    bodyShape = new CylinderShape(loc, Util.inchesToMeters(9.0), Util.inchesToMeters(9.0),
        1.8288, orient, id);
    boundaryLayer = 0.15f;

    // Simulation
    visColor = DEF_COLOR;
    waiting = false;
    reacTime = 0;
    priority = OccPriority.init(0, 0);

    persistTime = 1.0F;

    collisionResponseTime = 1.5f;
    comfortDist = (float) Util.feetToMeters(1.0);
    // NaN means unset. Every comparison with NaN is false, so callers must test it with
    // Float.isNaN.
    socialDist = Float.NaN; // not set
    slowFactor = 0.1f;

    reqAssistedBy = false;
    obeyOnewayDoors = true;
    movingTerrainPref = EscalatorPreference.STAND_ANYWHERE;

    targetDoor = null;
    fundamental = KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM;

    localQueueTimeFactor = 1.0;
    localTravelTimeFactor = 1.0;
    tailTimeFactor = 1.0;
    currDoorFactor = 0.65;
    // ln 2 / 35 is about 0.0198.
    distTravelledFactor = Math.log(2.0) / 35.0;
    outputTimeHistory = 0;

    // Stays NaN until finish(t) records a time; finishNoExit asserts it is still NaN.
    tFinished = Double.NaN;
    tStarted = currTime;
    totalDistanceMeters = 0.0;
    removeWhenFinished = true;
    elevatorWaitTime = new OccProfileSim.ElevatorWaitTime(0.0);

    rseed = seed;
    this.orientSeed = orientSeed;
    d_finished = false;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public String toString() {
    String wait = waiting ? ":waiting" : "";
    return "[Occupant" + wait + "] " + name + " " + loc;
  }

  public AABox getBoundingBox(boolean collision) {
    return getBoundingBox(loc, collision);
  }

  public AABox getBoundingBox(Point3d loc, boolean collision) {
    IAgentBodyShape shape = bodyShape;
    if (collision) {
      // The shape is scaled by squeezeFactor times nodeSqueezeFactor. With the defaults, 1 × 1
      // gives 1; a squeeze of 0.6 at factor 1 gives 0.6.
      shape = shape.adjust(loc, getCollisionFactor());
    } else {
      shape = shape.moveTo(loc);
    }

    return shape.getAABox3D();
  }

  public double getCollisionFactor() {
    return squeezeFactor * nodeSqueezeFactor;
  }

  /**
   * The parameter shadows the field, so only the argument is multiplied by nodeSqueezeFactor: 0.6
   * × 1 gives 0.6.
   */
  public double getCollisionFactor(double squeezeFactor) {
    return squeezeFactor * nodeSqueezeFactor;
  }

  public void finish(double t) {
    // Finishing requires the occupant to have left its node. The assert is checked only when
    // assertions are enabled.
    assert curNode == null;
    d_finished = true;
    tFinished = t;
  }

  /** Mark as finished without recording a finish time. */
  public void finishNoExit() {
    d_finished = true;
    assert Double.isNaN(tFinished);
  }

  public boolean isDone() {
    return d_finished;
  }

  public Point3d getDisplayLoc() {
    // Without a transform, the caller receives displayLoc's own point object rather than a copy.
    return xform != null ? Util3D.xform(xform, displayLoc.p) : displayLoc.p;
  }

  public long getSeed(IPropertySet.Prop<?> prop) {
    return prop == OccProfileSim.PROP_INIT_ORIENT ? orientSeed : rseed;
  }

  public Predicate<WingedEdge> getRestrictedDoorsFilter() {
    Predicate<WingedEdge> filter = Filters.acceptAll();
    // Group membership overrides the occupant's own compRestrictions; the personal restrictions
    // are used only when there is no group.
    OccProfileSim.CompRestrictions componentRestrictions = occupantGroup != null ? occupantGroup.componentRestrictions : compRestrictions;
    if (componentRestrictions != null) {
      // This replaces the accept-all filter outright instead of combining with it.
      filter = componentRestrictions.getRestrictedDoorsFilter();

    }
    if (dynamicCompRestrictions != null) {
      // Dynamic restrictions are ANDed on, so a door must pass both filters to be accepted.
      filter = Predicates.and(filter, dynamicCompRestrictions.getRestrictedDoorsFilter());
    }

    return filter;
  }

  // Marks fields used in SFPE
  @interface SFPE {}

  // Marks fields that are Steering Behaviors
  @interface Steering {}
}
