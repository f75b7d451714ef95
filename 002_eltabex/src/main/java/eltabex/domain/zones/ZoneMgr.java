package eltabex.domain.zones;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The pressure zones (ZONE) of the model.
 */
public class ZoneMgr extends Composite<Zone> implements Serializable {
	static final long serialVersionUID = 1L;

	public ZoneMgr() {
		this(Intl.intl("Pressure Zones"));
	}

	public ZoneMgr(String name) {
		super(name, Zone.class);
	}
}
