/*
 * Chooses each agent's steering by inverse steering: it samples candidate directions, scores each
 * with weighted behavior costs, and returns a Steer holding the cheapest direction, a speed, an
 * orientation and priority data. The steer entry point caches its result until the agent's next
 * update time. Otherwise it goes through the outer getLowestCostDir, which builds the agent's
 * OccInfo, senses and separation state and runs one of two scoring passes. It then handles a lack
 * of progress by retrying with tight wall geometry, a zero-length vehicle, squeezing, or a raised
 * priority that can end with the agent ignoring blockers in collisions. Timing for these phases
 * lives in the InvSteerMeta carried from one step to the next, and the seek calculator supplies
 * curves, sample directions, weights and seek costs.
 */
package inferno.sim.steering.inverse;

import common.data.EscalatorPreference;

import inferno.data2.IAgentBodyShape;
import inferno.data2.NavigateMeshData;
import inferno.data2.OccPriority;
import inferno.data2.PolygonShape;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.AgentVehicle;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.util.Filters;
import melvotra.util.ListSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.QuintFunction;
import melvotra.util.TriFunction;
import melvotra.util.theUtil;

public class NavigateMesh implements ISteeringBehavior, Serializable
{
  static final long serialVersionUID = 1L;

  /**
   * Set when the system property exists at class load, whatever its value; when set, the
   * priority-raising branch of getLowestCostDir is skipped and a stuck agent returns its plain
   * result.
   */
  public static final boolean NO_HIGH_PRIORITY = System.getProperty("NavigateMesh.NO_HIGH_PRIORITY") != null;

  /**
   * The sampling loops stop at the first recorded direction whose accumulated cost is at or below
   * this value, so later sample directions are not scored.
   */
  private static final double LOWCOST_THRESHHOLD = .01;
  private static final int HIGH_PRIORITY_GHOST_THRESHOLD = 2;

  /**
   * Supplies the seek curve, time limit, separation, seek info, sample directions, weights and
   * seek cost; every ISteeringBehavior query that is not about steering is passed straight to it,
   * and setSeekCostCalc can replace it.
   */
  private ISeekCalc d_seek;
  /**
   * Each extra calculator can widen the occupant sensing radius and adds an ADDITIONAL cost at
   * weight 1 for every sampled direction.
   */
  private ICostCalc[] d_additionalCalcs;

  /**
   * The last Steer is returned unchanged by steer until the simulation time reaches
   * d_nextSteerTime.
   */
  private Steer d_lastSteer = null;
  private double d_nextSteerTime = 0;

  public NavigateMesh(ISeekCalc seekCalc, ICostCalc... additionalCalcs)
  {
    d_seek = seekCalc;
    d_additionalCalcs = additionalCalcs;
  }

  @Override
  public void doorCrossed(double t, OccAgent agent, DoorQueue door)
  {
    d_seek.doorCrossed(t, agent, door);
  }

  @Override
  public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException
  {
    return d_seek.generateSeekCurve(kb, agent);
  }

  @Override
  public PathFollow getPathFollow(OccAgent agent)
  {
    return d_seek.getPathFollow(agent);
  }

  public String getName()
  {
    return "Inverse-steering Mesh Navigation";
  }

  public void setSeekCostCalc(ISeekCalc seek)
  {
    d_seek = seek;
  }

  @Override
  public double getTimeLimit(KB kb, OccAgent agent)
  {
    return d_seek.getTimeLimit(kb, agent);
  }

  /**
   * Steering is recomputed when nothing has been cached yet or when the current time has reached
   * the scheduled update time, allowing 1e-6 of slack so that a time just short of the target
   * still counts.
   */
  private boolean isSteeringDirty(KB kb)
  {
    return d_lastSteer == null || theUtil.ge(kb.getCurrentSimTime(), d_nextSteerTime, 1e-6);
  }

  /**
   * Computes the steering for one step: it returns the cached Steer when not yet due, otherwise
   * takes the lowest-cost Dir, scales its direction by its speed into a desired velocity, picks a
   * goal orientation, and stores the result with the next update time.
   */
  @Override
  public Steer steer(KB world, final OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter)
  {
    if (!isSteeringDirty(world))
      return d_lastSteer;

    // The Dir carries the direction, speed, priority, squeeze factor, avoided occupants, collision
    // filter and meta used to build the Steer below.
    Dir lowestCost = getLowestCostDir(world, agent, seek, agentFilter);

    double speed = lowestCost.speed;
    Vector3d desiredVel = Util3D.scale(lowestCost.dir, speed);

    assert Util.isValid(desiredVel);

    Vector3d goalOrient;
    // A waiting agent faces its desired velocity, and keeps its current facing when that velocity
    // is zero so the normalization below never meets a zero vector.
    if (agent.isWaiting(world))
    {
      //NOTE: Face the desired velocity, or keep the current facing when it is zero.
      goalOrient = (desiredVel.lengthSquared() == 0d) ? agent.getDirFacing() : Util3D.normalize(desiredVel);
    }
    else // not waiting
    {
      Vector3d seekDir = seek.curve.getTangent(0);
      // An orientation already set on the Dir comes from AvoidWalls.getGoalOrient for the chosen
      // direction and takes precedence over the velocity-based rules.
      if (lowestCost.orient != null)
      {
        goalOrient = lowestCost.orient;
      }
      else
      {
        boolean canTurnInPlace = true;
        // With zero desired velocity the agent faces along the seek curve's start tangent; when
        // the velocity points against that tangent (dot below zero, as when backing up) it faces
        // opposite its velocity, so it keeps facing forward; otherwise it faces along the
        // velocity.
        if (canTurnInPlace || !(agent.getOcc().bodyShape instanceof PolygonShape) || desiredVel.lengthSquared() != 0d)
          if (desiredVel.lengthSquared() == 0d)
            goalOrient = seekDir;
          else if (desiredVel.dot(seekDir) < 0d)
            goalOrient = Util3D.negate(desiredVel);
          else
            goalOrient = new Vector3d(desiredVel);
        else
          goalOrient = agent.getDirFacing();

      }
      // Normalized in place, so the chosen vector object itself becomes unit length.
      goalOrient.normalize();
    }

    Object meta = null;
    boolean tightGeometry = false;
    // The meta is attached to the Steer only when it reports itself valid for this world;
    // otherwise the Steer carries no meta and the tight-geometry flag stays false.
    if (lowestCost.meta.isValidMeta(world))
    {
      meta = lowestCost.meta;
      tightGeometry = lowestCost.meta.tightGeometry;
    }

    // Only the first avoided occupant is passed on; with none, the Steer receives a one-element
    // array holding null.
    OccAgent avoidOcc = (lowestCost.avoidOccs.length == 0) ? null : lowestCost.avoidOccs[0];
    d_lastSteer = new Steer(meta, desiredVel, goalOrient, lowestCost.priority,
        lowestCost.squeezeFactor, lowestCost.collisionFilter, tightGeometry, new OccAgent[] { avoidOcc });
    // Schedules the next recomputation from the occupant's reaction time; isSteeringDirty compares
    // against this value.
    d_nextSteerTime = agent.calcNextUpdate(world, agent.getOcc().reacTime);
    return d_lastSteer;
  }

