/*
 * Pairs the surface and colour of one side of a block made by the rasterization, which compares
 * them to decide whether all six sides of a block can share a single entry.
 */
package eltabex.domain.rasterization;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

import eltabex.domain.boundcond.surf.Surface;

/**
 * The surface and colour of one face of an FDS block.
 */
public class FaceProps implements Serializable {
	static final long serialVersionUID = 1L;

	public final Surface surface;
	public final Color color;

	public FaceProps(Surface surface, Color color) {
		this.surface = surface;
		this.color = color;
	}

	public Surface getSurface() {
		return surface;
	}

	public Color getColor() {
		return color;
	}

	/**
	 * The surface matches only by identity and the colour by value, null allowed; hashCode
	 * likewise mixes the surface's identity hash with the colour's hash, so equal objects hash
	 * alike.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof FaceProps && ((FaceProps)obj).surface == surface &&
			Objects.equals(((FaceProps)obj).color, color);
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(surface) * 31 + Objects.hashCode(color);
	}
}
