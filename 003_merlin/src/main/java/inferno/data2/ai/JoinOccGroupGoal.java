/*
 * An idle goal that puts an agent into an occupant group and holds it until its membership
 * matches. begin assigns the group directly when it is a concrete OccGroup, then calls
 * joinDynamically on it. The returned Instance idles the agent in its current room and counts as
 * reached once the agent's occupantGroup is that exact group, or has that exact type. The group
 * field may hold either an OccGroup or an OccGroupType, and each check branches on which one it
 * is.
 */
package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.util.Collections;

/**
 * An idle goal that will wait until the agent joins an occupant group.
 */
public class JoinOccGroupGoal implements IIdleGoal, Serializable {

    /** An OccGroup or OccGroupType */
    public final IOccGroup group;

    public JoinOccGroupGoal(IOccGroup occGroup) {
        group = occGroup;
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        // An OccGroupType is not itself a group, so for a type only joinDynamically is called.
        if (group instanceof OccGroup) {
            agent.getOcc().occupantGroup = (OccGroup) group;
        }
        group.joinDynamically(agent);
        return new Instance(this);
    }

    static public class Instance implements IIdleGoalInstance {

        private JoinOccGroupGoal joinOccGroup;
        private ISteeringBehavior waitGoalBehavior;

        public Instance(JoinOccGroupGoal joinOccGroup) {
            this.joinOccGroup = joinOccGroup;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
            // The idle steering is built once and then reused. Its seek comes from a RoomGoal for
            // the agent's current node, and its point supplier wraps the agent's location at the
            // moment the supplier runs.
            if (waitGoalBehavior == null) {
                waitGoalBehavior = SteerUtil.newIdleSteer(kb, occ,
                        () -> new RoomGoal(Collections.singleton(occ.getOcc().curNode))
                            .begin(kb, occ)
                            .getIdleSeek(kb, occ),
                        () -> new ITpSource.ConstTpSource(occ.getLoc()));
            }
            return waitGoalBehavior;
        }

        @Override
        public void end(KB kb, OccAgent occ) {
            IIdleGoalInstance.super.end(kb, occ);
        }

        @Override
        public boolean isReached(KB kb, OccAgent occ) {
            OccGroup group = occ.getOcc().occupantGroup;
            // Without any group the agent is still waiting.
            if (group == null) {
                return false;
            }
            if (joinOccGroup.group instanceof OccGroup) {
                return group == joinOccGroup.group;
            }
            // For a type, any group whose type is that same object counts.
            if (joinOccGroup.group instanceof OccGroupType) {
                return group.type == joinOccGroup.group;
            }
            // Any other IOccGroup kind trips the assertion when assertions are enabled, and
            // otherwise counts as reached.
            assert false;
            return true;
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ) {
            // Only group membership counts as progress; position plays no part.
            return occ.getOcc().occupantGroup != null ? IProgressNote.PROGRESSING : IProgressNote.NOT_PROGRESSING;
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door) {
        }

        @Override
        public IIdleGoal getGoal() {
            return joinOccGroup;
        }

        @Override
        public double getEndTime(KB kb) {
            // The end time follows the current simulation time on every call rather than a fixed
            // moment.
            return kb.getCurrentSimTime();
        }
    }
}
