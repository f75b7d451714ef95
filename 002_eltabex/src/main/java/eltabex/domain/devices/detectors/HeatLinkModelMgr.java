package eltabex.domain.devices.detectors;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The heat detector link models.
 */
public class HeatLinkModelMgr extends Composite<HeatLinkModel> implements Serializable {
	static final long serialVersionUID = 1L;

	public HeatLinkModelMgr() {
		this(Intl.intl("Heat Detector Links"));
	}

	public HeatLinkModelMgr(String name) {
		super(name, HeatLinkModel.class);
	}

	/** Adds the link that new heat detectors take (RTI 100 (m·s)^½, 74 °C) when it is missing. */
	public void addDefaults() {
		// A fresh link is built on each call; whether one is already there is left to addDefault.
		addDefault(new HeatLinkModel(Intl.intl("Default Heat Detector Link")));
	}
}
