package eltabex.domain.evac;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The FDS+Evac Person Types of the model (shown when FDS+Evac is on).
 */
public class PersList extends Composite<Pers> implements Serializable {
	static final long serialVersionUID = 1L;

	public PersList() {
		// The default name goes through Intl.intl, like the other evacuation lists.
		this(Intl.intl("Person Types"));
	}

	public PersList(String name) {
		super(name, Pers.class);
	}
}
