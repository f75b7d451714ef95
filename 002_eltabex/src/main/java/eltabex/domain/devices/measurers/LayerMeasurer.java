/*
 * Holds three measurements along a line (layer height, upper temperature, lower temperature), each
 * a MeasureOutInfo with its enabled flag, value pin and alarm. The fixed indices HEIGHT,
 * UPPER_TEMP and LOWER_TEMP tie getQuantity, getMsrInfo and latches together, and getOutputPins
 * gathers the pins of the three infos in that same order. A freeze input pin lets a control stop
 * the measurement; readObject and clone keep it and the infos present and bound to the right
 * instance. Changing the line or the enabled set fires changedEvt.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.OneLogicInPin;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;

/**
 * A layer zoning device: along a vertical line it estimates the height of the smoke layer and
 * the temperatures of the upper and lower layers (one FDS DEVC per enabled quantity, each with
 * QUANTITY='LAYER HEIGHT', 'UPPER TEMPERATURE' or 'LOWER TEMPERATURE' and the XB of the line).
 * Measurement index 0 is the height, 1 the upper temperature, 2 the lower temperature.
 */
public class LayerMeasurer extends ASourceDevice implements IBeamDevice, IMeasurer {
	static final long serialVersionUID = 1L;

	/**
	 * These indices drive getQuantity and getMsrInfo; any other index falls to the lower
	 * temperature in both.
	 */
	public static final int HEIGHT = 0;
	public static final int UPPER_TEMP = 1;
	public static final int LOWER_TEMP = 2;

	private static final IPrimProps s_props = new IPrimProps.Edge(new Color(0x66, 0x33, 0xCC), 2.0, 0, 0);

	private LineSeg3D d_beam;
	private MeasureOutInfo d_heightInfo;
	private MeasureOutInfo d_upperTempInfo;
	private MeasureOutInfo d_lowerTempInfo;
	private OneLogicInPin d_freezePin;

	public LayerMeasurer(String name, boolean height, boolean upperTemp, boolean lowerTemp, LineSeg3D beam) {
		super(name);
		d_beam = beam;
		d_heightInfo = newInfo(Quantity.LAYER_HEIGHT, height, Intl.intl("HEIGHT"), Intl.intl("HEIGHT_ALARM"));
		d_upperTempInfo = newInfo(Quantity.UPPER_TEMPERATURE, upperTemp, Intl.intl("UPPER_TEMP"),
				Intl.intl("UPPER_TEMP_ALARM"));
		d_lowerTempInfo = newInfo(Quantity.LOWER_TEMPERATURE, lowerTemp, Intl.intl("LOWER_TEMP"),
				Intl.intl("LOWER_TEMP_ALARM"));
		d_freezePin = new OneLogicInPin(this);
	}

	/**
	 * Every info is built, enabled or not, so its pin exists and can later be switched on without
	 * rebuilding; the pin is typed by the quantity's unit type.
	 */
	private MeasureOutInfo newInfo(Quantity q, boolean enabled, String pinName, String alarmName) {
		return new MeasureOutInfo(this, enabled, new DoubleOutPin(this, pinName, q.unitType), alarmName);
	}

