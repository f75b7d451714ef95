package eltabex.domain.zones;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The pressure zones (ZONE) of the model.
 */
public class ZoneMgr extends Composite<Zone> implements Serializable {
	static final long serialVersionUID = 1L;

	/** The zones of a model, with the outer zone. */
	public ZoneMgr() {
		this(Intl.intl("Pressure Zones"));
		// A new model starts with the outer zone. The constructor that takes a name adds none.
		add(new Zone(Intl.intl("Outside")));
	}

	public ZoneMgr(String name) {
		super(name, Zone.class);
	}

	/** The outer zone (the space open to the outside). */
	public Zone getOuter() {
		for (Zone z : flatten())
			if (z.isOuter()) return z;
		// There is no outer zone, for example in a manager built with a name.
		return null;
	}
}
