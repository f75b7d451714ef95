/*
 * On each click of an elevator room, adds the elevator that owns it to the goto builder's elevator
 * destinations.
 */
package merlin.mv.tools.behaviors;

import java.util.Set;

import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.mv.ModelView;

import melvotra.util.LinkedIdentityHashSet;

public class GotoElevatorsTool extends AGotoSetTool<ElevatorRoom>
{
    public GotoElevatorsTool(ModelView mv)
    {
        super(mv, ElevatorRoom.class);
    }

    @Override
    protected void add(ElevatorRoom obj)
    {
        // The elevator is the picked room's parent in the data hierarchy; if that parent is not an
        // Elevator, the cast throws.
        Elevator elevator = (Elevator)((MerlinData)obj.getDomain()).hierarchy.getParent(obj);
        // A new set is filled from the builder's current elevators and then handed back, so the
        // builder's own set is never changed in place; a duplicate elevator leaves the set as it
        // was.
        Set<Elevator> newSet = new LinkedIdentityHashSet<Elevator>(props().getElevators());
        newSet.add(elevator);
        props().setElevatorDest(newSet);
    }
}
