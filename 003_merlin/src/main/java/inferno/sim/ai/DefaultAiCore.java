package inferno.sim.ai;

import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.util.Deque;
import java.util.List;

/**
 * Runs the goal sequence of the behavior on top of the occupant's behavior stack, advancing the
 * goal index as each goal is reached.
 */
public class DefaultAiCore extends AGoalAiCore {
    private static final long serialVersionUID = 1L;

    /** Initialized: <code>init()</code> called */
    private boolean isInitialized() { return d_steer != null; }

    private ISteeringBehavior d_steer = null;

    @Override
    public ISteeringBehavior getSteering(OccAgent agent) { assert isInitialized(); return d_steer; }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent) {
        return getCurrentGoalInstance(agent).getProgress(kb, agent);
    }

    @Override
    public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
        assert isInitialized();
        getCurrentGoalInstance(agent).doorCrossed(agent, door);
        d_steer.doorCrossed(t, agent, door);
    }

    @Override
    public void init(KB kb, OccAgent agent) {
        assert !isInitialized();
        // Starts at the agent's stored goal index, which must be valid for the top behavior.
        initGoal(kb, agent, agent.getGoalIx());
    }

    private void initGoal(KB kb, OccAgent agent, int goalIx) {
        List<IGoal> goalSequence = agent.getOcc().behaviorStack.peek().behavior.goals;
        final IGoal currentGoal = goalSequence.get(goalIx);
        final IGoalInstance ginst = currentGoal.begin(kb, agent);
        recordGoal(kb, agent, ginst);
        d_steer = ginst.generateSteeringBehavior(kb, agent);
    }

    @Override
    public void update(Engine e, KB kb, OccAgent agent) {
        assert isInitialized();

        final Deque<BehaviorSim.BehaviorInProgress> behaviorStack = agent.getOcc().behaviorStack;
        IGoalInstance currGoal = getCurrentGoalInstance(agent);
        currGoal.update(agent);

        // Replan is checked before the reached test, so a goal completed this step may still have
        // generated fresh steering.
        if (currGoal.needsNewSteeringBehavior(kb, agent)) {
            d_steer = currGoal.generateSteeringBehavior(kb, agent);
        }

        if (currGoal.isReached(kb, agent)) {

            currGoal.end(kb, agent);
            List<IGoal> goalSequence = behaviorStack.peek().behavior.goals;
            boolean initNewGoal = true;
            // Last goal of the top behavior reached; the stack is unwound before the next goal is
            // chosen.
            if (agent.getGoalIx() + 1 >= goalSequence.size()) {
                /* The current behavior is finished. The top element of the behaviorStack is popped,
                    and:
                1.  If the finished goal is always terminal, the whole *behaviorStack* is cleared.
                2.  Behaviors that have no goal after the current index are popped as well.
                3.  If this leaves *behaviorStack* empty, the agent is finished.
                4.  Otherwise, the agent is given the next goal in the new top of the stack. */

                behaviorStack.pop();
                if (currGoal.isAlwaysTerminal()) {
                    behaviorStack.clear();
                }

                // Uses the same goal index against each lower behavior's size, so a lower behavior
                // only resumes if it has a goal after that index.
                while (!behaviorStack.isEmpty() && agent.getGoalIx() + 1 >= behaviorStack.peek().behavior.size()) {
                    behaviorStack.pop();
                }

                if (behaviorStack.isEmpty()) {
                    // behaviors are totally finished; agent is finished
                    agent.finish(kb);
                    initNewGoal = false;
                }
            }
            if (initNewGoal) {
                final int currentGoalIx = agent.getGoalIx();
                // Init precedes setGoalIx because initGoal takes the index explicitly.
                initGoal(kb, agent, currentGoalIx + 1);
                agent.setGoalIx(currentGoalIx + 1);
            }
        }
        // Done after goal changes so isSeeking reports the goal now current.
        updateSeeking(kb, agent);
        agent.updateStats(kb, e.getCurrentDt());
    }

    @Override
    public void preMove(KB kb, OccAgent agent, double dt) {
        getCurrentGoalInstance(agent).preMove(kb, agent, dt);
    }

    @Override
    public void processLost(OccAgent agent) {
        getCurrentGoalInstance(agent).processLost();
    }


}
