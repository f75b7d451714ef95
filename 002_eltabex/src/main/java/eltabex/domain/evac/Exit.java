/*
 * Names the EXIT record type for the keyword set that AEvacObj holds.
 */
package eltabex.domain.evac;

/**
 * An FDS+Evac Exit (EXIT).
 */
public class Exit extends AEvacObj {
	static final long serialVersionUID = 1L;

	public Exit(String name) {
		super(name);
	}

	@Override
	public String getRecordType() {
		return "EXIT";
	}
}
