package eltabex.domain.variant;

/**
 * The kind "a ramp" of values of a unit type over one of the given inputs.
 */
public class DefRampProfile {
	/** What a ramp of a value may run over. */
	public enum Input {
		/**
		 * VariantProfile looks up ramp inputs by these names, so each needs a match in RampInputs.
		 */
		TIME, XPOS, YPOS, ZPOS, DEPTH
	}

	private final String d_name;
	private final int d_unitType;
	private final Input[] d_inputs;

	public DefRampProfile(String name, int unitType, Input[] inputs) {
		d_name = name;
		d_unitType = unitType;
		// The array is stored as given, not copied. Its first input is the one a new ramp runs
		// over.
		d_inputs = inputs;
	}

	/** The unit type of the ramp's values. */
	public int getUnitType() {
		return d_unitType;
	}

	public Input[] getInputs() {
		return d_inputs;
	}

	@Override
	public String toString() {
		return d_name;
	}
}
