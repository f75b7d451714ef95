package eltabex.domain.output;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The 3D slice output (SLCF volumes).
 */
public class Slice3dList extends Composite<VolumeSlice> implements Serializable {
	static final long serialVersionUID = 1L;

	public Slice3dList() {
		this(Intl.intl("3D Slices"));
	}

	public Slice3dList(String name) {
		super(name, VolumeSlice.class);
	}

	/** Whether no other slice of the list is the same as the slice. */
	public boolean isUnique(VolumeSlice slice) {
		// Compares with equals but skips the slice itself by identity, so a slice already in the
		// list is not its own duplicate.
		for (VolumeSlice s : flatten())
			if (s != slice && s.equals(slice)) return false;
		return true;
	}
}
