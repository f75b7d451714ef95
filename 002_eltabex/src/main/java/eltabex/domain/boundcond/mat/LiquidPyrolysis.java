package eltabex.domain.boundcond.mat;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import melvotra.units.UnitDouble;

/**
 * A liquid material: it evaporates when it reaches its boiling temperature, giving the species of
 * its reaction's byproducts; the heat of combustion of the vapour may be given (FDS
 * HEAT_OF_COMBUSTION). A liquid made without a reaction evaporates into the species given by its
 * properties.
 */
public class LiquidPyrolysis implements IPyrolysis {
	static final long serialVersionUID = 1L;

	/** Null when not given. */
	private final UnitDouble d_heatOfCombust;
	/** Null when the liquid has no reaction of its own. */
	private final LiquidReaction d_reaction;

	public LiquidPyrolysis() {
		this(null, null);
	}

	/**
	 * Either argument may be null. Without a reaction the liquid evaporates into the species given
	 * by its properties.
	 */
	public LiquidPyrolysis(UnitDouble heatOfCombust, LiquidReaction reaction) {
		d_heatOfCombust = heatOfCombust;
		d_reaction = reaction;
	}

	public UnitDouble getHeatOfCombustion() {
		return d_heatOfCombust;
	}

	@Override
	public List<Reaction> getReactions() {
		// At most one reaction: an empty list without one, an unmodifiable one-element list with
		// one.
		return d_reaction == null ? Collections.emptyList() : Collections.singletonList(d_reaction);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LiquidPyrolysis && Objects.equals(((LiquidPyrolysis) obj).d_heatOfCombust, d_heatOfCombust)
				&& Objects.equals(((LiquidPyrolysis) obj).d_reaction, d_reaction);
	}

	@Override
	public int hashCode() {
		return Objects.hash(LiquidPyrolysis.class, d_heatOfCombust, d_reaction);
	}
}
