package eltabex.domain.hvac;

/**
 * A leakage path of the HVAC system (HVAC TYPE_ID='LEAK').
 */
public class HvacLeak extends HvacComponent {
	static final long serialVersionUID = 1L;

	public HvacLeak(String name) {
		super(name);
	}

	@Override
	public String getTypeId() {
		// A fixed value shared by every leak.
		return "LEAK";
	}
}
