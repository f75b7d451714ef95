/*
 * A point detector that keeps its heat link model in its own field. setModel replaces it and fires
 * a change event, and the superclass receives only the model's class.
 */
package eltabex.domain.devices.detectors;

import eltabex.domain.geom.FreePointLoc;

/**
 * A heat detector (DEVC with a heat link PROP).
 */
public class HeatDetector extends APointDetector<HeatLinkModel> {
	static final long serialVersionUID = 1L;

	private HeatLinkModel d_link;

	public HeatDetector(String name, HeatLinkModel model, FreePointLoc loc) {
		super(name, HeatLinkModel.class, loc);
		d_link = model;
	}

	@Override
	public HeatLinkModel getModel() { return d_link; }
	@Override
	public void setModel(HeatLinkModel model) { d_link = model; changedEvt(); }
}
