/*
 * Core for agents with nothing to do: the agent stands still, is never seeking, reports
 * progressing, and is finished at its first update.
 */
package inferno.sim.ai;

import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.StandStill;

import java.io.Serializable;

public class EmptyAiCore implements IAiCore, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public ISteeringBehavior getSteering(OccAgent agent) {
        // Each call builds a new StandStill.
        return new StandStill();
    }

    @Override
    public void init(KB kb, OccAgent agent) { }

    @Override
    public void preMove(KB kb, OccAgent agent, double dt) { }

    @Override
    public void update(Engine e, KB kb, OccAgent agent) {
        // No goals are begun in init, so the first update ends the agent.
        agent.finish(kb);
    }

    @Override
    public void doorCrossed(double t, OccAgent agent, DoorQueue door) { }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent) { return IProgressNote.PROGRESSING; }

    @Override
    public boolean isSeeking(KB kb, OccAgent agent) { return false; }

}