  /**
   * Runs the full per-step decision: it builds the agent's OccInfo and senses, scores the sample
   * directions once, and then decides from the recent history in InvSteerMeta whether to retry
   * against walls, take a free pass, squeeze, or raise priority. Every returned Dir carries a
   * fresh InvSteerMeta that holds the raised-priority begin and end times, the raised-priority
   * filter, the sense memory and the wall-stuck start time for the next step.
   */
  private Dir getLowestCostDir(KB world, OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter)
  {
    if (KB.DEBUG_STEERING && agent.isSelected())
      System.out.printf("Selected Agent (t=%s):%n", world.getCurrentSimTime());

    // Returns the pair (shape used for geometry, default geometry shape); the first differs from
    // the second only for an agent whose vehicle currently holds a free pass, whose collision
    // shape is then requested with the true flag.
    BiFunction<OccAgent, Boolean, Pair<IAgentBodyShape, IAgentBodyShape>> getGeomBodyShape =
        (occ, tightGeometry) ->
        {
          boolean isSafeShape = occ.hasVehicle() && occ.getVehicle().getFreePass();
          IAgentBodyShape geomShape = occ.getGeomCollisionShape(world, false, tightGeometry);
          IAgentBodyShape safeGeomShape = isSafeShape ? occ.getGeomCollisionShape(world, true, tightGeometry) : geomShape;
          return new Pair<>(safeGeomShape, geomShape);
        };

    Pair<IAgentBodyShape, IAgentBodyShape> geomShapes = getGeomBodyShape.apply(agent, false);
    // The agent starts each step at a lowered form of its own priority with a collision filter
    // that accepts every occupant; the raise later in this method starts from this lowered value.
    OccInfo oi = new OccInfo(agent, agent.getShape(), 1d, geomShapes.v1, geomShapes.v2,
                             OccPriority.lower(agent.getOcc().priority), Filters.acceptAll(),
                             InvSteerUtil.getSteerMeta(agent).raisedPriorityFilter,
                             new OccInfo.CachedData(world, agent), false);
    // Called first for this step, before the separation, seek info and sample-direction queries on
    // the seek calculator.
    d_seek.init(world, oi, seek.curve);

    IdleSeparation sep = d_seek.getSeparation(world, oi);
    SeekInfo seekInfo = d_seek.getSeekInfo(world, oi, seek);

    // The occupant sensing radius is the largest of the separation radius (or, for polygon bodies,
    // 2.2 times the enclosing radius), the AvoidOccs and SocialDistance radii, and any additional
    // calculator's radius; for example an enclosing radius of 1.0 gives 2.2 before the maxima are
    // taken.
    double searchRadius = sep.getSensingRadius(world, oi);
    if (oi.oa.getOcc().bodyShape instanceof PolygonShape)
    {
      // Polygon agents sense out to a multiple of their enclosing diameter.
      double searchMult = 1.1;
      searchRadius = 2d*oi.oa.getOcc().bodyShape.getEnclosingRadius()*searchMult;
    }

    searchRadius = Math.max(searchRadius, AvoidOccs.getSensingRadius(world, oi, sep.getSepDist()));
    searchRadius = Math.max(searchRadius, SocialDistance.getSensingRadius(world, oi));
    for (ICostCalc additionalCalc : d_additionalCalcs)
    {
      double sdist = additionalCalc.getOccSensingRadius(world, agent);
      if (sdist > searchRadius)
        searchRadius = sdist;
    }

    // The field of view from the seek calculator sets both the wall sensing radius and the angular
    // limit of the main occupant filter.
    double fov = d_seek.getSensingFOV(world, oi);
    double wallSenseRadius = SeekWallSeparation.getWallSensingRadius(world, oi, fov);

    List<Senses.AgentFilter> filters = new ArrayList<>();
    // The first argument matches the value passed to senses.getNearOccs in getSpeedFromDensity,
    // where the occupants gathered by this filter are read back.
    filters.add(new Senses.AgentFilter(-1348979970, agentFilter, searchRadius, fov));
    // Lane behavior may add its own occupant filter; with none, only the main filter is sensed.
    Senses.AgentFilter laneFilter = LaneBehavior.getAgentFilter(oi, seekInfo);
    if (laneFilter != null)
      filters.add(laneFilter);
    InvSteerMeta meta = InvSteerUtil.getSteerMeta(agent);
    // Sense memory held in the agent's previous InvSteerMeta is reused so that sensing has
    // continuity between steps; a new Memory is used when none is stored.
    Senses senses = new Senses(world,
        meta.senseMemory != null ? meta.senseMemory : new Senses.Memory(),
        agent, seek.curve, seek.wallSlider, wallSenseRadius, filters);

    // Social distancing applies only when the agent is not idle-separating and has distancing
    // enabled; otherwise the Optional is empty and no social-distance cost or sample options are
    // used.
    BiFunction<OccInfo, IdleSeparation, Optional<SocialDistance>> getSocialDistance =
        (occInfo, s) -> (!s.isSeparating() && occInfo.oa.isSocialDistancingEnabled())
                        ? Optional.of(new SocialDistance(world, occInfo, seekInfo, senses))
                        : Optional.empty();

    // The separation is initialised here, before getSocialDistance asks it whether it is
    // separating.
    sep.init(world, seek.wallSlider, oi, seekInfo, senses);
    Optional<SocialDistance> socialDist = getSocialDistance.apply(oi, sep);

    // Sample options start at zero and gain only the flags social distancing requests; the same
    // accumulated options are reused when directions are resampled for squeezing.
    int seekOpts = 0;
    seekOpts |= socialDist.map(SocialDistance::getSeekSampleOptions).orElse(0);
    Vector3d[] unfilteredDirs = d_seek.getSeekDirs(world, oi, seekInfo, sep, seekOpts);

    // to implement sealane escalators (moving terrain)
    Vector3d[] sampleDirs;
    // On moving terrain, an agent whose escalator preference is neither WALK nor STAND_ANYWHERE
    // keeps only the sample directions on its preferred side of the seek direction; without a seek
    // direction every sample is kept.
    if (oi.oa.getLoc().tri.getSpeedModifier().getTerrainSpeed() != 0d &&
        oi.oa.getOcc().movingTerrainPref != EscalatorPreference.WALK &&
        oi.oa.getOcc().movingTerrainPref != EscalatorPreference.STAND_ANYWHERE &&
        seekInfo.seekDir != null)
    {
      // We only use the seekDir for filtering
      List<Vector3d> filteredDirs = new ArrayList<Vector3d>();
      Vector3d seekDir = seekInfo.seekDir;
      // STAND_LEFT keeps directions whose signed 2D angle from the seek direction is positive, and
      // any other preference reaching this branch keeps negative angles; a direction at exactly
      // zero angle is dropped in both cases.
      Predicate<Double> filter = oi.oa.getOcc().movingTerrainPref == EscalatorPreference.STAND_LEFT ? theta -> theta > 0 :
                                    theta -> theta < 0;
      for (Vector3d v : unfilteredDirs)
      {
        if (v != null)
        {
          // keep only directions on the preferred side of the seek direction
          double angle = Util.sAngle2d(seekDir, v);
          if (filter.test(angle))
            filteredDirs.add(v);
        }
      }
      // Null entries are not carried over, and when no direction lies on the preferred side the
      // resulting array is empty.
      sampleDirs = filteredDirs.toArray(new Vector3d[filteredDirs.size()]);
    }
    else
      sampleDirs = unfilteredDirs;

    // First scoring pass, done with the agent's normal geometry and lowered priority; the branches
    // below may replace this result.
    Dir dir = getLowestCostDir(world, oi, seekInfo, sampleDirs, senses, sep, socialDist);

    InvSteerMeta currMeta = InvSteerUtil.getSteerMeta(agent);

    // A vehicle counts as stuck after at least 0.25 of being stuck, but only while no
    // raised-priority window is recorded (end time 0) or that window has not yet ended.
    boolean stuck = oi.oa.hasVehicle() && oi.oa.getVehicle().isStuckForAtLeast(world, .25) && 
                    (currMeta.tRaisedPriorityEnd == 0 || world.getCurrentSimTime() <= currMeta.tRaisedPriorityEnd);

    // The free pass is cleared at every step and set again below only when the agent fails to make
    // progress.
    if (agent.hasVehicle())
      agent.getVehicle().setFreePass(false);

    // No progress means the agent is seeking, either stuck or blocked by occupants, past the
    // recorded raised-priority start, and either stuck, stopped (speed squared within 1e-6 of
    // zero), heading no further along the seek direction, lane leading, or turned at least 22.5
    // degrees away from its current velocity during a raised-priority window.
    BiPredicate<Dir, OccInfo> isNoProgress = (d,occInfo)->seekInfo.seeking &&
        (stuck || d.avoidOccs.length > 0) &&
        world.getCurrentSimTime() >= currMeta.tRaisedPriorityBegin &&
        (stuck
         || theUtil.eq0(d.speed*d.speed, 1e-6)
         || theUtil.le0(d.dir.dot(seekInfo.seekDir), 1e-9)
         || d.meta.isLaneLeader
         || checkAngleToCurVel(d, occInfo.oa.getVel(), currMeta.tRaisedPriorityEnd, world.getCurrentSimTime()));
    // Same test as isNoProgress but without requiring blocking occupants and without the
    // lane-leader case, so it also catches an agent held up only by walls.
    BiPredicate<Dir, OccInfo> isNoProgressWalls = (d, occInfo)-> seekInfo.seeking &&
        world.getCurrentSimTime() >= currMeta.tRaisedPriorityBegin &&
        (stuck
         || theUtil.eq0(d.speed*d.speed, 1e-6)
         || theUtil.le0(d.dir.dot(seekInfo.seekDir), 1e-9)
         || checkAngleToCurVel(d, occInfo.oa.getVel(), currMeta.tRaisedPriorityEnd, world.getCurrentSimTime()));
    // True only when no occupants are being avoided and the agent has a tight geometry
    // representation to retry with.
    BiPredicate<Dir, OccInfo> isNoProgressWallsOnly =
        (d, occInfo) -> d.avoidOccs.length == 0 &&
        occInfo.oa.hasTightGeomRepresentation() &&
        isNoProgressWalls.test(d, occInfo);
    boolean noProgress = isNoProgress.test(dir, oi);
    boolean stuckOnWallsOnly = isNoProgressWallsOnly.test(dir, oi);

    // With a tight geometry representation, retry using the tight shape to see if walls can be avoided
    QuintFunction<OccInfo, Dir, Vector3d[], IdleSeparation, Optional<SocialDistance>, Pair<Dir, OccInfo>> getAvoidWallsDir =
        (occInfo, wallDir, wallSampleDirs, wallSep, wallSocialDist) ->
    {
      // Rescores the sample directions with the tight geometry shapes and returns that result only
      // if it makes progress against the walls; it returns null when there is no tight
      // representation or the retry is still stuck.
      if (!occInfo.oa.hasTightGeomRepresentation())
        return null;
      Pair<IAgentBodyShape, IAgentBodyShape> gShapes = getGeomBodyShape.apply(agent, true);
      OccInfo geomShapeOI = new OccInfo(occInfo.oa, occInfo.shapeAgents, occInfo.squeezeFactor,
                                        gShapes.v1, gShapes.v2,
                                        occInfo.priority, occInfo.collisionFilter, occInfo.raisedPriorityFilter,
                                        occInfo.cache, true);

      Dir geomDir = getLowestCostDir(world, geomShapeOI, seekInfo, wallSampleDirs, senses, wallSep, wallSocialDist);
      return !isNoProgressWalls.test(geomDir, geomShapeOI) ? new Pair<>(geomDir, geomShapeOI) : null;
    };

    //  extendStuckWalls:       steering was recently stuck on walls
    //  stuckOnWallsOnly:       no progress, with no agents to avoid
    //  avoidWallsDir != null:  solution exists to avoiding walls
    boolean extendStuckWalls = !Double.isNaN(currMeta.tStuckOnWallsBegin) &&
        world.getCurrentSimTime() <= (currMeta.tStuckOnWallsBegin + oi.oa.getOcc().persistTime);
    // The tight-geometry retry runs when the agent is stuck only on walls, or when a wall-stuck
    // episode began within the occupant's persist time; for example a start at 10.0 with a persist
    // time of 2.0 keeps retrying until 12.0.
    Pair<Dir, OccInfo> avoidWallsDir = (extendStuckWalls || stuckOnWallsOnly) ?
                                       getAvoidWallsDir.apply(oi, dir, sampleDirs, sep, socialDist) : null;
    // A successful wall retry replaces the first result and cancels the priority-raising branch
    // for this step.
    if (avoidWallsDir != null)
    {
      dir = avoidWallsDir.v1;
      noProgress = false;
    }
    // The wall-stuck start time is kept from the earlier step if set, otherwise it is now; it
    // becomes NaN when no wall retry succeeded, which ends the episode.
    double stuckOnWallsBegin = avoidWallsDir != null
        ? (!Double.isNaN(currMeta.tStuckOnWallsBegin) ? currMeta.tStuckOnWallsBegin : world.getCurrentSimTime())
        : Double.NaN;

    // From here the agent is stuck: it first asks for a free pass and otherwise squeezes or raises
    // its priority, and every path returns a Dir with updated raised-priority timing.
    if (noProgress && !NO_HIGH_PRIORITY)
    {
      // this agent is stuck and will raise its priority

      AvoidOccs.FreePassResult fp;
      // An agent the cycle breaker has chosen gets an unconditional pass when any of its blocking
      // occupants belongs to the cycle it is meant to break; other agents ask AvoidOccs for a free
      // pass.
      if (world.getCycleBreaker().isCycleBreaker(agent) &&
          containsAny(world.getCycleBreaker().getCycleToBreak(agent), Arrays.asList(dir.avoidOccs)))
        fp = AvoidOccs.FreePassResult.pass(); // hack to allow cycle breakers to break a deadlock
      else
        fp = AvoidOccs.getFreePass(world, agent, senses, dir.avoidOccs, seekInfo, dir.meta.isLaneLeader);
      // The vehicle's free-pass flag follows the decision, so later geometry shape lookups in this
      // step use the free-pass shape.
      if (agent.hasVehicle())
        agent.getVehicle().setFreePass(fp.freePass);

      // Progress means a direction that points along the seek direction (dot above 1e-9) and a
      // speed whose square is above 1e-6.
      Predicate<Vector3d> getVecProgress = (d) -> theUtil.gt0(d.dot(seekInfo.seekDir), 1e-9);
      Predicate<Dir> getDirProgress = (d) -> getVecProgress.test(d.dir) && theUtil.gt0(d.speed*d.speed, 1e-6);

      // Without a free pass the agent does not raise priority; it may try a zero-length vehicle
      // run or a squeeze, and then returns at its lowered priority with the raised-priority times
      // reset to zero.
      if (!fp.freePass)
      {
        // See if we are stuck because of the geometry and a 0 length vehicle would free pass us
        if (stuck && agent.hasVehicle() &&
            world.clipsBoundary(agent.getOcc(), oi.shapeGeom, .10 * oi.shapeGeom.getEnclosingRadius()))
        {
          // A stuck vehicle that clips the boundary by more than 10% of its enclosing radius is
          // given a temporary free pass, its shapes are rebuilt, and the directions are resampled
          // and rescored with that shape.
          AgentVehicle vagent = agent.getVehicle();
          vagent.setFreePass(true); // We are going to do a quick run with 0 length

          geomShapes = getGeomBodyShape.apply(agent, oi.tightGeometry);
          oi = new OccInfo(oi.oa, oi.shapeAgents, oi.squeezeFactor,
                           geomShapes.v1, geomShapes.v2, oi.priority,
                           oi.collisionFilter, oi.raisedPriorityFilter,
                           oi.cache, oi.tightGeometry);
          sampleDirs = d_seek.getSeekDirs(world, oi, seekInfo, sep, seekOpts);
          Dir raisedDir = getLowestCostDir(world, oi, seekInfo, sampleDirs, senses, sep, socialDist);
          // If that run makes progress its result is returned with the free pass still set on the
          // vehicle and with the current raised-priority filter kept.
          if (getDirProgress.test(raisedDir))
          {
            return new Dir(raisedDir.dir, raisedDir.speed, raisedDir.priority, raisedDir.squeezeFactor,
                           raisedDir.avoidOccs, raisedDir.collisionFilter,
                           new InvSteerMeta(0, 0, oi.raisedPriorityFilter,
                                            senses.getMemory(), raisedDir.meta.memento,
                                            oi.tightGeometry,
                                            stuckOnWallsBegin,
                                            raisedDir.meta.isLaneLeader),
                           raisedDir.orient);
          }
          else
          {
            // The trial failed, so the free pass is removed again before the squeeze step.
            vagent.setFreePass(false);
          }
        }

        //May still be stuck if high-priority agents blocking squeeze-able occ, see if occ can squeeze.
        //NOTE: Never squeeze occ in vehicles
        if (!agent.hasVehicle() && dir.squeezeFactor != 1d)
        {
          // A walking agent whose chosen direction asked for a squeeze is rescored with the
          // narrower collision shape for that factor, rebuilding separation, social distance and
          // sample directions for the new shape.
          final double minFactor = oi.oa.getOcc().getCollisionFactor(dir.squeezeFactor);
          oi = new OccInfo(oi.oa, oi.oa.getCollisionShape(minFactor), dir.squeezeFactor,
                           oi.shapeGeom, oi.shapeGeomDefault,
                           oi.priority, oi.collisionFilter, oi.raisedPriorityFilter,
                           oi.cache, oi.tightGeometry);
          sep = d_seek.getSeparation(world, oi);
          sep.init(world, seek.wallSlider, oi, seekInfo, senses);
          socialDist = getSocialDistance.apply(oi, sep);

          seekOpts |= socialDist.map(SocialDistance::getSeekSampleOptions).orElse(0);
          sampleDirs = d_seek.getSeekDirs(world, oi, seekInfo, sep, seekOpts);
          dir = getLowestCostDir(world, oi, seekInfo, sampleDirs, senses, sep, socialDist);
        }

        // Only the occupant named by the free-pass check is reported as avoided, and the
        // raised-priority filter is cleared.
        return new Dir(dir.dir, dir.speed, oi.priority, dir.squeezeFactor,
                       new OccAgent[] { fp.avoidOcc }, dir.collisionFilter,
                       new InvSteerMeta(0, 0, Filters.rejectAll(), senses.getMemory(),
                                        dir.meta.memento, oi.tightGeometry,
                                        stuckOnWallsBegin,
                                        dir.meta.isLaneLeader),
                        dir.orient);
      }


      // need to determine a raised priority that makes sense
      double raisedPriority = OccPriority.raise(oi.priority);

      // The collision filter continues from the agent's last Steer, so an agent that earlier chose
      // to ignore blockers in collisions keeps doing so; with no earlier Steer every occupant is
      // accepted.
      Predicate<OccAgent> collisionFilter = (agent.getLastSteer() != null) ? agent.getLastSteer().collisionFilter : Filters.acceptAll();
      // The raised-priority filter accepts the current blockers and any occupant already accepted
      // by the previous step's raised-priority filter.
      Predicate<OccAgent> raisedPriorityFilter = getRaisedPriorityFilter(currMeta, dir.avoidOccs);

      // Keeps the raised priority for the agent's persist time
      TriFunction<Dir, OccInfo, OccAgent[], Dir> getExtendPriorityDir = (extDir, extOi, extHighOccs) ->
          new Dir(extDir.dir, extDir.speed, extDir.priority, extDir.squeezeFactor,
                  extDir.avoidOccs, extDir.collisionFilter,
                  new InvSteerMeta(world.getCurrentSimTime() + agent.getOcc().persistTime, 0,
                                   getRaisedPriorityFilter(currMeta, extHighOccs),
                                   senses.getMemory(), extDir.meta.memento,
                                   extOi.tightGeometry,
                                   stuckOnWallsBegin,
                                   extDir.meta.isLaneLeader),
                  extDir.orient);

      // Rescores with the raised priority and the smallest squeeze shape; when even that cannot
      // move, the agent either keeps waiting inside its raised window, replaces its collision
      // filter so the blockers are ignored and tries again, or gives up and schedules the next
      // attempt.
      Dir raisedDir;
      OccAgent[] highOccs;
      do
      {
        // Each pass rebuilds the OccInfo at the minimum squeeze factor and raised priority, then
        // rebuilds separation, social distance and sample directions for it.
        final double minFactor = oi.oa.getOcc().getCollisionFactor(oi.oa.getOcc().minSqueezeFactor);
        geomShapes = getGeomBodyShape.apply(agent, oi.tightGeometry);
        oi = new OccInfo(oi.oa, oi.oa.getCollisionShape(minFactor), oi.oa.getOcc().minSqueezeFactor,
                         geomShapes.v1, geomShapes.v2, raisedPriority,
                         collisionFilter, raisedPriorityFilter,
                         oi.cache, oi.tightGeometry);
        sep = d_seek.getSeparation(world, oi);
        sep.init(world, seek.wallSlider, oi, seekInfo, senses);
        socialDist = getSocialDistance.apply(oi, sep);
        // A fixed sample-option value of 3 is used here instead of the accumulated seekOpts.
        sampleDirs = d_seek.getSeekDirs(world, oi, seekInfo, sep, 3);
        raisedDir = getLowestCostDir(world, oi, seekInfo, sampleDirs, senses, sep, socialDist);

        // The blockers recorded are those of the first scoring pass, not of the raised run.
        highOccs = dir.avoidOccs;
        // The loop ends when the raised priority differs from the occupant's own priority or the
        // raised run makes progress, and the result then gets a new raised-priority window.
        if (oi.oa.getOcc().priority != oi.priority || getDirProgress.test(raisedDir))
          break;

        // Inside an active raised-priority window the agent tries the tight-geometry wall retry,
        // and if that fails it stops in place instead of escalating.
        if (agent.getLastSteer() != null && world.getCurrentSimTime() < currMeta.tRaisedPriorityEnd)
        {
          Pair<Dir, OccInfo> avoidWallsRaisedDir = oi.oa.hasTightGeomRepresentation()
              ? getAvoidWallsDir.apply(oi, raisedDir, sampleDirs, sep, socialDist)
              : null;
          if (avoidWallsRaisedDir != null)
          {
            return getExtendPriorityDir.apply(avoidWallsRaisedDir.v1, avoidWallsRaisedDir.v2, highOccs);
          }
          // A polygon body keeps the original direction so its orientation still has a heading at
          // zero speed; other bodies get a zero vector.
          final Vector3d dirVec = (oi.oa.getOcc().bodyShape instanceof PolygonShape) ? dir.dir : new Vector3d(0, 0, 0);
          return new Dir(dirVec, 0d, raisedDir.priority, raisedDir.squeezeFactor,
              raisedDir.avoidOccs, raisedDir.collisionFilter,
              new InvSteerMeta(currMeta.tRaisedPriorityEnd, 0.0,
                               getRaisedPriorityFilter(currMeta, highOccs),
                               senses.getMemory(), raisedDir.meta.memento,
                               oi.tightGeometry,
                               stuckOnWallsBegin,
                               raisedDir.meta.isLaneLeader),
              raisedDir.orient);
        }
        // While the collision filter still accepts every occupant and there are blockers, the
        // blockers are excluded from collisions and the loop runs again with that filter.
        if (Filters.alwaysTrue(collisionFilter) && dir.avoidOccs.length > 0)
        {
          if (KB.DEBUG_STEERING)
            System.out.printf("Occupant stuck - becoming non-corporeal: t=%g, occ=%s%n", world.getCurrentSimTime(), agent.getOcc().name);

          // OK a raised priority agent can't move, become non-corporeal
          collisionFilter = Filters.reject(dir.avoidOccs);
        }
        else
        {
          // No remedy is left: the plain result is returned with the raised-priority start pushed
          // one persist time ahead, which keeps isNoProgress false until then.
          return new Dir(dir.dir, dir.speed, dir.priority, dir.squeezeFactor,
                         dir.avoidOccs, dir.collisionFilter,
                         new InvSteerMeta(0, world.getCurrentSimTime() + agent.getOcc().persistTime, Filters.rejectAll(), senses.getMemory(), dir.meta.memento,
                                          oi.tightGeometry,
                                          stuckOnWallsBegin,
                                          dir.meta.isLaneLeader),
                           dir.orient);
        }
      }
      while (true);

      // After the loop, a raised run that still makes no progress gets the tight-geometry wall
      // retry when the agent has such a representation.
      Pair<Dir, OccInfo> avoidWallsRaisedDir = (oi.oa.hasTightGeomRepresentation()
          && !getDirProgress.test(raisedDir))
              ? getAvoidWallsDir.apply(oi, raisedDir, sampleDirs, sep, socialDist)
              : null;
      // The raised result keeps its priority until the current time plus the occupant's persist
      // time.
      return avoidWallsRaisedDir != null
          ? getExtendPriorityDir.apply(avoidWallsRaisedDir.v1, avoidWallsRaisedDir.v2, highOccs)
              : getExtendPriorityDir.apply(raisedDir, oi, highOccs);
    }
    else
    {
      // Not stuck
      return new Dir(dir.dir, dir.speed, dir.priority, dir.squeezeFactor,
                     dir.avoidOccs, dir.collisionFilter,
                     new InvSteerMeta(0, currMeta.tRaisedPriorityBegin, Filters.rejectAll(), senses.getMemory(),
                                      dir.meta.memento,
                                      !Double.isNaN(stuckOnWallsBegin),
                                      stuckOnWallsBegin,
                                      dir.meta.isLaneLeader),
                      dir.orient);
    }
  }

