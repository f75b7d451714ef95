package eltabex.domain.evac;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The FDS+Evac Evacuation of the model (shown when FDS+Evac is on).
 */
public class EvacList extends Composite<Evac> implements Serializable {
	static final long serialVersionUID = 1L;

	public EvacList() {
		// The default name goes through Intl.intl, like the other evacuation lists.
		this(Intl.intl("Evacuation"));
	}

	public EvacList(String name) {
		super(name, Evac.class);
	}
}
