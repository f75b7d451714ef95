package eltabex.domain.boundcond.mat;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The solid materials (MATL) of the model, in groups.
 */
public class MaterialManager extends Composite<Material> implements Serializable {
	static final long serialVersionUID = 1L;

	public MaterialManager() {
		this(Intl.intl("Materials"));
	}

	/**
	 * Material.class is passed to Composite as the element type.
	 */
	public MaterialManager(String name) {
		super(name, Material.class);
	}
}
