/*
 * Seek goal kind whose begin yields a seek goal instance.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

public interface ISeekGoal extends IGoal
{
    public ISeekGoalInstance begin(KB kb, OccAgent agent);
}
