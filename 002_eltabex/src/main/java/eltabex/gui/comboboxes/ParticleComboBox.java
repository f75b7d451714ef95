/*
 * Combo box of the Particle items in a ParticleList, built through one of two PyroComboBox
 * constructors.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;

/**
 * Combo box over the particles of a ParticleList.
 */
public class ParticleComboBox extends PyroComboBox<Particle> {
	private static final long serialVersionUID = 3220502076550265424L;

	public ParticleComboBox(ParticleList manager) {
		super(manager, Particle.class);
	}

	/**
	 * Passes defObj and nullName to the superclass unchanged.
	 */
	public ParticleComboBox(ParticleList manager, Particle defObj, String nullName) {
		super(manager, defObj, nullName, Particle.class);
	}
}
