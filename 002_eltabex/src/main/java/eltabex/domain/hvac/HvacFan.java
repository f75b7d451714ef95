/*
 * Declares the fan HVAC component, which reports the FDS type id FAN.
 */
package eltabex.domain.hvac;

/**
 * A fan (HVAC TYPE_ID='FAN').
 */
public class HvacFan extends HvacComponent {
	static final long serialVersionUID = 1L;

	public HvacFan(String name) {
		super(name);
	}

	@Override
	public String getTypeId() {
		return "FAN";
	}
}
