package eltabex.domain.boundcond.mat;

import java.util.Collections;
import java.util.List;

/**
 * A liquid material: it evaporates into the species given by its properties (no reactions of its
 * own).
 */
public class LiquidPyrolysis implements IPyrolysis {
	static final long serialVersionUID = 1L;

	@Override
	public List<Reaction> getReactions() {
		return Collections.emptyList();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LiquidPyrolysis;
	}

	@Override
	public int hashCode() {
		return LiquidPyrolysis.class.hashCode();
	}
}
