/*
 * Converts to a single point taken from the first stored point, so at least one point must be
 * present.
 */
package merlin.legacy.v0013.data.geom;

public class Point extends Geom3D {

	static final long serialVersionUID = 1L;

	@Override
	protected melvotra.geometry.objs.IGeom convertGeom() {
		return new melvotra.geometry.objs.Point(d_points[0]);
	}
}
