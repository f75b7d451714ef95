package eltabex.domain.devices.measurers;

import java.util.Collection;

import org.jscience.physics.units.SI;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;

import melvotra.units.UnitDouble;

/**
 * The pressure coefficient on a surface (DEVC QUANTITY='PRESSURE COEFFICIENT' with a PROP of the
 * characteristic velocity).
 */
public class PressureCoeffMeasurer extends SolidPointMeasurer {
	static final long serialVersionUID = 1L;

	private UnitDouble d_charVel;

	/** With the FDS default characteristic velocity, 1 m/s, when vel is null. */
	public PressureCoeffMeasurer(String name, UnitDouble vel) {
		// Placed at a default attached location.
		this(name, vel, new AttachedPointLoc());
	}

	public PressureCoeffMeasurer(String name, UnitDouble vel, AttachedPointLoc loc) {
		super(name, Quantity.PRESSURE_COEFFICIENT.create(), loc);
		// A null velocity becomes 1 m/s; the setter stores null as given.
		d_charVel = vel != null ? vel : new UnitDouble(1.0, SI.METER.divide(SI.SECOND));
	}

	/** FDS CHARACTERISTIC_VELOCITY. */
	public UnitDouble getCharacteristicVel() { return d_charVel; }

	public void setCharacteristicVel(UnitDouble v) { d_charVel = v; changedEvt(); }

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes) {
		recTypes.add("DEVC");
		recTypes.add("PROP");
	}
}
