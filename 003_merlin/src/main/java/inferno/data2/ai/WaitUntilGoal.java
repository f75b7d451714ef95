/*
 * Holds a goal that waits until a time computed by its wait source. On begin it reads the current
 * sim time, builds a seed from the occupant's rseed, a fixed constant and that time, and asks the
 * source for the end time. It then wraps the goal and that time in a WaitGoalInstance. Equality
 * and hashing depend only on the wait source.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * Defines a goal that simply waits until a particular time.
 * Immutable.
 *
 */
public class WaitUntilGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1L;
	
	/**
	 * Mixed into every seed by genRandomSeed together with the occupant's rseed and the truncated
	 * sim time.
	 */
	private static final long s_delaySeed = 0xa398c18dfaeL;
	
	public final IWaitUntilSrc waitSrc;

	public WaitUntilGoal(IWaitUntilSrc waitSrc) {
		this.waitSrc = waitSrc;
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof WaitUntilGoal &&
			((WaitUntilGoal)obj).waitSrc.equals(waitSrc);
	}
	
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + waitSrc.hashCode();
		return hash;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}
	
	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) {
		double simTime = kb.getCurrentSimTime();
		double waitUntilTime = waitSrc.getWaitTime(simTime, genRandomSeed(agent, simTime));
		return new WaitGoalInstance(this, waitUntilTime);
	}
	
	private static long genRandomSeed(OccAgent oa, double currTime) {
		// The cast truncates the time, so begins at 12.3 and 12.9 for the same occupant both use
		// 12 and get the same seed.
		return oa.getOcc().rseed ^ s_delaySeed ^ (long)currTime;
	}
	
}
