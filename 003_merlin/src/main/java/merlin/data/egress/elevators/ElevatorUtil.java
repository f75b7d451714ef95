package merlin.data.egress.elevators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;

public class ElevatorUtil {
	public static Floor getFloor(final MerlinData md, final Object obj) {
		if (obj instanceof ElevatorRoom)
			return getFloor(md, (ElevatorRoom)obj);
		Object parent = obj;
		// Walks up the hierarchy and returns null when no Floor ancestor exists.
		while ((parent != null) && !(parent instanceof Floor))
			parent = md.hierarchy.getParent(parent);
		return (Floor)parent;
	}
	public static Floor getFloor(final MerlinData md, final ElevatorRoom elevatorRoom) {
		return getFloor(md, elevatorRoom, false);
	}
	/**
	 * Returns the first floor found through any door, in door order, or null if none.
	 */
	public static Floor getFloor(final MerlinData md, final ElevatorRoom room, final boolean includeDisconnected) {
		// Looking for the floor this elevator room is on
		// So need to find the "Floor" residing on the same level
		// as the belongs-to-floor item of the connected room (that is not an ElevatorRoom)
		for (final ElevatorDoor door: room.getElevatorDoors()) {
			final Floor floor = getFloor(md, room, door, includeDisconnected);
			if (floor != null)
				return floor;
		} //for all doors
		return null;
	}
	public static Floor getFloor(final MerlinData md, final ElevatorRoom elevatorRoom,
		final ElevatorDoor door)
	{
		return getFloor(md, elevatorRoom, door, false);
	}
	public static Floor getFloor(final MerlinData md, final ElevatorRoom elevatorRoom,
		final ElevatorDoor door, final boolean includeDisconnected)
	{
		// Get connected rooms
		final List<IEgressOccupiable> connectedToDoor = new ArrayList<IEgressOccupiable>(Arrays.asList(door.getConnectedComps()));
		// Include the disconnected room if requested
		if (includeDisconnected) {
			final EgressRoom disconnectedRoom = door.getDisconnectedRoom();
			if (disconnectedRoom != null)
				connectedToDoor.add(disconnectedRoom);
		}
		// Look at each
		for (final IEgressOccupiable connRoom: connectedToDoor)
			// If not the elevator room
			if (connRoom != elevatorRoom) {
				// Get parent floor
				Object parent = md.hierarchy.getParent(connRoom);
				while ((parent != null) && !(parent instanceof Floor))
					parent = md.hierarchy.getParent(parent);
				// If found the floor
				if (parent != null)
					return (Floor)parent;
			} //not elevator room
		// Not found
		return null;
	}
}
