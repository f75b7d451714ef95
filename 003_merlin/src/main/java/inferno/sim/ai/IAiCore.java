/*
 * Contract for per-agent decision cores: initialisation, per-step updates, steering choice,
 * door-crossing and loss notifications, and progress and seeking queries.
 */
package inferno.sim.ai;

import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

public interface IAiCore {
    ISteeringBehavior getSteering(OccAgent agent);
    void init(KB kb, OccAgent agent);
    void preMove(KB kb, OccAgent agent, double dt);
    void update(Engine e, KB kb, OccAgent agent);
    void doorCrossed(double t, OccAgent agent, DoorQueue door);
    IProgressNote getProgress(KB kb, OccAgent agent);
    /**
     * A no-op unless a core overrides it.
     */
    default void processLost(OccAgent agent) { }
    boolean isSeeking(KB kb, OccAgent agent);
}
