package eltabex.util;

import javax.vecmath.Point3d;

/**
 * Puts the corners of a box in order.
 */
public class Rectifier {
	/** Swaps coordinates so that min holds the smaller and max the larger of each. */
	public static void rectify(Point3d min, Point3d max) {
		double t;
		// Each axis is swapped on its own, e.g. min (3,0,0) and max (1,2,0) become min (1,0,0) and
		// max (3,2,0).
		if (min.x > max.x) { t = min.x; min.x = max.x; max.x = t; }
		if (min.y > max.y) { t = min.y; min.y = max.y; max.y = t; }
		if (min.z > max.z) { t = min.z; min.z = max.z; max.z = t; }
	}
}
