package melvotra.util;

/**
 * A function from an int to a float.
 */
@FunctionalInterface
public interface IntToFloatFunction {
	/**
	 * A primitive int-to-float function, so neither side is boxed.
	 */
	float applyAsFloat(int i);
}
