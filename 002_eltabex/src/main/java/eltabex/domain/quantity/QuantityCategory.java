package eltabex.domain.quantity;

import eltabex.Intl;

/**
 * The groups of quantities that take a model object (a species, material, particle or HVAC
 * object) as argument.
 */
public enum QuantityCategory {
	SPECIES(Intl.intl("Species")),
	MATERIAL(Intl.intl("Material")),
	PARTICLE(Intl.intl("Particle")),
	HVAC(Intl.intl("HVAC"));

	/** The name of the group. */
	public final String category;

	/**
	 * getDefaultQuantForCategory matches categories by this localized text.
	 */
	QuantityCategory(String category) {
		this.category = category;
	}
}
