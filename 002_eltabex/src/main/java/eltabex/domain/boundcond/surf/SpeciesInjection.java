package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Objects;

import eltabex.domain.ExSpec;
import eltabex.domain.TimeFunction;

/**
 * A species a surface gives off: its mass flux (a UnitDouble, FDS MASS_FLUX) or its mass fraction
 * (a Double, FDS MASS_FRACTION), and how it ramps up.
 */
public class SpeciesInjection implements Serializable {
	static final long serialVersionUID = 1L;

	public final ExSpec species;
	public final Object val;
	public final TimeFunction<?> func;

	public SpeciesInjection(ExSpec species, Object val, TimeFunction<?> func) {
		this.species = species;
		this.val = val;
		this.func = func;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SpeciesInjection)) return false;
		SpeciesInjection s = (SpeciesInjection)obj;
		// The species is compared by identity; the value and the ramp are compared by equals.
		return s.species == species && Objects.equals(s.val, val) && Objects.equals(s.func, func);
	}

	@Override
	public int hashCode() {
		// Identity hash of the species to match equals. The ramp is left out, and equal objects
		// still hash alike.
		return System.identityHashCode(species) * 31 + Objects.hashCode(val);
	}
}
