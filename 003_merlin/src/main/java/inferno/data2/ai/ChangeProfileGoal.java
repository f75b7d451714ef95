package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.MaintainVel;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

import java.io.Serializable;
import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import melvotra.util.Filters;
import melvotra.util.IPropertySet;
import melvotra.util.stat.IUrn;

/**
 * An {@link IIdleGoal} goal that samples an occupant profile from a weighted
 * {@link IUrn} and applies it to an agent.
 * 
 * <p>
 * {@link #UI_PROP_FILTER} rejects the following properties:
 * </p>
 * <ul>
 * <li>Initial Orientation
 * <li>Reaction Time
 * <li>Remove when finished
 * </ul>
 */
public class ChangeProfileGoal implements IIdleGoal, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Property keys an applied profile must leave alone; the filter passed to the constructor
	 * decides which properties a profile change copies.
	 */
	public static final Predicate<Object> UI_PROP_FILTER=Filters.reject(OccProfileSim.PROP_INIT_ORIENT.key,OccProfileSim.PROP_REMOVE_WHEN_FINISHED.key,OccProfileSim.PROP_REAC_TIME.key);
	
	private final Predicate<Object> d_propFilter;
	
	private IUrn<OccProfileSim> d_profiles;
	
	public ChangeProfileGoal(Predicate<Object> propFilter) {
		d_propFilter=propFilter;
	}

	/**
	 * Initialize the change profile goal
	 * 
	 * @param profiles
	 *            An {@linkplain IUrn} of {@link OccProfileSim} objects to select
	 *            from
	 */
	public void init(IUrn<OccProfileSim> profiles){
		d_profiles=profiles;
	}
	
	@Override
	public boolean isImmediate() {
		return true;
	}

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) {
		return new ChangeProfileGoalInstance(this);
	}

	/**
	 * Produces a random sample of the {@linkplain IUrn} object
	 * 
	 * @param rnd
	 * @return New, randomly sampled Profile
	 */
	public OccProfileSim getSampledProfile(Random rnd){
		return d_profiles.getValue(rnd);
	}

	/**
	 * Fetches the master {@linkplain IUrn} for this Goal
	 * 
	 * @return Profile {@linkplain IUrn}
	 */
	public IUrn<OccProfileSim> getProfileUrn(){
		return d_profiles;
	}

	/**
	 * Fetches the {@linkplain Predicate} used for prop filtering between
	 * Profiles
	 * 
	 * @return
	 */
	public Predicate<Object> getPropFilter(){
		return d_propFilter;
	}

	public Set<OccProfileSim> getAllTargetProfiles() {
		// Read-only view over the urn's weight keys, so callers cannot add or drop profiles
		// through it.
		return Collections.unmodifiableSet(d_profiles.getWeights().keySet());
	}

	@Override
	public <T> void getFutureProfileValues(
			Set<? super BehaviorSim> visitedBehaviors, OccProfileSim.IOccProp<T> prop,
			Consumer<? super T> result) {
		for(OccProfileSim p:d_profiles.getWeights().keySet()){
			// Profiles flagged no-change never get applied, so their values are not among the
			// values the agent can end up with.
			if((Boolean)p.getProperty(OccProfileSim.PROP_NO_CHANGE))continue;
			T value=p.getProp(prop);
			result.accept(value);
		}
	}
	
	@Override
	public void getReferencedProfiles(
			Set<? super BehaviorSim> visitedBehaviors,
			Consumer<? super OccProfileSim> allUsedProfiles) {
		d_profiles.getWeights().keySet().forEach(allUsedProfiles);
	}
	
	
	/**
	 * The operator applied by the PostOpSteeringBehavior
	 */
	private static class ChangeProfileOp implements BiConsumer<KB, OccAgent>, Serializable {
		
		private static final long serialVersionUID=1L;
		public final OccProfileSim target;
		public final Predicate<Object> propFilter;
		
		public ChangeProfileOp(OccProfileSim target,Predicate<Object> propFilter) {
			this.target=target;
			this.propFilter=propFilter;
		}

		@Override
		public void accept(KB kb,OccAgent agent) {
			// The filter accepts either a raw key or an IPropertySet.Prop; a Prop is reduced to
			// its key so it matches keys such as those in UI_PROP_FILTER.
			target.applyToOcc(agent.getOcc(),new Random(),agent.getOcc().rseed,prop->{
				Object key=prop;
				if(prop instanceof IPropertySet.Prop)key=((IPropertySet.Prop)prop).key;
				return propFilter.test(key);
			},kb);
			// Set after applying so later samples that pick the same profile are skipped as
			// no-ops.
			agent.getOcc().parentProfile=target;
			// The vehicle is rebuilt after the new properties land, since it is built from the
			// occupant's current values.
			agent.initVehicle(kb);
			// Marks the agent changed at the current sim time so the new state is picked up.
			agent.markModified(kb.getCurrentSimTime());
		}
		
	}

	/**
	 * An instance of a {@linkplain ChangeProfileGoal}.
	 * 
	 * Its steering behavior applies a newly sampled profile to the agent.
	 */
	public static class ChangeProfileGoalInstance implements IIdleGoalInstance {

		/**
		 * Instances carry only the goal; the profile is sampled when the steering behavior is
		 * generated.
		 */
		static final long serialVersionUID = 1L;
		private ChangeProfileGoal d_goal;
		
		/**
		 * Constructor to generate a ChangeProfileGoalInstance
		 * 
		 * @param goal
		 */
		public ChangeProfileGoalInstance(ChangeProfileGoal goal) {
			this.d_goal = goal;
		}

		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			return true;
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) {}

		@Override
		public IIdleGoal getGoal() {
			return d_goal;
		}

		@Override
		public double getEndTime(KB kb) {
			// Ends at the current time; the change happens through the steering behavior, not over
			// a span.
			return kb.getCurrentSimTime();
		}
		
		/**
		 * Yields the {@link PostOpSteeringBehavior} to apply the 
		 * new {@link OccProfileSim } to the {@link OccAgent }
		 */
		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			Occupant occ= agent.getOcc();
			// Mixed with the occupant's seed so each occupant draws its own sample; the time-based
			// stream makes the draw repeatable for a given time and occupant.
			long behaviorSeed=0xaaf8938283L;
			Random rnd=kb.getTimeBasedRandom(behaviorSeed^occ.rseed);
			OccProfileSim newProfile=d_goal.getSampledProfile(rnd);
			// Sampling a no-change profile leaves the agent as it is and falls back to the default
			// behavior.
			if((Boolean)newProfile.getProperty(OccProfileSim.PROP_NO_CHANGE))return IIdleGoalInstance.super.generateSteeringBehavior(kb, agent);
			// Re-applying the profile the agent already has would change nothing, so it is
			// skipped.
			if(newProfile==occ.parentProfile)return IIdleGoalInstance.super.generateSteeringBehavior(kb, agent);
			// The profile is applied by the post-op while velocity is held, not during sampling.
			return new PostOpSteeringBehavior(new MaintainVel(), new ChangeProfileOp(newProfile,d_goal.d_propFilter));
		}
		
	}
}
