package eltabex.domain.evac;

/**
 * An FDS+Evac Evacuation hole (EVHO).
 */
public class Evho extends AEvacObj {
	static final long serialVersionUID = 1L;

	public Evho(String name) {
		super(name);
	}

	@Override
	public String getRecordType() {
		// A fixed record name; each subclass returns its own.
		return "EVHO";
	}
}
