package eltabex.domain.devices.detectors;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The smoke detector models.
 */
public class SmokeLinkModelMgr extends Composite<SmokeLinkModel> implements Serializable {
	static final long serialVersionUID = 1L;

	public SmokeLinkModelMgr() {
		this(Intl.intl("Smoke Detector Models"));
	}

	public SmokeLinkModelMgr(String name) {
		super(name, SmokeLinkModel.class);
	}
}
