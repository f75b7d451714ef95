/*
 * A gas point measurer fixed to the thermocouple quantity that also carries four bead properties.
 * Each property starts from a field default; the full constructor replaces the object-valued ones
 * only when given non-null values, and every setter fires changedEvt. It reports both DEVC and
 * PROP as its record types.
 */
package eltabex.domain.devices.measurers;

import java.util.Collection;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * A thermocouple (FDS DEVC with QUANTITY='THERMOCOUPLE' and a PROP for its bead): the bead's
 * diameter, emissivity, density and specific heat.
 */
public class Thermocouple extends GasPointMeasurer {
	static final long serialVersionUID = 1L;

	/**
	 * These field defaults stay in place whenever the full constructor gets null for the matching
	 * argument.
	 */
	private UnitDouble d_beadDiameter = SIUS.newud(0.001, 0);
	private double d_emissivity = 0.85;
	private UnitDouble d_beadDensity = SIUS.newud(8908, 4);
	private UnitDouble d_beadSpecHeat = SIUS.newud(0.44, 11);

	public Thermocouple(String name, FreePointLoc loc) {
		super(name, Quantity.THERMOCOUPLE.create(), loc);
	}

	public Thermocouple(String name, UnitDouble beadDiameter, double emissivity, UnitDouble beadDensity,
			UnitDouble beadSpecHeat, FreePointLoc loc) {
		// Delegating first sets the quantity and location and runs the field initialisers, so the
		// null checks below can fall back on the defaults.
		this(name, loc);
		if (beadDiameter != null)
			d_beadDiameter = beadDiameter;
		// Emissivity is a primitive and is always taken from the argument, so passing 0 gives 0,
		// not the 0.85 default.
		d_emissivity = emissivity;
		if (beadDensity != null)
			d_beadDensity = beadDensity;
		if (beadSpecHeat != null)
			d_beadSpecHeat = beadSpecHeat;
	}

	/** FDS BEAD_DIAMETER. */
	public UnitDouble getBeadDiameter() { return d_beadDiameter; }
	public void setBeadDiameter(UnitDouble d) { d_beadDiameter = d; changedEvt(); }
	/** FDS BEAD_EMISSIVITY. */
	public double getEmissivity() { return d_emissivity; }
	public void setEmissivity(double e) { d_emissivity = e; changedEvt(); }
	/** FDS BEAD_DENSITY. */
	public UnitDouble getBeadDensity() { return d_beadDensity; }
	public void setBeadDensity(UnitDouble d) { d_beadDensity = d; changedEvt(); }
	/** FDS BEAD_SPECIFIC_HEAT. */
	public UnitDouble getBeadSpecHeat() { return d_beadSpecHeat; }
	public void setBeadSpecHeat(UnitDouble c) { d_beadSpecHeat = c; changedEvt(); }

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes) {
		// PROP is listed beside DEVC because the bead properties are kept apart from the device
		// itself.
		recTypes.add("DEVC");
		recTypes.add("PROP");
	}
}
