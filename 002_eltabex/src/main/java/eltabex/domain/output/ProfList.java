/*
 * Holds profile records in a Composite restricted to ProfRec; without a given name it is called
 * Profiles through Intl.intl.
 */
package eltabex.domain.output;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The profile output (PROF).
 */
public class ProfList extends Composite<ProfRec> implements Serializable {
	static final long serialVersionUID = 1L;

	public ProfList() {
		this(Intl.intl("Profiles"));
	}

	public ProfList(String name) {
		super(name, ProfRec.class);
	}
}
