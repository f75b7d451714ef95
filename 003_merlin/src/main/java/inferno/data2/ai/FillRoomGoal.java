package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;

/**
 * Makes an {@link OccAgent} walk within the room it's in until it's no longer moving for several seconds.
 * The goal is finished when either:
 * <ol>
 * <li>Flagged to only fill the room if necessary, and the current seek goal doesn't think it's necessary</li> 
 * 
 * <li>The occ is in the room, and
 * <ul>
 *     <li>its last steering has zero velocity, or else the occ's velocity is effectively zero, and</li>
 *     <li>the occ has been effectively stopped for the last several seconds of sim time, or the room timeout has been exceeded, and</li>
 *     <li>if there is an occ being avoided, then that occ is waiting</li>
 * </ul>
 * </li>
 * </ol>
 * When {@link #onlyIfNeeded} is true and filling isn't needed,
 * {@link IIdleGoalInstance#isReached(KB, OccAgent)} will simply return true immediately (after the first simulation pass). 
 */
public class FillRoomGoal implements IIdleGoal, Serializable
{
    /**
     * The two instances below are the only ones; readResolve keeps deserialization from creating
     * more, so reference comparison stays valid.
     */
    static final long serialVersionUID = 1L;

    /**
     * How long the occ needs to be stopped before the room is
     * considered filled.
     */
    private static final double SETTLE_TIME = 2.0;

    /** Minimum room timeout time */
    private static final double MIN_ROOM_TIME = 5;


    public static final FillRoomGoal ALWAYS = new FillRoomGoal(false),
            ONLY_IF_NECESSARY = new FillRoomGoal(true);

    public final boolean onlyIfNeeded;


    private FillRoomGoal(boolean onlyIfNeeded)
    {
        this.onlyIfNeeded = onlyIfNeeded;
    }
    /** @see Serializable */
    private Object readResolve() throws ObjectStreamException
    {
        // Maps any deserialized copy back to the matching shared constant.
        if (this.onlyIfNeeded)
            return ONLY_IF_NECESSARY;
        else
            return ALWAYS;
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        return new Instance(this, kb, agent);
    }

    /** @see FillRoomGoal */
    private static class Instance implements IIdleGoalInstance, Serializable
    {
        static final long serialVersionUID = 1L;
        
        public final FillRoomGoal goal;
        public final ANode node;

        /**
         * Simtime at which current occ entered room, or
         * NaN if not in the room
         */
        private double d_tEnter;

        /**
         * Maximum time to give up on filling the room, or NaN if not yet
         * initialized
         */
        private double d_tMax = Double.NaN;

        /** Cached */
        private Double d_basicTimeEstimate;

        /**
         * Starting time of an as-yet incomplete stop, or
         * {@link Double#POSITIVE_INFINITY} if not currently in stop
         */
        private double d_tStopped = Double.POSITIVE_INFINITY;

        /** Current state of processing */
        private State d_state;

        /** @see Instance */
        private static enum State
        {
            /** Actual behavior hasn't been calculated yet */
            UNKNOWN(false),

            /** Agent needs to fill the room */
            FILLING(false),

            /**
             * Agent is only filling this room if current seek goal thinks it needs to 
             */
            IMMEDIATELY_FINISHED(true),

            /** Agent has finished filling their room */
            FINISHED(true);

            public final boolean finished;
            private State(boolean finished) { this.finished=finished; }
        }

        public Instance(FillRoomGoal goal, KB kb, OccAgent agent)
        {
            this.goal = goal;
            // The room is fixed at begin; leaving it later never changes the target room.
            this.node = agent.getOcc().curNode;
            // Initial entry time, reset to NaN whenever the occ is outside the room.
            this.d_tEnter = kb.getCurrentSimTime();
            this.d_state = State.UNKNOWN;
        }

        @Override
        public void end(KB kb, OccAgent occ)
        {
        }

        @Override
        public FillRoomGoal getGoal()
        {
            return this.goal;
        }

        @Override
        public boolean wasImmediate()
        {
            return this.d_state==State.IMMEDIATELY_FINISHED;
        }

        /** Initialize {@link #d_state} if it's 
         * {@link inferno.data2.ai.FillRoomGoal.Instance.State#UNKNOWN} */
        private void initState(KB kb, OccAgent agent)
        {
            if (this.d_state==State.UNKNOWN)
            {
                // Deferred to the first preMove or steering call because the decision needs the
                // current seek goal; without an assisted-evac client module, only-if-needed always
                // finishes at once.
                if (this.goal.onlyIfNeeded
                        && (!agent.getAssistedEvacClientModule().isPresent()
                                || !AiUtil.getCurrentSeek(agent)
                                        .shouldFillRoomOnDetach(kb, agent)))
                    this.d_state = State.IMMEDIATELY_FINISHED;
                else
                    this.d_state = State.FILLING;
            }
        }

