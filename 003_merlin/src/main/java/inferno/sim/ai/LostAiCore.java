/*
 * Core that parks the agent on a single wait-forever goal: init begins that goal and takes its
 * steering, later updates only record stats, and the agent never reports seeking.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.WaitForeverGoal;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

public class LostAiCore implements IGoalAiCore, Serializable {

    /**
     * Null until init runs; doorCrossed and getProgress rely on init having been called.
     */
    private IGoalInstance d_goalInstance;
    private ISteeringBehavior d_steer;

    @Override
    public Collection<IGoalInstance> getGoalHistory() { return Arrays.asList(d_goalInstance); }

    @Override
    public void init(KB kb, OccAgent agent) {
        d_goalInstance = WaitForeverGoal.INSTANCE.begin(kb, agent);
        d_steer = d_goalInstance.generateSteeringBehavior(kb, agent);
    }

    @Override
    public ISteeringBehavior getSteering(OccAgent agent) { return d_steer; }

    @Override
    public boolean isSeeking(KB kb, OccAgent agent) { return false; }

    @Override
    public void preMove(KB kb, OccAgent agent, double dt) { }

    @Override
    public void update(Engine e, KB kb, OccAgent agent) {
        agent.updateStats(kb, e.getCurrentDt());
    }

    @Override
    public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
        // Forwarded to the goal only; the steering behavior is not told.
        d_goalInstance.doorCrossed(agent, door);
    }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent) {
        return d_goalInstance.getProgress(kb, agent);
    }
}
