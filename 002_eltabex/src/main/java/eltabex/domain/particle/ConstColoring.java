/*
 * Colours every particle of a type with one fixed Color; two instances are equal when their
 * colours are equal, with Objects.equals letting a null colour match a null colour.
 */
package eltabex.domain.particle;

import java.awt.Color;
import java.util.Objects;

/**
 * One colour for all particles (FDS PART RGB).
 */
public class ConstColoring implements IColoring {
	static final long serialVersionUID = 1L;

	public final Color color;

	public ConstColoring(Color color) {
		this.color = color;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConstColoring && Objects.equals(((ConstColoring)obj).color, color);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(color);
	}
}
