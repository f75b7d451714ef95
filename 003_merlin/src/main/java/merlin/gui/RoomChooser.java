package merlin.gui;

import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressOccupiable;

import melvotra.util.Predicates;

/**
 * <code>RoomChooser</code>s are a <code>SetChooser</code>
 * that selects occupiable rooms, excluding elevator rooms.
 */
public class RoomChooser extends SetChooser<IEgressOccupiable>
{
    /**
     * Constructs a <code>RoomChooser</code> that accepts all rooms.
     * @param md the data
     */
    public RoomChooser(final MerlinData md)
    {
        // The default constructor offers every non-elevator room and does not allow selecting all.
        this(md, Predicates.<IEgressOccupiable>alwaysTrue(), false);
    }
    
    /**
     * Constructs a <code>RoomChooser</code>.
     * @param md the data
     * @param filter additional filter for the offered rooms
     * @param allowSelectAll true if the user should be allowed
     * to select every room.
     */
    public RoomChooser(final MerlinData md,  Predicate<? super IEgressOccupiable> filter, boolean allowSelectAll)
    {
        super(md, Intl.intl("Rooms"), Intl.intl("none"), allowSelectAll, true, md.floors, IEgressOccupiable.class, new Predicate<IEgressOccupiable>()
        {
            @Override
            public boolean test(IEgressOccupiable o)
            {
                // Elevator rooms are always excluded, whatever extra filter the caller supplies.
                return !(o instanceof ElevatorRoom) && filter.test(o);
            }
        });
    }
    
    @Override
    public void setFilter(Predicate<? super IEgressOccupiable> filter)
    {
        // The filter passed here goes straight to the base class; this constructor's elevator
        // exclusion is not added to it.
        super.setFilter(filter);
    }
    
    /**
     * Sets the selected rooms.
     * @param elevators the rooms to select
     */
    public void setRooms(Set<IEgressOccupiable> elevators)
    {
        setObjs(elevators);
    }
    
    /**
     * Returns the selected rooms.
     * @return the selected rooms.
     */
    public Set<IEgressOccupiable> getRooms()
    {
        return getObjs();
    }
}
