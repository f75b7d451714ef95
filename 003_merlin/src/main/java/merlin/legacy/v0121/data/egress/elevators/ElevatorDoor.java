package merlin.legacy.v0121.data.egress.elevators;

import java.io.ObjectStreamException;

import javax.vecmath.Point3d;

import merlin.legacy.v0121.data.egress.geom.EgressDoor;

/**
 * <strong>De</strong> serialization class for ElevatorDoors.
 * 
 * <ul><li> <i><b>SERIALIZATION</b></i>
 * <ul>
 * <li>Does contain static {@link #serialVersionUID}
 * </ul>
 * </ul>
 *
 */
public class ElevatorDoor extends EgressDoor
	{
	//<editor-fold defaultstate="collapsed" desc=" SERIALIZATION ">
	static final long serialVersionUID = 234111234908734L;
	//</editor-fold>

	private boolean d_enabled;
	
	/**
	 * Builds the current ElevatorDoor from the inherited door fields, then sets the enabled flag,
	 * which convertProps does not copy.
	 */
	private Object readResolve() throws ObjectStreamException
		{
		Point3d[] boundary = getBoundary();
		merlin.data.egress.elevators.ElevatorDoor door = new merlin.data.egress.elevators.ElevatorDoor(getName(),d_forceAsExit,
			d_comp1,d_comp2,d_attachedEdge1,d_attachedEdge2,boundary);
		convertProps(door);
		door.setEnabled(d_enabled);
		return door;
		}
	}
