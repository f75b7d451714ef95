package eltabex.domain.evac;

/**
 * An FDS+Evac Person type (PERS).
 */
public class Pers extends AEvacObj {
	static final long serialVersionUID = 1L;

	public Pers(String name) {
		super(name);
	}

	@Override
	public String getRecordType() {
		// A fixed record name; each subclass returns its own.
		return "PERS";
	}
}
