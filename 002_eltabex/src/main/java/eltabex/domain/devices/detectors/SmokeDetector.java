/*
 * A point detector that keeps its smoke model in its own field. setModel swaps the model and fires
 * a change event.
 */
package eltabex.domain.devices.detectors;

import eltabex.domain.geom.FreePointLoc;

/**
 * A smoke detector (DEVC with a smoke detector PROP).
 */
public class SmokeDetector extends APointDetector<SmokeLinkModel> {
	static final long serialVersionUID = 1L;

	private SmokeLinkModel d_model;

	public SmokeDetector(String name, SmokeLinkModel model) {
		// Without a given location, the detector starts at a newly built FreePointLoc.
		this(name, model, new FreePointLoc());
	}

	public SmokeDetector(String name, SmokeLinkModel model, FreePointLoc loc) {
		super(name, SmokeLinkModel.class, loc);
		d_model = model;
	}

	@Override
	public SmokeLinkModel getModel() { return d_model; }
	@Override
	public void setModel(SmokeLinkModel model) { d_model = model; changedEvt(); }
}
