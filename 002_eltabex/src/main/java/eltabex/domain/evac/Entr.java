/*
 * Names the ENTR record type for the keyword set that AEvacObj holds.
 */
package eltabex.domain.evac;

/**
 * An FDS+Evac Entrance (ENTR).
 */
public class Entr extends AEvacObj {
	static final long serialVersionUID = 1L;

	public Entr(String name) {
		super(name);
	}

	@Override
	public String getRecordType() {
		return "ENTR";
	}
}
