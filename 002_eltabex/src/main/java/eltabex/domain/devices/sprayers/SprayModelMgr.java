package eltabex.domain.devices.sprayers;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The spray models of sprinklers and nozzles.
 */
public class SprayModelMgr extends Composite<SprayModel> implements Serializable {
	static final long serialVersionUID = 1L;

	public SprayModelMgr() {
		this(Intl.intl("Spray Models"));
	}

	public SprayModelMgr(String name) {
		super(name, SprayModel.class);
	}
}
