package inferno.sim;

import inferno.data2.AElevatorScheduler;
import inferno.data2.ANode;
import inferno.data2.ElevatorLevel;
import inferno.data2.EvacElevator;
import inferno.data2.IElevator;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import melvotra.util.LinkedIdentityHashSet;

public class ElevatorModel implements Serializable
{
	private static final long serialVersionUID = 492666562082182514L;
	
    private List<IElevator> d_elevators;
    /**
     * Key null holds the elevators that are not linked. Every other key is a unique KeyObj whose
     * set is scheduled as one group.
     */
    private Map<Serializable, Set<IElevator>> d_elevatorLinkedSets; // link elevators that must be managed as a system
    private Map<IElevator, AElevatorScheduler> d_elevatorSchedulers; // per-elevator schedulers
    
    public ElevatorModel() {
        d_elevators = new ArrayList<>(); // elevators indexed by ID number
        d_elevatorLinkedSets = new LinkedHashMap<>();
        // The null bucket must exist before addElevator and linkElevators, which dereference it
        // without checking.
        d_elevatorLinkedSets.put(null, new LinkedHashSet<>());
        d_elevatorSchedulers = new HashMap<>();
    }


    /**
     * Initialize to begin a simulation.
     */
    public void init()
    {
        for (IElevator elevator : d_elevators) {
            elevator.init();
            // Each elevator gets a new scheduler, so init must run before update, which expects a
            // scheduler for every elevator.
            d_elevatorSchedulers.put(elevator,
                    new EvacElevatorScheduler());
        }
    }

    
    public void linkElevators(Collection<IElevator> elevs) {
        // Moves the given elevators out of the unlinked bucket. They are not removed from any
        // earlier linked set, so linking an elevator twice leaves it in two groups.
        d_elevatorLinkedSets.get(null).removeAll(elevs);
        Set<IElevator> linkSet = new LinkedHashSet<>(elevs);
        d_elevatorLinkedSets.put(new KeyObj(), linkSet);
    }


    /** Get links consisting of more than one elevator (don't return single-elevator links) */
    public Collection<Set<IElevator>> getLinkedElevators() {
        List<Set<IElevator>> elevatorSets = new ArrayList<>(d_elevatorLinkedSets.size());
        for (Map.Entry<Serializable, Set<IElevator>> entry : d_elevatorLinkedSets.entrySet()) {
            // Single-member linked sets are left out here, but update still schedules them as
            // linked groups.
            if (entry.getKey() != null && entry.getValue().size() > 1)
                elevatorSets.add(entry.getValue());
        }
        return elevatorSets;
    }


    /** Add a new elevator to the model */
    public void addElevator(IElevator elev)
    {
        d_elevatorLinkedSets.get(null).add(elev); // initially link separately by default
        d_elevators.add(elev);
    }
    
    
    /** Get an elevator by its ID number */
    public IElevator getElevator(int id)
    {
        // The ID is the list index, so IDs follow the order in which elevators were added.
        return d_elevators.get(id);
    }
    
    
    /** Get all the elevators managed by this system */
    public List<IElevator> getElevators()
    {
        return Collections.unmodifiableList(d_elevators);
    }

    
    /** Update an iteration of each call-handling group of elevators */
    public void update(KB kb)
    {
        // update the elevators themselves
        for (IElevator elev : d_elevators)
            elev.update(kb);

        // for each linkage (type based on key)
        for (Object key : d_elevatorLinkedSets.keySet()) {
            if (key == null) {
                // each unlinked elevator is scheduled on its own
                for (IElevator elev : d_elevatorLinkedSets.get(key))
                    d_elevatorSchedulers.get(elev)
                        .processHallCallsIndividual(kb, elev, elev.getInServiceLevels());
            }
            else {
                // linked elevators set must be managed via a holistic scheduler
                Set<IElevator> elevs = d_elevatorLinkedSets.get(key);
                // A linked group uses the scheduler of its first member. An empty linked set would
                // throw here.
                IElevator elevator = elevs.iterator().next();
                d_elevatorSchedulers.get(elevator).processHallCallsLinked(kb, elevs);
            }
        }

        // Call states are cleared only after every group has been scheduled, so all groups see the
        // same calls in one update.
        for (IElevator elevator : d_elevators)
            d_elevatorSchedulers.get(elevator).clearCallStates(elevator);
    }


    public IElevator findElevator(ElevatorLevel level) {
        for (IElevator el : d_elevators) {
            // Identity comparison confirms the level belongs to this elevator and is not just
            // another level with the same ID.
            ElevatorLevel elev = el.getLevel(level.levelId);
            if (elev == level)
                return el;
        }
        return null;
    }
    
    
    /**
     * Built once on first use; elevators added after that call are not included.
     */
    private Collection<ANode> memo_getAllElevatorRooms = null;
    public synchronized Collection<ANode> getAllElevatorRooms()
    {
        if (memo_getAllElevatorRooms == null) {
            memo_getAllElevatorRooms = new ArrayDeque<ANode>();
            for (IElevator elev : d_elevators)
                for (ElevatorLevel elevLev : elev.getLevels())
                    memo_getAllElevatorRooms.add(elevLev.pickupNode);
        }
        return memo_getAllElevatorRooms;
    }


