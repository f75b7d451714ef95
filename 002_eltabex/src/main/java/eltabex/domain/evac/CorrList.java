package eltabex.domain.evac;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The FDS+Evac Corridors of the model (shown when FDS+Evac is on).
 */
public class CorrList extends Composite<Corr> implements Serializable {
	static final long serialVersionUID = 1L;

	public CorrList() {
		// The default name goes through Intl.intl, like the other evacuation lists.
		this(Intl.intl("Corridors"));
	}

	public CorrList(String name) {
		super(name, Corr.class);
	}
}
