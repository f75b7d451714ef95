/*
 * Wraps another steering behavior and post-processes each of its steers. The base behavior's Steer
 * is passed to applyPostOp together with postOp, and the result is returned. All other calls are
 * forwarded to the base unchanged by the parent class.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Steer;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

public class PostOpSteeringBehavior extends ProxySteeringBehavior {
  private static final long serialVersionUID = 1L;

  public final BiConsumer<KB, OccAgent> postOp;

  public PostOpSteeringBehavior(ISteeringBehavior base, BiConsumer<KB, OccAgent> postOp) {
    super(base);
    this.postOp = postOp;
  }

  @Override
  public Steer steer(KB world, OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter) {
    Steer steer = super.steer(world, agent, seek, agentFilter);
    return steer.applyPostOp(postOp);
  }
}
