package inferno.data2.ai;

import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.util.Set;
import java.util.function.Consumer;

/** Something that an agent is trying to fulfill via its behavior */
public interface IGoal
{
    /** Create a new instance for the sake of an occupant's goal */
    public IGoalInstance begin(KB kb, OccAgent agent);

    /**
     * Returns whether this goal can always be entered and left arbitrarily
     * (i.e. isReached() is always true after one kb update). Note, however, that this
     * goal or any of its sub goals can {@link IGoalInstance#processLost()} at
     * any time, and this is not reflected in this method.
     */
    public boolean isImmediate();


    /**
     * Reports the values of the specified profile property that may be
     * applied to the occupant in the future under this goal
     * 
     * @param visitedBehaviors Behaviors which have already been visited; may
     *            not revisit
     * @param prop (Not null)
     * @param result (Not null)
     */
    public default <T> void getFutureProfileValues(
            Set<? super BehaviorSim> visitedBehaviors,
            OccProfileSim.IOccProp<T> prop, Consumer<? super T> result)
    {
    }

    /**
     * Calls the specified consumer for every {@link OccProfileSim} that could
     * be used at any point in the future under this goal
     */
    public default void getReferencedProfiles(
            Set<? super BehaviorSim> visitedBehaviors,
            Consumer<? super OccProfileSim> allUsedProfiles)
    {
    }
}
