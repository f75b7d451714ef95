/*
 * An idle goal that waits for a duration drawn from a distribution. begin samples the duration and
 * gives a WaitGoalInstance the absolute end time.
 */
package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Random;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.theUtil;

public class WaitGoal implements IIdleGoal, Serializable
{
    static final long serialVersionUID = 1L;
    private static final long s_delaySeed = 0x00FAB88CC8DFA9l;
    
    public IDistributedVal<UnitDouble> time;
    
    public WaitGoal(double seconds) {
        this((IDistributedVal) new ConstantCurve(new UnitDouble(seconds, SI.SECOND)));
    }
    
    public WaitGoal(IDistributedVal<UnitDouble> timeDistribution) {
        this.time = timeDistribution;
    }

    @Override
    public int hashCode()
    {
        return 0x033FEFFA + theUtil.hashCode(time);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!(obj instanceof WaitGoal))
            return false;
        WaitGoal wg = (WaitGoal)obj;

        return this.time.equals(wg.time);
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    public double getWaitTime(KB kb, Occupant occ) {
        Random rnd = new Random();
        // time dependent on agent, and sim time
        long seed = occ.rseed ^ s_delaySeed ^ (long)kb.getCurrentSimTime();
        rnd.setSeed(seed);
        // The sampled value is converted to seconds, whatever unit the distribution holds.
        return this.time.getValue(rnd).get(SI.SECOND);
    }
    
    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        double time = getWaitTime(kb, agent.getOcc());
        // For example, starting at 100 with a 30 second sample gives an end time of 130.
        return new WaitGoalInstance(this, kb.getCurrentSimTime() + time);
    }
}