    /**
     * Convenience method to get the total time to transport
     * from an elevator level to its elevator's target level.
     * @param elevatorLevel Source elevator level or null if none.
     */
    public double getTransportTime(ElevatorLevel elevatorLevel) {
        // Throws if the level belongs to no elevator in this model, because findElevator then
        // returns null.
        if (elevatorLevel != null)
            return elevatorLevel.getDischargeTimeTot(findElevator(elevatorLevel).getTargetLevel());
        else
            return 0;
    }


    /** Get the edges that an agent will "travel through" when using an elevator level */
    public Set<WingedEdge> getTransportEdges(ElevatorLevel elevatorLevel) {
        Set<WingedEdge> transportEdges = null;
        if (elevatorLevel != null) {
            transportEdges = new LinkedIdentityHashSet();
            ANode dischargeNode = findElevator(elevatorLevel).getTargetNodeFor(elevatorLevel);
            Set<WingedEdge> dischargeDoors = dischargeNode.getDoorsOutOfRoom();
            for (WingedEdge door : dischargeDoors)
                transportEdges.add(door);
        }
        return transportEdges != null ? transportEdges : Collections.emptySet();
    }


    /**
     * Get the transport search connections from a door edge of an elevator room
     * to the door edges of the elevator's discharge room(s).
     */
    private Set<PathGen.SearchConnection> getTransportEdges(WingedEdge edge, ANode node) {
        if (edge.isDoor()) {
            ElevatorLevel elevatorLevel = node.getElevatorLevel();
            if (elevatorLevel != null) {
                // Links an elevator room door to every door of the discharge room, so path search
                // can cross the elevator ride as one transport step.
                Set<PathGen.SearchConnection> connections = new LinkedIdentityHashSet();
                ANode dischargeNode = findElevator(elevatorLevel).getTargetNode();
                for (WingedEdge dischargeDoor : dischargeNode.getDoorEdges()) {
                    Tri dischargeTri = dischargeDoor.getTri(dischargeNode);
                    for (int n = 0; n < 3; n++) {
                        // Finds which of the three edge uses of the discharge triangle is the
                        // door, so the connection starts on that edge.
                        if (dischargeTri.eu[n].wedge.equals(dischargeDoor)) {
                            // create the connection with "transport" enabled
                            connections.add(new PathGen.SearchConnection(dischargeTri.eu[n],
                                    dischargeDoor.getAdjTri(dischargeTri), true));
                            break;
                        }
                    }
                }

                if (findElevator(elevatorLevel).isDoubleDeck()) {
                    // double-deck elevators also connect to the door edges of the upper discharge room
                    ANode upperDischargeNode = findElevator(elevatorLevel).getUpperTargetNode();
                    for (WingedEdge dischargeDoor : upperDischargeNode.getDoorEdges()) {
                        Tri dischargeTri = dischargeDoor.getTri(upperDischargeNode);
                        for (int n = 0; n < 3; n++) {
                            if (dischargeTri.eu[n].wedge.equals(dischargeDoor)) {
                                // create the connection with "transport" enabled
                                connections.add(new PathGen.SearchConnection(dischargeTri.eu[n],
                                        dischargeDoor.getAdjTri(dischargeTri), true));
                                break;
                            }
                        }
                    }
                }

                return connections;
            }
        }
        return Collections.emptySet();
    }


    /**
     * Initialize all {@link Tri#searchConnections}, including elevator transport connections
     */
    public void initTriSearchConnections(Tri[] tris) {
        for (Tri tri : tris) {
            // The three ordinary neighbour connections come first; transport connections follow
            // and are marked with true.
            List<PathGen.SearchConnection> connections = new ArrayList<>();
            for (int m = 0; m < 3; m++)
                connections.add(new PathGen.SearchConnection(tri.eu[m], tri.t[m], false));

            // if any of the edges is an elevator "transport", add the potential transport connection
            for (int m = 0; m < 3; m++)
                connections.addAll(getTransportEdges(tri.eu[m].wedge, tri.node));
            
            tri.searchConnections = connections.toArray(new PathGen.SearchConnection[0]);
        }
    }


    /** Unique key objects for adding to group linked elevators. */
    private static class KeyObj implements Serializable
    {
        private static final long serialVersionUID = 3316529401959403292L;
    }


