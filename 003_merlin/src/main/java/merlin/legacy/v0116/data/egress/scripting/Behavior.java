/*
 * Replaces a deserialized older behavior record with the current Behavior through readResolve,
 * carrying over its name, initial delay and member actions.
 */
package merlin.legacy.v0116.data.egress.scripting;

import java.io.ObjectStreamException;
import java.util.Set;

import merlin.data.GeomComposite;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IBehaviorAction;

import melvotra.util.stat.ICurve;
import melvotra.util.stat.IDistributedVal;

public class Behavior extends GeomComposite<IBehaviorAction>
	{
	//<editor-fold defaultstate="collapsed" desc=" SERIALIZATION ">
	/** Version number for serialization */
	private static final long serialVersionUID = 1L;
	//</editor-fold>
	private ICurve					d_initialDelay;
	private Set<EgressDoor>			d_exits;
	
	
	private Behavior(){super("");}
	
	private Object readResolve() throws ObjectStreamException
		{
		// The stored delay curve is cast to IDistributedVal, so a record whose curve does not
		// implement it fails here with ClassCastException.
		merlin.data.egress.scripting.Behavior behavior = new merlin.data.egress.scripting.Behavior(getName(), (IDistributedVal)d_initialDelay);
		behavior.addAll(getMembers());
		// The stored exit set becomes a GotoExits action added after all copied members.
		behavior.add(new GotoExits(d_exits));
		return behavior;
		}
	}
