/*
 * Makes an agent follow an active agent that is assisting it until the two are detached. begin
 * builds a PassiveModeSteering aimed at the active agent, and an instance that holds the active
 * agent's assisted-evacuation client. That same steering is handed out on every request and
 * receives each preMove call. The goal counts as reached once the client no longer has the agent
 * attached, or the agent's current AssistOccupantsGoal instance reports that it should detach. end
 * clears the passive and formation-leader state and detaches the agent.
 */
package inferno.data2.ai;

import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.PassiveModeSteering;

import java.io.Serializable;

/**
 * A goal put in place for following (caring for) an occupant.
 *
 */
public class PassiveModeGoal implements IIdleGoal, Serializable {

    private static final long serialVersionUID = 1L;
    private OccAgent activeAgent;

    public PassiveModeGoal(OccAgent activeAgent, KB kb) {
        this.activeAgent = activeAgent;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new PassiveModeGoalInstance(this, new PassiveModeSteering(activeAgent), activeAgent, kb);
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    static public class PassiveModeGoalInstance implements IIdleGoalInstance {

        static final long serialVersionUID = 1L;
        private final PassiveModeGoal goal;
        private PassiveModeSteering passiveModeSteering;
        private final OccAgent activeAgent;
        private final AssistedEvacClientAgent clientAgent;

        public PassiveModeGoalInstance(PassiveModeGoal goal, PassiveModeSteering passiveModeSteering,
                OccAgent activeAgent, KB kb) {
            this.goal = goal;
            this.passiveModeSteering = passiveModeSteering;
            this.activeAgent = activeAgent;
            // The client is resolved once, here; the active agent's client module must be an
            // AssistedEvacClientAgent or the cast throws.
            clientAgent = (AssistedEvacClientAgent) activeAgent.getAssistedEvacClientModule().get();
        }

        @Override
        public IIdleGoal getGoal() {
            return goal;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
            return passiveModeSteering;
        }

        @Override
        public boolean needsNewSteeringBehavior(KB kb, OccAgent occ) {
            // Always request the steering behavior again.
            return true;
        }

        @Override
        public void end(KB kb, OccAgent occ) {
            // Both follower flags are cleared before detaching, so the agent is left neither
            // marked passive nor tied to a leader.
            occ.getOcc().isPassive = false;
            occ.getOcc().formationLeader = null;
            clientAgent.detachAgent(occ);
        }

        @Override
        public boolean isReached(KB kb, OccAgent occ) {

            // Detachment from any source ends the goal immediately.
            if (!clientAgent.isAttached(occ)) {
                return true;
            }

            // While still attached, the decision goes to the agent's current goal instance, which
            // is expected to be an AssistOccupantsGoal.Instance asked about this active agent. Any
            // other kind trips the assertion, or counts as reached when assertions are off.
            IGoalInstance ginst = occ.getCurrentGoalInstance(kb);
            if (ginst instanceof AssistOccupantsGoal.Instance) {
                return ((AssistOccupantsGoal.Instance) ginst).shouldDetach(activeAgent);
            }
            assert false;
            return true;
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door) {
        }

        @Override
        public void preMove(KB kb, OccAgent agent, double dt) {
            // The shared steering gets each time step before the move so it can update from the
            // agent's state.
            passiveModeSteering.preMove(kb, agent, dt);
        }

        @Override
        public double getEndTime(KB kb) {
            // There is no time limit; only isReached ends this goal.
            return Double.POSITIVE_INFINITY;
        }
    }
}
