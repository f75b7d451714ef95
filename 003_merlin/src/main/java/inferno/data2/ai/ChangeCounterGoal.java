/*
 * Applies a BigDecimal operator to a shared counter as an immediate idle goal. The instance is
 * reached at once. Its steering is MaintainVel wrapped in a PostOpSteeringBehavior carrying a
 * ChangeCounterOp, and that op calls counter.apply(operator). The change therefore happens when
 * the steering's post-op runs, not in begin or isReached. Goals with equal counters and equal
 * operators compare equal.
 */
package inferno.data2.ai;

import inferno.data2.Counter;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.MaintainVel;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

/**
 * Changes the value of a counter (instantaneously).
 *
 */
public class ChangeCounterGoal implements IIdleGoal, Serializable {

	private static final long serialVersionUID = 1L;
	
	public final Counter counter;
	public final UnaryOperator<BigDecimal> operator;
	

	public ChangeCounterGoal(Counter counter, UnaryOperator<BigDecimal> operator) {
		this.counter = counter;
		this.operator = operator;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		return (obj instanceof ChangeCounterGoal) && 
			   ((ChangeCounterGoal)obj).counter.equals(this.counter) && 
			   ((ChangeCounterGoal)obj).operator.equals(this.operator);
	}
	/**
	 * Adds the counter and operator hashes and XORs the sum with a constant, so goals that are
	 * equal also hash equally.
	 */
	@Override
	public int hashCode() { return 0x12398FA ^ (this.counter.hashCode() + this.operator.hashCode()); }
	
	@Override
	public boolean isImmediate() { return true; }

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) { return new Instance(this); }
	
	/**
	 * Ignores the KB and the agent, and applies the operator once on each accept. Running it twice
	 * changes the counter twice.
	 */
	private static class ChangeCounterOp implements BiConsumer<KB, OccAgent>, Serializable {
		private static final long serialVersionUID = 1L;

		public final ChangeCounterGoal goal;
		
		public ChangeCounterOp(ChangeCounterGoal goal) { this.goal = goal; }
		
		@Override
		public void accept(KB t, OccAgent u) { 
			this.goal.counter.apply(this.goal.operator); 
		}
	}
	
	public static class Instance implements IIdleGoalInstance {
		
	static final long serialVersionUID = 1L;
		
		private ChangeCounterGoal changeCounterGoal;
		
		public Instance(ChangeCounterGoal changeCounterGoal) {
			this.changeCounterGoal = changeCounterGoal;
		}
		
		@Override
		public IIdleGoal getGoal() { return this.changeCounterGoal; }
		
		@Override
		public boolean isReached(KB kb, OccAgent occ) { return true; }
		
		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) {}
		
		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) { 
			return new PostOpSteeringBehavior(new MaintainVel(), 
					new ChangeCounterGoal.ChangeCounterOp(this.changeCounterGoal));
		}
		
		@Override
		public double getEndTime(KB kb) { return Double.POSITIVE_INFINITY; }
	}
}
