package common.geom;

import javax.vecmath.Vector3d;

public class Trig {

	/**
	 * Get the signed angle in the XY plane from ref to dir.
	 */
	public static double angle(Vector3d ref, Vector3d dir) {
		// handle null case.
		if (ref == null || dir == null) {
			return 0;
		}

		// atan2(cross, dot) gives the angle in (-pi, pi]; it is positive when dir is
		// counter-clockwise from ref. For example, ref (1,0) and dir (0,1) give pi/2.
		return Math.atan2(ref.x * dir.y - ref.y * dir.x, ref.x * dir.x + ref.y * dir.y);
	}

}
