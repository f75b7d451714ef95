package eltabex.domain.geom;

import java.io.Serializable;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

/**
 * A group of model objects (obstructions, holes, vents, ...) and of other groups.
 */
public class ModelComposite extends Composite<IPyroObject> implements Serializable {
	static final long serialVersionUID = 1L;

	public ModelComposite(String name) {
		super(name, IPyroObject.class);
	}
}
