/*
 * Holds an agent still at its current position. A single shared instance is used, and readResolve
 * returns that same instance after deserialization. steer always gives zero velocity, with
 * priority and squeeze factor copied from the occupant. The seek curve is a zero-length segment at
 * the agent's position that rejects all doors. The time limit is 0.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import melvotra.geometry.LineSeg3D;
import melvotra.util.Filters;

public class WaitInPlace implements ISteeringBehavior, Serializable {
  public static final WaitInPlace INSTANCE = new WaitInPlace();

  private WaitInPlace() {}

  private Object readResolve() throws ObjectStreamException {
    // Swaps any deserialized copy for INSTANCE, so only one instance is in use.
    return INSTANCE;
  }

  @Override
  public double getTimeLimit(KB kb, OccAgent agent) {
    return 0;
  }

  @Override
  public Steer steer(KB world, OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter) {
    return new Steer(
        null,
        new Vector3d(),
        0,
        agent.getOcc().priority,
        agent.getOcc().squeezeFactor,
        Filters.acceptAll(),
        false,
        new OccAgent[0]);
  }

  @Override
  public PathFollow getPathFollow(OccAgent agent) {
    return null;
  }

  @Override
  public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
    final LineSeg3D curve = new LineSeg3D(agent.getPos(), agent.getPos());
    // Starts and ends at the agent's position, with the flag false and every door edge rejected,
    // so the curve gives no route out of the current place.
    return Util.generateSeekCurve(kb, agent, curve, false, EdgeFilters.rejectAllDoors());
  }

  @Override
  public void doorCrossed(double t, OccAgent agent, DoorQueue door) {}
}
