package eltabex.domain.devices.detectors;

import org.jscience.physics.units.SI;

import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * The link of a sprinkler (FDS PROP with QUANTITY='SPRINKLER LINK TEMPERATURE'): a thermal link
 * with a conduction factor (C_FACTOR).
 */
public class SprinklerLinkModel extends ALinkModel {
	static final long serialVersionUID = 1L;

	/**
	 * Starts at 0.0 unless the five-argument constructor gets a non-null factor.
	 */
	private UnitDouble d_cFactor = new UnitDouble(0.0, SIUS.unit(60));

	/** A link with an RTI of 100 (m·s)^½ activating at 68 °C. */
	public SprinklerLinkModel(String name) {
		// Uses the shared default RTI and 68 °C; the initial temperature stays at 20 °C.
		this(name, defaultRti(), new UnitDouble(68.0, SI.CELSIUS));
	}

	public SprinklerLinkModel(String name, UnitDouble rti, UnitDouble activationTemp) {
		super(name, rti, activationTemp);
	}

	public SprinklerLinkModel(String name, UnitDouble rti, UnitDouble initialTemp, UnitDouble activationTemp,
			UnitDouble cFactor) {
		super(name, rti, initialTemp, activationTemp);
		if (cFactor != null)
			d_cFactor = cFactor;
	}

	/** FDS C_FACTOR. */
	public UnitDouble getCFactor() { return d_cFactor; }
	public void setCFactor(UnitDouble c) { d_cFactor = c; changedEvt(); }
}
