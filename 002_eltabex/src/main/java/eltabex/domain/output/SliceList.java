package eltabex.domain.output;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The 2D slice output (SLCF planes).
 */
public class SliceList extends Composite<PlanarSlice> implements Serializable {
	static final long serialVersionUID = 1L;

	public SliceList() {
		this(Intl.intl("2D Slices"));
	}

	public SliceList(String name) {
		super(name, PlanarSlice.class);
	}
}
