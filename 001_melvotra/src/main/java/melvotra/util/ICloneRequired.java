package melvotra.util;

/**
 * Marks the objects that must be copied with {@link #clone()} (not shared) when their owner is
 * copied.
 */
public interface ICloneRequired extends Cloneable {
	/**
	 * Redeclared here so clone is public through this interface.
	 */
	Object clone();
}
