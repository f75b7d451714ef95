/*
 * Builds edge predicates that pathfinding uses to decide which winged edges an agent may cross.
 * Each "rejectAll" factory returns a predicate that fails one kind of edge, such as doors, exits,
 * boundaries, oneway or elevator doors, or closed doors, and passes the rest. Each "filter"
 * factory joins such a predicate with a caller's filter through Predicates.or, so the caller's
 * filter can let chosen edges of that kind back through. Node filters become edge filters by
 * testing the node stored on the edge. Stateless predicates are shared singletons that resolve
 * back to the same instance after deserialization, while stateful ones define equals and hashCode
 * over their captured state.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.ElevatorLevel;
import inferno.data2.IElevator;
import inferno.data2.ITimeEstimate;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KB;

import java.io.ObjectStreamException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import melvotra.util.APredicate;
import melvotra.util.Filters;
import melvotra.util.Predicates;

public class EdgeFilters extends Filters {
	public static Predicate<WingedEdge> rejectAllBoundaries() {
		return RejectAllBoundaries.INSTANCE;
	}
	
	/**
	 * Read as a logical or, a non-door edge passes at once and a door edge passes only when
	 * doorNodeFilter accepts the node held on the edge.
	 */
	public static Predicate<WingedEdge> filterDoors(Predicate<ANode> doorNodeFilter) {
		return Predicates.or(rejectAllDoors(), toEdgeFilter(doorNodeFilter));
	}

	public static Predicate<WingedEdge> rejectAllDoors() {
		return RejectAllDoors.INSTANCE;
	}

	public static Predicate<WingedEdge> filterOnewayDoors(Predicate<WingedEdge> onewayFilter) {
		return Predicates.or(rejectAllOnewayDoors(), onewayFilter);
	}
	
	public static Predicate<WingedEdge> rejectAllOnewayDoors() {
		return RejectAllOnewayDoors.INSTANCE;
	}
	
	public static Predicate<WingedEdge> filterElevatorDoors(Predicate<WingedEdge> doorFilter) {
		return Predicates.or(rejectAllElevatorDoors(), doorFilter);
	}
	
	public static Predicate<WingedEdge> rejectAllElevatorDoors() {
		return RejectAllElevatorDoors.INSTANCE;
	}
	
	public static Predicate<WingedEdge> rejectAllFlowrateDoors(KB kb) {
		return new RejectAllFlowrateDoors(kb);
	}
	
	/** 
	 * Filters out doors based on whether the agent mind is going somewhere dangerous. 
	 * Will filter out oneway door edges and elevator door edges if filterOnewayDoors is true.
	 * Otherwise, will only filter out elevator doors.
	 * @param edgeFilter filters other edges
	 * @param filterOnewayDoors if true, filter out oneways; if false, only filter out elevators
	 * @return predicate to pass to pathfinding
	 */
	public static Predicate<WingedEdge> filterDangerous(Predicate<WingedEdge> edgeFilter, boolean filterOnewayDoors) {
		// With filterOnewayDoors false, oneway doors stay allowed and only elevator doors that
		// edgeFilter does not accept are removed.
		if(!filterOnewayDoors)
			/* if the current mind is not going somewhere dangerous, 
			 * only filter out the dangerous ones from our given filter */
			return filterElevatorDoors(edgeFilter);
		// Here both oneway and elevator doors fail the first predicate, so edgeFilter alone
		// decides whether such an edge passes; every other edge passes regardless.
		return Predicates.or(rejectAllDangerous(true), edgeFilter);
	}
	
	public static Predicate<WingedEdge> acceptRoomEdges(ANode room) {
		return new AcceptRoomEdges(room);
	}
	
	/** Rejects elevator doors, and also oneway doors if rejectOnewayDoors is true. */
	public static Predicate<WingedEdge> rejectAllDangerous(boolean rejectOnewayDoors) {
		// With false this returns the elevator-only singleton rather than a separate predicate, so
		// both branches hand out shared instances.
		return rejectOnewayDoors? RejectAllDangerous.INSTANCE : rejectAllElevatorDoors();
	}
	
	/**
	 * An edge counts as dangerous when it is a oneway door or an elevator door; the oneway flag is
	 * checked first.
	 */
	public static boolean isDangerous(WingedEdge o) {
		if(o.isOnewayDoor())
			return true;
		if(o.isElevatorDoor())
			return true;
		return false;
	}

	public static Predicate<WingedEdge> rejectPermanentlyClosedDoors() {
		return RejectPermanentlyClosedDoors.INSTANCE;
	}
	
	public static Predicate<WingedEdge> filterPermanentlyClosedDoors(Predicate<ANode> permanentlyClosedFilter) {
		return Predicates.or(rejectPermanentlyClosedDoors(), toEdgeFilter(permanentlyClosedFilter));
	}
	
	/** Returns a predicate which returns false for doored edges with a closed door, unless the node filter accepts the door. */
	public static Predicate<WingedEdge> filterClosedDoors(Predicate<ANode> closedDoorNodeFilter) {
		return Predicates.or(rejectAllClosedDoors(), toEdgeFilter(closedDoorNodeFilter));
	}
	
	public static Predicate<WingedEdge> rejectAllClosedDoors() {
		return RejectAllClosedDoors.INSTANCE;
	}
	

	/** Returns a predicate which returns false for exit edges, unless the node filter accepts the exit. */
	public static Predicate<WingedEdge> filterExits(Predicate<ANode> exitNodeFilter) {
		return Predicates.or(rejectAllExits(), toEdgeFilter(exitNodeFilter));
	}
	
	public static Predicate<WingedEdge> rejectAllExits() {
		return RejectAllExits.INSTANCE;
	}
	
	/**
	 * A node filter that Predicates reports as constant true or constant false becomes the
	 * matching constant edge predicate instead of a wrapper, so the callers' or combines with a
	 * constant rather than with a NodeToEdgeFilter.
	 */
	private final static Predicate<WingedEdge> toEdgeFilter(Predicate<ANode> nodeFilter) {
		if(Predicates.alwaysTrue(nodeFilter))
			return Predicates.alwaysTrue();
		else if(Predicates.alwaysFalse(nodeFilter))
			return Predicates.alwaysFalse();
		else
			return new NodeToEdgeFilter(nodeFilter);
	}

	/**
	 * Lifts a node predicate to edges by applying it to t.data.node, the node attached to the
	 * edge, which is the door or exit node for the callers above.
	 */
	private static class NodeToEdgeFilter extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1L;
		private final Predicate<ANode> nodeFilter;

		public NodeToEdgeFilter(Predicate<ANode> nodeFilter) {
			this.nodeFilter = nodeFilter;
		}

		@Override
		public boolean test(WingedEdge t) {
			return nodeFilter.test(t.data.node);
		}

		@Override
		public int hashCode() {
			// Hash and equality follow the wrapped filter, so two wrappers around equal node
			// filters are interchangeable, for instance as keys in hashed collections.
			return 0x32948fde ^ nodeFilter.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || (obj instanceof NodeToEdgeFilter && ((NodeToEdgeFilter)obj).nodeFilter.equals(nodeFilter));
		}
	}
	
	private static class RejectAllClosedDoors extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1L;
		private static RejectAllClosedDoors INSTANCE = new RejectAllClosedDoors();
		
		@Override
		public boolean test(WingedEdge t) {
			// Non-door edges pass; a door edge passes only while its node is not physically
			// closed.
			return !t.isDoor() || !t.data.node.isPhysicallyClosed();
		}
		
		/**
		 * Deserialization returns the shared INSTANCE instead of a new object, so a deserialized
		 * copy is the same object as the singleton; the other stateless filters below do the same.
		 */
		private Object readResolve() throws ObjectStreamException { return INSTANCE; }
	}
	
	private static class RejectAllExits extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1L;
		private static RejectAllExits INSTANCE = new RejectAllExits();
		
		@Override
		public boolean test(WingedEdge t) {
			return !t.isExit();
		}
		
		private Object readResolve() throws ObjectStreamException { return INSTANCE; }
	}

	private static class RejectAllOnewayDoors extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1L;
		private static RejectAllOnewayDoors INSTANCE = new RejectAllOnewayDoors();
		
		@Override
		public boolean test(WingedEdge t) {
			return !t.isOnewayDoor();
		}
		
		private Object readResolve() throws ObjectStreamException { return INSTANCE; }
	}

	private static class RejectAllDoors extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1L;
		private static RejectAllDoors INSTANCE = new RejectAllDoors();
		
		@Override
		public boolean test(WingedEdge t) {
			return !t.isDoor();
		}
		
		private Object readResolve() throws ObjectStreamException { return INSTANCE; }
	}

	private static class RejectAllBoundaries extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1L;
		private static RejectAllBoundaries INSTANCE = new RejectAllBoundaries();
		
		@Override
		public boolean test(WingedEdge t) {
			return !t.isBoundary();
		}
		
		private Object readResolve() throws ObjectStreamException { return INSTANCE; }
	}
	
	/**
	 * Accepts any edge that has room as either end node, compared by identity, which selects the
	 * edges bounding that one room.
	 */
	private static class AcceptRoomEdges extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1L;
		private final ANode d_room;
		public AcceptRoomEdges(ANode room) {
			d_room = room;
		}
		@Override
		public boolean test(WingedEdge t) {
			return t.getNode1() == d_room || t.getNode2() == d_room;
		}
		@Override
		public int hashCode() {
			// Objects.hashCode gives 0 for a null room; equality compares rooms by identity, and
			// identical rooms always hash alike.
			return 0x1623f3fe ^ Objects.hashCode(d_room);
		}
		@Override
		public boolean equals(Object obj) {
			return obj == this || (obj instanceof AcceptRoomEdges && ((AcceptRoomEdges)obj).d_room == d_room);
		}
	}

	private static class RejectPermanentlyClosedDoors extends APredicate<WingedEdge> {
		/** 
		 * uses next open time est != FOREVER to determine door state.
		 */
		public static final RejectPermanentlyClosedDoors INSTANCE = new RejectPermanentlyClosedDoors();
		static final long serialVersionUID = 1L;
		
		@Override
		public boolean test(WingedEdge wedge) {
			// A door counts as permanently closed when its estimated next open time is
			// ITimeEstimate.FOREVER; such doors fail, and every other edge passes.
			return !wedge.isDoor() || (wedge.data.node.getNextOpenTimeEst() != ITimeEstimate.FOREVER);
		}
		
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}


	private static class RejectAllDangerous extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1L;
		private static final RejectAllDangerous INSTANCE = new RejectAllDangerous();
		
		@Override
		public boolean test(WingedEdge t) {
			// Delegates to isDangerous, so oneway doors and elevator doors both fail.
			return !isDangerous(t);
		}
		
		private Object readResolve() throws ObjectStreamException { return INSTANCE; }
	}
	
	private static class RejectAllElevatorDoors extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1L;
		private static final RejectAllElevatorDoors INSTANCE = new RejectAllElevatorDoors();
		
		@Override
		public boolean test(WingedEdge t) {
			return !t.isElevatorDoor();
		}
		
		private Object readResolve() throws ObjectStreamException { return INSTANCE; }
	}
	
	private static class RejectAllFlowrateDoors extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1L;
		private final KB kb;
		public RejectAllFlowrateDoors(KB kb) {
			this.kb = kb;
		}
		
		@Override
		public boolean test(WingedEdge t) {
			// Non-door edges pass; a door passes only when the final flow rate of its door queue,
			// evaluated against kb, is not finite, so doors with a finite final flow rate are
			// rejected.
			return !t.isDoor() || !t.getDoorQueue().getFinalFlowrate(kb).isFinite(kb);
		}
		
		@Override
		public int hashCode() {
			// Equality compares kb by identity, so the hash uses the identity hash to stay
			// consistent with it.
			return 0x7f33fe ^ System.identityHashCode(kb);
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || ((obj instanceof RejectAllFlowrateDoors) && ((RejectAllFlowrateDoors)obj).kb == kb);
		}
	}


	/**
	 * Accepts only door edges that the formation leader treats as free passes, judged from the
	 * door's queue; every non-door edge fails.
	 */
	public static class AcceptPartiallyTraversedDoors extends APredicate<WingedEdge> {
		
		static final long serialVersionUID = 1L;
		
		private IFormationLeaderAgent leaderAgent;
		
		public AcceptPartiallyTraversedDoors(IFormationLeaderAgent leaderAgent) {
			this.leaderAgent = leaderAgent;
		}
		
		@Override
		public int hashCode() {
			// Equality is by identity of the leader agent, and identical agents share a hash, so
			// the two methods agree.
			return 0x8f33fe ^ leaderAgent.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj == this || (obj instanceof AcceptPartiallyTraversedDoors && ((AcceptPartiallyTraversedDoors)obj).leaderAgent == leaderAgent);
		}
		
		@Override
		public boolean test(WingedEdge t) {
			if(!t.isDoor())
				return false;
			DoorQueue dq = t.getDoorQueue();
			return leaderAgent.isFreePassDoor(dq);
		}
	}

	/** If 1 or more of the elevators are going to be traversed where will you exit out. */
	public static Predicate<WingedEdge> restrictElevatorUseToFloor(
			Map<IElevator, Set<WingedEdge>> tempElevatorRestrictions) {
		
		// The map is captured by reference and read on every test, so restrictions added or
		// removed later change what this predicate returns.
		return new APredicate<WingedEdge>() {
			
			@Override
			public boolean test(WingedEdge t) {
				// With no restrictions every edge passes; edges that are not elevator doors also
				// pass unchanged.
				if(tempElevatorRestrictions.isEmpty())
					return true;
				if(!t.isElevatorDoor())
					return true;
				IElevator elevator = null;
				// Finds the first elevator whose restricted door set contains this edge; an
				// elevator door found in no set is left unrestricted.
				for(Map.Entry<IElevator, Set<WingedEdge>> entry : tempElevatorRestrictions.entrySet()) {
					if(entry.getValue().contains(t)) {
						elevator = entry.getKey();
						break;
					}
				}
				ElevatorLevel level = t.getElevatorLevel().get();
				if(elevator==null)
					return true;
				// A restricted door passes only on the elevator's target level or, for a
				// double-deck car, on its upper target level. For example, a single-deck car fails
				// its doors on every level but its target, while a double-deck car passes doors on
				// either of its two target levels.
				if(elevator.getTargetLevel() != level && (!elevator.isDoubleDeck() || elevator.getUpperTargetLevel()!=level))
					return false;
				else
					return true;
			}
		};
	}
	
}
