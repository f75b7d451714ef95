/*
 * Builds one polygon from the stored points, and returns it triangulated instead when the points
 * are not coplanar within a tolerance of 1e-6.
 */
package merlin.legacy.v0013.data.geom;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PolyUtil;

public class ConvexPoly extends Geom3D {

	private static final long serialVersionUID = 1L;

	@Override
	protected melvotra.geometry.objs.IGeom convertGeom() {
		IPolygon poly = PolyUtil.newPoly(d_points);
		if (!Util3D.areCoplanar(1.0e-6, d_points))
			return poly.triangulate(0);

		return poly;
	}
}
