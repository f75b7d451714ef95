package eltabex.domain.evac;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The FDS+Evac Exits of the model (shown when FDS+Evac is on).
 */
public class ExitList extends Composite<Exit> implements Serializable {
	static final long serialVersionUID = 1L;

	public ExitList() {
		// The default name goes through Intl.intl, like the other lists.
		this(Intl.intl("Exits"));
	}

	public ExitList(String name) {
		super(name, Exit.class);
	}
}
