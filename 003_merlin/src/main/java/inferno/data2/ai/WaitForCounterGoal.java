/*
 * An idle goal that holds an occupant until a shared Counter satisfies a predicate over its
 * BigDecimal value. The Instance checks the predicate through Counter.test on each isReached call.
 * It leaves steering and progress to the interface defaults.
 */
package inferno.data2.ai;

import inferno.data2.Counter;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.function.Predicate;

public class WaitForCounterGoal implements IIdleGoal, Serializable {
    static final long serialVersionUID = 1L;
    public final Counter counter;
    public final Predicate<BigDecimal> condition;
    
    public WaitForCounterGoal(Counter counter, Predicate<BigDecimal> condition) {
        this.counter = counter;
        this.condition = condition;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Predicates are compared with their own equals. Lambdas and method references use
        // identity, so with those, two goals match only when they share the same predicate object.
        return obj == this || obj instanceof WaitForCounterGoal
                && ((WaitForCounterGoal) obj).counter.equals(this.counter)
                && ((WaitForCounterGoal) obj).condition.equals(this.condition);
    }

    @Override
    public int hashCode()
    {
        // Addition binds tighter than XOR, so the constant is XORed with the sum of the counter
        // hash and the predicate hash.
        return 0x0AF3F6 ^ this.counter.hashCode() + this.condition.hashCode();
    }
    
    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }

    @Override
    public boolean isImmediate() {
        return false;
    }
    
    
    public static class Instance implements IIdleGoalInstance {
        static final long serialVersionUID = 1L;
        private WaitForCounterGoal waitForCounterGoal;

        public Instance(WaitForCounterGoal waitForCounterGoal)
        {
            this.waitForCounterGoal = waitForCounterGoal;
        }
        
        @Override
        public IIdleGoal getGoal()
        {
            return waitForCounterGoal;
        }

        @Override
        public boolean isReached(KB kb, OccAgent occ)
        {
            // Evaluated afresh on every call; the instance caches no result.
            return this.waitForCounterGoal.counter.test(this.waitForCounterGoal.condition);
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door)
        {
        }
        
        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
        {
            return IIdleGoalInstance.super.generateSteeringBehavior(kb, agent);
        }
        
        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ)
        {
            return IIdleGoalInstance.super.getProgress(kb, occ);
        }
        
        @Override
        public double getEndTime(KB kb)
        {
            // Returns the current sim time on each call, so there is never a fixed future end time
            // and completion rests only on isReached.
            return kb.getCurrentSimTime();
        }
    }
}
