package eltabex.domain.evac;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The FDS+Evac Evacuation Inclines of the model (shown when FDS+Evac is on).
 */
public class EvssList extends Composite<Evss> implements Serializable {
	static final long serialVersionUID = 1L;

	public EvssList() {
		// The default name goes through Intl.intl, like the other evacuation lists.
		this(Intl.intl("Evacuation Inclines"));
	}

	public EvssList(String name) {
		super(name, Evss.class);
	}
}