    /**
     * A simple scheduler: responds directly to the top-priority hall call
     * and may re-route an elevator that is moving to a pickup floor.
     */
    private static class EvacElevatorScheduler
        extends AElevatorScheduler<EvacElevator>
		implements Serializable
    {
		private static final long serialVersionUID = 1L;

        /**
         * Examine if we should switch to a different floor.
         * A new floor is only accepted if it is closer to the elevator's
         * current position and to the discharge point than the discharge
         * point is to the new pickup floor.
         * @param elevator An elevator moving to a floor.
         * @param allLinkedLevels The levels that may be selected.
         * @return Floor target if a re-route is deemed worthwhile,
         *   otherwise null if no reroutes.
         */
        @Override
        public ElevatorLevel shouldReRouteTo(EvacElevator elevator,
                Collection<ElevatorLevel> allLinkedLevels)
        {
            assert elevator.getState() == IElevator.ElevatorState.MOVING_TO_FLOOR;
            if (elevator.isOpeningForPickup()) // scheduler stays committed
                return null;

            // The elevator's position is estimated by moving from the discharge point toward the
            // active pickup point in proportion to pickup progress, e.g. a progress of 0.5 gives
            // the midpoint.
            Point3d dischargePos = elevator.getTargetNode().getGeometryBounds().getMin();
            Point3d elevPos = new Point3d(elevator.getActiveLevel().pickupNode
                    .getGeometryBounds().getMin());
            elevPos.sub(dischargePos);
            elevPos.scale(elevator.getPickupProgress());
            elevPos.add(dischargePos);

            List<ElevatorLevel> prioritySortedLevels = new ArrayList<>(allLinkedLevels);
            Collections.sort(prioritySortedLevels, elevator.getFloorSorter());
            // Levels are searched in priority order, and the search stops at the active level (or
            // its upper double-deck pair), so only higher-priority calls can take over a pickup.
            for (ElevatorLevel elevLevel : prioritySortedLevels) {
                if (elevLevel != elevator.getActiveLevel() &&
                        !(elevator.isDoubleDeck() && elevLevel ==
                                elevator.getDoubleDeckLevelPairs().getUpperLevel(elevator.getActiveLevel()))) {
                    if (elevLevel.isHallCallActive() && elevator.isLevelInService(elevLevel.levelId) &&
                            (!elevator.isDoubleDeck() || elevator.getTargetLevel(elevLevel) != elevator.getActiveLevel())) {
                        Point3d newPickupPos = elevLevel.pickupNode.getGeometryBounds().getMin();
                        double distSqToDischarge = dischargePos.distanceSquared(elevPos);
                        double distSqToNewPickup = elevPos.distanceSquared(newPickupPos);
                        double distSqFull = dischargePos.distanceSquared(newPickupPos);

                        // Both distances must be shorter than the discharge-to-new-pickup
                        // distance, so the elevator lies roughly between the two points.
                        if (distSqToDischarge < distSqFull && distSqToNewPickup < distSqFull) {
                            // permit the re-route if the elevator lies between discharge and new pickup
                            return elevLevel;
                        }
                    }
                }
                else
                    break; // as soon as we get to current priority ("best"), stop search
            }

            return null;
        }
        
        
        /**
         * Begin a pickup when the elevator is ready, or consider re-routing
         * when it is moving to a floor.
         * @param kb Updated in-sim knowledge base
         * @param elevator Elevator to examine/control
         * @param elevatorLevels Levels the elevator may respond to
         */
		@Override
        public void processHallCallsIndividual(KB kb,
                EvacElevator elevator, Collection<ElevatorLevel> elevatorLevels)
        {
            IElevator.ElevatorState state = elevator.getState();
            if (state == IElevator.ElevatorState.READY) {
                // scheduler behavior dictates where we go
                ElevatorLevel callLvl = getTopPriorityHallCall(elevator, elevatorLevels);
                if (callLvl != null)
                    elevator.beginPickup(kb, callLvl.levelId);
            }
            else if (state == IElevator.ElevatorState.MOVING_TO_FLOOR) {
                // look into re-routing?
                ElevatorLevel newPickup = shouldReRouteTo(elevator, elevatorLevels);
                if (newPickup != null)
                    elevator.changePickupTo(kb.getCurrentSimTime(), newPickup.levelId);
            }
        }



        /**
         * Priority determination for selecting which open floor request to answer,
         * out of those requesting elevator service.<br/>
         * Levels are ordered by the elevator's floor sorter.
         * @param elevator Elevator that needs to determine a target.
         * @param allLinkedInServiceLevels Floor calls that are allowed to be selected from.
         * @return The first level in priority order with an active hall call
         *  that is in service, or null if none.
         */
        public ElevatorLevel getTopPriorityHallCall(EvacElevator elevator, Collection<ElevatorLevel> allLinkedInServiceLevels)
        {
            List<ElevatorLevel> prioritySortedLevels = new ArrayList<>(allLinkedInServiceLevels);
            Collections.sort(prioritySortedLevels, elevator.getFloorSorter());
            for (ElevatorLevel elevLevel : prioritySortedLevels)
                if (elevLevel.isHallCallActive() && elevator.isLevelInService(elevLevel.levelId))
                    return elevLevel;
            return null;
        }
    }// class EvacElevatorScheduler
}// class ElevatorModel
