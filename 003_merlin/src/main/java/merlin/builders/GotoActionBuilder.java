/*
 * Builds a behavior action that sends occupants to one kind of destination: a waypoint in a room,
 * a set of elevators, a set of rooms or a set of exits. Each destination setter also switches the
 * current type, skips the update when nothing would change, and fires DEST_CHANGED and VALIDITY
 * between pause() and resume(). isValid() and create() both branch on the current type and read
 * only the fields for that type.
 */
package merlin.builders;

import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import melvotra.geometry.GeomConstants;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Predicates;

public class GotoActionBuilder extends ABehaviorActionBuilder
{
	public static final Object DEST_CHANGED = "GotoActionBuilder.DEST_CHANGED";
	public static final Object ARRIVE_RADIUS_CHANGED = "GotoActionBuilder.ARRIVE_RADIUS_CHANGED";

	public enum Type
	{
		WAYPOINT, ELEVATORS, ROOMS, EXITS
	}

	/**
	 * Fields for types other than the current one are kept, so switching back with setType()
	 * restores the earlier destination.
	 */
	private Type d_type;
	private IEgressOccupiable d_room;
	private Vector3d d_roomNormal;
	private UnitPoint3D d_loc;
	private UnitDouble d_arriveRad;
	private Set<Elevator> d_elevators;
	private Set<IEgressOccupiable> d_rooms;
	/**
	 * Fixed at construction; the short constructor uses a filter that accepts every room.
	 */
	private final Predicate<? super IEgressOccupiable> d_roomsFilter;
	private Set<EgressDoor> d_exits;

	public GotoActionBuilder(MerlinData md, Type initialType)
	{
		this(md, initialType, Predicates.alwaysTrue());
	}

	public GotoActionBuilder(MerlinData md, Type initialType,
		Predicate<? super IEgressOccupiable> roomsFilter)
	{
		super(md);
		d_type = initialType;
		d_room = null;
		d_roomNormal = GeomConstants.VEC3D_ZPOS;
		d_loc = new UnitPoint3D(0, 0, 0, SI.METER);
		d_arriveRad = new UnitDouble(1.5, SI.METER);
		d_elevators = Collections.emptySet();
		d_rooms = Collections.emptySet();
		d_roomsFilter = roomsFilter;
		d_exits = Collections.emptySet();
	}

	public void setType(Type type)
	{
		// Setting the same type again returns before lock() and fires no events.
		if (type == d_type)
		{
			return;
		}
		if (!lock())
		{
			return;
		}
		d_type = type;
		// Both the destination and the validity may change, so both events are fired.
		pause();
		firePropChanged(DEST_CHANGED);
		firePropChanged(VALIDITY);
		resume();
		release();
	}

	public void setElevatorDest(Set<Elevator> elevators)
	{
		// The early return needs both the same type and an equal set; an equal set under a
		// different type still switches the type.
		if (d_type == Type.ELEVATORS && elevators.equals(d_elevators))
		{
			return;
		}
		if (!lock())
		{
			return;
		}
		d_type = Type.ELEVATORS;
		d_elevators = elevators;
		pause();
		firePropChanged(DEST_CHANGED);
		firePropChanged(VALIDITY);
		resume();
		release();
	}

	public Predicate<? super IEgressOccupiable> getRoomsFilter()
	{
		return d_roomsFilter;
	}

	public void setRoomsDest(Set<IEgressOccupiable> rooms)
	{
		if (d_type == Type.ROOMS && rooms.equals(d_rooms))
		{
			return;
		}
		if (!lock())
		{
			return;
		}
		d_type = Type.ROOMS;
		d_rooms = rooms;
		pause();
		firePropChanged(DEST_CHANGED);
		firePropChanged(VALIDITY);
		resume();
		release();
	}

	public void setExitsDest(Set<EgressDoor> exits)
	{
		if (d_type == Type.EXITS && exits.equals(d_exits))
		{
			return;
		}
		if (!lock())
		{
			return;
		}
		d_type = Type.EXITS;
		d_exits = exits;
		pause();
		firePropChanged(DEST_CHANGED);
		firePropChanged(VALIDITY);
		resume();
		release();
	}

	public void setWaypointDest(IEgressOccupiable room, Vector3d roomNorm, UnitPoint3D loc)
	{
		// The room is compared by identity, while the location and normal are compared with
		// equals().
		if (d_type == Type.WAYPOINT && d_room == room && d_loc.equals(loc)
			&& d_roomNormal.equals(roomNorm))
		{
			return;
		}
		if (!lock())
		{
			return;
		}
		d_type = Type.WAYPOINT;
		d_room = room;
		d_loc = loc;
		d_roomNormal = roomNorm;
		pause();
		firePropChanged(DEST_CHANGED);
		firePropChanged(VALIDITY);
		resume();
		release();
	}

	public Type getType()
	{
		return d_type;
	}

	public Set<Elevator> getElevators()
	{
		return d_elevators;
	}

	public Set<IEgressOccupiable> getRooms()
	{
		return d_rooms;
	}

	public Set<EgressDoor> getExits()
	{
		return d_exits;
	}

	public UnitPoint3D getDestLoc()
	{
		return d_loc;
	}

	public Vector3d getRoomNormal()
	{
		return d_roomNormal;
	}

	public IEgressOccupiable getRoom()
	{
		return d_room;
	}

	public void setArriveRadius(UnitDouble rad)
	{
		if (!lock())
		{
			return;
		}
		d_arriveRad = rad;
		firePropChanged(ARRIVE_RADIUS_CHANGED);
		release();
	}

	public UnitDouble getArriveRadius()
	{
		return d_arriveRad;
	}

	@Override
	public boolean isValid()
	{
		// Elevator and exit destinations count as valid even when their sets are empty. Room
		// destinations are valid when the filter allows any room per GotoRooms.getAnyAllowed or at
		// least one room is chosen. A waypoint needs a room.
		switch (d_type)
		{
		case ELEVATORS:
			return true;
		case ROOMS:
			return GotoRooms.getAnyAllowed(d_roomsFilter) || !d_rooms.isEmpty();
		case WAYPOINT:
			return d_room != null;
		case EXITS:
			return true;
		default:
			return false;
		}
	}

	@Override
	protected IBehaviorAction create()
	{
		switch (d_type)
		{
		case ELEVATORS:
			return new GotoElevators(d_elevators);
		case ROOMS:
			return new GotoRooms(d_roomsFilter, d_rooms);
		case WAYPOINT:
			// The waypoint location is converted to Geometry.LENGTH_UNIT; the arrival radius is
			// used only by this type.
			return new GotoWaypoint(null,
				d_loc.getPoint3dValue(Geometry.LENGTH_UNIT),
				d_room,
				d_roomNormal,
				d_arriveRad);
		case EXITS:
			return new GotoExits(d_exits);
		}
		// Reached only if the type matches no case.
		return null;
	}

	@Override
	public void reset()
	{
		// Clears only the three destination sets; the type, waypoint room, location, normal and
		// radius stay as they are.
		d_rooms = Collections.emptySet();
		d_elevators = Collections.emptySet();
		d_exits = Collections.emptySet();
	}

}
