/*
 * Stores an urn of behaviors, set by init, and when its instance ends, samples one and pushes it
 * onto the occupant's behavior stack; a null sample leaves the stack unchanged. The goal is
 * immediate and its instance is reached at once, so the switch happens as soon as the goal runs.
 * The traversal methods visit every possible target behavior rather than a sample, so all future
 * profile values and referenced profiles are collected. init must run before begin or any query,
 * since the urn field starts null.
 */
package inferno.data2.ai;

import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.io.Serializable;
import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Will transition to a sampled behavior (or null = nothing) after performing this goal.  
 *
 */
import melvotra.util.stat.IUrn;

public class ChangeBehaviorGoal implements IIdleGoal, Serializable {

	private static final long serialVersionUID = 1L;
	
	/** sampled values may be null to indicate no new behavior */
	private IUrn<BehaviorSim> d_behaviors;


	public void init(IUrn<BehaviorSim> behaviors) { d_behaviors = behaviors; }
	
	@Override
	public boolean isImmediate() { return true; }

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) { return new Instance(this); }
	
	public BehaviorSim getSampledBehavior(Random rnd) { return d_behaviors.getValue(rnd); }
	public IUrn<BehaviorSim> getBehaviorUrn() { return d_behaviors; }
	
	/**
	 * Keys of the urn's weights are every possible outcome, which can include null, so callers
	 * skip null entries.
	 */
	public Set<BehaviorSim> getAllTargetBehaviors() { 
		return Collections.unmodifiableSet(d_behaviors.getWeights().keySet()); 
	}
	
	@Override
	public <T> void getFutureProfileValues(
			Set<? super BehaviorSim> visitedBehaviors, final OccProfileSim.IOccProp<T> prop, final Consumer<? super T> result) {
		//root behaviors explore all future possibilities
		for (BehaviorSim behavior : this.getAllTargetBehaviors()) {
			if (behavior == null) { continue; }
			behavior.getFutureProfileValues(visitedBehaviors, prop, result);
		}
	}
	
	@Override
	public void getReferencedProfiles(Set<? super BehaviorSim> visitedBehaviors, final Consumer<? super OccProfileSim> allUsedProfiles) {
		//root behaviors explore all future possibilities
		for (BehaviorSim behavior : this.getAllTargetBehaviors()) {
			if (behavior == null) { continue; }
			behavior.getReferencedProfiles(visitedBehaviors, allUsedProfiles);
		}
	}
	
	public static class Instance implements IIdleGoalInstance {
		private ChangeBehaviorGoal d_goal;
		public Instance(ChangeBehaviorGoal goal) { d_goal = goal; }
		
		@Override
		public boolean isReached(KB kb, OccAgent occ) { return true; }
		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) { }

		@Override
		public IIdleGoal getGoal() { return d_goal; }

		@Override
		public void end(KB kb, OccAgent agent) {
			// The random source comes from the KB, seeded with the occupant's rseed.
			Random rnd = kb.getTimeBasedRandom(agent.getOcc().rseed);
			BehaviorSim newBehavior = d_goal.d_behaviors.getValue(rnd);
			if (newBehavior != null) { 
				// The new behavior is pushed with goal index -1 on top of the current one rather
				// than replacing it.
				agent.getOcc().behaviorStack.push(new BehaviorSim.BehaviorInProgress(newBehavior, -1)); 
			}
		}
		
		/**
		 * The end time is infinite, so only isReached limits the goal, and it is always true.
		 */
		@Override
		public double getEndTime(KB kb) { return Double.POSITIVE_INFINITY; }
	}
}
