package inferno.sim;

/**
 * Shared simulation time constants.
 */
public class DTUtil {
	/** Default initialization value. */
	public static final double DTMOD_INIT=0;
}
