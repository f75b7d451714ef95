/*
 * An idle goal that waits until the next multiple of a fixed interval that lies strictly after the
 * current sim time. It uses WaitGoalInstance for the wait itself.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import melvotra.util.theUtil;

/**
 * @see WaitGoal
 */
public class WaitIntervalGoal implements IIdleGoal, Serializable {
    static final long serialVersionUID = 1L;
    private final double d_interval;
    
    /**
     * Wait until the next multiple of <code>interval</code> strictly after the current time.
     * @param interval
     */
    public WaitIntervalGoal(double interval) {
        this.d_interval = interval;
    }

    @Override
    public int hashCode()
    {
        return 0x92333FEB + theUtil.hashCode(d_interval);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj == this || obj instanceof WaitIntervalGoal && ((WaitIntervalGoal)obj).d_interval == d_interval;
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        double currTime = kb.getCurrentSimTime();
        // For example, with interval 5 at time 12, ceil(2.4) is 3, giving 15. At time 10 this line
        // yields 10 itself, so the next check compares with zero tolerance and adds one interval
        // to give 15.
        double nextTime = Math.ceil(currTime / d_interval) * d_interval;
        if (theUtil.eq(nextTime, currTime, 0))
            nextTime += d_interval;
        return new WaitGoalInstance(this, nextTime);
    }
}
