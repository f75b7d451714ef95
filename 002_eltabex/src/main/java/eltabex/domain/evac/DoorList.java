package eltabex.domain.evac;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The FDS+Evac Doors of the model (shown when FDS+Evac is on).
 */
public class DoorList extends Composite<Door> implements Serializable {
	static final long serialVersionUID = 1L;

	public DoorList() {
		// The default name goes through Intl.intl, like the other lists.
		this(Intl.intl("Doors"));
	}

	public DoorList(String name) {
		super(name, Door.class);
	}
}
