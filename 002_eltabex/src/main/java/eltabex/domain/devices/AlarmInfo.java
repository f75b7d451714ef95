/*
 * Immutable alarm setting made of a setpoint and trip flags, compared by value. A helper detects a
 * changed alarm and, when the alarm is cleared, disconnects inputs fed by the alarm pin.
 */
package eltabex.domain.devices;

import java.io.Serializable;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

public class AlarmInfo implements Serializable {
	static final long serialVersionUID = 1;

	public final UnitDouble setpoint;
	public final int tripFlags;
	
	public AlarmInfo(final UnitDouble setpoint) {
		// Trip flags default to 1 when only a setpoint is given.
		this(setpoint, 1);
	}
	public AlarmInfo(final UnitDouble setpoint, final int tripFlags) {
		this.setpoint = setpoint;
		this.tripFlags = tripFlags;
	}
	@Override
	public boolean equals(final Object obj) {
		if(obj == this) return true;
		if(!(obj instanceof AlarmInfo)) return false;
		final AlarmInfo ai = (AlarmInfo)obj;
		return setpoint.equals(ai.setpoint) && tripFlags == ai.tripFlags;
	}
	@Override
	public int hashCode() {
		return 10462195 + tripFlags + setpoint.hashCode();
	}
	public static boolean checkAlarmChange(final ISignalSource src,
			final AlarmInfo oldai, final AlarmInfo newai, final LogicOutPin alarmPin) {
		// An unchanged alarm returns false with no side effects; any other change, including
		// adding an alarm, returns true.
		if(theUtil.equal(oldai, newai)) return false;
		//is alarm removed => disconnect all dependents connected to alarmPin
		final PyroMod domain = src.getDomain();
		if(newai == null && domain != null) {
			final DepSnapshot dss = domain.getDependencies(src);
			final Set<Dependency> deps = dss.getDependents(src);
			for(final Dependency dep : deps) {
				// Only dependents whose source is an input pin are detached from alarmPin; other
				// kinds of dependency are left alone.
				if(dep.source instanceof IInPin) {
					final IInPin inPin = (IInPin)dep.source;
					inPin.disconnect(alarmPin);
				}
			}
		}
		return true;
	}
}
