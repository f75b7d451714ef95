/*
 * Helper lookups over an agent's goal history: choosing a core for a new agent, finding the
 * current or previous goal or seek goal, and building fallback point goals. Fallbacks sit at the
 * agent's present or initial location. Lookups go through getGoal, which reads the history only
 * from goal-driven cores and otherwise returns the fallback.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.data2.ai.PointGoal;
import inferno.sim.OccAgent;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import melvotra.util.Predicates;
import melvotra.util.TypeFilter;

public class AiUtil {

    public static IAiCore newCore(OccAgent agent) {
        // Agents with an empty behavior get a core that finishes them on its first update.
        return agent.getOcc().behavior.isEmpty() ? new EmptyAiCore() : new DefaultAiCore();
    }

    private static final Predicate<IGoalInstance> s_seekFilter = new TypeFilter(
        new Class[] { ISeekGoalInstance.class});
    public static ISeekGoalInstance getCurrentSeek(OccAgent agent) {
        return getGoal(agent, s_seekFilter, 0, () -> getDefaultCurrGoal(agent));
    }
    public static ISeekGoalInstance getDefaultCurrGoal(OccAgent agent) {
        return new PointGoal(agent.getLoc(), .5).begin(null, agent);
    }
    public static ISeekGoalInstance getPreviousSeek(OccAgent agent) {
        return getGoal(agent, s_seekFilter, 1, () -> getDefaultInitGoal(agent));
    }
    public static IGoalInstance getCurrentGoal(OccAgent agent) {
        return getGoal(agent, Predicates.alwaysTrue(), 0, () -> getDefaultCurrGoal(agent));
    }
    public static IGoalInstance getPreviousGoal(OccAgent agent) {
        return getGoal(agent, Predicates.alwaysTrue(), 1, () -> getDefaultInitGoal(agent));
    }
    /**
     * Searches by identity and returns the entry iterated after the given one, which is the older
     * goal for AGoalAiCore; null when after is absent, is the last entry, or the core keeps no
     * history.
     */
    public static IGoalInstance getPreviousGoal(OccAgent agent, IGoalInstance after) {
        IAiCore ai = agent.getAiCore();
        if (ai instanceof IGoalAiCore) {
            Collection<IGoalInstance> goals = ((IGoalAiCore) ai).getGoalHistory();
            Iterator<IGoalInstance> it = goals.iterator();
            while (it.hasNext()) {
                IGoalInstance goal = it.next();
                if (goal == after) {
                    return it.hasNext() ? it.next() : null;
                }
            }
        }
        return null;
    }
    public static <T extends IGoalInstance> T findGoal(OccAgent agent, Predicate<IGoalInstance> filter) {
        // Returns null when no goal passes the filter.
        return getGoal(agent, filter, 0, () -> null);
    }
    private static <T extends IGoalInstance> T getGoal(
            OccAgent agent, Predicate<IGoalInstance> filter,
            int skipCount, Supplier<T> def) {
        IAiCore ai = agent.getAiCore();
        if (ai instanceof IGoalAiCore) {
            Stream<IGoalInstance> goals = ((IGoalAiCore) ai).getGoalHistory().stream();
            // Skips skipCount matches in history order; with history [S2, N1, S1] and the seek
            // filter, skip 1 yields S1. The caller's T must fit what the filter admits.
            return (T) goals.filter(filter).skip(skipCount).findFirst().orElseGet(def);
        } else {
            return def.get();
        }
    }
    public static ISeekGoalInstance getDefaultInitGoal(OccAgent agent) {
        return new PointGoal(agent.getOcc().initLoc, .5).begin(null, agent);
    }

}
