/*
 * Searches for displayable geometry near a point. test tells the search which bounding boxes meet
 * a sphere of radius tol around loc. result records each marked geometry that is of type T and
 * passes the filter. Records are keyed by identity, and each one places a vertex hit at loc.
 */
package merlin.geom;

import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.objs.Point;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashMap;

public class PointGeomFinder<T extends IDisplayableGeomSrc> {
	public final ITest<AABox> test;
	public final IResult<IDisplayableGeomSrc> result;

	public PointGeomFinder(Point3d loc, double tol, Class<T> type) {
		// Without a filter, every instance of the type is accepted.
		this(loc, tol, type, Filters.acceptAll(type));
	}

	public PointGeomFinder(Point3d loc, double tol, Class<T> type, Predicate<T> filter) {
		this.test = new ITest<AABox>() {
			@Override
			public Containment test(AABox bounds) {
				return Inter3D.testSphereAABB(loc, tol, bounds.getMin(), bounds.getMax());
			}
		};
		this.result = new Result<>(loc, type, filter);
	}

	public Map<T,IsectInfo> getResults() {
		// Returns the result's own map, so it holds only what has been marked so far.
		return ((Result) result).d_isects;
	}

	private static class Result<T extends IDisplayableGeomSrc> implements IResult<IDisplayableGeomSrc> {
		private final Map<T,IsectInfo> d_isects = new LinkedIdentityHashMap();
		private final Point3d loc;
		private final Class<T> type;
		private final Predicate<T> filter;

		public Result(Point3d loc, Class<T> type, Predicate<T> filter) {
			this.loc = loc;
			this.type = type;
			this.filter = filter;
		}


		@Override
		public void mark(IDisplayableGeomSrc geom, Containment containment) {
			// Geometry of another type, or rejected by the filter, is ignored. Marking the same
			// object again replaces its entry.
			if(!type.isInstance(geom) || !filter.test(type.cast(geom)))
				return;
			// The hit point is the search location itself, not a point taken from the geometry.
			d_isects.put(type.cast(geom), new IsectInfo(GeomType.VERTEX, geom, loc,
					() -> new Point(loc), IPrimProps.DEF, null));
		}
	}
}
