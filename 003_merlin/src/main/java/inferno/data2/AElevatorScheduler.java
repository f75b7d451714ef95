package inferno.data2;

import inferno.sim.KB;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class AElevatorScheduler<ElevatorType extends IElevator> {

    /**
     * @param possibleDestinationLevels levels either in-service or out-of-service, and may or may not be occupiable
     * @return the best level to re-route the elevator to
     */
    public abstract ElevatorLevel shouldReRouteTo(ElevatorType elevator, Collection<ElevatorLevel> possibleDestinationLevels);

    /**
     * @param occupIableLinkedInServiceLevels all in-service and occupiable levels among all elevators of the linked group
     */
    public abstract void processHallCallsIndividual(KB kb, ElevatorType elevator, Collection<ElevatorLevel> occupIableLinkedInServiceLevels);

    /**
     * Routes hall-calls among all linked elevators
     */
    public void processHallCallsLinked(KB kb, Set<ElevatorType> linkedElevs){
        //first get all valid landing levels for all elevators
        //we call this the pool of "linked levels"
        Collection<ElevatorLevel> allLinkedInServiceLevels = new LinkedHashSet<>();
        for(ElevatorType linkedElevator : linkedElevs)
            allLinkedInServiceLevels.addAll(linkedElevator.getInServiceLevels());

        //separately do calls among each elevator, routing among the whole linked pool
        for(ElevatorType elevator : linkedElevs)
            processHallCallsIndividual(kb, elevator, allLinkedInServiceLevels);
    }

    public void clearCallStates(ElevatorType elevator){
        // Both in-service and out-of-service levels are cleared, so no stale call remains on any
        // level.
        for(ElevatorLevel level : elevator.getInServiceLevels())
            level.clearCall();
        for(ElevatorLevel level : elevator.getOutOfServiceLevels())
            level.clearCall();
    }
}