	/**
	 * After the default read, a missing freeze pin is rebuilt, so getFreezePin and getInputPin
	 * never return null for a read object.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (d_freezePin == null)
			d_freezePin = new OneLogicInPin(this);
	}

	@Override
	public Object clone() {
		// The inherited clone copies references only, so each info and the freeze pin is cloned
		// against the new device; otherwise the copy would share pins that name the original as
		// owner.
		LayerMeasurer clone = (LayerMeasurer) super.clone();
		clone.d_heightInfo = (MeasureOutInfo) d_heightInfo.clone(clone);
		clone.d_upperTempInfo = (MeasureOutInfo) d_upperTempInfo.clone(clone);
		clone.d_lowerTempInfo = (MeasureOutInfo) d_lowerTempInfo.clone(clone);
		clone.d_freezePin = (OneLogicInPin) d_freezePin.clone(clone);
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof LayerMeasurer) || !super.equals(obj))
			return false;
		LayerMeasurer m = (LayerMeasurer) obj;
		// On top of super.equals, the beam, all three infos and the freeze pin must match.
		return d_beam.equals(m.d_beam) && d_heightInfo.equals(m.d_heightInfo)
				&& d_upperTempInfo.equals(m.d_upperTempInfo) && d_lowerTempInfo.equals(m.d_lowerTempInfo)
				&& d_freezePin.equals(m.d_freezePin);
	}

	@Override
	public int hashCode() {
		// Only the inherited hash is used; since equals also requires super.equals, equal
		// measurers still hash alike.
		return super.hashCode();
	}

	// --- what is measured

	public boolean measureHeight() {
		return d_heightInfo.isEnabled();
	}

	public boolean measureUpperTemp() {
		return d_upperTempInfo.isEnabled();
	}

	public boolean measureLowerTemp() {
		return d_lowerTempInfo.isEnabled();
	}

	public MeasureOutInfo getHeightInfo() {
		return d_heightInfo;
	}

	public MeasureOutInfo getUpperTempInfo() {
		return d_upperTempInfo;
	}

	public MeasureOutInfo getLowerTempInfo() {
		return d_lowerTempInfo;
	}

	/** Enables or disables the three measurements (disabling disconnects what used them). */
	public void setMeasurements(boolean height, boolean upperTemp, boolean lowerTemp) {
		d_heightInfo.setEnabled(height);
		d_upperTempInfo.setEnabled(upperTemp);
		d_lowerTempInfo.setEnabled(lowerTemp);
		changedEvt();
	}

	// --- IMeasurer

	@Override
	public int getNumMeasurements() {
		// Always three, disabled ones included; callers must check isEnabled on each info.
		return 3;
	}

	@Override
	public IQuantity getQuantity(int index) {
		switch (index) {
		case HEIGHT:
			// A new quantity object is built on every call.
			return Quantity.LAYER_HEIGHT.create();
		case UPPER_TEMP:
			return Quantity.UPPER_TEMPERATURE.create();
		default:
			return Quantity.LOWER_TEMPERATURE.create();
		}
	}

	@Override
	public MeasureOutInfo getMsrInfo(int index) {
		switch (index) {
		case HEIGHT:
			return d_heightInfo;
		case UPPER_TEMP:
			return d_upperTempInfo;
		default:
			return d_lowerTempInfo;
		}
	}

	@Override
	public boolean latches(ILogicOutPin pin) {
		// Pins are compared by identity; a pin not owned by one of the three infos gives false.
		for (int i = 0; i < 3; i++)
			if (getMsrInfo(i).getAlarmPin() == pin)
				return getMsrInfo(i).latches();
		return false;
	}

	@Override
	public OneLogicInPin getFreezePin() {
		return d_freezePin;
	}

	@Override
	public List<? extends IOutPin> getOutputPins() {
		List<IOutPin> pins = new ArrayList<>(6);
		// Each info appends its own pins, height first, then upper and lower temperature.
		d_heightInfo.getPins(pins);
		d_upperTempInfo.getPins(pins);
		d_lowerTempInfo.getPins(pins);
		return pins;
	}

	// --- geometry

	@Override
	public LineSeg3D getBeam() {
		return d_beam;
	}

	public void setBeam(LineSeg3D beam) {
		d_beam = beam;
		changedEvt();
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(new LineSeg(new Point3d(d_beam.getP1()), new Point3d(d_beam.getP2())));
	}

	@Override
	public void setGeom(IGeomNode geom) {
		IGeom local = geom.flatten().getLocalGeom();
		if (!(local instanceof LineSeg))
			return;
		// A new beam is built from the segment's two end points before the change event fires.
		d_beam = new LineSeg3D(((LineSeg) local).p1, ((LineSeg) local).p2);
		changedEvt();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), s_props);
	}
}
