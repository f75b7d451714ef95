package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Passes every ISteeringBehavior call straight to the wrapped base behavior and returns its result
 * unchanged. Subclasses override just the calls they need to change, as PostOpSteeringBehavior
 * does for steer, and inherit pass-through for the rest.
 */
public class ProxySteeringBehavior implements ISteeringBehavior, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Set once in the constructor. A null base is not rejected there and only fails when the first
   * call is forwarded to it.
   */
  public final ISteeringBehavior base;

  public ProxySteeringBehavior(ISteeringBehavior base) {
    this.base = base;
  }

  @Override
  public double getTimeLimit(KB kb, OccAgent agent) {
    return base.getTimeLimit(kb, agent);
  }

  @Override
  public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
    base.doorCrossed(t, agent, door);
  }

  @Override
  public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
    return base.generateSeekCurve(kb, agent);
  }

  @Override
  public PathFollow getPathFollow(OccAgent agent) {
    return base.getPathFollow(agent);
  }

  @Override
  public Steer steer(KB world, OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter) {
    return base.steer(world, agent, seek, agentFilter);
  }
}
