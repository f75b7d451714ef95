package eltabex.domain.devices.detectors;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

/**
 * The link of a heat detector (FDS PROP with QUANTITY='LINK TEMPERATURE').
 */
public class HeatLinkModel extends ALinkModel {
	static final long serialVersionUID = 1L;

	/** A link with an RTI of 100 (m·s)^½ activating at 74 °C. */
	public HeatLinkModel(String name) {
		// Uses the shared default RTI, 100 (m·s)^½, and 74 °C; the initial temperature stays at 20
		// °C.
		this(name, defaultRti(), new UnitDouble(74.0, SI.CELSIUS));
	}

	public HeatLinkModel(String name, UnitDouble rti, UnitDouble activationTemp) {
		super(name, rti, activationTemp);
	}

	public HeatLinkModel(String name, UnitDouble rti, UnitDouble initialTemp, UnitDouble activationTemp) {
		super(name, rti, initialTemp, activationTemp);
	}
}
