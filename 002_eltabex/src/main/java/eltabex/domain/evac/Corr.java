/*
 * Names the CORR record type for the keyword set that AEvacObj holds.
 */
package eltabex.domain.evac;

/**
 * An FDS+Evac Corridor (CORR).
 */
public class Corr extends AEvacObj {
	static final long serialVersionUID = 1L;

	public Corr(String name) {
		super(name);
	}

	@Override
	public String getRecordType() {
		return "CORR";
	}
}
