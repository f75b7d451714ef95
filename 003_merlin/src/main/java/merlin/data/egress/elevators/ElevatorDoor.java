/*
 * An egress door used by elevators, whose enabled flag decides whether anything other than an
 * ElevatorRoom can connect to it or find open spots through it. When a non-elevator room is
 * disconnected from it, the door remembers that room. The door keeps a fixed width, forbids
 * modifications, and exposes ENABLED as a property alongside the inherited ones.
 */
package merlin.data.egress.elevators;

import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;

import melvotra.geometry.LineSeg3D;
import melvotra.util.EventChannel;
import melvotra.util.Sets;

public class ElevatorDoor extends EgressDoor
	implements IElevatorComp
{
	static final long serialVersionUID = 234111234908734L;

	// Public Prop Types
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(EgressDoor.PROP_TYPES, MerlinData.ENABLED);


	// Private Vars
	private boolean d_enabled = true;
	/**
	 * Set only by disconnectFrom, when a plain EgressRoom leaves and at least one side of the door
	 * is not an ElevatorRoom. ElevatorUtil.getFloor can then still find the floor through this
	 * room.
	 */
	private EgressRoom d_disconnectedRoom;


	/**
	 * Creates an elevator door from an existing door
	 */
	public ElevatorDoor(final EgressDoor door) {
		// forceAsExit is always passed as false here, even if the source door was an exit.
		this(door.getName(), false, door.getRoom1(), door.getRoom2(), door.getEdge1(), door.getEdge2(),
			door.getBoundary());
	}
	/**
	 * Creates a door between the two given components
	 */
	public ElevatorDoor(final String name, final boolean forceAsExit,
		final IEgressOccupiable comp1, final IEgressOccupiable comp2,
		final LineSeg3D attachedEdge1, final LineSeg3D attachedEdge2,
		final Point3d[] boundary)
	{
		super(name, forceAsExit, comp1, comp2, attachedEdge1, attachedEdge2, boundary);
	}

	@Override
	public void restoreFrom(final Object obj) {
		// Restoring from anything but an ElevatorDoor does nothing, not even the inherited
		// restore.
		if (!(obj instanceof ElevatorDoor))
			return;
		final ElevatorDoor door = (ElevatorDoor)obj;

		pauseUpdates();
		super.restoreFrom(obj);

		d_enabled = door.isEnabled();
		d_disconnectedRoom = door.getDisconnectedRoom();

		resumeUpdates();
	}

	@Override
	public boolean hasOpenSpots(final Class<? extends IEgressObj> type) {
		// An ElevatorRoom type skips the enabled check, so the car can still reach a disabled
		// door. Any other type gets false while the door is disabled.
		if (!ElevatorRoom.class.isAssignableFrom(type))
			if (!isEnabled())
				return false;
		return super.hasOpenSpots(type);
	}

	/**
	 * Override super class method to allow connections even if
	 * door is disabled when the connector is an ElevatorRoom
	 */
	@Override
	public void connectTo(final IEgressObj obj) {
		// Same rule as hasOpenSpots: a disabled door ignores every connector except an
		// ElevatorRoom.
		if (!(obj instanceof ElevatorRoom))
			if (!isEnabled())
				return;
		super.connectTo(obj);
	}
	@Override
	public void disconnectFrom(final IEgressObj obj) {
		// Save the reference unless both rooms are elevator rooms
		if (!(getRoom1() instanceof ElevatorRoom) || !(getRoom2() instanceof ElevatorRoom)) {
			if (obj instanceof ElevatorRoom)
				return;
			else if (obj instanceof EgressRoom)
				d_disconnectedRoom = (EgressRoom)obj;
		}
		super.disconnectFrom(obj);
	}

	@Override
	public void setWidth(final double width) {
		// Don't allow change width
	}

	@Override
	public boolean isVisible() {
		// A disabled door reports itself invisible whatever the inherited visibility is.
		return d_enabled && super.isVisible();
	}

	@Override
	public boolean isEnabled() {
		return d_enabled;
	}
	@Override
	public void setEnabled(final boolean enabled) {
		// The change event fires only on a real change. It includes VISIBILITY because isVisible
		// reads d_enabled.
		if (enabled != d_enabled) {
			d_enabled = enabled;
			changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL, MerlinData.TOPOLOGY);
		}
	}

	// Don't allow internal modifications
	@Override
	public boolean getModificationsAllowed() {
		return false;
	}

	@Override
	public Set<Object> getPropTypes(final int options) {
		return PROP_TYPES;
	}
	@Override
	public Object getProperty(final Object prop) {
		// The key is compared by identity, so it must be the MerlinData.ENABLED constant itself.
		if (prop == MerlinData.ENABLED)
			return isEnabled();
		return super.getProperty(prop);
	}
	@Override
	public void setProperty(final Object property, final Object value) {
		// The value is cast and unboxed, so it must be a non-null Boolean.
		if (property == MerlinData.ENABLED)
			setEnabled((Boolean)value);
		else
			super.setProperty(property, value);
	}

	public EgressRoom getDisconnectedRoom() {
		return d_disconnectedRoom;
	}
}
