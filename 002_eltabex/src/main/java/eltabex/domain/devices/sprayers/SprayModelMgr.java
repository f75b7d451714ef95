package eltabex.domain.devices.sprayers;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;

/**
 * The spray models of sprinklers and nozzles.
 */
public class SprayModelMgr extends Composite<SprayModel> implements Serializable {
	/**
	 * Spray models are looked up and added through the Composite, which is built for SprayModel
	 * members.
	 */
	static final long serialVersionUID = 1L;

	public SprayModelMgr() {
		this(Intl.intl("Spray Models"));
	}

	public SprayModelMgr(String name) {
		super(name, SprayModel.class);
	}

	/** The spray of new sprinklers: the first water spray, made when there is none. */
	public SprayModel getDefaultWaterSpray(ParticleList particles) {
		// Any model whose particle is a liquid counts, whatever its name. Models with no particle
		// are skipped.
		for (SprayModel m : flatten())
			if (m.getParticle() != null && m.getParticle().isType(Particle.Type.LIQUID)) return m;
		// Reached only when no liquid spray exists, so repeated calls return the same model.
		SprayModel model = new SprayModel(Intl.intl("Water Spray"), getWater(particles));
		add(model);
		return model;
	}

	/** The particle of new sprays: the model's WATER droplets, added when missing. */
	public static Particle getWater(ParticleList particles) {
		Particle water = particles.get(ParticleList.WATER);
		if (water == null) {
			water = new Particle(ParticleList.WATER, Particle.Type.LIQUID, new Output(10), null);
			// Added to the list, so later calls find and share this one particle.
			particles.add(water);
		}
		return water;
	}
}
