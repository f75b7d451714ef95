/*
 * A seek goal satisfied when the agent's current node is any of a collection of rooms. The
 * instance steers with a LocallyQuickest planner targeting those rooms. Once the agent is there,
 * its idle seek either wanders inside the rooms or keeps away from doors, and is wrapped with a
 * fresh copy of that planner as a backup; grouped agents get a regroup-aware wrapper. For agents
 * that require assistance, the idle seek first scans the rest of the current behavior to decide
 * whether to avoid all doors. Equality and hashing treat the rooms as a set.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.RegroupPlanner;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.SeekPathAwayFromDoors;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;
import inferno.sim.steering.locallyquickest.IGlobalTarget;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.RoomTarget;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * The goal to go to a collection of rooms.
 *
 */
public class RoomGoal implements ISeekGoal, Serializable {


	private static final long serialVersionUID = 3650842319151241671L;

	/**
	 * Compared as sets in equals and hashCode.
	 */
	private final Collection<ANode> d_rooms;

	public RoomGoal(Collection<ANode> rooms) {
		// Null rooms are rejected only when assertions are enabled, and the collection is kept by
		// reference.
		assert !rooms.contains(null) : "Room goal list contains null.";
		this.d_rooms = rooms;
	}

	@Override
	public int hashCode() {
		// The set-based helper keeps the hash consistent with equals, which compares rooms as
		// sets.
		return -1_883_596 + GoalUtil.setHashCode(d_rooms);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof RoomGoal)) {
			return false;
		}
		RoomGoal rg = (RoomGoal) obj;
		return GoalUtil.setsEqual(d_rooms, rg.d_rooms);
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public Instance begin(KB kb, OccAgent agent) {
		return new Instance(this);
	}

	public Collection<ANode> getRooms() {
		return d_rooms;
	}

	/**
	 * A new planner is built on every call; nothing is cached across steering requests.
	 */
	public IPathPlanner getPathPlanner(KB kb, OccAgent agent) {
		IGlobalTarget target = new RoomTarget(d_rooms);
		return new LocallyQuickest(agent, new LocalTimeEstimate.QueueSizes(), target);
	}

	public static class Instance implements Serializable, ISeekGoalInstance {

		private static final long serialVersionUID = 1L;
		private final RoomGoal d_goal;
		private transient IProgressNote d_progress;

		public Instance(RoomGoal goal) {
			this.d_goal = goal;
		}

		@Override
		public RoomGoal getGoal() {
			return d_goal;
		}

		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			// Reached as soon as the agent's current node is one of the rooms, wherever it stands
			// inside it.
			return d_goal.d_rooms.contains(occ.getOcc().curNode);
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {
		}

		@Override
		public void end(KB kb, OccAgent occ) {
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			d_progress = GoalUtil.getSeekProgress(kb, occ, d_progress);
			return d_progress;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			IPathPlanner planner = d_goal.getPathPlanner(kb, agent);
			return SteerUtil.newSeekSteer(kb, agent, planner);
		}

		@Override
		public ISeekCalc getIdleSeek(KB kb, OccAgent occ) {

			// if an agent has to do something afterward, then it should avoid doors.
			boolean avoidAllDoors = false;
			// Only agents that require assistance look ahead; for all others avoidAllDoors stays
			// false.
			if (occ.getOcc().requiresAssistance) {
				BehaviorSim.BehaviorInProgress behavior = occ.getOcc().behaviorStack.peek();
				// The scan covers the goals after the current one in the behavior on top of the
				// stack. A DetachGoal found before any later ISeekGoal sets the flag. For example,
				// the sequence [this RoomGoal, DetachGoal] avoids doors, while [this RoomGoal,
				// PointGoal, DetachGoal] does not, because the seek stops the scan first.
				for (int m = behavior.goalIndex + 1; m < behavior.behavior.size(); m++) {
					IGoal goal = behavior.behavior.get(m);
					if (goal instanceof DetachGoal) {
						avoidAllDoors = true;
						break;
					}
					if (goal instanceof ChangeBehaviorGoal) {
						// See if any of the behaviors for this change have an ISeekGoal.
						for (BehaviorSim b : ((ChangeBehaviorGoal) goal).getAllTargetBehaviors()) {
							if (b.deepContainsAny(ISeekGoal.class)) {
								break;
							}
						}
					} else if (goal instanceof ISeekGoal) {
						break; // no need to go any further, a follow-on seek is being used.
					}
				}
			}

			return getIdleSeek(kb, occ, avoidAllDoors);
		}

		public ISeekCalc getIdleSeek(KB kb, OccAgent occ, boolean avoidAllDoors) {

			// A room qualifies only if its radius modifier is exactly 0.0 and its occupant limit
			// is not Integer.MAX_VALUE; a null modifier fails the test.
			Predicate<ANode> wanderFilter = r -> r.getRadiusModifier() != null
					&& r.getRadiusModifier() == 0.0 && r.getMaxOccupants() != Integer.MAX_VALUE;


			// if any of the rooms are size limited and have radiusModifier of 0.0, then
			// wander within the rooms.
			ISeekCalc wander = d_goal.getRooms().stream().anyMatch(wanderFilter)
					? new WanderRoom(kb, occ, d_goal.getRooms(), false)
					: new SeekPathAwayFromDoors(kb, occ, avoidAllDoors);

			// The travel planner is passed along as a backup, for use when the wander calculation
			// cannot keep the agent in the rooms.
			IPathPlanner backupPlanner = d_goal.getPathPlanner(kb, occ);

			// Ungrouped agents get the plain safe wrapper, while grouped agents get the regroup
			// variant built from the same parts.
			if (occ.getOcc().occupantGroup == null) {
				return new WanderRoomSafe(wander, d_goal.getRooms(), backupPlanner);
			} else {
				return new RegroupPlanner.RegroupPlannerWanderRoomSafe(occ, kb, wander, d_goal.getRooms(), backupPlanner);
			}
		}

		@Override
		public boolean isUrgent(KB kb, OccAgent occ) {
			// One room with an elevator level is enough to make the whole goal urgent.
			for (ANode n : d_goal.d_rooms) {
				if (n.getElevatorLevel() != null) {
					return true;
				}
			}
			return false;
		}

		@Override
		public TriPoint getSeekPoint(KB kb, OccAgent occ) {

			// if already in one, then target that current room.
			ANode seekRoom;

			// An agent already in a target room seeks that room; otherwise it seeks the first room
			// in the collection's iteration order.
			if (d_goal.d_rooms.contains(occ.getOcc().curNode)) {
				seekRoom = occ.getOcc().curNode;
			} else {
				// Otherwise target the first room; the seek point is in its
				// first mesh triangle.
				seekRoom = d_goal.d_rooms.iterator().next();
			}

			// Falls back to the agent's own location when there is no room or the room has no mesh
			// triangles.
			if (seekRoom == null) {
				return occ.getLoc();
			}
			List<Tri> tris = seekRoom.getMesh();
			if (tris.isEmpty()) {
				return occ.getLoc();
			}

			// The seek point is the centre of the room's first triangle, which need not be the
			// centre of the room.
			Tri tri = tris.get(0);
			return new TriPoint(tri, tri.center);
		}

		@Override
		public boolean contains(KB kb, OccAgent occ, TriPoint p) {
			// Membership goes by the node of the point's triangle, so any point on a triangle
			// belonging to one of the rooms counts.
			return d_goal.d_rooms.contains(p.tri.node);
		}

		@Override
		public Collection<ANode> getDestinationRooms() {
			return d_goal.d_rooms;
		}

		@Override
		public boolean shouldFillRoomOnDetach(KB kb, OccAgent agent) {
			return true;
		}
	}
}
