package eltabex.domain.devices.detectors;

import eltabex.domain.geom.FreePointLoc;

/**
 * A sprinkler link without a sprinkler (DEVC with a sprinkler link PROP); it trips when the link activates.
 */
public class SprinklerLink extends APointDetector<SprinklerLinkModel> {
	static final long serialVersionUID = 1L;

	private SprinklerLinkModel d_linkDesc;

	public SprinklerLink(String name, SprinklerLinkModel model, FreePointLoc loc) {
		// The class token limits replacements to sprinkler link models or null.
		super(name, SprinklerLinkModel.class, loc);
		d_linkDesc = model;
	}

	@Override
	public SprinklerLinkModel getModel() { return d_linkDesc; }
	/**
	 * Accepts null, which is how a replacement clears the reference.
	 */
	@Override
	public void setModel(SprinklerLinkModel model) { d_linkDesc = model; changedEvt(); }
}
