/*
 * Holds an idle goal that is reached once the occupant's current node is one of the goal nodes.
 * Begin returns an Instance holding the goal. While waiting, the instance builds a RoomGoal from
 * the same nodes and returns a WanderRoom seek over its rooms, wrapped in WanderRoomSafe with that
 * RoomGoal's path planner. The end time is infinite, so only isReached ends the wait. Equality and
 * hashing treat the nodes as a set through GoalUtil.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;

import java.io.Serializable;
import java.util.Collection;

/**
 * Defines a goal that causes the AI to wait until the specified
 * goal is entered. 
 * @see RoomGoal
 *
 */
public class WaitUntilInsideGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1L;
	@SuppressWarnings("javadoc")
    private final Collection<ANode> d_goals;
	
	@SuppressWarnings("javadoc")
    public WaitUntilInsideGoal(Collection<ANode> goals) {
		// The collection is kept by reference, so later changes by the caller show in getGoals and
		// isReached.
		d_goals = goals;
	}
	
	@Override
	public int hashCode() {
		// Built from GoalUtil.setHashCode so that goals equal under setsEqual get the same hash.
		return 0x224221 + GoalUtil.setHashCode(d_goals);
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj instanceof WaitUntilInsideGoal &&
				GoalUtil.setsEqual(d_goals, ((WaitUntilInsideGoal)obj).d_goals));
	}
	
	@Override
	public boolean isImmediate() {
		return false;
	}
	
	/**
	 * Returns the goals that we wait for
	 * @return the goal nodes
	 */
	public Collection<ANode> getGoals() {
		return d_goals;
	}
	
	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance(this);
	}

	/**
	 * Running instance of the waitUntilInside goal
	 */
	public static class Instance implements IIdleGoalInstance {
		static final long serialVersionUID = 1L;
		private WaitUntilInsideGoal waitUntilInsideGoal;

		/**
		 * @param waitUntilInsideGoal the goal being waited on
		 */
		public Instance(WaitUntilInsideGoal waitUntilInsideGoal) {
			this.waitUntilInsideGoal = waitUntilInsideGoal;
		}

		@Override
		public IIdleGoal getGoal() {
			return waitUntilInsideGoal;
		}

		@Override
		public ISeekCalc getIdleSeek(KB kb, OccAgent occ) {
			// A new RoomGoal, seek and planner are built on each call, so nothing is kept between
			// calls.
			RoomGoal rg = new RoomGoal(waitUntilInsideGoal.getGoals());
			
			ISeekCalc wander = new WanderRoom(kb, occ, rg.getRooms(), false);
			IPathPlanner backupPlanner = rg.getPathPlanner(kb, occ);
			return new WanderRoomSafe(wander, rg.getRooms(), backupPlanner);
		}

		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			for(ANode goalNode : waitUntilInsideGoal.d_goals) {
				// Nodes are compared by reference, and an empty goal collection is never reached.
				if(occ.getOcc().curNode == goalNode)
					return true;
			}
			
			return false;
		}
		
		@Override
		public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {}

		@Override
		public double getEndTime(KB kb) {
			// Infinity means this instance sets no time limit on the wait.
			return Double.POSITIVE_INFINITY;
		}

	}

}
