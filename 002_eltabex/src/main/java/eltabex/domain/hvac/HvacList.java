package eltabex.domain.hvac;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The HVAC ducts, nodes and components of the model.
 */
public class HvacList extends Composite<IHvacObject> implements Serializable {
	static final long serialVersionUID = 1L;

	public HvacList() {
		// The default name is translated through Intl.
		this(Intl.intl("HVAC Systems"));
	}

	public HvacList(String name) {
		super(name, IHvacObject.class);
	}
}
