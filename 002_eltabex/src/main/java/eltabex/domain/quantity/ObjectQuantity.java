package eltabex.domain.quantity;


import eltabex.domain.IPyroObject;
import eltabex.util.Util;

/**
 * A quantity measured for model objects (e.g. the mass fraction of a species).
 */
public class ObjectQuantity implements IQuantity {
	static final long serialVersionUID = 1L;

	private final Quantity d_quantity;
	/** The objects, in the order of the quantity's required types. */
	public final IPyroObject[] objects;

	public ObjectQuantity(Quantity quantity, IPyroObject... objects) {
		d_quantity = quantity;
		// The array is stored as given. Its contents take part in equals and hashCode, so they
		// must not change while the quantity is used as a key.
		this.objects = objects;
	}

	@Override
	public Quantity get() {
		return d_quantity;
	}

	@Override
	public int getNumArgs() {
		return objects.length;
	}

	@Override
	public String getDescription() {
		// E.g. a quantity named X with objects A and B reads "X (A, B)"; with no objects it reads
		// "X ()".
		StringBuilder sb = new StringBuilder(d_quantity.name);
		sb.append(" (");
		for (int m = 0; m < objects.length; m++) {
			if (m > 0) sb.append(", ");
			sb.append(Util.getName(objects[m]));
		}
		return sb.append(")").toString();
	}

	/** Equal quantity and the same objects. */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ObjectQuantity)) return false;
		ObjectQuantity o = (ObjectQuantity)obj;
		// Compares the quantity by identity and the objects by identity, position by position.
		if (o.d_quantity != d_quantity || o.objects.length != objects.length) return false;
		for (int m = 0; m < objects.length; m++)
			if (o.objects[m] != objects[m]) return false;
		return true;
	}

	@Override
	public int hashCode() {
		int h = d_quantity.hashCode();
		for (IPyroObject o : objects)
			h = h * 31 + System.identityHashCode(o);
		return h;
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
