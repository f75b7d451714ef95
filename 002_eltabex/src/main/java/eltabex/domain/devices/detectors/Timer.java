package eltabex.domain.devices.detectors;

import java.util.Collections;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.units.UnitDouble;

/**
 * A time switch (DEVC with QUANTITY='TIME' and a SETPOINT): its output changes at the time.
 */
public class Timer extends ASourceDevice implements IDetector {
	static final long serialVersionUID = 1L;

	private UnitDouble d_time;
	private int d_tripFlags;
	private LogicOutPin d_out = new LogicOutPin(this, Intl.intl("OUT"));

	/** An unnamed timer switching at the time, on before it when initiallyOn. */
	public Timer(UnitDouble time, boolean initiallyOn) {
		// The name is the empty string, not null.
		this("", time, initiallyOn);
	}

	public Timer(String name, UnitDouble time, boolean initiallyOn) {
		super(name);
		d_time = time;
		// Always latching; initiallyOn adds INITIALLY_ON, so true gives flags 3 and false gives 1.
		d_tripFlags = TripFlags.LATCH | (initiallyOn ? TripFlags.INITIALLY_ON : 0);
	}

	@Override
	public Object clone() {
		Timer clone = (Timer)super.clone();
		// The copy gets its own pin, attached to the copy rather than to this timer.
		clone.d_out = (LogicOutPin)d_out.clone(clone);
		return clone;
	}

	/** The time the output switches. */
	public UnitDouble getTime() {
		return d_time;
	}

	@Override
	public int getTripFlags() {
		return d_tripFlags;
	}

	@Override
	public void setTripFlags(int flags) {
		d_tripFlags = flags;
		changedEvt();
	}

	/** The switch time as the alarm of the TIME device. */
	public AlarmInfo getAlarmInfo() {
		// Builds a new AlarmInfo on each call from the current time and flags.
		return new AlarmInfo(d_time, d_tripFlags);
	}

	@Override
	public List<? extends IOutPin> getOutputPins() {
		return Collections.singletonList(d_out);
	}

	@Override
	public IGeomNode getGeom() {
		// A new node with empty geometry, since a timer has no place.
		return GeomNodeUtil.newNode(EmptyGeom.INSTANCE);
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// a timer has no place
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return DisplayGeom.EMPTY;
	}
}
