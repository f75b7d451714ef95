/*
 * Keeps an agent moving with exactly its current velocity and never aims at a goal, so the goal
 * distance and time limit are both infinite. The seek curve is a unit-length segment from the
 * agent's position along its velocity. The flag passed with that curve is true only when the agent
 * is moving.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;
import melvotra.util.Filters;

public class MaintainVel implements ISteeringBehavior, Serializable {
  static final long serialVersionUID = 1L;

  @Override
  public double getTimeLimit(KB kb, OccAgent agent) {
    return Double.POSITIVE_INFINITY;
  }

  @Override
  public void doorCrossed(double t, OccAgent agent, DoorQueue door) {}

  public double getDistanceToGoal(KB kb, OccAgent agent) {
    return Double.POSITIVE_INFINITY;
  }

  @Override
  public PathFollow getPathFollow(OccAgent agent) {
    return null;
  }

  @Override
  public SeekCurve generateSeekCurve(KB kb, OccAgent agent) {
    Vector3d dir = new Vector3d(agent.getVel());
    // Normalizes dir in place with a fallback of 0.0, and keeps the returned value as the speed
    // that decides the seek-curve flag below.
    double speed = Util3D.safeNormalize(dir, 0.0);
    LineSeg3D curve = new LineSeg3D(agent.getPos(), Util3D.add(agent.getPos(), dir));
    return Util.generateSeekCurve(kb, agent, curve, speed > 0, EdgeFilters.acceptAll());
  }

  @Override
  public Steer steer(KB world, OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter) {

    Vector3d dvel = agent.getVel();
    // A stationary agent has no heading to derive, so it keeps its current facing instead of
    // normalizing a zero vector.
    Vector3d dorient =
        dvel.lengthSquared() == 0 ? agent.getDirFacing() : Util3D.normalize(dvel);

    return new Steer(
        null,
        dvel,
        dorient,
        agent.getOcc().priority,
        1,
        Filters.acceptAll(),
        false,
        new OccAgent[0]);
  }
}
