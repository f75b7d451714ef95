package eltabex.domain.boundcond.mat;

import java.io.Serializable;
import java.util.List;

/**
 * How a material decomposes: its reactions.
 */
public interface IPyrolysis extends Serializable {
	/**
	 * Empty when the material does not react; the shown implementations never return null.
	 */
	public List<? extends Reaction> getReactions();
}
