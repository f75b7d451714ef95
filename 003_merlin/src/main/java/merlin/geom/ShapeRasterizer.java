package merlin.geom;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.ShapeUtil;

/** Rasterizes a {@link Shape} into point, line strip and polygon primitive geometry.
 * Curves are flattened into line segments within the given error; Areas produce polygons for closed boundaries. */
public class ShapeRasterizer {

	/** @param error maximum deviation between subdivided lines and the actual curve geometry.
	 * @param shape shape to rasterize
	 * @param worldXform a world transform applied to all points
	 * @param collector collection destination for rasterized primitive geometries
	 * @throws AssertionError if error <= 0
	  */
	public static void rasterize(double error, Shape shape, Matrix4d worldXform, Collector collector) {
		assert error > 0;

		// Curves come back already flattened within error, so only move, line and close segments
		// follow.
		PathIterator path = ShapeUtil.getPathIterator(shape, null, error);

		double[] coords = new double[6];
		Point3d firstPoint = null, lastPoint = null;
		// Only an Area yields filled polygons; other shapes yield lines and points.
		boolean filled = shape instanceof Area;
		List<Point3d> edgePoints = new ArrayList<>();

		while(!path.isDone()) {

			int type = path.currentSegment(coords);
			switch(type) {
				case PathIterator.SEG_MOVETO:
					firstPoint = xform(worldXform, coords, 0);
					// Each move flushes the previous subpath as open before starting a new one.
					endPointSeries(collector, false, filled, edgePoints);
					lastPoint = firstPoint;
					edgePoints.add(firstPoint);
					break;
				case PathIterator.SEG_LINETO:
					Point3d currPoint = xform(worldXform, coords, 0);
					lastPoint = advanceLineSeg(edgePoints, lastPoint, currPoint);
					break;
				case PathIterator.SEG_CLOSE:
					// Drops the explicit copy of the start point so it is not stored twice.
					if(lastPoint.equals(firstPoint)) edgePoints.remove(edgePoints.size() - 1); //the closing segment is implied by the closed flag
					endPointSeries(collector, true, filled, edgePoints);
					break;
				default:
					break;
			}

			path.next();
		}

		// Flushes the last subpath; closure is then detected from matching first and last points.
		endPointSeries(collector, filled, edgePoints);
	}

	/** Adds last points of the current sequence of points. Must be called after each close or move.
	 * @param collector
	 * @param edgePoints positions of edge to be sent to collector
	 * @param filled True if area output shape */
	private static void endPointSeries(Collector collector, boolean filled, List<Point3d> edgePoints) {
		boolean closed = false;
		// At least three points are needed before first equal to last counts as a closed loop; two
		// equal points stay a strip.
		if(edgePoints.size() > 2 && edgePoints.get(0).equals(edgePoints.get(edgePoints.size() - 1))) {
			edgePoints.remove(edgePoints.size() - 1); //closed points do not need to be added twice. The last point will constitute a lineseg with the first point implicitly when rendering.
			closed = true;
		}

		endPointSeries(collector, closed, filled, edgePoints);
	}

	/** Adds last points of the current sequence of points. Must be called after each close or move.
	 * @param collector
	 * @param edgePoints positions of edge to be sent to collector
	 * @param closed True if boundary ends where it begins.
	 * @param filled True if area output shape */
	private static void endPointSeries(Collector collector, boolean closed, boolean filled, List<Point3d> edgePoints) {

		// A subpath with one point becomes a point; an empty one adds nothing.
		if(edgePoints.size() == 1) collector.addPoint(edgePoints.get(0));
		else if(edgePoints.size() > 1) {
			if(closed && filled) collector.addPoly				(    toArray(edgePoints));
			else                 collector.addLineStrip(closed,  toArray(edgePoints));
		}

		// Clearing lets the list be reused for the next subpath.
		edgePoints.clear();
	}

	private static Point3d[] toArray(Collection<Point3d> points) {
		return points.toArray(new Point3d[points.size()]);
	}


	private static Point3d advanceLineSeg(List<Point3d> edgePoints, Point3d p1, Point3d p2) {
		if(!p1.equals(p2)) edgePoints.add(p2); //skip repeated consecutive points
		return p2;
	}

	private static Point3d xform(Matrix4d xform, double[] coords, int offset) {
		// Shape coordinates are 2D, so z is 0 before the world transform.
		Point3d p = new Point3d(coords[offset], coords[offset+1], 0);
		xform.transform(p);
		return p;
	}

	public static interface Collector {
		public void addPoint(Point3d p);
		public void addLineStrip(boolean closed, Point3d... points);
		public void addPoly	(Point3d... points);
	}
}
