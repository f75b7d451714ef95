package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ISeekCalc;

public interface IGoalInstance
{
    /**
     * Covariant in subinterfaces so idle and seek instances return their own goal type.
     */
    public IGoal getGoal();

    /**
     * Returns true if {@link #generateSteeringBehavior(KB, OccAgent)} and the
     * steering behavior it returns require calculation outside the parallel
     * zone.
     */
    public default boolean needsNewSteeringBehavior(KB kb, OccAgent occ)
    {
        return false;
    }

    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent);

    /** Called each time the behavior stops being used */
    public void end(KB kb, OccAgent occ);

    /** (Just returns {@link #getGoal}().isImmediate()) */
    public default boolean wasImmediate()
    {
        // Override when the real outcome is known only at run time, as FillRoomGoal does.
        return getGoal().isImmediate();
    }

    /** Used for knowing how the occupant is moving, see also {@link #isReached} */
    public boolean isSeeking(KB kb, OccAgent agent);

    public boolean isReached(KB kb, OccAgent agent);

    public ISeekCalc getIdleSeek(KB kb, OccAgent occ);

    public IProgressNote getProgress(KB kb, OccAgent occ);

    // Hooks:

    public void doorCrossed(OccAgent agent, DoorQueue crossed);

    /**
     * Update {@link OccAgent} before it moves.
     * When implementing, call parent method (directly on
     * {@link IGoalInstance}). Overriding is optional. <br>
     * <br>
     * See also {@link IGoalInstance#update(OccAgent)}
     */
    public default void preMove(KB kb, OccAgent agent, double dt)
    {
    }

    /**
     * Update {@link OccAgent}. When overriding, call parent
     * method (directly on {@link IGoalInstance}). Overriding is optional. <br>
     * <br>
     * See also {@link IGoalInstance#preMove(KB, OccAgent, double)}
     */
    public default void update(OccAgent agent)
    {
    }

    /** Release any processing resources this instance has used */
    public default void processLost()
    {
        // NOP
    }

    /**
     * Returns true if the current goal or any of its subgoals is always
     * terminal; for example, {@link ExitGoal}.
     */
    public default boolean isAlwaysTerminal()
    {
        // When true, reaching this goal ends the occupant's behavior, as an exit does.
        return false;
    }
}