  /**
   * Returns true only during a raised-priority window that has not ended, for a moving agent whose
   * chosen direction is at least 22.5 degrees from its current velocity (cosine at or below
   * cos(pi/8), about 0.924); a perpendicular direction gives a cosine of 0 and returns true.
   */
  private boolean checkAngleToCurVel(Dir dir, Vector3d vel, double tRaisedPriorityEnd, double currTime)
  {
    if (tRaisedPriorityEnd < currTime)
      return false;

    if (theUtil.eq(vel.length(), 0., 1e-6))
      return false;

    Vector3d desVel = new Vector3d(dir.dir);
    Vector3d curVel = new Vector3d(vel);

    desVel.normalize();
    curVel.normalize();
    double angle = desVel.dot(curVel);
    return theUtil.le(angle, Math.cos(Math.PI / 8d), 1.e-6);
  }

  /**
   * Returns true as soon as any element of c2 is found in c1, using c1's contains; an empty c2
   * gives false.
   */
  private static boolean containsAny(Collection<?> c1, Collection<?> c2)
  {
    for (Object o : c2)
    {
      if (c1.contains(o))
        return true;
    }
    return false;
  }

  /**
   * Rotates about the z axis by the angle in radians and keeps z; rotating (1,0,0) by pi/2 gives
   * (0,1,0), up to rounding.
   */
  private Vector3d rotate(Vector3d start, double angle)
  {
    double rx = start.x * Math.cos(angle) - start.y * Math.sin(angle);
    double ry = start.x * Math.sin(angle) + start.y * Math.cos(angle);
    return new Vector3d(rx, ry, start.z);
  }

