package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The surfaces (SURF) of the model, in groups. The manager of a model always holds the predefined
 * surfaces.
 */
public class SurfaceManager extends Composite<Surface> implements Serializable {
	static final long serialVersionUID = 1L;

	/** The surfaces of a model, with the predefined ones. */
	public SurfaceManager() {
		// The group constructor adds no defaults; only the model's manager gets them here.
		this(Intl.intl("Surfaces"));
		addDefaults();
	}

	/** A group of surfaces. */
	public SurfaceManager(String name) {
		super(name, Surface.class);
	}

	/** Adds each predefined surface that is missing. */
	public void addDefaults() {
		for (PredefSurf psurf : PredefSurf.values())
			addDefault(psurf.newSurface());
	}

	/** The predefined surface. */
	public Surface get(PredefSurf psurf) {
		// Finds the surface by the constant's name, the same name newSurface gives it.
		return get(psurf.name());
	}
}
