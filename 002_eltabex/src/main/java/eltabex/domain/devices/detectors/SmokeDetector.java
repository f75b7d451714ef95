package eltabex.domain.devices.detectors;

import eltabex.domain.geom.FreePointLoc;

/**
 * A smoke detector (DEVC with a smoke detector PROP).
 */
public class SmokeDetector extends APointDetector<SmokeLinkModel> {
	static final long serialVersionUID = 1L;

	public SmokeDetector(String name, SmokeLinkModel model) {
		this(name, model, new FreePointLoc());
	}

	public SmokeDetector(String name, SmokeLinkModel model, FreePointLoc loc) {
		super(name, SmokeLinkModel.class, model, loc);
	}
}
