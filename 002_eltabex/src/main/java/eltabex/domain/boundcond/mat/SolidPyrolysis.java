package eltabex.domain.boundcond.mat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import melvotra.units.UnitDouble;

/**
 * The pyrolysis of a solid material: its reactions and the heat of combustion of the gases it
 * gives (FDS MATL HEAT_OF_COMBUSTION).
 */
public class SolidPyrolysis implements IPyrolysis {
	static final long serialVersionUID = 1L;

	/** The heat of combustion, or null for the reaction's. */
	public final UnitDouble d_heatOfCombustion;
	private final List<SolidReaction> d_reactions;

	/** A solid that does not react. */
	public SolidPyrolysis() {
		this(null, new ArrayList<>());
	}

	public SolidPyrolysis(UnitDouble heatOfCombustion, List<SolidReaction> reactions) {
		d_heatOfCombustion = heatOfCombustion;
		// Copies the list, so later changes to the caller's list do not reach this pyrolysis.
		d_reactions = new ArrayList<>(reactions);
	}

	/**
	 * Returns the stored list itself, not a copy: changes made through it change this pyrolysis,
	 * its equality and its hash.
	 */
	@Override
	public List<SolidReaction> getReactions() {
		return d_reactions;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SolidPyrolysis && Objects.equals(((SolidPyrolysis)obj).d_heatOfCombustion, d_heatOfCombustion) &&
			((SolidPyrolysis)obj).d_reactions.equals(d_reactions);
	}

	/**
	 * Hashes only the reactions. Equal objects have equal reaction lists, so they still hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		return d_reactions.hashCode();
	}
}
