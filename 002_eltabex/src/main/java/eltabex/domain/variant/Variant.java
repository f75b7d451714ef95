package eltabex.domain.variant;

import java.io.Serializable;
import java.util.Objects;

import eltabex.domain.ramp.Ramp;

import melvotra.units.UnitDouble;

/**
 * A value that may be left to FDS (default), given as a constant, or given as a ramp.
 */
public class Variant implements Serializable {
	static final long serialVersionUID = 1L;

	public enum Type { DEFAULT, CONSTANT, RAMP }

	/** Left to FDS. */
	public static final Variant DEFAULT = new Variant(Type.DEFAULT, null);

	private final Type d_type;
	/** The constant (a UnitDouble) or the ramp; null for the default. */
	public final Object val;

	private Variant(Type type, Object val) {
		d_type = type;
		this.val = val;
	}

	public static Variant constant(UnitDouble val) {
		return new Variant(Type.CONSTANT, val);
	}

	public static Variant ramp(Ramp ramp) {
		return new Variant(Type.RAMP, ramp);
	}

	public Type getType() {
		return d_type;
	}

	public boolean isDefault() {
		return d_type == Type.DEFAULT;
	}

	public boolean isConstant() {
		return d_type == Type.CONSTANT;
	}

	public boolean isRamp() {
		return d_type == Type.RAMP;
	}

	/** Keeps the one default instance after reading. */
	private Object readResolve() {
		// Without this, a read copy would still pass isDefault but would not be == DEFAULT.
		return d_type == Type.DEFAULT ? DEFAULT : this;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares by value. Two constants of equal values are equal. A constant holding null is
		// not equal to DEFAULT, since the types differ.
		return obj instanceof Variant && ((Variant)obj).d_type == d_type && Objects.equals(((Variant)obj).val, val);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: the type and the value both count.
		return d_type.hashCode() * 31 + Objects.hashCode(val);
	}

	@Override
	public String toString() {
		// For example, "DEFAULT" alone, or "CONSTANT" followed by the value.
		return d_type + (val != null ? " " + val : "");
	}
}
