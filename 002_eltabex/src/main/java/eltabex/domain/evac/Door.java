/*
 * Names the DOOR record type for the keyword set that AEvacObj holds.
 */
package eltabex.domain.evac;

/**
 * An FDS+Evac Door (DOOR).
 */
public class Door extends AEvacObj {
	static final long serialVersionUID = 1L;

	public Door(String name) {
		super(name);
	}

	@Override
	public String getRecordType() {
		return "DOOR";
	}
}
