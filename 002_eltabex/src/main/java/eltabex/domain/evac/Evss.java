package eltabex.domain.evac;

/**
 * An FDS+Evac Evacuation incline (EVSS).
 */
public class Evss extends AEvacObj {
	static final long serialVersionUID = 1L;

	public Evss(String name) {
		super(name);
	}

	@Override
	public String getRecordType() {
		// A fixed record name; each subclass returns its own.
		return "EVSS";
	}
}
