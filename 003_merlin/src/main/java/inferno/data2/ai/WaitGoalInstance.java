/*
 * Timed wait shared by several goals. It holds the goal and an absolute end time, counts as
 * reached once sim time is at or past that time, and reports that same time as its end time.
 */
package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

class WaitGoalInstance implements IIdleGoalInstance, Serializable
{
    static final long serialVersionUID = 1L;
    
    private final IIdleGoal d_goal;
    private double d_tEnd;
    
    public WaitGoalInstance(IIdleGoal goal, double tEnd) {
        this.d_goal = goal;
        this.d_tEnd = tEnd;
    }

    @Override
    public IIdleGoal getGoal()
    {
        return this.d_goal;
    }

    public double getTEnd()
    {
        return this.d_tEnd;
    }

    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
        // Inclusive: the wait is reached exactly at d_tEnd.
        return kb.getCurrentSimTime() >= this.d_tEnd;
    }

    @Override
    public void doorCrossed(OccAgent agent, DoorQueue crossedDoor)
    {
    }

    @Override
    public double getEndTime(KB kb)
    {
        return this.d_tEnd;
    }
}
