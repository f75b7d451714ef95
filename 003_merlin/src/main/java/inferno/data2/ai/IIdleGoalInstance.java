package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;

/**
 * Something that an agent does between their seek goals
 * 
 */
public interface IIdleGoalInstance extends IGoalInstance, Serializable
{
    static final long serialVersionUID = 1L;

    public IIdleGoal getGoal();

    @Override
    public default ISteeringBehavior generateSteeringBehavior(KB kb,
            OccAgent agent)
    {
        // Keeps moving as the previous goal did, facing the current seek goal's point.
        return SteerUtil.newIdleSteer(kb, agent,
                () -> getPreviousIdleSeek(kb, agent),
                () ->
                {
                    // The TP source points toward the current seek goal's
                    // seek point
                    ISeekGoalInstance seekGoal = AiUtil.getCurrentSeek(agent);
                    return new ITpSource.ConstTpSource(
                            seekGoal.getSeekPoint(kb, agent));
                });
    }

    @Override
    public default void end(KB kb, OccAgent occ)
    {
    }

    @Override
    public default boolean isSeeking(KB kb, OccAgent agent)
    {
        return false;
    }

    public default ISeekCalc getPreviousIdleSeek(KB kb, OccAgent occ)
    {
        // Falls back to the current seek goal when no goal came before this one.
        IGoalInstance prevGoal = AiUtil.getPreviousGoal(occ, this);
        if (prevGoal==null)
            prevGoal = AiUtil.getCurrentSeek(occ);
        // Assumes some goal is always found; a null from both lookups would throw.
        return prevGoal.getIdleSeek(kb, occ);
    }

    @Override
    public default ISeekCalc getIdleSeek(KB kb, OccAgent occ)
    {
        return getPreviousIdleSeek(kb, occ);
    }

    @Override
    public default IProgressNote getProgress(KB kb, OccAgent occ)
    {
        // Idle goals are not judged on progress, so they are never flagged as stuck.
        return IProgressNote.PROGRESSING;
    }

    /**
     * Returns simtime at which the goal can be marked as finished without
     * advancing any further through the simulation; or return
     * {@link Double#POSITIVE_INFINITY} if it should just be called repeatedly.
     */
    public double getEndTime(KB kb);
}