        @Override
        public void preMove(KB kb, OccAgent agent, double dt)
        {
            IIdleGoalInstance.super.preMove(kb, agent, dt);

            initState(kb, agent);

            // An immediate finish skips the stop checks and keeps its state, so wasImmediate stays
            // true.
            if (this.d_state==State.IMMEDIATELY_FINISHED)
                return;

            // Check whether we can mark it finished:
            if (calcIsReached(kb, agent))
                this.d_state = State.FINISHED;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
        {
            initState(kb, agent);

            // Immediate finish falls back to the default idle steering toward the previous idle
            // seek.
            if (this.d_state==State.IMMEDIATELY_FINISHED)
                return IIdleGoalInstance.super.generateSteeringBehavior(kb,
                        agent);

            return SteerUtil.newIdleSteer(kb, agent,
                    () -> // this idle seek uses the occ's current room
                          // to fill the room
                    {
                        // Uses the occ's room at the time of the call, which can differ from the
                        // node stored at begin.
                        RoomGoal rg = new RoomGoal(
                                Collections.singleton(agent.getOcc().curNode));
                        return rg.begin(kb, agent).getIdleSeek(kb, agent);
                    },
                    () ->
                    {
                        ISeekGoalInstance seekGoal = AiUtil.getCurrentSeek(agent);
                        return new ITpSource.ConstTpSource(
                                seekGoal.getSeekPoint(kb, agent));
                    });
        }

        /**
         * Returns an estimate in seconds: twice the time to cross the room's
         * bounding box diagonal at maximum occ speed
         */
        private double getBasicTimeEstimate(KB kb, OccAgent agent)
        {
            if (this.d_basicTimeEstimate==null)
            {
                AABox roomBounds = this.node.getGeometryBounds();
                double roomDist = Util3D.to2d(roomBounds.getMin())
                        .distance(Util3D.to2d(roomBounds.getMax()));
                double maxSpeed = OccAgent.getMaxVel(kb, agent.getOcc(), null);
                // For a 20 m by 15 m box the diagonal is 25 m; at 1.25 m/s max speed this gives 25
                // / 1.25 * 2 = 40 s. Cached after the first call, so speed changes later are not
                // seen.
                this.d_basicTimeEstimate = roomDist/maxSpeed * 2;
            }
            return this.d_basicTimeEstimate;
        }

        /** Check whether isReached is true */
        private boolean calcIsReached(KB kb, OccAgent occ)
        {
            double timeLimit = occ.getSteeringBehavior().getTimeLimit(kb, occ)
                    * 2;
            // A zero or infinite steering limit gives no usable bound, so the room-size estimate
            // is used.
            if (timeLimit==0 || Double.isInfinite(timeLimit))
                timeLimit = getBasicTimeEstimate(kb, occ);

            // The first limit is never below MIN_ROOM_TIME; later it only grows, never shrinks.
            if (Double.isNaN(this.d_tMax))
                this.d_tMax = Math.max(MIN_ROOM_TIME, timeLimit);
            else if (timeLimit>this.d_tMax)
                this.d_tMax = timeLimit;

            // Outside the room the give-up clock is cleared, so re-entering restarts the full
            // allowed time.
            if (occ.getOcc().curNode!=this.node)
            {
                this.d_tEnter = Double.NaN;
                return false;
            }

            if (Double.isNaN(this.d_tEnter))
                this.d_tEnter = kb.getCurrentSimTime();

            double t = kb.getCurrentSimTime();
            double settleTime = SETTLE_TIME;
            double tGiveUp = this.d_tEnter + this.d_tMax;
            // Once the time allowed in the room has passed, a single stopped frame is enough to
            // finish.
            if (kb.getCurrentSimTime()>=tGiveUp)
                settleTime = 0;

            // Either near-zero intended or near-zero actual velocity (squared length at most
            // 1e-06, speed 0.001) counts as stopped.
            boolean stopped = (occ.getLastSteer().vel.lengthSquared()
                    <= 1e-06)
                    || (occ.getVel().lengthSquared()<=1e-06);
            // Stopping behind an occ that is itself still moving does not count, since the blocker
            // may clear.
            if (stopped && (occ.getAvoidOcc()==null
                    || occ.getAvoidOcc().isWaiting(kb)))
            {
                // Keeps the earliest start of the current stop; any movement resets it to
                // infinity.
                this.d_tStopped = Math.min(this.d_tStopped, t);

                double tStopElapsed = t - this.d_tStopped;
                if (tStopElapsed>=settleTime)
                    return true;
            } else
                this.d_tStopped = Double.POSITIVE_INFINITY;

            return false;
        }

        @Override
        public boolean isReached(KB kb, OccAgent occ)
        {
            return this.d_state.finished;
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door)
        {
        }

        @Override
        public boolean isSeeking(KB kb, OccAgent agent)
        {
            return false;
        }

        @Override
        public double getEndTime(KB kb)
        {
            // Only an immediate finish can be ended now; filling needs further sim steps.
            if (this.d_state==State.IMMEDIATELY_FINISHED)
                return kb.getCurrentSimTime();
            return Double.POSITIVE_INFINITY;
        }
    }
}
