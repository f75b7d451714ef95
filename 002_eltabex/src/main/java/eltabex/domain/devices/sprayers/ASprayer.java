package eltabex.domain.devices.sprayers;

import eltabex.domain.devices.ASourceDevice;

/**
 * A device that sprays (a sprinkler or a nozzle), with the spray model it uses.
 */
public abstract class ASprayer extends ASourceDevice implements ISprayer {
	static final long serialVersionUID = 1L;

	/** The spray model; older model files are converted into this field by its name. */
	protected SprayModel d_sprayDescription;

	protected ASprayer(String name, SprayModel sprayModel) {
		super(name);
		d_sprayDescription = sprayModel;
	}

	@Override
	public SprayModel getSprayModel() { return d_sprayDescription; }
	/**
	 * Fires a change event. Subclasses that track the model as a dependency read the field
	 * directly.
	 */
	@Override
	public void setSprayModel(SprayModel model) { d_sprayDescription = model; changedEvt(); }
}
