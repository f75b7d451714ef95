package eltabex.domain.geom;

import java.io.Serializable;

import eltabex.domain.Composite;

/**
 * A group of model objects (obstructions, holes, vents, ...) and of other groups.
 */
public class ModelComposite extends Composite<IModelObj> implements Serializable {
	static final long serialVersionUID = 1L;

	public ModelComposite(String name) {
		// Members of the group are limited to IModelObj and its subtypes.
		super(name, IModelObj.class);
	}
}
