/*
 * A shared idle goal that never completes. Its Instance wanders around the agent's location and
 * reports an infinite end time. It counts as making progress whenever the knowledge base has
 * events.
 */
package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.Wander;

import java.io.Serializable;

/**
 * Wait forever
 * 
 * @see WaitGoal
 * @see WaitIntervalGoal
 * @see WaitForAgentGoal
 */
public class WaitForeverGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1L;
	public static final WaitForeverGoal INSTANCE = new WaitForeverGoal();
	
	/**
	 * Protected, so the shared INSTANCE is the usual way to get this goal while subclasses remain
	 * possible.
	 */
	protected WaitForeverGoal() {}
	
	@Override
	public int hashCode()
	{
		return 82467088;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Every WaitForeverGoal, subclasses included, equals every other one, which is consistent
		// with the constant hashCode.
		return obj == this || obj instanceof WaitForeverGoal;
	}
	
	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance(this);
	}

	@Override
	public boolean isImmediate() {
		return false;
	}
	
	private static class ProgressNote implements IProgressNote {
		public static final ProgressNote INSTANCE = new ProgressNote();
		
		@Override
		public boolean isMakingProgress(KB kb, Object src, IProgressNote prevProgress)
		{
			// Progress here means only that the knowledge base's event list is non-empty; the
			// previous note is ignored.
			return !kb.getEvents().isEmpty();
		}
	}
	
	public static class Instance implements IIdleGoalInstance {
        static final long serialVersionUID = 1L;

        private WaitForeverGoal waitForeverGoal;
		
		public Instance(WaitForeverGoal waitForeverGoal) {
			this.waitForeverGoal = waitForeverGoal;
		}

		@Override
		public IIdleGoal getGoal()
		{
			return waitForeverGoal;
		}

		@Override
		public double getEndTime(KB kb)
		{
			return Double.POSITIVE_INFINITY;
		}

		@Override
		public boolean isReached(KB kb, OccAgent agent)
		{
			return false;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
		{
			// The target source is fixed at the location the agent has when the supplier runs.
			return SteerUtil.newIdleSteer(kb, agent, () -> new Wander(), () -> new ITpSource.ConstTpSource(agent.getLoc()));
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ)
        {
            return WaitForeverGoal.ProgressNote.INSTANCE;
        }

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue crossedDoor)
		{		}		
	}
}
