package eltabex.domain.quantity;

import java.io.Serializable;

/**
 * An output quantity as the model uses it: the FDS quantity and, for some, the objects (species,
 * particle, ...) it is measured for.
 */
public interface IQuantity extends Serializable {
	/** The FDS quantity. */
	public Quantity get();

	/** The number of object arguments. */
	public int getNumArgs();

	/** The text shown to the user. */
	public String getDescription();
}
