/*
 * Converts the stored points, in array order, into one 3D polyline.
 */
package merlin.legacy.v0013.data.geom;

import melvotra.geometry.objs.PolyLine;

public class PolyLine3d extends Geom3D {

	private static final long serialVersionUID = 1L;

	@Override
	protected melvotra.geometry.objs.IGeom convertGeom() {
		return new PolyLine(d_points);
	}
}
