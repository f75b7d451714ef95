/*
 * Guides an agent through an ordered room list by wrapping one inner steering behavior at a time.
 * The iterator groups consecutive rooms whose centers share a height into a single RoomGoal, and
 * the inner behavior is built lazily from that goal. When the inner behavior throws LostException,
 * the next group is tried. Once the groups run out, the last inner behavior is called once more
 * and a reset is flagged, so the next initialization restarts from the first group. steer,
 * getTimeLimit and doorCrossed delegate directly and need generateSeekCurve or getPathFollow to
 * have built the inner behavior first.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.ai.RoomGoal;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import melvotra.util.theUtil;

/**
 * A steering behavior to handle a list of room goals that occupants will
 * follow in order. Consecutive rooms at the same height are grouped into one
 * room goal. This class will reset a room goal after it stops finding paths
 * to the current one.
 */
public class ElevatorSteeringBehavior implements ISteeringBehavior, java.io.Serializable {

    static final long serialVersionUID = 1;

    private class ElevatorRoomIterator implements Iterator<ANode>, java.io.Serializable {

        static final long serialVersionUID = 1;

        private List<ANode> rooms;
        private int index;

        public ElevatorRoomIterator(List<ANode> rooms) {
            this.rooms = rooms;
            this.index = 0;
        }

        @Override
        public boolean hasNext() {
            return index < rooms.size();
        }

        @Override
        public ANode next() {
            ANode ret = rooms.get(index);
            index++;

            return ret;
        }

        /**
         * Requires hasNext. Each new room is compared with the previously added one within 0.001.
         * For example, heights 0,0,3,3,3,6 yield the groups [0,0], [3,3,3] and [6].
         */
        public List<ANode> nextRooms() {
            List<ANode> ret = new ArrayList<>();
            ANode curr = next();
            ret.add(curr);

            while (index < rooms.size() &&
                    theUtil.eq(curr.getGeometryBounds().getCenter().z, rooms.get(index).getGeometryBounds().getCenter().z, 0.001)) {
                curr = next();
                ret.add(curr);
            }

            return ret;
        }

    }

    public ElevatorSteeringBehavior(List<ANode> rooms, KB kb) {
        // The rooms must be in order!!!
        this.d_rooms = rooms;
        this.d_kb = kb;
        this.d_roomIterator = new ElevatorRoomIterator(rooms);
    }

    @Override
    public void doorCrossed(double time, OccAgent agent, DoorQueue door) {
        d_steering.doorCrossed(time, agent, door);
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
        tryInitSteering(kb, agent);

        // Each LostException advances one group, so the loop ends once the finite list is used up.
        while (true) {
            try {
                return d_steering.generateSeekCurve(kb, agent);
            } catch (LostException ex) {

                // When the groups are exhausted, the current inner behavior is tried once more. If
                // it throws again, the exception propagates to the caller.
                if (!initSteering(kb, agent)) {
                    d_needsReset = true;
                    SeekCurve curve = d_steering.generateSeekCurve(kb, agent);
                    return curve;
                }
            }
        }
    }

    private void reset() {
        d_steering = null;
        d_roomGoalInst = null;
        // Resetting the index restarts the walk from the first group.
        d_roomIterator.index = 0;
        d_needsReset = false;
    }

    // WARNING!!! depends on d_roomIterator
    private void tryInitSteering(KB kb, OccAgent agent) {

        if (d_needsReset) {
            reset();
        }

        // The inner behavior is created only if none exists, so an existing one is reused until it
        // gets lost or a reset is pending.
        if (d_steering == null) {
            initSteering(kb, agent);
        }
    }

    private boolean initSteering(KB kb, OccAgent agent) {

        if (d_roomIterator.hasNext()) {
            RoomGoal roomGoal = new RoomGoal(d_roomIterator.nextRooms());
            d_roomGoalInst = roomGoal.begin(kb, agent);
            d_steering = d_roomGoalInst.generateSteeringBehavior(kb, agent);

            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public PathFollow getPathFollow(OccAgent occ) {
        // This may initialize steering as a side effect; with an empty room list the result is
        // null.
        tryInitSteering(d_kb, occ);

        if (d_steering == null) {
            return null;
        }
        else {
            return d_steering.getPathFollow(occ);
        }
    }

    @Override
    public Steer steer(KB broker, OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter) {
        // Requires d_steering to be set; this method never initializes it.
        return d_steering.steer(broker, agent, seek, agentFilter);
    }

    public RoomGoal.Instance getCurrentRoomGoal() {
        return d_roomGoalInst;
    }

    @Override
    public double getTimeLimit(KB kb, OccAgent agent) {
        return d_steering.getTimeLimit(kb, agent);
    }

    private List<ANode> d_rooms;
    private RoomGoal.Instance d_roomGoalInst;
    private ISteeringBehavior d_steering;
    private ElevatorRoomIterator d_roomIterator; // keeps its position through the room list
    /**
     * Set when every group has failed, and consumed by the next tryInitSteering.
     */
    private boolean d_needsReset = false;
    private KB d_kb;
}
