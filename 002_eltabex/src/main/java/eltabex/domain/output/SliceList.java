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

	/** Whether no other slice of the list is the same as the slice. */
	public boolean isUnique(PlanarSlice slice) {
		// Compares with equals but skips the slice itself by identity, so a slice already in the
		// list is not its own duplicate.
		for (PlanarSlice s : flatten())
			if (s != slice && s.equals(slice)) return false;
		return true;
	}
}
