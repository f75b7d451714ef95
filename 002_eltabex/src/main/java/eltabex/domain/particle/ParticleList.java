package eltabex.domain.particle;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The particle types (PART) of the model, in groups.
 */
public class ParticleList extends Composite<Particle> implements Serializable {
	static final long serialVersionUID = 1L;

	/** The name of the water droplets of sprinklers. */
	public static final String WATER = "WATER";

	public ParticleList() {
		// The default name is the localized "Particles".
		this(Intl.intl("Particles"));
	}

	public ParticleList(String name) {
		super(name, Particle.class);
	}
}