  /**
   * Builds a filter accepting the union of the given occupant arrays, without duplicates and in
   * first-seen order, ORed with the previous step's raised-priority filter; with no arrays it
   * accepts only what that earlier filter accepts.
   */
  private static Predicate<OccAgent> getRaisedPriorityFilter(InvSteerMeta currMeta,
                                                             OccAgent[]... avoidOccs)
  {
    List<OccAgent> allAvoid = new ArrayList<>();
    if (avoidOccs.length > 0)
    {
      allAvoid.addAll(Arrays.asList(avoidOccs[0]));
      for (int m = 1; m < avoidOccs.length; m++)
        for (OccAgent avoidOcc : avoidOccs[m])
          if (!allAvoid.contains(avoidOcc))
            allAvoid.add(avoidOcc);
    }

    Predicate<OccAgent> rpFilter = Filters.accept(allAvoid);
    rpFilter = Filters.or(rpFilter, currMeta.raisedPriorityFilter);
    return rpFilter;
  }

  /**
   * Distance in the x-y plane only; (0,0,0) and (3,4,9) are 5 apart.
   */
  private static double dist2d(Point3d p1, Point3d p2)
  {
    double dx = p1.x - p2.x;
    double dy = p1.y - p2.y;
    return Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Caps the agent's speed by the crowd density it senses ahead along a preferred direction; with
   * no seek direction, a zero-length 2D direction, or a density of zero it returns the cached
   * maximum velocity.
   */
  private double getSpeedFromDensity(KB kb, OccInfo oi, Vector3d preferredDir, Senses senses, SeekInfo seekInfo)
  {
    if (seekInfo.seekDir == null)
      return oi.cache.maxVel;

    // With no preferred direction the start tangent of the seek curve is used instead.
    if (preferredDir == null)
      preferredDir = seekInfo.seekCurve.getTangent(0d);

    Vector2d pdir2d = new Vector2d(preferredDir.x, preferredDir.y);
    // Only the x-y part of the direction is used; a purely vertical direction normalizes to zero
    // length and falls back to the maximum velocity.
    double dirLen = Util2D.safeNormalize(pdir2d, 1e-9);
    if (dirLen == 0d)
      return oi.cache.maxVel;
    // Near occupants are narrowed to those InvSteerUtil counts as affecting density, and their
    // positions are taken once here.
    Collection<OccAgent> nearOccs = senses.getNearOccs(-1348979970, oi);
    List<Pair<OccAgent, Point3d>> nearPos = new ArrayList<>();
    for (OccAgent occ : InvSteerUtil.getOccsAffectingDensity(kb, oi.oa, seekInfo, senses, nearOccs))
      nearPos.add(new Pair<>(occ, occ.getPos()));

    // The density found from spacing along the direction is turned into a speed limit by
    // OccAgent.getMaxVel for this occupant and direction.
    double maxDensity = InvSteerUtil.getDensityFromSpacing(kb, oi, oi.oa.getPos(), pdir2d, nearPos).density;
    return maxDensity == 0d ? oi.cache.maxVel : OccAgent.getMaxVel(kb, oi.oa.getOcc(), maxDensity, preferredDir);
  }

  private Dir getLowestCostDir(KB world, OccInfo oi, SeekInfo seekInfo, Vector3d[] sampleDirs, Senses senses,
                               IdleSeparation sep, Optional<SocialDistance> socialDist)
  {
    // The dominance variant runs only when AvoidOccs.IGNORE_IF_DOMINANT is a number and there is a
    // seek direction; otherwise the original pass is used, and it is also the only one that takes
    // social distancing into account.
    boolean originalSDAlgo = Double.isNaN(AvoidOccs.IGNORE_IF_DOMINANT) ||
        seekInfo.seekDir == null;
    return originalSDAlgo
        ? getLowestCostDirOriginal(world, oi, seekInfo, sampleDirs, senses, sep, socialDist)
            : getLowestCostDirUsingDominance(world, oi, seekInfo, sampleDirs, senses, sep);
  }

  /**
   * Scores each sample direction by adding weighted behavior costs in a fixed order and keeps the
   * cheapest, breaking ties within 1e-6 by the higher travel speed. A direction is dropped as soon
   * as its running total can no longer beat the best, and the loop ends early once a direction
   * costs 0.01 or less. Index 0 holds the preferred direction and is scored first.
   */
  private Dir getLowestCostDirOriginal(KB world, OccInfo oi, SeekInfo seekInfo, Vector3d[] sampleDirs, Senses senses,
                                       IdleSeparation sep, Optional<SocialDistance> socialDist)
  {
    // When not separating, the cached maximum velocity is replaced by the density-limited speed
    // along the current velocity (or the seek tangent when standing still), so every cost and
    // travel speed below starts from that limit.
    if (!sep.isSeparating())
    {
      Vector3d dir = oi.cache.currVel > 0 ? oi.oa.getVel() : seekInfo.seekCurve.getTangent(0);
      double maxSpeed = getSpeedFromDensity(world, oi, dir, senses, seekInfo);
      oi = new OccInfo(oi.oa, oi.shapeAgents, oi.squeezeFactor, oi.shapeGeom, oi.shapeGeomDefault,
                       oi.priority, oi.collisionFilter, oi.raisedPriorityFilter,
                       new OccInfo.CachedData(maxSpeed, oi.cache.currVel), oi.tightGeometry);
    }

    final OccInfo foi = oi;
    final boolean isSocialDistancing = socialDist.map(SocialDistance::isDistancing).orElse(false);

    for (ICostCalc cc : d_additionalCalcs)
      cc.init(world, oi, seekInfo, senses);

    // At a locally highest priority the wall-separation cost is left out.
    final boolean raisedPriority = OccPriority.isLocallyHighest(oi.priority);

    // An idle-separating agent has no seek cost; its weights then come from a default
    // BehaviorWeights for its body shape.
    ISeekCalc seek = !sep.isSeparating() ? d_seek : null;
    BehaviorWeights weights = (seek != null)
        ? seek.getWeights(world, oi, isSocialDistancing)
            : new BehaviorWeights(oi.oa, oi.oa.getOcc().bodyShape, isSocialDistancing);
    LaneBehavior lb = (weights.laneBehavior != 0 && seekInfo.seekDir != null)
        ? new LaneBehavior(world, oi, senses, seekInfo, !sep.isSeparating()) : null;
    boolean isLaneLeader = false;
    CornerBehavior cb = (weights.cornerBehavior != 0 && (lb == null || !lb.isInCounterFlow()))
        ? new CornerBehavior(world, oi, seekInfo, senses) : null;
    AvoidOccs ao = (weights.avoidOccs != 0)
        ? new AvoidOccs(world, oi, senses, seekInfo, sep.getSepDist(), true, isSocialDistancing) : null;
    // When social distancing is present, seek separation ignores occupants that the
    // social-distance rule already separates from.
    SeekSeparation seekSep = (seekInfo.seekDir != null && !sep.isSeparating() && oi.cache.currVel > 0 && weights.seekSep != 0)
        ? new SeekSeparation(world, oi, seekInfo, senses, !socialDist.isPresent()
            ? Predicates.alwaysTrue()
                : nearocc -> !socialDist.get().separateFrom(world, foi, nearocc)) : null;
    SeekWallSeparation seekWallSep = (seekInfo.seekDir != null && !sep.isSeparating() && oi.cache.currVel > 0 && !raisedPriority && weights.seekWallSep != 0)
        ? new SeekWallSeparation(world, oi, seekInfo, senses) : null;
    AvoidWalls aw = (weights.avoidWalls != 0)
        ? new AvoidWalls(world, oi, senses, seekInfo) : null;
    PassBehavior pass = (weights.pass != 0 && PassBehavior.isNeeded(world, oi, seekInfo, senses, lb != null && lb.isInCounterFlow(), isSocialDistancing))
    ? new PassBehavior() : null;
    // A vehicle ignores the occupants driving its separation in occupant avoidance; a walking
    // agent avoids nobody while separating and everybody otherwise.
    Predicate<OccAgent> sepFilter;
    if (oi.oa.hasVehicle())
      sepFilter = Filters.reject(sep.getInfluencingOccs());
    else
      sepFilter = sep.isSeparating() ? Predicates.alwaysFalse() : Predicates.alwaysTrue();

    // When separating with a non-zero move vector, that vector is normalized and inserted at index
    // 1 right after the preferred direction; [a,b,c] becomes [a,move,b,c].
    if (sampleDirs[0] != null && sep.isSeparating() && sep.getMoveVec().lengthSquared() > 0)
    {
      Vector3d[] newSampleDirs = new Vector3d[sampleDirs.length + 1];
      newSampleDirs[0] = sampleDirs[0];
      newSampleDirs[1] = sep.getMoveVec();
      Util3D.safeNormalize(newSampleDirs[1], 1e-9);
      for (int m = 1; m < sampleDirs.length; m++)
        newSampleDirs[m+1] = sampleDirs[m];
      sampleDirs = newSampleDirs;
    }

    // A vehicle in counterflow that has not been stuck for 2.5 also gets a direction straight back
    // from its facing.
    sampleDirs = addVehicleDirs(world, oi, sampleDirs, lb != null && lb.isInCounterFlow());   // If we are in vehicle, we may want to back up
    Vector3d preferredDir = sampleDirs[0];

    // A vehicle holding a free pass may keep a direction whose wall cost reaches 1.
    final boolean polygonFreePass = oi.oa.hasVehicle() ? oi.oa.getVehicle().getFreePass() : false;
    // from this point, if you add an early termination of evaluation you must consider the logic in AvoidWalls

    final CostAccum costAccum = new CostAccum(oi, preferredDir);

    Vector3d bestDir = null;

    // Wall adjustment keeps a direction that walls leave unchanged (within 1e-6) or change to a
    // non-zero direction the seek calculator allows; a change to zero, or to a disallowed
    // direction when seeking, gives null and the direction is skipped.
    Function<Vector3d, Vector3d> adjustDir = (dir) ->
    {
      Vector3d adjustedDir = AvoidWalls.adjustDir(world, foi.oa, senses, dir);
      if (!adjustedDir.epsilonEquals(dir, 1e-6) &&
          // reject a direction that the walls reduced to zero
          (adjustedDir.lengthSquared() == 0 ||
           // an idle-separating agent may not have a preferred direction
           (seek != null && !seek.isDirectionAllowed(world, foi.oa, preferredDir, adjustedDir))))
      {
        return null;
      }
      return adjustedDir;
    };

    boolean dirsPreadjusted = false;
    // With social distancing every direction is adjusted up front, dropping rejected ones but
    // keeping nulls, so SocialDistance.init sees the exact list that will be scored; indices after
    // a dropped entry shift down by one.
    if (socialDist.isPresent())
    {
      dirsPreadjusted = true;
      List<Vector3d> adjustedDirs = new ArrayList<>(sampleDirs.length);
      for (Vector3d dir : sampleDirs)
      {
        if (dir == null)
          adjustedDirs.add(null);
        else if ((dir = adjustDir.apply(dir)) != null)
          adjustedDirs.add(dir);
      }
      sampleDirs = theUtil.toArray(adjustedDirs, Vector3d.class);
      socialDist.get().init(world, oi, senses, seekInfo, sampleDirs);
    }

  // The same CostAccum carries across all directions; each add returns false once the direction
  // cannot beat the best, which ends that direction's scoring.
  dirs:
    for (int m = 0; m < sampleDirs.length; m++)
    {
      Vector3d dir = sampleDirs[m];
      if (dir != null && !dirsPreadjusted)
      {
        dir= adjustDir.apply(dir);
        if (dir == null)
          continue;
      }

      OccInfo diroi = oi;
      // A null direction is still scored, starting from zero cost and the cached maximum velocity.
      costAccum.newDir(diroi, dir);

      if (seek != null)
      {
        double[] seekCost = seek.getCost(world, diroi, senses, seekInfo, preferredDir, dir);
        if (!costAccum.add(NavigateMeshData.Behavior.SEEK, weights.seek, seekCost))
          continue dirs;
      }

      // The consumer is null for directions pointing backward relative to the preferred one, so
      // only forward directions collect high-cost occupants.
      Consumer<OccAgent> hcOccs = costAccum.getHighCostOccConsumer();
      // Idle Agent special behaviors - none active while locally maxima
      if (seekSep != null)
      {
        double[] seekSepCost = seekSep.getCost(world, diroi, senses, seekInfo, dir, isSocialDistancing, hcOccs);
        if (!costAccum.add(NavigateMeshData.Behavior.SEEKSEP, weights.seekSep, seekSepCost))
          continue dirs;
      }
      if (socialDist.isPresent())
      {
        double[] cost = socialDist.get().getCost(world, diroi, senses, seekInfo, dir, hcOccs);
        if (!costAccum.add(NavigateMeshData.Behavior.SOCIALDIST, weights.socialDist, cost))
          continue dirs;
      }
      if (seekWallSep != null)
      {
        double[] seekWallSepCost = seekWallSep.getCost(world, diroi, senses, seekInfo, dir, isSocialDistancing);
        if (!costAccum.add(NavigateMeshData.Behavior.SEEKWALLSEP, weights.seekWallSep, seekWallSepCost))
          continue dirs;
      }
      if (pass != null)
      {
        double[] passCost = pass.getCost(world, diroi, senses, seekInfo, dir, hcOccs);
        if (!costAccum.add(NavigateMeshData.Behavior.PASS, weights.pass, passCost))
          continue dirs;
      }
      // Separation cost is added at weight 1 and only while idle-separating.
      if (sep.isSeparating())
      {
        double[] sepCost = sep.getCost(world, diroi, senses, seekInfo, dir, hcOccs);
        if (!costAccum.add(NavigateMeshData.Behavior.SEP, 1d, sepCost))
          continue dirs; //NOTE: Cost is sum of all deltas, so if already highest it will only grow.
      }
      // A walking agent drops the direction when the wall cost cannot beat the best or reaches 1
      // without a free pass; a vehicle is never dropped here and goes on to the later behaviors.
      if (aw != null)
      {
        final double[] awCost = aw.getCost(world, diroi, senses, seekInfo, sep.isSeparating(), dir, m == 0);
        if (!costAccum.add(NavigateMeshData.Behavior.AVOIDWALLS, weights.avoidWalls, awCost) ||
             (awCost[0] >= 1.0d && !polygonFreePass))
        if (!oi.oa.hasVehicle())
          continue dirs; //NOTE: Cost is sum of all deltas, so if already highest it will only grow.
      }
      // A null occupant-avoidance cost adds nothing and keeps the direction.
      if (ao != null)
      {
        final double[] aoCost = ao.getCost(world, diroi, senses, seekInfo, dir, sepFilter, sep.getSepDist(), hcOccs);
        if (aoCost != null && !costAccum.add(NavigateMeshData.Behavior.AVOIDOCCS, weights.avoidOccs, aoCost))
          continue dirs; //NOTE: Cost is sum of all deltas, so if already highest it will only grow.
      }
      if (lb != null)
      {
        final double[] lbCost = lb.getCost(world, diroi, senses, seekInfo, dir);
        if (lbCost != null)
        {
          // The lane-leader flag is overwritten by every direction that gets a lane cost, so it
          // reflects the last such direction scored, not necessarily the chosen one.
          isLaneLeader = lb.isLaneLeader();
          if (costAccum.navMeshData != null)
            world.getProps().setDbg(oi.oa.getOcc(), "LANE_BEHAVIOR", lb);

          if (!costAccum.add(NavigateMeshData.Behavior.LANEBEHAVIOR, weights.laneBehavior, lbCost))
            continue dirs;
        }
      }
      if (cb != null)
      {
        final double[] cbCost = cb.getCost(dir, diroi, seekInfo, !sep.isSeparating(), sep.getSepDist(), preferredDir);
        if (cbCost != null && !costAccum.add(NavigateMeshData.Behavior.CORNERBEHAVIOR, weights.cornerBehavior, cbCost))
          continue dirs;
      }
      for (ICostCalc cc : d_additionalCalcs)
      {
        double[] ccCost = cc.getCost(world, diroi.oa, senses, seekInfo, dir);
        if (!costAccum.add(NavigateMeshData.Behavior.ADDITIONAL, 1d, ccCost))
          continue dirs;
      }

      // A direction that gets past every behavior is the new best, because each add already
      // required it to beat the previous best.
      costAccum.record(m);
      bestDir = dir;
      if (costAccum.dirCost <= LOWCOST_THRESHHOLD)
        break dirs;
    }

    // For a selected agent, the collected per-direction data and high-cost occupants are published
    // for debugging.
    costAccum.finalizeData(world);

    world.getProps().setDbgFunc(oi.oa.getOcc(), "COUNTERFLOWING",
                                () -> (lb != null && lb.isInCounterFlow())
                                      ? (!lb.isLaneLeader() ? 1 : 2)
                                      : 0);

    // When every direction was rejected the agent gets a zero vector.
    if (bestDir == null)
      bestDir = new Vector3d(0, 0, 0);

    final Collection<OccAgent> highCostOccs = costAccum.bestHCOccs;
    // The agent squeezes to its minimum factor when shouldSqueeze finds higher-priority or
    // conflicting occupants around it.
    final boolean squeeze = shouldSqueeze(world, oi, senses, seekInfo, preferredDir,
                                          sep, highCostOccs);
    final double squeezeFactor = squeeze ? oi.oa.getOcc().minSqueezeFactor : 1d;

    // If separating, but the best direction goes against the preferred one or has zero travel speed,
    //   then also report the influencing occs.
    final Collection<OccAgent> highCostToReport;
    // While separating, the occupants driving the separation are reported too when the best
    // direction points against the preferred one or has zero speed, so the caller can treat them
    // as blockers.
    if (sep.isSeparating() && preferredDir != null && (theUtil.lt0(bestDir.dot(preferredDir), 1e-9) || costAccum.bestTravelSpeed == 0))
    {
      highCostToReport = new ListSet<>(highCostOccs);
      highCostToReport.addAll(sep.getInfluencingOccs());
    }
    else
      highCostToReport = highCostOccs;
    // The meta returned from here records only whether the agent was separating, the
    // tight-geometry flag and the lane-leader flag; the outer method builds the meta that is kept
    // between steps.
    InvSteerMeta meta = new InvSteerMeta(0, 0, null, null,
                                         new InvSteerMeta.Memento(sep.isSeparating()),
                                         oi.tightGeometry,
                                         Double.NaN, isLaneLeader);
    //NOTE: Goal orientation is computed by AvoidWalls only for the chosen direction.
    return new Dir(bestDir, costAccum.bestTravelSpeed, oi.priority, squeezeFactor,
                   highCostToReport.toArray(new OccAgent[highCostToReport.size()]),
                   oi.collisionFilter, meta,
                   (aw != null) ? aw.getGoalOrient(bestDir) : bestDir);
  }

  /**
   * Scores directions like the original pass but works out the occupant-avoidance costs for all
   * directions first. The highest cost from crossflow occupants on each side of the preferred
   * direction, scaled by AvoidOccs.IGNORE_IF_DOMINANT, sets a minimum cost for every direction on
   * that side. Social distancing is not used here.
   */
  private Dir getLowestCostDirUsingDominance(KB world, OccInfo oi, SeekInfo seekInfo, Vector3d[] sampleDirs, Senses senses,
                                             IdleSeparation sep)
  {
    // Local Constants
    final boolean isSocialDistancing = false;
    // Only determine density-limited speed when not separating
    if (!sep.isSeparating())
    {
      Vector3d dir = oi.cache.currVel > 0 ? oi.oa.getVel() : seekInfo.seekCurve.getTangent(0);
      double maxSpeed = getSpeedFromDensity(world, oi, dir, senses, seekInfo);
      oi = new OccInfo(oi.oa, oi.shapeAgents, oi.squeezeFactor, oi.shapeGeom, oi.shapeGeomDefault,
                       oi.priority, oi.collisionFilter, oi.raisedPriorityFilter,
                       new OccInfo.CachedData(maxSpeed, oi.cache.currVel), oi.tightGeometry);
    }

    // Additional Behaviors
    for (ICostCalc cc : d_additionalCalcs)
      cc.init(world, oi, seekInfo, senses);

    // Environmental Constants
    final boolean raisedPriority = OccPriority.isLocallyHighest(oi.priority);

    ISeekCalc seek = !sep.isSeparating() ? d_seek : null;
    BehaviorWeights weights = (seek != null)
        ? seek.getWeights(world, oi, isSocialDistancing)
        : new BehaviorWeights(oi.oa, oi.oa.getOcc().bodyShape, isSocialDistancing);
    LaneBehavior lb = (weights.laneBehavior != 0 && seekInfo.seekDir != null)
        ? new LaneBehavior(world, oi, senses, seekInfo, !sep.isSeparating()) : null;
    boolean isLaneLeader = false;
    CornerBehavior cb = (weights.cornerBehavior != 0 && (lb == null || !lb.isInCounterFlow()))
        ? new CornerBehavior(world, oi, seekInfo, senses) : null;
    AvoidOccs ao = (weights.avoidOccs != 0)
        ? new AvoidOccs(world, oi, senses, seekInfo, sep.getSepDist(), true, isSocialDistancing) : null;
    SeekSeparation seekSep = (seekInfo.seekDir != null && !sep.isSeparating() && oi.cache.currVel > 0 && weights.seekSep != 0)
        ? new SeekSeparation(world, oi, seekInfo, senses, Predicates.alwaysTrue()) : null;
    SeekWallSeparation seekWallSep = (seekInfo.seekDir != null && !sep.isSeparating() && oi.cache.currVel > 0 && !raisedPriority && weights.seekWallSep != 0)
        ? new SeekWallSeparation(world, oi, seekInfo, senses) : null;
    AvoidWalls aw = (weights.avoidWalls != 0)
        ? new AvoidWalls(world, oi, senses, seekInfo) : null;
    PassBehavior pass = (weights.pass != 0 && PassBehavior.isNeeded(world, oi, seekInfo, senses, lb != null && lb.isInCounterFlow(), isSocialDistancing))
        ? new PassBehavior() : null;
    Predicate<OccAgent> sepFilter;
    if (oi.oa.hasVehicle())
      sepFilter = Filters.reject(sep.getInfluencingOccs());
    else
      sepFilter = sep.isSeparating() ? Predicates.alwaysFalse() : Predicates.alwaysTrue();
    // End Environmental Constants

    // Prep sampleDirs
    if (sampleDirs[0] != null && sep.isSeparating() && sep.getMoveVec().lengthSquared() > 0)
    {
      Vector3d[] newSampleDirs = new Vector3d[sampleDirs.length + 1];
      newSampleDirs[0] = sampleDirs[0];
      newSampleDirs[1] = sep.getMoveVec();
      Util3D.safeNormalize(newSampleDirs[1], 1e-9);
      for (int m = 1; m < sampleDirs.length; m++)
        newSampleDirs[m+1] = sampleDirs[m];
      sampleDirs = newSampleDirs;
    }

    sampleDirs = addVehicleDirs(world, oi, sampleDirs, lb != null && lb.isInCounterFlow()); // If we are in vehicle, we may want to back up
    Vector3d preferredDir = sampleDirs[0];
    final boolean polygonFreePass = oi.oa.hasVehicle() ? oi.oa.getVehicle().getFreePass() : false;
    // End sampleDirs Prep

    //
    // -- Start Calculation
    //

    // Precalculate occ cost deltas
    //  We need these first as we have to find dominated high-cost occs.
    final boolean avoidOccsEnabled = ao != null;
    // Per-direction avoidance costs and high-cost occupants, indexed like sampleDirs; a direction
    // skipped by wall adjustment keeps a null cost and an empty list.
    final double[][] avoidOccsCosts;
    final List<OccAgent>[] aoHighCostOccs;
    if (avoidOccsEnabled)
    {
      final List<Integer> leftRays, rightRays;

      avoidOccsCosts = new double[sampleDirs.length][];
      aoHighCostOccs = new List[sampleDirs.length];

      leftRays = new ArrayList<>();
      rightRays = new ArrayList<>();

      final double[] highCosts = {0d, 0d}; //{left, right}

      // Every direction gets an avoidance cost, including a null one; the later scoring loop
      // repeats the same wall-adjustment test, so the skipped indices line up there too.
      for (int m = 0; m < sampleDirs.length; m++)
      {
        Vector3d dir = sampleDirs[m];
        final List<OccAgent> hcOccs = new ArrayList<>();
        aoHighCostOccs[m] = hcOccs;
        if (dir != null)
        {
          Vector3d adjustedDir = AvoidWalls.adjustDir(world, oi.oa, senses, dir);
          if (!adjustedDir.epsilonEquals(dir, 1e-6) && // filter dirs we won't accept too
              // reject a direction that the walls reduced to zero
              (adjustedDir.lengthSquared() == 0 ||
               // an idle-separating agent may not have a preferred direction
               (seek != null && !seek.isDirectionAllowed(world, oi.oa, preferredDir, adjustedDir))))
            continue;
          dir = adjustedDir;
        }

        final OccInfo diroi = oi;
        final double[] aoCost = ao.getCost(world, diroi, senses, seekInfo, dir, sepFilter, sep.getSepDist(), hcOccs::add);
        avoidOccsCosts[m] = aoCost;
        if (sampleDirs[0] != null)
        {
          //If any a high-cost agent is a crossflow, and its direction is starboard of mine (via robot-centric 2D cross),
          //then I should take the other direction as my high-cost.
          if (!hcOccs.isEmpty() && seekInfo.seekDir != null)
          {
            // Side costs are recorded only when at least one high-cost occupant is in crossflow
            // relative to this agent's seek.
            boolean crossflow =
                hcOccs.stream().anyMatch(
                    oa -> senses.getFlow(world, diroi.oa, seekInfo, oa,
                                         Senses.getSeekDir(oa)) == Senses.Flow.CROSS);
            if (crossflow)
            {
              // The side comes from the z of preferred direction × blocker velocity: positive
              // means the blocker crosses from the left (0), negative from the right (1), and a
              // zero result within 1e-6 moves on to the next blocker.
              int travelSide = -1; //{0 - left, 1 - right}
              for (OccAgent otherOcc : hcOccs)
              {
                Vector3d otherVel = InvSteerUtil.getCollisionVel(otherOcc);
                Vector3d dirCross = Util3D.cross(sampleDirs[0], otherVel );
                double dot = dirCross.dot(GeomConstants.VEC3D_ZPOS);
                int comp = theUtil.compare(dot, 0, 1e-6);
                if (comp != 0)
                {
                  travelSide = comp > 0 ? 0 : 1;
                  break;
                }
              }
              // Each side keeps the largest avoidance cost found among directions that have
              // crossflow blockers on that side.
              if (travelSide != -1 && aoCost[0] > highCosts[travelSide])
                highCosts[travelSide] = aoCost[0];
            }
          }

          //Keep track of nominal dir vs. left/right side
          if (m != 0 && dir != null)
          {
            // Directions other than index 0 are split by the z of preferred × direction: above
            // 1e-6 counts as left, and anything else, including straight ahead or behind, counts
            // as right.
            Vector3d dirCross = Util3D.cross(sampleDirs[0], dir);
            double dot = dirCross.dot(GeomConstants.VEC3D_ZPOS);
            if (theUtil.gt0(dot, 1e-6))
              leftRays.add(m);
            else
              rightRays.add(m);
          }
        }
      }

      // For a non-zero side cost, every direction on that side is raised to at least cost ×
      // IGNORE_IF_DOMINANT; with a side cost of 0.8 and a factor of 0.5, a direction costing 0.3
      // becomes 0.4 and one costing 0.6 stays.
      final BiConsumer<Double,List<Integer>> assignCostsToSide =
          (hcost, ixes) ->
          {
            if (hcost != 0.d && !ixes.isEmpty())
            {
              hcost *= AvoidOccs.IGNORE_IF_DOMINANT;
              for (int oix : ixes)
              {
                final double[] ocost = avoidOccsCosts[oix];
                if (hcost > ocost[0])
                  ocost[0] = hcost;
              }
            }
          };

      //Assign high-cost values to dominated rays
      assignCostsToSide.accept(highCosts[1], rightRays);
      // The right side is handled first, then the left side.
      assignCostsToSide.accept(highCosts[0], leftRays);
    }
    else
    {
      avoidOccsCosts = null;
      aoHighCostOccs = null;
    }

    // Calculate cost for each direction
    CostAccum costAccum = new CostAccum(oi, preferredDir);
    Vector3d bestDir = null;

  dirs:
    for (int m = 0; m < sampleDirs.length; m++)
    {
      Vector3d dir = sampleDirs[m];
      if (dir != null)
      {
        // The same wall-adjustment test as in the pre-pass, so these rejections match the null
        // costs stored there.
        Vector3d adjustedDir = AvoidWalls.adjustDir(world, oi.oa, senses, dir);
        if (!adjustedDir.epsilonEquals(dir, 1e-6) && // filter dirs we won't accept too
            // reject a direction that the walls reduced to zero
            (adjustedDir.lengthSquared() == 0 ||
             // an idle-separating agent may not have a preferred direction
             (seek != null && !seek.isDirectionAllowed(world, oi.oa, preferredDir, adjustedDir))))
          continue;
        dir = adjustedDir;
      }
      final OccInfo diroi = oi;

      costAccum.newDir(diroi, dir);
      final Consumer<OccAgent> hcOccs = costAccum.getHighCostOccConsumer();

      // In this variant occupant avoidance is added first, and its stored high-cost occupants are
      // passed on only when this direction collects them.
      if (avoidOccsEnabled)
      {
        final double[] aoCost = avoidOccsCosts[m];
        final List<OccAgent> hcoccs = aoHighCostOccs[m];
        if (hcOccs != null)
          hcoccs.forEach(hcOccs);

        if (aoCost != null && !costAccum.add(NavigateMeshData.Behavior.AVOIDOCCS, weights.avoidOccs, aoCost))
          continue dirs; //NOTE: Cost is sum of all deltas, so if already highest it will only grow.
      }
      if (seek != null)
      {
        double[] seekCost = seek.getCost(world, diroi, senses, seekInfo, preferredDir, dir);
        if (!costAccum.add(NavigateMeshData.Behavior.SEEK, weights.seek, seekCost))
          continue dirs;
      }
      // Idle Agent special behaviors - none active while locally maxima
      if (seekSep != null)
      {
        double[] seekSepCost = seekSep.getCost(world, diroi, senses, seekInfo, dir, isSocialDistancing, hcOccs);
        if (!costAccum.add(NavigateMeshData.Behavior.SEEKSEP, weights.seekSep, seekSepCost))
          continue dirs;
      }
      if (seekWallSep != null)
      {
        double[] seekWallSepCost = seekWallSep.getCost(world, diroi, senses, seekInfo, dir, isSocialDistancing);
        if (!costAccum.add(NavigateMeshData.Behavior.SEEKWALLSEP, weights.seekWallSep, seekWallSepCost))
          continue dirs;
      }
      if (pass != null)
      {
        double[] passCost = pass.getCost(world, diroi, senses, seekInfo, dir, hcOccs);
        if (!costAccum.add(NavigateMeshData.Behavior.PASS, weights.pass, passCost))
          continue dirs;
      }
      if (sep.isSeparating())
      {
        double[] sepCost = sep.getCost(world, diroi, senses, seekInfo, dir, hcOccs);
        if (!costAccum.add(NavigateMeshData.Behavior.SEP, 1d, sepCost))
          continue dirs; //NOTE: Cost is sum of all deltas, so if already highest it will only grow.
      }
      // As in the original pass, only a walking agent drops the direction on a losing or blocking
      // wall cost.
      if (aw != null)
      {
        final double[] awCost = aw.getCost(world, diroi, senses, seekInfo, sep.isSeparating(), dir, m == 0);
        if (!costAccum.add(NavigateMeshData.Behavior.AVOIDWALLS, weights.avoidWalls, awCost) ||
            (awCost[0] >= 1.0d && !polygonFreePass))
          if (!oi.oa.hasVehicle())
            continue dirs; //NOTE: Cost is sum of all deltas, so if already highest it will only grow.
      }
      if (lb != null)
      {
        final double[] lbCost = lb.getCost(world, diroi, senses, seekInfo, dir);
        if (lbCost != null)
        {
          isLaneLeader = lb.isLaneLeader();
          if (costAccum.navMeshData != null)
            world.getProps().setDbg(oi.oa.getOcc(), "LANE_BEHAVIOR", lb);

          if (!costAccum.add(NavigateMeshData.Behavior.LANEBEHAVIOR, weights.laneBehavior, lbCost))
            continue dirs;
        }
      }
      if (cb != null)
      {
        final double[] cbCost = cb.getCost(dir, diroi, seekInfo, !sep.isSeparating(), sep.getSepDist(), preferredDir);
        if (cbCost != null && !costAccum.add(NavigateMeshData.Behavior.CORNERBEHAVIOR, weights.cornerBehavior, cbCost))
          continue dirs;
      }
      for (ICostCalc cc : d_additionalCalcs)
      {
        double[] ccCost = cc.getCost(world, diroi.oa, senses, seekInfo, dir);
        if (!costAccum.add(NavigateMeshData.Behavior.ADDITIONAL, 1d, ccCost))
          continue dirs;
      }

      // Recorded as best, and the loop stops early at the low-cost threshold.
      costAccum.record(m);
      bestDir = dir;
      if (costAccum.dirCost <= LOWCOST_THRESHHOLD)
        break dirs;
    }

    costAccum.finalizeData(world);

    world.getProps().setDbgFunc(oi.oa.getOcc(), "COUNTERFLOWING",
        () -> (lb != null && lb.isInCounterFlow())
            ? (!lb.isLaneLeader() ? 1 : 2)
                : 0);

    if (bestDir == null)
      bestDir = new Vector3d(0, 0, 0);

    final Collection<OccAgent> highCostOccs = costAccum.bestHCOccs;
    final boolean squeeze = shouldSqueeze(world, oi, senses, seekInfo, preferredDir,
        sep, highCostOccs);
    final double squeezeFactor = squeeze ? oi.oa.getOcc().minSqueezeFactor : 1d;

    // If separating, but the best direction goes against the preferred one or has zero travel speed,
    //   then also report the influencing occs.
    final Collection<OccAgent> highCostToReport;
    // While separating, the occupants driving separation are added to the reported blockers when
    // the best direction goes against the preferred one or has zero speed.
    if (sep.isSeparating() && preferredDir != null && (theUtil.lt0(bestDir.dot(preferredDir), 1e-9) || costAccum.bestTravelSpeed == 0))
    {
      highCostToReport = new ListSet<>(highCostOccs);
      highCostToReport.addAll(sep.getInfluencingOccs());
    }
    else
      highCostToReport = highCostOccs;
        // Same meta and result as the original pass; the goal orientation comes from AvoidWalls
        // for the chosen direction when wall avoidance is active.
        InvSteerMeta meta = new InvSteerMeta(0, 0, null, null,
            new InvSteerMeta.Memento(sep.isSeparating()),
            oi.tightGeometry,
            Double.NaN, isLaneLeader);
        //NOTE: Goal orientation is computed by AvoidWalls only for the chosen direction.
        return new Dir(bestDir, costAccum.bestTravelSpeed, oi.priority, squeezeFactor,
            highCostToReport.toArray(new OccAgent[highCostToReport.size()]),
            oi.collisionFilter, meta,
            (aw != null) ? aw.getGoalOrient(bestDir) : bestDir);
  }

  /**
   * Only a vehicle in counterflow that has not been stuck for 2.5 gets an extra direction, added
   * at the end of the array; every other case returns the same array.
   */
  private Vector3d[] addVehicleDirs(KB kb, OccInfo oi, Vector3d[] sampleDirs, boolean isInCounterFlow)
  {
    if (oi.oa.hasVehicle())
    {
      // Once stuck for 2.5 the reverse option is withheld, so a vehicle cannot keep backing up.
      boolean add = isInCounterFlow && !oi.oa.getVehicle().isStuckForAtLeast(kb, 2.5);
      int l = sampleDirs.length;
      ArrayList<Vector3d> newDirs = new ArrayList<>();

      if (add)
      {
        for (int i = 0; i < l; i++)
          newDirs.add(sampleDirs[i]);

        // back up straight, opposite the current facing
        Vector3d backupStraight = new Vector3d(oi.oa.getDirFacing());
        backupStraight.negate();
        newDirs.add(backupStraight);

        return newDirs.toArray(new Vector3d[newDirs.size()]);
      }
      else // no vehicle dirs added
      {
        return sampleDirs;
      }
    }
    else
    {
      return sampleDirs;
    }
  }

  /**
   * Keeps the first skipCount directions in place and appends toAdd to the rest; when seeking,
   * that remainder is sorted in ascending order of 2D alignment with the seek direction, so with
   * seek (1,0) the directions (0,1), (-1,0) and (1,0) order as (-1,0), (0,1), (1,0). An empty
   * toAdd returns the input array.
   */
  private static Vector3d[] addDirs(OccInfo oi, SeekInfo seek,
      int skipCount,
      Vector3d[] dirs, Collection<Vector3d> toAdd)
  {
    if (toAdd.isEmpty())
      return dirs;

    List<Vector3d> newDirs = new ArrayList<>(dirs.length + toAdd.size());

    newDirs.addAll(Arrays.asList(dirs).subList(skipCount, dirs.length));
    newDirs.addAll(toAdd);

    // When seeking, sort the directions after the skipped ones by their 2D alignment with the seek direction.
    if (seek.seeking)
      Collections.sort(newDirs, (v1, v2) ->
      {
        // Nulls sort before any direction.
        if ((v1 == null) && (v2 == null))
          return 0;
        if (v1 == null)
          return -1;
        if (v2 == null)
          return 1;
        double dot1 = Util.dot2d(v1, seek.seekDir);
        double dot2 = Util.dot2d(v2, seek.seekDir);
        return Double.compare(dot1, dot2);
      });

    // The skipped prefix goes back in front, unchanged and in its original order.
    newDirs.addAll(0, Arrays.asList(dirs).subList(0, skipCount));
    return theUtil.toArray(newDirs, Vector3d.class);
  }

  // if there is a high priority agent in our path, you don't need to track them, just be as slim as you can
  private static boolean shouldSqueeze(KB world, OccInfo oi, Senses senses, SeekInfo seekInfo,
      Vector3d prefDir,
      IdleSeparation sep, Collection<OccAgent> highCostOccs)
  {
    // Squeeze when the agent is at a locally highest priority, or when any separating or high-cost
    // occupant compares above it.
    if (OccPriority.isLocallyHighest(oi.priority))
      return true;
    // The same two groups, separating occupants and high-cost occupants, are used for every test
    // below.
    Collection<OccAgent>[] highPriorTestAgents = new Collection[] { sep.getInfluencingOccs(), highCostOccs };
    for (Collection<OccAgent> otherOccs : highPriorTestAgents)
      for (OccAgent otherOcc : otherOccs)
        if (InvSteerUtil.compare(world, oi, otherOcc) > 0)
          return true;

    // A moving agent with a seek and preferred direction squeezes for the first equal-priority
    // occupant that is not a merging one, skipping waiting occupants it does not yield to; if only
    // merging occupants are found it does not squeeze, and if none qualify it squeezes whenever
    // either group is not empty.
    if (!oi.oa.isWaiting(world) && seekInfo.seekDir != null && prefDir != null)
    {
      int nearbyCount = 0;
      boolean hasMergeOccs = false;
      for (Collection<OccAgent> otherOccs : highPriorTestAgents)
      {
        nearbyCount += otherOccs.size();
        for (OccAgent otherOcc : otherOccs)
        {
          // Occupants of different priority were handled by the test above and are skipped here.
          if ((otherOcc.isWaiting(world) && !InvSteerUtil.getYieldToIdler(world, oi.oa, otherOcc))
              || InvSteerUtil.compare(world, oi, otherOcc) != 0)
            continue;

          Senses.Flow flow = getFlow(world, oi, senses, seekInfo, otherOcc);
          if (flow == Senses.Flow.MERGE) // don't short circuit for merge
            hasMergeOccs = true;
          else
            return true;
        }
      }
      // For example two high-cost occupants that are both skipped give nearbyCount 2 and no merge,
      // so the agent squeezes.
      return !hasMergeOccs && nearbyCount != 0;
    }
    else
    {
      // A waiting agent, or one without a direction, squeezes for any occupant that is not waiting
      // and does not yield to it.
      for (Collection<OccAgent> otherOccs : highPriorTestAgents)
        for (OccAgent otherOcc : otherOccs)
          if (!(otherOcc.isWaiting(world) || InvSteerUtil.getYieldToIdler(world, otherOcc, oi.oa)))
            return true;
    }
    return false;
  }

  /**
   * A waiting occupant is always an obstruction; otherwise the flow is read from its seek
   * direction relative to this agent's seek.
   */
  private static Senses.Flow getFlow(KB kb, OccInfo oi, Senses senses, SeekInfo seek, OccAgent agent2)
  {
    if (agent2.isWaiting(kb))
      return Senses.Flow.OBSTRUCT;
    Vector3d dir2 = Senses.getSeekDir(agent2);
    return senses.getFlow(kb, oi.oa, seek, agent2, dir2);
  }

  /**
   * Compares squared centre distance with the squared sum of radii within 1e-6; radii 0.25 and
   * 0.25 at a distance of 0.4 give 0.16 below 0.25, so the agents overlap.
   */
  private static boolean arePenetrating(OccAgent agent1, OccAgent agent2)
  {
    double minDist = agent1.getOccupantRadius() + agent2.getOccupantRadius();
    return theUtil.lt(agent1.getPos().distanceSquared(agent2.getPos()), minDist*minDist, 1e-6);
  }

  /**
   * Formats radians as whole degrees separated by spaces; pi/2 and pi give "90 180 ".
   */
  private static String toString(double[] samples)
  {
    String s = "";
    for (double sample : samples)
    {
      s += (Math.round(sample * 180d / Math.PI)) + " ";
    }
    return s;
  }

  /**
   * One steering candidate: the direction, its travel speed, the priority and squeeze factor it
   * was scored with, the occupants blocking it, the collision filter, the step's meta, and an
   * optional goal orientation.
   */
  private static class Dir
  {
    public final Vector3d dir;
    public final double speed;
    public final double priority;
    public final OccAgent[] avoidOccs;
    public final double squeezeFactor;
    public final InvSteerMeta meta;
    public final Predicate<OccAgent> collisionFilter;
    /**
     * Not final: a null value leaves steer to choose the orientation from the desired velocity.
     */
    public Vector3d orient;

    public Dir(Vector3d dir, double speed, double priority, double squeezeFactor, OccAgent[] avoidOccs,
        Predicate<OccAgent> collisionFilter, InvSteerMeta meta, Vector3d orient)
    {
      this.dir = dir;
      this.speed = speed;
      this.priority = priority;
      this.avoidOccs = avoidOccs;
      this.squeezeFactor = squeezeFactor;
      this.collisionFilter = collisionFilter;
      this.meta = meta;
      this.orient = orient;
    }

    @Override
    public String toString()
    {
      return (dir != null) ? String.format("%s @ %g m/s", dir.toString(), speed) : "stopped";
    }
  }

  /**
   * Running score for the direction being sampled and for the best one so far; newDir resets the
   * per-direction values, add accumulates behaviors, and record copies the current direction into
   * the best fields.
   */
  private static class CostAccum
  {
    public final OccInfo oi;
    public double bestCost;
    public double bestTravelSpeed;
    /**
     * Starts empty; record sets it either to a copy of allHCOccs or to allHCOccs itself, in which
     * case occupants added by later directions also appear in it.
     */
    public Collection<OccAgent> bestHCOccs = Collections.emptySet();
    /**
     * Never cleared between directions, so it gathers high-cost occupants from every forward
     * direction scored.
     */
    public Set<OccAgent> allHCOccs = new ListSet<>(2);

    public Vector3d dir;
    public double dirCost;
    public double dirTravelSpeed;
    public NavigateMeshData navMeshData;

    private final Vector3d d_preferredDir;
    /**
     * Occupants are collected only for a non-null direction whose dot with the preferred direction
     * is at least zero.
     */
    private boolean recordHC = true;

    public CostAccum(OccInfo oi, Vector3d preferredDir)
    {
      this.oi = oi;
      this.d_preferredDir = preferredDir;
      bestCost = Double.MAX_VALUE;
      // The best travel speed starts at the maximum velocity, so a first direction whose cost ties
      // the unset best must beat that speed.
      bestTravelSpeed = oi.cache.maxVel;

      navMeshData = (oi.oa.isSelected() ? new NavigateMeshData() : null);
    }

    public void newDir(OccInfo oi, Vector3d dir)
    {
      this.dir = dir;
      dirCost = 0;
      dirTravelSpeed = oi.cache.maxVel;
      // With no preferred direction nothing is collected; a direction at right angles to it (dot
      // 0) still counts as forward.
      recordHC = (d_preferredDir != null && dir != null && (dir.dot(d_preferredDir) >= 0));
      if (navMeshData != null)
        navMeshData.addDir(dir);
    }

    /**
     * Null means this direction does not collect occupants, and callers check for that.
     */
    public Consumer<OccAgent> getHighCostOccConsumer()
    {
      return (recordHC ? allHCOccs::add : null);
    }

    /**
     * Adds one weighted cost and lowers the direction's travel speed to the behavior's limit, then
     * reports whether the direction can still win. Costs are only added, so a direction that falls
     * behind is not expected to catch up. Two zero speeds with a non-null direction lose at once,
     * and a cost within 1e-6 of the best wins only with a strictly higher speed; for example best
     * 0.5 at 1.2 and current 0.5 at 1.4 returns true.
     */
    public boolean add(NavigateMeshData.Behavior behavior, double cost, double maxSpeed)
    {
      if (navMeshData != null)
        navMeshData.addData(behavior, cost, maxSpeed);

      dirCost += cost;
      if (maxSpeed < dirTravelSpeed)
        dirTravelSpeed = maxSpeed;

      // When the best already stands still, another stationary non-null direction cannot improve
      // on it.
      if (dirTravelSpeed == 0 && bestTravelSpeed == 0 && dir != null)
        return false;
      if (theUtil.eq(dirCost, bestCost, 1e-6))
        return (dirTravelSpeed > bestTravelSpeed);

      return dirCost < bestCost;
    }

    /**
     * A cost pair holds the raw cost at index 0, which is multiplied by the weight, and the speed
     * limit at index 1.
     */
    public boolean add(NavigateMeshData.Behavior behavior, double weight, double[] cost)
    {
      return add(behavior, weight*cost[0], cost[1]);
    }

    /**
     * Called only after every behavior has accepted the direction; it makes the current totals the
     * best and, for a selected agent, records the winning index.
     */
    public void record(int bestDirIx)
    {
      bestCost = dirCost;
      bestTravelSpeed = dirTravelSpeed;
      if (d_preferredDir != null)
      {
        // A vehicle taking a forward direction snapshots the current high-cost occupants; in every
        // other case the live shared set is referenced.
        if (recordHC && oi.oa.hasVehicle())
          bestHCOccs = new ArrayList<>(allHCOccs);
        else
          bestHCOccs = allHCOccs;
      }
      if (navMeshData != null)
        navMeshData.setBestDirIndex(bestDirIx);
    }

    /**
     * Publishes debug data only for a selected agent, which is the only case where navMeshData
     * exists.
     */
    public void finalizeData(KB world)
    {
      if (navMeshData != null)
      {
        navMeshData.setHighCostOccs(bestHCOccs);
        world.getProps().setDbg(oi.oa.getOcc(), "NAVMESH_DIR", navMeshData);
      }
    }
  }
}
