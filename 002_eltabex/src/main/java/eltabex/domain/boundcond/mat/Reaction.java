package eltabex.domain.boundcond.mat;

import java.io.Serializable;

/**
 * A reaction of a material (solid pyrolysis or liquid evaporation) and what it leaves.
 */
public abstract class Reaction implements Serializable {
	static final long serialVersionUID = 1L;

	/** The residue materials and the gas species the reaction gives. */
	public final ReacByproducts d_byproducts;

	/**
	 * byproducts is stored as given; the subclasses compare it with Objects.equals, so null is
	 * accepted.
	 */
	protected Reaction(ReacByproducts byproducts) {
		d_byproducts = byproducts;
	}
}
