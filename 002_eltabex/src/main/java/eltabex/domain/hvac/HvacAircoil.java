package eltabex.domain.hvac;

/**
 * A heating or cooling coil (HVAC TYPE_ID='AIRCOIL').
 */
public class HvacAircoil extends HvacComponent {
	static final long serialVersionUID = 1L;

	public HvacAircoil(String name) {
		super(name);
	}

	@Override
	public String getTypeId() {
		// A fixed value shared by every coil.
		return "AIRCOIL";
	}
}
