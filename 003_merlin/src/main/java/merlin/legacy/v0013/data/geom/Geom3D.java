/*
 * Abstract base for records that hold their geometry as an array of 3D points.
 */
package merlin.legacy.v0013.data.geom;

import javax.vecmath.Point3d;

public abstract class Geom3D extends AGeom {

	private static final long serialVersionUID = 1L;
	
	public Point3d[] d_points;	
}
