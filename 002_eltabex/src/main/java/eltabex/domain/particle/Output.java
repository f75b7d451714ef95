package eltabex.domain.particle;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

/**
 * The output of a particle type: how long particles live (FDS AGE) and the fraction of them
 * written to Smokeview (SAMPLING_FACTOR).
 */
public class Output implements Serializable {
	static final long serialVersionUID = 1L;

	public final UnitDouble d_age;
	public final int d_samplingFactor;

	/** The FDS default age (1e5 s) and the given sampling factor. */
	public Output(int samplingFactor) {
		this(new UnitDouble(1e5, SI.SECOND), samplingFactor);
	}

	public Output(UnitDouble age, int samplingFactor) {
		d_age = age;
		d_samplingFactor = samplingFactor;
	}

	@Override
	public boolean equals(Object obj) {
		// Needs a non-null age, because equals is called on it.
		return obj instanceof Output && ((Output)obj).d_age.equals(d_age) && ((Output)obj).d_samplingFactor == d_samplingFactor;
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_age, d_samplingFactor);
	}
}
