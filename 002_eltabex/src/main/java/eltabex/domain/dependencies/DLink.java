package eltabex.domain.dependencies;

/**
 * How strongly a dependent object holds a reference.
 */
public enum DLink {
	/** The reference may be cleared (set to null) when the referenced object goes. */
	WEAK,
	/** The dependent object goes with the referenced object. */
	STRONG,
	/** The reference must be replaced by another object before the referenced object may go. */
	REQUIRED
}
