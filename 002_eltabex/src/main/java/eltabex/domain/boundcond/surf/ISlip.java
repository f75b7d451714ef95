/*
 * Models the wall condition for tangential velocity as three kinds: two kinds without settings,
 * each shared through one constant, and a rough wall that carries a single roughness value.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Objects;

import melvotra.units.UnitDouble;

/**
 * The wall condition for the tangential velocity (SURF FREE_SLIP / NO_SLIP / ROUGHNESS).
 */
public interface ISlip extends Serializable {

	public static final class FreeSlip implements ISlip {
		private static final long serialVersionUID = 1L;

		private FreeSlip() {
		}

		/**
		 * Deserializing would otherwise make a second instance; returning the shared constant
		 * keeps FREE_SLIP the only one, so it can be compared by identity even though the class
		 * has no equals.
		 */
		private Object readResolve() {
			return FREE_SLIP;
		}
	}

	public static final class NoSlip implements ISlip {
		private static final long serialVersionUID = 1L;

		private NoSlip() {
		}

		private Object readResolve() {
			return NO_SLIP;
		}
	}

	/** A rough wall with the given sand-grain roughness. */
	public static final class RoughSlip implements ISlip {
		private static final long serialVersionUID = 1L;
		public final UnitDouble roughness;

		public RoughSlip(UnitDouble roughness) {
			this.roughness = roughness;
		}

		/**
		 * Two rough walls are equal when their roughness values are equal; two null roughnesses
		 * count as equal.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof RoughSlip && Objects.equals(roughness, ((RoughSlip) o).roughness);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(roughness);
		}
	}

	public static final FreeSlip FREE_SLIP = new FreeSlip();
	public static final NoSlip NO_SLIP = new NoSlip();
}
