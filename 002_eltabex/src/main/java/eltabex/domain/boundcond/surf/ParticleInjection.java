package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.particle.Particle;

import melvotra.units.UnitDouble;

/**
 * Particles emitted from a surface (SURF PART_ID, NPPC, PARTICLE_MASS_FLUX, DT_INSERT).
 * The particle field is written after construction by the legacy converter (delay load), so it
 * is not final.
 */
public class ParticleInjection implements Serializable {
	private static final long serialVersionUID = 1L;

	private Particle d_particle;
	public final int d_numPartsPerCell;
	/** Null for massless (tracer) particles. */
	private final TimeBasedValue<UnitDouble> d_massFlux;
	public final UnitDouble d_dtInsert;

	/** The defaults: one particle per cell, 0.01 s between insertions, no mass flux given. */
	public ParticleInjection() {
		// The particle stays null until it is set later. The mass flux is zero in kg/(m²·s) with
		// the default ramp, but it is not null.
		this(null, 1, new TimeBasedValue<UnitDouble>(
				new UnitDouble(0.0, SI.KILOGRAM.divide(SI.METER.pow(2).multiply(SI.SECOND))), TimeFunction.newDefault()),
				new UnitDouble(0.01, SI.SECOND));
	}

	/**
	 * The particle may be null until the converter sets it. A null massFlux marks massless
	 * particles.
	 */
	public ParticleInjection(Particle particle, int numPartsPerCell, TimeBasedValue<UnitDouble> massFlux,
			UnitDouble dtInsert) {
		d_particle = particle;
		d_numPartsPerCell = numPartsPerCell;
		d_massFlux = massFlux;
		d_dtInsert = dtInsert;
	}

	public Particle getParticle() {
		return d_particle;
	}

	public TimeBasedValue<UnitDouble> getMassFlux() {
		return d_massFlux;
	}
}
