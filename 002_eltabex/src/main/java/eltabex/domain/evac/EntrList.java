package eltabex.domain.evac;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The FDS+Evac Entrances of the model (shown when FDS+Evac is on).
 */
public class EntrList extends Composite<Entr> implements Serializable {
	static final long serialVersionUID = 1L;

	public EntrList() {
		// The default name goes through Intl.intl, like the other evacuation lists.
		this(Intl.intl("Entrances"));
	}

	public EntrList(String name) {
		super(name, Entr.class);
	}
}
