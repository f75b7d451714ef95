/*
 * Declares the filter HVAC component; its only behaviour is reporting the type id FILTER.
 */
package eltabex.domain.hvac;

/**
 * A filter (HVAC TYPE_ID='FILTER').
 */
public class HvacFilter extends HvacComponent {
	static final long serialVersionUID = 1L;

	public HvacFilter(String name) {
		super(name);
	}

	@Override
	public String getTypeId() {
		return "FILTER";
	}
}
