/*
 * Steers an agent in a straight line toward the point given by its ITpSource, ignoring paths and
 * obstacles. Its seek curve is the segment from the agent to that point. steer aims at full speed
 * when far away, slows linearly once within d_slowingDist, and stops once within 0.1. It has no
 * PathFollow and no time limit, so it runs until replaced.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;
import melvotra.util.Filters;

public class Arrive implements ISteeringBehavior, Serializable {
  static final long serialVersionUID = 1L;

  private final double d_slowingDist;
  private ITpSource d_ptSrc;

  /**
   * Uses a slowing distance of 1.
   */
  public Arrive(ITpSource ptSrc) {
    this(ptSrc, 1);
  }

  public Arrive(ITpSource ptSrc, double slowingDist) {
    d_ptSrc = ptSrc;
    d_slowingDist = slowingDist;
  }

  @Override
  public double getTimeLimit(KB kb, OccAgent agent) {
    return Double.POSITIVE_INFINITY;
  }

  @Override
  public void doorCrossed(double t, OccAgent agent, DoorQueue door) {}

  public double getDistanceToGoal(KB kb, OccAgent agent) {
    // Straight-line distance from the agent to the target point, so walls between them do not add
    // to it.
    return agent.getPos().distance(d_ptSrc.getTriPoint().p);
  }

  @Override
  public PathFollow getPathFollow(OccAgent agent) {
    return null;
  }

  @Override
  public SeekCurve generateSeekCurve(KB kb, OccAgent agent) {
    LineSeg3D curve = new LineSeg3D(agent.getPos(), d_ptSrc.getTriPoint().p);
    return Util.generateSeekCurve(kb, agent, curve, true, EdgeFilters.acceptAll());
  }

  @Override
  public Steer steer(KB world, OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter) {
    Vector3d offset = Util3D.vector(agent.getPos(), d_ptSrc.getTriPoint().p);
    // Within 0.1 of the target the agent gets zero velocity and keeps its current facing. This
    // also keeps distance away from zero before the division below.
    if (offset.length() < .1)
      return new Steer(
          null,
          Util3D.VEC_ZERO,
          agent.getDirFacing(),
          agent.getOcc().priority,
          1,
          Filters.acceptAll(),
          false,
          new OccAgent[0]);

    double maxVel = OccAgent.getMaxVel(world, agent.getOcc(), offset);
    double distance = offset.length();

    // from huge in distance to finally stopping on goal
    double rampedSpeed = maxVel * (distance / d_slowingDist);
    // Speed scales with distance inside the slowing radius and is capped outside it. With maxVel 2
    // and d_slowingDist 1: at distance 0.5 the ramp is 1 and the speed is 1, and at distance 3 the
    // ramp is 6 and the speed is capped at 2.
    double clippedSpeed = Math.min(rampedSpeed, maxVel);

    Vector3d desired = new Vector3d(offset);
    // Rescales the offset so that its length equals clippedSpeed while its direction still points
    // at the target.
    desired.scale(clippedSpeed / distance);
    // The projected vector returned for the plane of the agent's current triangle replaces
    // desired, and is used as both velocity and facing.
    desired = Util.projectAlongZEq(agent.getLoc().tri.plane, desired);
    assert Util.isValid(desired);
    return new Steer(
        null,
        desired,
        desired,
        agent.getOcc().priority,
        1,
        Filters.acceptAll(),
        false,
        new OccAgent[0]);
  }
}
