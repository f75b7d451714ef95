/*
 * Core for an agent that needs a helper: it stands still until an assisted-by relation names a
 * helping agent, then follows a point just beside that helper. Each update builds or drops the
 * follow steering to match the relation, then checks the current goal. Once the goal is reached or
 * an open exit is near, it queues engine ops that remove both sides of the assistance relation and
 * swap in a fresh core. Goals come from the occupant's behavior list and are kept in the inherited
 * history.
 */
package inferno.sim.ai;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.IRelation;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.inverse.StandStill;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.Collections;
import java.util.List;

public class ReqAssistedByAiCore extends AGoalAiCore {
    private static final long serialVersionUID = 1L;

    /**
     * Shared stand-still behavior, used whenever there is no follow behavior or no helper.
     */
    private final ISteeringBehavior d_wait = new StandStill();
    /**
     * Built when an assisted-by relation appears and cleared when it disappears.
     */
    private ISteeringBehavior d_follow = null;
    /**
     * Shadows the superclass flag; isSeeking reads the superclass flag, which updateSeeking sets.
     */
    private boolean d_seeking = false;

    @Override
    public boolean isSeeking(KB kb, OccAgent agent) {
        return super.isSeeking(kb, agent);
    }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent) {
        return getCurrentGoalInstance(agent).getProgress(kb, agent);
    }

    @Override
    public ISteeringBehavior getSteering(OccAgent agent) {
        if (d_follow == null)
            return d_wait;

        // A relation without a helping agent also falls back to waiting.
        IRelation.AssistedBy rel = (IRelation.AssistedBy) agent.getRelation(IRelation.AssistedBy.class);
        OccAgent assistedBy = rel != null ? rel.agentHelping : null;

        if (assistedBy != null) {
            return d_follow;
        }
        return d_wait;
    }

    @Override
    public void init(KB kb, OccAgent agent) {
        initGoal(kb, agent, agent.getGoalIx());
    }

    /**
     * No steering is made from the goal; getSteering chooses between waiting and following.
     */
    private void initGoal(KB kb, OccAgent agent, int goalIx) {
        final List<IGoal> goalSequence = agent.getOcc().behavior.goals;
        final IGoal currentGoal = goalSequence.get(goalIx);
        final IGoalInstance goalInstance = currentGoal.begin(kb, agent);
        recordGoal(kb, agent, goalInstance);
    }

    @Override
    public void preMove(KB kb, OccAgent agent, double dt) { }

    @Override
    public void update(Engine e, KB kb, OccAgent agent) {
        // The finally block refreshes the seeking flag and stats on every path, including the
        // early return when no helper is present.
        try {
            IRelation.AssistedBy rel = (IRelation.AssistedBy) agent.getRelation(IRelation.AssistedBy.class);
            OccAgent assistedBy = rel != null ? rel.agentHelping : null;

            if (d_follow == null && rel != null) {
                assert d_follow == null;
                final ITpSource ptSrc;
                {
                    // Keeps the target clear of the helper: radii 0.3 and 0.25 give an offset of
                    // 0.6.
                    double offset = assistedBy.getOccupantRadius() + agent.getOccupantRadius() + 0.05;
                    ptSrc = new ITpSource.OffsetTpSource(assistedBy, kb.getMesh(), agent, offset);
                }

                IPathPlanner planner = new LocallyQuickest(agent, new LocalTimeEstimate.QueueSizes(), new PointTarget(ptSrc));
                d_follow = new MoveToGoal(kb, agent, planner);
            } else if (d_follow != null && rel == null) {
                d_follow = null;
            }

            // Goal progress is only checked while a helper is present.
            if (assistedBy == null)
                return;

            boolean setCoreToDefault = false;
            boolean removeRelations = false;


            List<IGoal> goalSequence = agent.getOcc().behavior.goals;

            int currentGoalIx = agent.getGoalIx();
            final IGoal currentGoal = goalSequence.get(currentGoalIx);
            final IGoalInstance goalInstance = getCurrentGoalInstance(agent);

            // Reaching the goal advances the goal index, or finishes the agent if it was the last
            // goal, before the core is replaced.
            if (goalInstance.isReached(kb, agent)) {
                removeRelations = true;
                setCoreToDefault = true;
                goalInstance.end(kb, agent);
                if (currentGoalIx + 1 >= goalSequence.size()) {
                    agent.finish(kb);
                } else {
                    initGoal(kb, agent, currentGoalIx + 1);
                    agent.setGoalIx(currentGoalIx + 1);
                }
            } else if (isExitCloseEnough(kb, currentGoal, agent)) {
                removeRelations = true;
                setCoreToDefault = true;
            }

            // The agent's assisted-by relation and, when present, the helper's assisting relation
            // are both queued for removal.
            if (removeRelations && rel != null) {
                e.pushOp(new EngineOp.RemoveRelation(agent, rel));
                IRelation rel2 = rel.agentHelping.getRelation(IRelation.Assisting.class);
                if (rel2 != null) {
                    e.pushOp(new EngineOp.RemoveRelation(rel.agentHelping, rel2));
                }
            }
            if (setCoreToDefault) {
                // AiUtil.newCore picks the replacement, which is an empty core if the occupant's
                // behavior is empty.
                e.pushOp(new EngineOp.SetAi(AiUtil::newCore, Collections.singletonList(agent)));
            }
        } finally {
            updateSeeking(kb, agent);
            agent.updateStats(kb, e.getCurrentDt());
        }
    }

    /**
     * True only for exit goals, and only when some exit not closed to this agent lies within
     * distance 2, measured against mesh edges shortened by the agent's geometry radius.
     */
    public static boolean isExitCloseEnough(KB kb, IGoal currentGoal, OccAgent agent) {
        if (currentGoal instanceof ExitGoal) {
            Mesh.SplitEdge[] sedges = kb.getMesh().getShortenedEdges(agent.getGeometryRadius());
            List<PathGen.EdgeGoal> exits = Shortest.getExitGoals(kb, (ExitGoal) currentGoal);
            for (PathGen.EdgeGoal exit : exits) {
                ANode exitNode = exit.edge.data.node;
                if (!exitNode.isClosed(kb, agent)) {
                    if (exit.getMinDistance(sedges, agent.getPos()) < 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
        // The goal, the wait behavior and any follow behavior are all told of the crossing.
        getCurrentGoalInstance(agent).doorCrossed(agent, door);

        d_wait.doorCrossed(t, agent, door);
        if (d_follow != null) {
            d_follow.doorCrossed(t, agent, door);
        }
    }

}
