package eltabex.domain.devices.detectors;

import eltabex.domain.geom.FreePointLoc;

/**
 * A heat detector (DEVC with a heat link PROP).
 */
public class HeatDetector extends APointDetector<HeatLinkModel> {
	static final long serialVersionUID = 1L;

	public HeatDetector(String name, HeatLinkModel model, FreePointLoc loc) {
		super(name, HeatLinkModel.class, model, loc);
	}
}
