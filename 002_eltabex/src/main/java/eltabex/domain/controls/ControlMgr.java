package eltabex.domain.controls;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The named controls of the model, in groups.
 */
public class ControlMgr extends Composite<ControlBridge> implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * The controls of a model, under its translated title.
	 */
	public ControlMgr() {
		this(Intl.intl("Controls"));
	}

	public ControlMgr(String name) {
		super(name, ControlBridge.class);
	}
}
