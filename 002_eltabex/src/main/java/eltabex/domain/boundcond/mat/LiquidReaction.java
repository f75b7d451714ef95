/*
 * Describes a liquid's evaporation as an immutable boiling-temperature rate plus the byproducts
 * held by Reaction. Both the nested Rate and the reaction compare by content, so equal settings
 * from separate imports count as one reaction.
 */
package eltabex.domain.boundcond.mat;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

/**
 * The evaporation of a liquid material: it boils at a temperature (FDS BOILING_TEMPERATURE) and
 * gives the species of its byproducts.
 */
public class LiquidReaction extends Reaction {
	static final long serialVersionUID = 1L;

	/** When the liquid evaporates. */
	public static class Rate implements Serializable {
		static final long serialVersionUID = 1L;
		public final UnitDouble d_boilingTemp;

		public Rate() {
			// The default boils at 100 °C.
			this(new UnitDouble(100.0, SI.CELSIUS));
		}

		public Rate(UnitDouble boilingTemp) {
			d_boilingTemp = boilingTemp;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Rate && Objects.equals(((Rate) obj).d_boilingTemp, d_boilingTemp);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(d_boilingTemp);
		}
	}

	public final Rate d_rate;

	public LiquidReaction(Rate rate, ReacByproducts byproducts) {
		super(byproducts);
		d_rate = rate;
	}

	@Override
	public boolean equals(Object obj) {
		// Objects.equals lets either the rate or the byproducts be null; hashCode uses the same
		// two fields, so equal reactions hash alike.
		return obj instanceof LiquidReaction && Objects.equals(((LiquidReaction) obj).d_rate, d_rate)
				&& Objects.equals(((LiquidReaction) obj).d_byproducts, d_byproducts);
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_rate, d_byproducts);
	}
}
