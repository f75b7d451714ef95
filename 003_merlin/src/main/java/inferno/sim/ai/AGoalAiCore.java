/*
 * Keeps a bounded, newest-first history of goal instances for goal-driven AI cores. Subclasses
 * call recordGoal whenever a goal begins, and the head of the history becomes the current goal;
 * when the history is empty, a point goal at the agent's location stands in. isSeeking answers
 * from a cached flag that updateSeeking refreshes from the current goal.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;

public abstract class AGoalAiCore implements IGoalAiCore, Serializable {

    private static final long serialVersionUID = 1L;


    private final ArrayDeque<IGoalInstance> d_goals;
    private static final int MAX_SEEK_GOALS = 2;
    /**
     * Number of seek goals in the history, capped at MAX_SEEK_GOALS.
     */
    private int d_seekCount = 0;
    private int d_nonseekCount = 0;


    public AGoalAiCore() {
        super();
        d_goals = new ArrayDeque<>();
    }

    private boolean d_seeking;

    /** To be called at end of update() method */
    protected void updateSeeking(KB kb, OccAgent agent) {
        d_seeking = getCurrentGoalInstance(agent).isSeeking(kb, agent);
    }

    @Override
    public boolean isSeeking(KB kb, OccAgent agent) {
        return d_seeking;
    }

    protected void recordGoal(KB kb, OccAgent agent, IGoalInstance goal) {
        d_goals.addFirst(goal);
        if (goal instanceof ISeekGoalInstance) {
            // Example: history [S2, N1, S1, N0] plus new S3 gives [S3, S2, N1], so the count stays
            // at 2.
            if (d_seekCount == MAX_SEEK_GOALS) {
                // drop everything up to and including the oldest seek goal
                while (!(d_goals.peekLast() instanceof ISeekGoalInstance)) {
                    d_goals.removeLast();
                }
                d_goals.removeLast();
            } else {
                ++d_seekCount;
            }
        }
        updateSeeking(kb, agent);
    }

    @Override
    public Collection<IGoalInstance> getGoalHistory() {
        return d_goals;
    }

    @Override
    public IGoalInstance getCurrentGoalInstance(OccAgent agent) {
        return !d_goals.isEmpty() ? d_goals.peekFirst() : AiUtil.getDefaultCurrGoal(agent);
    }


}
