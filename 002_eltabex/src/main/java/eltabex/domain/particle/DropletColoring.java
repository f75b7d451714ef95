/*
 * Colours particles by a set of property ids, copied into a LinkedHashSet so that the order of
 * first appearance is kept and duplicate ids drop out.
 */
package eltabex.domain.particle;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Particles coloured by their properties (FDS PART QUANTITIES): 0 temperature, 1 diameter,
 * 2 velocity, 3 mass, 4 age.
 */
public class DropletColoring implements IColoring {
	static final long serialVersionUID = 1L;

	public final Set<Integer> d_properties;

	public DropletColoring(Collection<Integer> properties) {
		// The copy detaches the set from the caller's collection; a null collection throws
		// NullPointerException here.
		d_properties = new LinkedHashSet<>(properties);
	}

	@Override
	public boolean equals(Object obj) {
		// Set equality ignores order, so colourings built from [1, 0] and [0, 1] are equal
		// although they iterate differently.
		return obj instanceof DropletColoring && ((DropletColoring)obj).d_properties.equals(d_properties);
	}

	@Override
	public int hashCode() {
		return d_properties.hashCode();
	}
}
