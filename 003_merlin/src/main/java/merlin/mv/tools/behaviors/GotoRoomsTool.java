/*
 * Picks faces of occupiable rooms and appends each clicked room to the goto builder's room
 * destinations. Elevator rooms are excluded, and so is any room the caller's predicate rejects.
 * The predicate is applied inside the snap filter, so a rejected room never becomes a snap.
 */
package merlin.mv.tools.behaviors;

import java.util.Set;
import java.util.function.Predicate;

import merlin.builders.GotoActionBuilder;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;

import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.util.Sets;

public class GotoRoomsTool extends AGotoSetTool<IEgressOccupiable>
{
    private final Predicate<? super IEgressOccupiable> d_filter;

    public GotoRoomsTool(ModelView mv, Predicate<? super IEgressOccupiable> filter)
    {
        super(mv, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE)
        {
            @Override
            public boolean acceptPickObjType(Class type)
            {
                // Elevator rooms are refused at the type stage even though they are occupiable;
                // GotoElevatorsTool is the tool that accepts them.
                return super.acceptPickObjType(type) && !ElevatorRoom.class.isAssignableFrom(type);
            }
            @Override
            public boolean acceptPickObject(Object obj)
            {
                // The predicate runs only after the superclass check passes, so the cast to
                // IEgressOccupiable applies only to accepted objects.
                return super.acceptPickObject(obj) && filter.test((IEgressOccupiable) obj);
            }
        });
        d_filter = filter;
    }

    @Override
    protected void add(IEgressOccupiable obj)
    {
        Set<IEgressOccupiable> newRooms = Sets.appendLHS(props().getRooms(), obj);
        props().setRoomsDest(newRooms);
    }
}
