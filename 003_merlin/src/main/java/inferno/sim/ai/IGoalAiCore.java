/*
 * Adds a goal history to the core contract; the current goal is its first entry, or null when it
 * is empty.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.sim.OccAgent;

import java.util.Collection;

public interface IGoalAiCore extends IAiCore {
    Collection<IGoalInstance> getGoalHistory();
    default IGoalInstance getCurrentGoalInstance(OccAgent agent) {
        return getGoalHistory().stream().findFirst().orElse(null);
    }
}
