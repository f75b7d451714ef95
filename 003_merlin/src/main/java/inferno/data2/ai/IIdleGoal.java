/*
 * Idle goal kind whose begin yields an idle goal instance.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

public interface IIdleGoal extends IGoal
{
    public IIdleGoalInstance begin(KB kb, OccAgent agent);
}
