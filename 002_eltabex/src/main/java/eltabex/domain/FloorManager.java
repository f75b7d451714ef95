package eltabex.domain;

import java.io.Serializable;

import eltabex.Intl;

/**
 * The floors of the model.
 */
public class FloorManager extends Composite<Floor> implements Serializable {
	static final long serialVersionUID = 1L;

	public FloorManager() {
		this(Intl.intl("Floors"));
	}

	public FloorManager(String name) {
		super(name, Floor.class);
	}

	/** Adds the first floor (at elevation 0) to a model without floors. */
	public void addDefaults() {
		// Once any floor exists this does nothing, so calling it again never adds a second floor.
		if (flatten().isEmpty())
			add(new Floor(Intl.intl("Floor 1")));
	}
}
