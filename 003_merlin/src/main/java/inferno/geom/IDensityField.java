package inferno.geom;

import java.io.Serializable;

import javax.vecmath.Point2d;

/**
 * Serializable so density fields can be stored with the objects that hold them.
 */
public interface IDensityField extends Serializable {
	/**
	 * Gets the point density at the given point.
	 */
	public double getDensity(Point2d p);
}
