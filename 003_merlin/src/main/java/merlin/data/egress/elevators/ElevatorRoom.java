package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressRoom;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.nmt.Model;
import melvotra.util.Global;
import melvotra.util.Sets;

/**
 * Elevator stop on one level; its children are only its elevator doors, and it never takes
 * occupants or edits.
 */
public class ElevatorRoom extends EgressRoom
	implements IElevatorComp
{
	static final long serialVersionUID = 723492347132409L;

	// Public Props
	public static final Set<Object> PROP_TYPES = initPropTypes();


	// Private Vars
	private List<ElevatorDoor> d_doors;


	public ElevatorRoom(final EgressRoom room, final Collection<ElevatorDoor> connectedDoors) {
		this(room.getName(), room.getModel(), connectedDoors);
	}
	public ElevatorRoom(final String name, final Model geometry, final Collection<ElevatorDoor> connectedDoors)
	{
		super(name, geometry);
		// The list is copied so later changes to the caller's collection do not touch this room.
		d_doors = new ArrayList<ElevatorDoor>(connectedDoors);
		// Attach the ER to the given doors
		for (final ElevatorDoor door: connectedDoors)
			super.connectTo(door);
	}
	private static Set<Object> initPropTypes() {
		// Copies the base set so removing ENABLED leaves EgressRoom.PROP_TYPES unchanged.
		final Set<Object> props = Sets.appendLHS(EgressRoom.PROP_TYPES);
		props.remove(MerlinData.ENABLED);
		return props;
	}

	private void readObject(final ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Ensure the door list is never null
		if (d_doors == null)
			d_doors = Collections.emptyList();
	}

	@Override
	public void readTopology(final ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		// Read in the base just like any other room
		super.readTopology(ois);
		// Now connect to doors if needed
		if (d_doors.isEmpty())
			d_doors = new ArrayList<ElevatorDoor>(MerlinUtil.filter(getDoors(), ElevatorDoor.class));
	}

	@Override
	public String getName() {
		String name = super.getName();
		// With no stored name, the room is named after its floor height in the model's length
		// unit, or shown as disconnected when no floor is found.
		if (name == null) {
			final MerlinData md = (MerlinData)getDomain();
			if (md != null) {
				final Floor floor = ElevatorUtil.getFloor((MerlinData)getDomain(), this);
				if (floor != null) {
					final Unit lu = md != null ? md.getUnitSystem().getLength() : SI.METER;
					return String.format(Intl.intl("Level %s"), Global.format(floor.getWorkingZ().convert(lu)));
				}
			} //md != null
			name = Intl.intl("<Disconnected Level>");
		}
		return name;
	}

	@Override
	public ElevatorRoom clone() {
		return clone(true, true, null);
	}
	@Override
	public ElevatorRoom clone(final boolean deep, final boolean cloneGeom, final Map<IMerlinObj, IMerlinObj> cloneMap) {
		final ElevatorRoom clone = (ElevatorRoom)super.clone(deep, cloneGeom, cloneMap);
		if (deep) {
			// Copy all doors which are connected to this room
			clone.d_doors = new ArrayList<ElevatorDoor>(d_doors.size());
			for (final ElevatorDoor door: d_doors) {
				// Each door is cloned and recorded in cloneMap so other clones can map old
				// references to the copies.
				final ElevatorDoor newDoor = (ElevatorDoor)door.clone();
				if (cloneMap != null)
					cloneMap.put(door, newDoor);
				clone.d_doors.add(newDoor);
				clone.connectTo(newDoor);
			}
		} //deep
		else // Share the same doors in a new list
			clone.d_doors = new ArrayList<ElevatorDoor>(d_doors);
		return clone;
	}

	/**
	 * A shallow clone that shares the doors, so restoring puts the same door objects back.
	 */
	@Override
	public Object getRestoreObj() { return clone(false, true, null); }

	@Override
	public void restoreFrom(final Object obj) {
		if (!(obj instanceof ElevatorRoom))
			return;
		final ElevatorRoom er = (ElevatorRoom)obj;

		pauseUpdates();

		// Disconnect and remove the existing elevator doors
		for (final ElevatorDoor oldDoor: getElevatorDoors()) {
			disconnectFrom(oldDoor);
			removeChild(oldDoor);
		}
		// Now restore like normal
		super.restoreFrom(obj);
		// And reconnect and add the doors from the restore object
		for (final ElevatorDoor door: er.getElevatorDoors()) {
			connectTo(door);
			addChild(door);
		}
		// Finally, save these doors
		d_doors = new ArrayList<ElevatorDoor>(er.getElevatorDoors());

		resumeUpdates();
	}

	public Collection<ElevatorDoor> getElevatorDoors() {return Collections.unmodifiableCollection(d_doors);}

	@Override
	public boolean getOccupantsAllowed() {return false;}

	@Override
	public boolean getModificationsAllowed() {return false;}

	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return getElevatorDoors();
	}

	@Override
	public Set<Object> getPropTypes(final int options) {
		// Option 1: local props only
		if (MerlinUtil.test(options, 1))
			return PROP_TYPES;

		// Combine the doors props as well to the local props
		Set<Object> propTypes = Composite.getPropTypes(options, d_doors);
		propTypes = new LinkedHashSet<Object>(propTypes); // so we can add
		propTypes.addAll(getPropTypes(1));
		return propTypes;
	}
	@Override
	public Object getProperty(final Object property) {
		final Set<Object> localTypes = getPropTypes(1);
		// A property the room owns is read from the room; any other property is read from its
		// doors.
		if (localTypes.contains(property))
			return super.getProperty(property);
		return Composite.getProperty(property, d_doors);
	}
	@Override
	public void setProperty(final Object property, final Object value) {
		final Set<Object> localTypes = getPropTypes(1);
		if (localTypes.contains(property))
			super.setProperty(property, value);
		else
			Composite.setProperty(property, value, d_doors);
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		final List<IEgressObj> erTop = new ArrayList<IEgressObj>();
		// Add the regular connections
		erTop.addAll(super.getConnections());
		// Add the discharge room of the parent elevator, if there is one
		final Elevator parentElevator = (Elevator)getParent();
		// The discharge room is added so the room links straight to the elevator's exit level.
		if (parentElevator != null)
			erTop.add(parentElevator.getDischargeRoom());
		return erTop;
	}

}
