package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import lombok.SneakyThrows;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import melvotra.units.UnitDouble;
import melvotra.util.Sets;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.IDistributedVal;

/**<p>
 * Class generates a "wait" Behavior Action. The wait Action will cause the
 * occupant to wait an amount of time before continuing with
 * whatever action is next in his action list.
 * </p>
 * 
 * <p>
 * The length of time the occupant should wait for is a required parameter.
 * </p>
 */
public class Wait extends AMerlinObj implements IBehaviorAction {
	static final long serialVersionUID = -7002352485265400649L;
	
	/**
	 * Property key, compared by identity in getProperty and setProperty.
	 */
	public static final Object TIME = "Wait.TIME";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[]{NamedMerlinObj.NAME,TIME});

	/** Wait time; older serialized forms may hold a plain UnitDouble. */
	private Object d_time;

	/**
	 * Constructs a wait instance with a time.
	 * 
	 * @param time The time to wait.
	 */
	public Wait(IDistributedVal<UnitDouble> time) {
		d_time = time;
	}

	/**
	 * Tests for equality by identity.
	 * 
	 * @return whether the objects are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		// Identity equality, so two waits with the same time are still distinct actions.
		return obj == this;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Older forms stored a plain UnitDouble; it is wrapped in a ConstantCurve so getWaitTime's
		// cast holds.
		if (d_time instanceof UnitDouble) {
			UnitDouble ud = (UnitDouble)d_time;
			d_time = new ConstantCurve(ud);
		}
	}
	
	@SneakyThrows
	@Override
	public Object getRestoreObj() {
		return clone();
	}
	
	@Override
	public void restoreFrom(Object obj) {
		if (! (obj instanceof Wait))
			return;
		
		Wait wait = (Wait)obj;
		// Paused updates so the restore raises no events through setWaitTime.
		pauseUpdates();
		setWaitTime(wait.getWaitTime());
		resumeUpdates();
	}

	@Override
	public String getName() {
		// Throws if the wait time is null.
		String time = getWaitTime().toString();
		return String.format(Intl.intl("Wait (%s)"), time);
	}
	
	@Override
	public void setName(String name) {}

	@SuppressWarnings("unchecked")
	public IDistributedVal<UnitDouble> getWaitTime() {
		return (IDistributedVal<UnitDouble>)d_time;
	}

	public void setWaitTime(IDistributedVal<UnitDouble> time) {
		// Only a real change raises a TIME event; a null current time throws here.
		if (!d_time.equals(time)) {
			d_time = time;
			changedEvt(TIME);
		}
	}

	@Override
	public boolean isTerminal() {
		return false;
	}
	
	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		if (property==TIME) {
			return getWaitTime();
		}else if (property==NamedMerlinObj.NAME) {
			return getName();
		}
		return ICompElement.NOT_SUPPORTED;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object property, T value) {
		if (property==TIME) {
			setWaitTime((IDistributedVal<UnitDouble>)value);
		}else if (property==NamedMerlinObj.NAME) {
			setName((String)value);
		}
	}
}
