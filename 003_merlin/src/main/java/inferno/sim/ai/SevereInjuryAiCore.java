/*
 * Core that keeps an injured agent in place: steering is always the stand-still behavior made in
 * the constructor, progress always reads as progressing, the agent is never seeking, and updates
 * only record stats.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.StandStill;

import java.io.Serializable;
import java.util.List;

public class SevereInjuryAiCore implements IAiCore, Serializable {
    private ISteeringBehavior d_steer;
    private IGoalInstance d_goalInstance = null;

    public SevereInjuryAiCore() {
        d_steer = new StandStill();
    }

    @Override
    public void init(KB kb, OccAgent agent) {
        // Begins the goal at the agent's current index in the occupant's behavior list; an index
        // past the end of the list throws.
        final List<IGoal> goalSequence = agent.getOcc().behavior.goals;
        final IGoal currentGoal = goalSequence.get(agent.getGoalIx());
        d_goalInstance = currentGoal.begin(kb, agent);
    }

    @Override
    public ISteeringBehavior getSteering(OccAgent agent) {
        return d_steer;
    }

    @Override
    public boolean isSeeking(KB kb, OccAgent agent) { return false; }

    @Override
    public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
        // Only the stand-still behavior is told of door crossings; the goal instance is not.
        d_steer.doorCrossed(t, agent, door);
    }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent) {
        return IProgressNote.PROGRESSING;
    }

    @Override
    public void preMove(KB kb, OccAgent agent, double dt) { }

    @Override
    public void update(Engine e, KB kb, OccAgent agent) {
        agent.updateStats(kb, e.getCurrentDt());
    }
}
