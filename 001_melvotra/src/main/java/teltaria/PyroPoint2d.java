package teltaria;

/**
 * Used for returning a PyroPoint2d over JavaClass loader boundaries.
 */
public class PyroPoint2d
{
	/**
	 * Immutable value type carried between the host and plugin class loaders.
	 */
	public final double x;
	public final double y;

	public PyroPoint2d(double x, double y) {
	    this.x = x;
	    this.y = y;
    }
}
