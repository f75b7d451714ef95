package common.geom;

import java.util.HashMap;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.delaunay.Mesh;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.Inter3D;

public class Intersect {

	/**
	 * Returns whether a circle or the border of a circle intersects (touches in at
	 * least one place) with a polygon.
	 * 
	 * @param circleLoc The center of the circle.
	 * @param circleRad The radius of the circle.
	 * @param pol       The polygon defined by point coordinates, where consecutive
	 *                  points form its edges.
	 * @return true if the circle touches the polygon, and false otherwise.
	 */
	public static boolean circlePoly(Point3d circleLoc, double circleRad, Point3d[] pol) {
		if (pol == null || pol.length == 0) {
			return false;
		}

		// first check if the point is within the polygon
		if (Inter3D.pointInPoly(1.0e-6, circleLoc, pol)) {
			return true;
		}

		// otherwise, find distance between each pair of neighbouring points in the poly/
		// and the given point
		// if any of those distances are smaller than the circle's radius, then it intersects.
		double radSq = Math.pow(circleRad, 2);

		for (int i = 0; i < pol.length; i++) {
			Point3d p1 = pol[i];
			// The modulo wraps to the first point, so the closing edge from the last point back to
			// the first is also checked.
			Point3d p2 = pol[(i + 1) % pol.length];

			double distSq = Inter3D.distSqToNearestPtOnLineSeg(p1, p2, circleLoc);

			if (distSq <= radSq) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Computes the convex hull of the given list of points.
	 * 
	 * @return an array of points which represents the convex hull of the original input.
	 */
	public static Point3d[] findConvexHull(Point3d[] input) {
		if (input == null || input.length == 0) {
			return null;
		}

		Mesh m = new Mesh();
		double z = input[0].z;

		for (Point3d p : input) {
			// All points must lie at one height, since the hull is computed in 2D and every output
			// point gets the first point's z.
			assert(p.z == z);
			m.addPoint(p.x, p.y);
		}

		m.triangulateConvexHull(0, 0.0);

		TriangulatorInfo result = m.getOutput(4);

		// put the edges into a map that relates start point to end point
		// these represent the convex hull
		HashMap<Integer, Integer> nodeMap = new HashMap<>();
		// Edges come as consecutive start/end index pairs; each start maps to its end so the hull
		// can be walked as a chain.
		for (int i = 0; i < result.edges.length - 1; i += 2) {
			nodeMap.put(result.edges[i], result.edges[i + 1]);
		}

		// walk the edges and extract the ordered points of the boundary
		Point3d[] convexHull = new Point3d[result.edges.length / 2];

		Point2d start = result.points[result.edges[0]];
		int currentID = result.edges[0];
		convexHull[0] = new Point3d(start.x, start.y, z);

		for (int i = 0; i < convexHull.length - 1; i++) {
			// Assumes every edge end is also an edge start; a break in the chain would make this
			// unboxing throw.
			currentID = nodeMap.get(currentID);

			Point2d p = result.points[currentID];
			convexHull[i + 1] = new Point3d(p.x, p.y, z);
		}

		return convexHull;
	}

}
