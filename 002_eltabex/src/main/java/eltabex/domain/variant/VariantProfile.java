package eltabex.domain.variant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.ramp.Ramp;

/**
 * The kinds a value may take (default, constant, ramp), in the order they are offered; the first
 * gives the value of a new object.
 */
public class VariantProfile {
	private final List<Object> d_options;

	public VariantProfile(Object... options) {
		// Arrays.asList wraps the array without copying it. At least one option is needed, or
		// getDefault fails.
		d_options = Collections.unmodifiableList(Arrays.asList(options));
	}

	/** The kinds (DefaultProfile, ConstProfile, DefRampProfile, FractionalRampProfile). */
	public List<Object> getOptions() {
		return d_options;
	}

	/** The value of a new object: that of the first kind. */
	public Variant getDefault() {
		// With no options this throws IndexOutOfBoundsException.
		Object first = d_options.get(0);
		if (first instanceof ConstProfile)
			return Variant.constant(((ConstProfile)first).getDefault());
		// A new ramp is empty, runs over the kind's first input, and is in the kind's unit type.
		// The kind needs at least one input, or get(0) throws.
		if (first instanceof DefRampProfile)
			return Variant.ramp(new Ramp(Collections.emptyList(), getRampInputs(((DefRampProfile)first).getInputs()).get(0),
				((DefRampProfile)first).getUnitType()));
		// Uses the fractions' unit type, not the base's.
		if (first instanceof FractionalRampProfile)
			return Variant.ramp(new Ramp(Collections.emptyList(), getRampInputs(((FractionalRampProfile)first).getInputs()).get(0),
				((FractionalRampProfile)first).getUnitType()));
		// A DefaultProfile, or any other kind, leaves the value to FDS.
		return Variant.DEFAULT;
	}

	/** The ramp inputs (of the same names) of a ramp kind's inputs; the first is a new ramp's. */
	public static List<IRampInput> getRampInputs(DefRampProfile.Input[] inputs) {
		List<IRampInput> result = new ArrayList<>();
		// Each input maps to the RampInputs entry of the same name, in the same order.
		for (DefRampProfile.Input in : inputs)
			result.add(RampInputs.valueOf(in.name()));
		return result;
	}
}
