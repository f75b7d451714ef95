package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;

import melvotra.util.Sets;
import melvotra.util.TriConsumer;

public class ChangeTagGoal implements IIdleGoal, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the {@link Tag} for the last goal started.
	 */
	public static final String TAG_NAME_LAST_GOAL_STARTED = "last_goal_started";

	/**
	 * The "operator" for the ChangeTagGoal. Applies a {@link Tag} state change
	 * (tagging or untagging) to an entity.
	 *
	 */
	public static enum Op {
		/**
		 * Both ops stamp the change with the current sim time.
		 */
		TAG(((kb, tag, agent) -> tag.tag(kb.getCurrentSimTime(), agent))),
		UNTAG(((kb, tag, agent) -> tag.untag(kb.getCurrentSimTime(), agent)));

		public final TriConsumer<KB, Tag, OccAgent> func;

		Op(TriConsumer<KB, Tag, OccAgent> func) {
			this.func = func;
		}
	}

	/**
	 * The set of {@link Tag} associated with this goal. When the goal instance
	 * ends, {@link ChangeTagGoal#operator} is applied to each of them for the
	 * {@link OccAgent}.
	 */
	public final Collection<Tag> tags;
	
	
	/**
	 * Specifies whether the {@link Tag}s are set or cleared.
	 */
	public final Op operator;

	public ChangeTagGoal(Op operator, Tag... tags) {
		// Varargs tags are gathered through Sets.fromArrayLHS.
		this(operator, Sets.fromArrayLHS(tags));
	}

	public ChangeTagGoal(Op operator, Collection<Tag> tags) {
		this.tags = tags;
		this.operator = operator;
	}

	/**
	 * Helper method to generate a {@linkplain ChangeTagGoal} for tagging lists of {@link Tag}
	 * 
	 * @param tags optional argument or use a Collection of Tags
	 * @return
	 */
	public static ChangeTagGoal tag(Tag... tags) {
		return new ChangeTagGoal(Op.TAG, tags);
	}

	/**
	 * Helper method to generate a {@linkplain ChangeTagGoal} for un-tagging lists of {@link Tag}
	 * @param tags optional argument or use a Collection of Tags
	 * @return
	 */
	public static ChangeTagGoal untag(Tag... tags) {
		return new ChangeTagGoal(Op.UNTAG, tags);
	}


	@Override
	public boolean equals(Object obj) {
		// Tags compare through GoalUtil.setsEqual, so equality is meant to ignore order.
		return obj == this || obj instanceof ChangeTagGoal && ((ChangeTagGoal) obj).operator.equals(operator)
				&& GoalUtil.setsEqual(((ChangeTagGoal) obj).tags, tags);
	}

	@Override
	public int hashCode() {
		int res = 0x12398fa;
		// Addition binds tighter than XOR, so this is res ^ (operator hash + tag hash).
		res = res ^ operator.hashCode() + GoalUtil.setHashCode(tags);
		return res;
	}

	@Override
	public boolean isImmediate() {
		return true;
	}
	

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance(this);
	}

	/**
	 * The {@link IGoalInstance} to govern a {@link ChangeTagGoal}
	 * 
	 *
	 */
	public static class Instance implements IIdleGoalInstance {

		static final long serialVersionUID = 1L;
		private ChangeTagGoal changeTagGoal;

		public Instance(ChangeTagGoal changeTagGoal) {
			this.changeTagGoal = changeTagGoal;
		}

		@Override
		public IIdleGoal getGoal() {
			return changeTagGoal;
		}

		/*
		 * The ChangeTag goal is always reached when started
		 */
		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			return true;
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) {}

		/*
		 * When the goal ends, apply the tag function to all of the tags associated
		 * with the goal.
		 */
		@Override
		public void end(KB kb, OccAgent occ) {
			// Default end runs first; the tags change only after it, once per tag and in
			// collection order.
			IIdleGoalInstance.super.end(kb, occ);
			for (Tag tag : changeTagGoal.tags) {
				changeTagGoal.operator.func.accept(kb, tag, occ);
			}
		}

		//Never ends on its own
		@Override
		public double getEndTime(KB kb) {
			// With no end time of its own, the tags change only when something else ends the
			// instance.
			return Double.POSITIVE_INFINITY;
		}
	}
}
