package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.ElevatorLevel;
import inferno.data2.IElevator;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ElevatorSteeringBehavior;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import melvotra.util.theUtil;

/**
 * Goal that sends an agent to a pickup room of one of the given
 * {@link IElevator} objects and then waits until the agent is inside one of
 * their discharge rooms.
 */
public class ElevatorGoal implements ISeekGoal, Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * The {@link IElevator} objects to apply to the goal elevator wait.
	 */
	private final List<IElevator> d_elevators;
	/**
	 * Stored and exposed through useAnyElevator; begin does not read it.
	 */
	private final boolean d_useAnyElevator;

	/**
	 * Construct the ElevatorGoal.
	 * 
	 * @param kb
	 *            The {@link KB}.
	 * @param useAnyElevator
	 *            Whether any elevator may be used.
	 * @param elevators
	 *            a list of elevators.
	 */

	public ElevatorGoal(KB kb, boolean useAnyElevator, List<IElevator> elevators) {
		d_useAnyElevator = useAnyElevator;
		d_elevators = elevators;
	}

	/**
	 * This goal is not completed immediately.
	 */
	@Override
	public boolean isImmediate() {
		return false;
	}


	/**
	 * Collects the pickup rooms and discharge rooms of the elevators, sorts
	 * the pickup rooms by their level relative to the agent and returns the
	 * {@linkplain ElevatorGoalInstance}.
	 */

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		List<ANode> rooms = new ArrayList<ANode>();
		List<ANode> dischargeNodes = new ArrayList<ANode>();

		for (IElevator e : d_elevators) {
			dischargeNodes.add(e.getTargetNode());
			if (e.isDoubleDeck()) {
				// Double-deck elevators discharge to two nodes, and waiting in either counts.
				dischargeNodes.add(e.getUpperTargetNode());
			}
		}

		for (IElevator e : d_elevators) {
			ANode dischargeNode = e.getTargetNode();
			for (ElevatorLevel level : e.getLevels()) {
				ANode node = level.pickupNode;
				// An elevator's own discharge node is never a pickup room for it, but may still be
				// one for another elevator in the list.
				if (node != dischargeNode)
					rooms.add(node);
			}
		}

		// Sorted before steering is built, so the order sets which pickup room is tried first.
		sortRooms(rooms, agent.getLoc().p.z);

		return new ElevatorGoalInstance(this, kb, rooms, dischargeNodes, agent);
	}

	/**
	 * Order: rooms within 0.001 of the agent's height first, then rooms below, nearest first, then
	 * rooms above, lowest first. For an agent at z=5 with rooms at 5, 2, 3, 8, 6 the order is 5,
	 * 3, 2, 6, 8.
	 */
	private static void sortRooms(List<ANode> rooms, double occHeight) {
		Collections.sort(rooms, new Comparator<ANode>() {
			@Override
			public int compare(ANode o1, ANode o2) {
				if (o1 == o2)
					return 0;
				Double h1 = o1.getGeometryBounds().getCenter().z;
				Double h2 = o2.getGeometryBounds().getCenter().z;
				boolean h1Eq = theUtil.eq(h1, occHeight, .001);
				boolean h2Eq = theUtil.eq(h2, occHeight, .001);
				if (h1Eq && h2Eq)
					return 0;
				else if (h1Eq)
					return -1;
				else if (h2Eq)
					return 1;
				// Height ties were taken out by the tolerance check, so these zero cases are
				// exact-equal fallbacks.
				int comp1 = h1.compareTo(occHeight);
				int comp2 = h2.compareTo(occHeight);
				if (comp1 == 0 && comp2 == 0)
					return 0;
				else if (comp1 == 0)
					return -1;
				else if (comp2 == 0)
					return 1;
				else if (comp1 < 0 && comp2 < 0)
					return h2.compareTo(h1);
				else
					return h1.compareTo(h2);
			}

		});
	}

	@Override
	public int hashCode() {
		// Hash uses only the elevators, matching equals, which ignores d_useAnyElevator.
		return -1883595 + GoalUtil.setHashCode(d_elevators);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof ElevatorGoal))
			return false;

		ElevatorGoal eg = (ElevatorGoal) obj;
		return GoalUtil.setsEqual(d_elevators, eg.d_elevators);
	}

	private static enum ElevatorGoalState {
		GO_TO_ROOM, WAIT, FINISHED;
	}

	public List<IElevator> getElevators() {
		return d_elevators;
	}

	public boolean useAnyElevator() {
		return d_useAnyElevator;
	}

	/**
	 * An instance of the ElevatorGoal that first steers the agent to a pickup
	 * room and then waits until it is inside a discharge room.
	 */
	public class ElevatorGoalInstance implements ISeekGoalInstance, Serializable {
		static final long serialVersionUID = 1L;
		private ElevatorGoalState d_state;
		private WaitUntilInsideGoal.Instance d_waitGoalInstance;
		private final KB d_kb;
		private boolean d_needsNewSteering;
		private ElevatorSteeringBehavior d_elevatorSteering;
		private final ElevatorGoal d_elevatorGoal;

		/**
		 * Generate a new ElevatorGoalInstance using a prescribed set of
		 * {@linkplain ANode} objects.
		 * 
		 * @param elevatorGoal
		 *            The goal this instance belongs to.
		 * @param kb
		 *            Source of entity information for objects in the level.
		 * @param rooms
		 *            List of rooms on a single level or through the complex to
		 *            attempt to steer the occupant to.
		 * @param dischargeNodes
		 *            Rooms the occupant waits to be inside of.
		 * @param agent
		 *            The {@linkplain OccAgent}.
		 */

		public ElevatorGoalInstance(ElevatorGoal elevatorGoal, KB kb, List<ANode> rooms, List<ANode> dischargeNodes, OccAgent agent) {
			d_elevatorGoal = elevatorGoal;
			this.d_kb = kb;
			this.d_elevatorSteering = new ElevatorSteeringBehavior(rooms, kb);
			// The wait instance is made up front, so its discharge-room check starts at begin, not
			// when the agent arrives.
			this.d_waitGoalInstance = (WaitUntilInsideGoal.Instance) new WaitUntilInsideGoal(dischargeNodes).begin(kb, agent);
			this.d_state = ElevatorGoalState.GO_TO_ROOM;
			d_needsNewSteering = false;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
			switch (d_state) {
				case GO_TO_ROOM: return d_elevatorSteering;
				case WAIT: return d_waitGoalInstance.generateSteeringBehavior(kb, occ);
				default: return null;
			}
		}

		@Override
		public boolean isSeeking(KB kb, OccAgent agent) {
			switch (d_state) {
				case GO_TO_ROOM: return d_elevatorSteering.getCurrentRoomGoal() != null?
					d_elevatorSteering.getCurrentRoomGoal().isSeeking(kb, agent) : true;
				case WAIT: return d_waitGoalInstance.isSeeking(kb, agent);
				default: return false;
			}
			
		}

		@Override
		public void end(KB kb, OccAgent occ) { }

		@Override
		public boolean needsNewSteeringBehavior(KB kb, OccAgent occ) {
			return d_needsNewSteering;
		}

		@Override
		public void update(OccAgent agent) {
			d_needsNewSteering = false;
			if (d_state.equals(ElevatorGoalState.GO_TO_ROOM)
					&& d_elevatorSteering.getCurrentRoomGoal().isReached(d_kb, agent)) {
				// WAIT is the last state update sets; it never sets FINISHED.
				d_state = ElevatorGoalState.WAIT;
				d_needsNewSteering = true;
			}
		}

		
		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			// Never reached while still heading to a pickup room, even if already inside a
			// discharge room.
			if (d_state.equals(ElevatorGoalState.GO_TO_ROOM))
				return false;
			else
				return d_waitGoalInstance.isReached(kb, occ);
		}

		@Override
		public ISeekCalc getIdleSeek(KB kb, OccAgent occ) {
			switch (d_state) {
			// WAIT falls through, so idle seeking still uses the current pickup room's goal while
			// waiting.
			case WAIT:
			case GO_TO_ROOM: return d_elevatorSteering.getCurrentRoomGoal().getIdleSeek(kb, occ);
			case FINISHED: return d_waitGoalInstance.getIdleSeek(kb, occ);
			default : return null;
			}
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			switch (d_state) {
			case GO_TO_ROOM: return d_elevatorSteering.getCurrentRoomGoal().getProgress(kb, occ);
			case WAIT: return d_waitGoalInstance.getProgress(kb, occ);
			default: return null;
			}
			
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) {
			switch (d_state) {
				case GO_TO_ROOM: d_elevatorSteering.getCurrentRoomGoal().doorCrossed(agent, door); break;
				case WAIT: d_waitGoalInstance.doorCrossed(agent, door); break;
			}
		}

		@Override
		public ISeekGoal getGoal() {
			return d_elevatorGoal;
		}

		@Override
		public boolean contains(KB kb, OccAgent occ, TriPoint p) {
			switch(d_state) {
				case GO_TO_ROOM: return d_elevatorSteering.getCurrentRoomGoal() != null?
						d_elevatorSteering.getCurrentRoomGoal().contains(kb, occ, p) : false ; 
				// While waiting, no point counts as inside the goal.
				case WAIT: return false; 
				default: return false;
			}
		}

		@Override
		public Collection<ANode> getDestinationRooms() {
			switch (d_state) {
				case GO_TO_ROOM: return d_elevatorSteering.getCurrentRoomGoal() != null?
						d_elevatorSteering.getCurrentRoomGoal().getDestinationRooms() : Collections.emptyList();
				// Empty once waiting; only the pickup phase has destination rooms.
				default: return Collections.emptySet();
			}
		}

		@Override
		public boolean shouldFillRoomOnDetach(KB kb, OccAgent agent) {
			return true;
		}

		@Override
		public TriPoint getSeekPoint(KB kb, OccAgent occ) {
			return d_elevatorSteering.getCurrentRoomGoal().getSeekPoint(kb, occ);
		}

		@Override
		public boolean isUrgent(KB kb, OccAgent occ) {
			switch (d_state) {
				case GO_TO_ROOM: return d_elevatorSteering.getCurrentRoomGoal().isUrgent(kb, occ);
				case WAIT: return false;
				default: return false;
			}
		}
		
		public RoomGoal.Instance getRoomGoal() {
			return d_elevatorSteering.getCurrentRoomGoal();
		}

	}

}
