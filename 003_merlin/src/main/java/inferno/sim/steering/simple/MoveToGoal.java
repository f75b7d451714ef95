/*
 * Moves an agent along a planned route by asking its PathFollow for the next seek point, with no
 * reactive steering around other agents. Each generateSeekCurve call replans first. If the seek is
 * virtual for the agent's current node, the curve comes from a wander within that room; otherwise
 * it is a straight segment to the seek point. steer sets velocity and facing to the curve's
 * starting tangent at maximum speed, and falls back to the last good velocity when that tangent is
 * invalid or zero.
 */
package inferno.sim.steering.simple;

import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.WanderRoom;

import java.io.Serializable;
import java.util.Collections;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;
import melvotra.util.Filters;
import melvotra.util.theUtil;

/** No reactive collision avoidance. */
public class MoveToGoal implements ISteeringBehavior, Serializable {
  static final long serialVersionUID = 1L;
  /**
   * Last valid, non-zero velocity from steer. It starts at zero, so the agent stands still until a
   * usable velocity has been computed.
   */
  private Vector3d d_lastVel = new Vector3d();
  private final PathFollow d_pathFollow;

  /**
   * Cached room wander that getCurrentRoomWander rebuilds whenever the agent's current node is no
   * longer in its rooms.
   */
  private WanderRoom d_currRoomWander;

  public MoveToGoal(KB kb, OccAgent agent, IPathPlanner pathPlanner) {
    this(new PathFollow(kb, agent, pathPlanner));
  }

  public MoveToGoal(PathFollow pathFollow) {
    d_pathFollow = pathFollow;
  }

  @Override
  public double getTimeLimit(KB kb, OccAgent agent) {
    return Double.POSITIVE_INFINITY;
  }

  public String getName() {
    return "Direct Navigation, No Reactive Steering";
  }

  @Override
  public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
    // Forwards door crossings to the planner so its route state follows the agent through doors.
    d_pathFollow.getPathPlanner().doorCrossed(t, agent, door);
  }

  @Override
  public PathFollow getPathFollow(OccAgent agent) {
    return d_pathFollow;
  }

  @Override
  public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
    // Replanning has to come before getSeek and getSeekPt so that both read the current plan.
    d_pathFollow.planPath(kb, agent);
    if (d_pathFollow.getSeek().isVirtual(agent.getOcc().curNode)) {
      WanderRoom wanderRoom = getCurrentRoomWander(kb, agent);
      SeekCurve curve = wanderRoom.generateSeekCurve(kb, agent);
      // Reuses the wander curve, wall slider and transient filter, but rebuilds the curve with the
      // flag set to false.
      return new SeekCurve(curve.curve, curve.wallSlider, curve.transientPathFilter, false);
    } else {
      Point3d curr = agent.getPos();
      TriPoint seek = d_pathFollow.getSeekPt();
      {
        LineSeg3D curve = null;
        // already at the seek point: head along the predicted direction instead
        if (curr.epsilonEquals(seek.p, 1e-06)) {
          Vector3d nextDir = SteerUtil.getPredictDir(kb, agent, d_pathFollow);
          curve = new LineSeg3D(curr, Util3D.add(curr, nextDir));
        } else curve = new LineSeg3D(agent.getPos(), seek.p);
        // Edge crossings along the curve are limited by the planner's transient edge filter for
        // this agent, not accepted wholesale.
        return Util.generateSeekCurve(
            kb, agent, curve, true, d_pathFollow.getPathPlanner().getTransientEdgeFilter(kb, agent));
      }
    }
  }

  public WanderRoom getCurrentRoomWander(KB kb, OccAgent agent) {
    // Builds a wander limited to just the current node, and only when there is none yet or the
    // agent has moved to a node the cached one does not cover.
    if (d_currRoomWander == null
        || !d_currRoomWander.getRooms().contains(agent.getOcc().curNode)) {
      d_currRoomWander =
          new WanderRoom(kb, agent, Collections.singleton(agent.getOcc().curNode), false);
    }
    return d_currRoomWander;
  }

  @Override
  public Steer steer(KB world, OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter) {
    {
      Vector3d f = getDesiredVel(seek.curve, agent.getOcc(), world);
      // A NaN, infinite or zero result leaves d_lastVel unchanged, so the agent keeps its previous
      // velocity and heading for this step.
      if (Util.isValid(f) && f.lengthSquared() > 0) {
        d_lastVel = f;
      }
      return new Steer(
          null,
          d_lastVel,
          d_lastVel,
          agent.getOcc().priority,
          1,
          Filters.acceptAll(),
          agent.hasTightGeomRepresentation(),
          new OccAgent[0]);
    }
  }

  public static Vector3d getDesiredVel(IParametric3D seekCurve, Occupant occ, KB world) {
    // Direction is the curve's tangent at its start. A zero-length tangent skips normalizing and
    // scaling and stays zero, which makes steer keep the previous velocity.
    Vector3d vSeek = seekCurve.getTangent(0.0);
    if (theUtil.gt0(vSeek.length(), 0.0)) {
      vSeek.normalize();
      double maxVel = OccAgent.getMaxVel(world, occ, vSeek);
      vSeek.scale(maxVel);
    }

    Tri triAgent = occ.tri;
    Util.projectAlongZEq(triAgent.plane, vSeek);
    assert Util.isValid(vSeek);
    return vSeek;
  }
}
