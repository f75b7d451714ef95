/*
 * Wraps one quantity that takes no objects so it can stand as an IQuantity with zero arguments;
 * its description and text are the quantity's name, and two instances are equal only when they
 * wrap the same quantity.
 */
package eltabex.domain.quantity;

/**
 * A quantity without object arguments.
 */
public class StaticQuantity implements IQuantity {
	static final long serialVersionUID = 1L;

	private final Quantity d_quantity;

	public StaticQuantity(Quantity quantity) {
		d_quantity = quantity;
	}

	@Override
	public Quantity get() {
		return d_quantity;
	}

	@Override
	public int getNumArgs() {
		return 0;
	}

	@Override
	public String getDescription() {
		return d_quantity.name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StaticQuantity && ((StaticQuantity)obj).d_quantity == d_quantity;
	}

	@Override
	public int hashCode() {
		return d_quantity.hashCode();
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
