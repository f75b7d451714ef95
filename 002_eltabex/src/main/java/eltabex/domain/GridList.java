package eltabex.domain;

import java.io.Serializable;

import eltabex.Intl;

/**
 * The meshes of the model, in groups.
 */
public class GridList extends Composite<Grid> implements Serializable {
	static final long serialVersionUID = 1L;

	public GridList() {
		this(Intl.intl("Meshes"));
	}

	public GridList(String name) {
		// Grid.class tells the composite which element type it holds.
		super(name, Grid.class);
	}
}
