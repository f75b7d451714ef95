package eltabex.domain.evac;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The FDS+Evac Evacuation Holes of the model (shown when FDS+Evac is on).
 */
public class EvhoList extends Composite<Evho> implements Serializable {
	static final long serialVersionUID = 1L;

	public EvhoList() {
		// The default name goes through Intl.intl, like the other evacuation lists.
		this(Intl.intl("Evacuation Holes"));
	}

	public EvhoList(String name) {
		super(name, Evho.class);
	}
}
