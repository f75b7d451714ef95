/*
 * One WaitGoalInstance is built in the constructor and returned by every begin call. All agents
 * starting this goal therefore share it and finish at the same absolute time.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import melvotra.util.theUtil;

/**
 * A goal that waits until a fixed simulation time is reached.
 */
public class WaitTime implements IIdleGoal, Serializable {
    static final long serialVersionUID = 1L;
    private final WaitGoalInstance d_instance;
    
    public WaitTime(double time) {
        d_instance = new WaitGoalInstance(this, time);
    }

    @Override
    public int hashCode()
    {
        return 0xEEAFA332 + theUtil.hashCode(d_instance.getTEnd());
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two goals are equal when their end times are equal, which matches the hash built from
        // that same time.
        return obj == this || obj instanceof WaitTime && ((WaitTime)obj).d_instance.getTEnd() == d_instance.getTEnd();
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return d_instance;
    }
}
