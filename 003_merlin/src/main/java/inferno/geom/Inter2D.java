/*
 * 2D intersection, point-in-triangle and projection helpers. The 2D ones read only x and y from
 * Point3d and return points with z set to 0. segSeg builds on lineLine by intersecting the
 * infinite lines and then checking that the point lies within both segments' bounding boxes.
 */
package inferno.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Inter2D {

	/**
	 * Intersection of two infinite lines in determinant form. A zero denominator means the lines
	 * are parallel or coincident, and the method returns null.
	 */
	public static Point3d lineLine(Point3d a1, Point3d a2, Point3d b1, Point3d b2) {
		double ula = Inter.det(a1.x, a1.y, a2.x, a2.y);
		double ulb = Inter.det(b1.x, b1.y, b2.x, b2.y);
		double urax = a1.x - a2.x;
		double urbx = b1.x - b2.x;
		double uray = a1.y - a2.y;
		double urby = b1.y - b2.y;
		double upperx = Inter.det(ula, urax, ulb, urbx);
		double uppery = Inter.det(ula, uray, ulb, urby);
		double lower = Inter.det(a1.x-a2.x, a1.y-a2.y, b1.x-b2.x, b1.y-b2.y);
		if (lower == 0)
			return null;

		double x = upperx / lower;
		double y = uppery / lower;
		return new Point3d(x, y, 0);
	}

	// Point-in-triangle test using the even-odd rule in the XY plane
	public static boolean ptTri(Point3d pt, Point3d a, Point3d b, Point3d c) {
		return pointInPoly(pt, new Point3d[] {a, b, c});
	}
	
	/**
	 * Casts a ray toward +x and flips c for each edge that straddles pt.y and crosses it to the
	 * right of pt. The half-open y test counts a shared vertex once and skips horizontal edges, so
	 * the division never has a zero divisor. Points exactly on an edge can fall either way.
	 */
	private static boolean pointInPoly(Point3d pt, Point3d[] poly) {
		boolean c = false;
		int i = 0;
		int j = poly.length - 1;
		while (i < poly.length) {
			if ((((poly[i].y <= pt.y) && (pt.y < poly[j].y)) || ((poly[j].y <= pt.y) && (pt.y < poly[i].y))) 
				&& (pt.x < (poly[j].x - poly[i].x) * (pt.y - poly[i].y) / (poly[j].y - poly[i].y) + poly[i].x)) 
				c = !c;
			j = i++;
		}
		return c;
	}

	/**
	 * Line segment/line segment intersection in R^2. Returns the intersection of the two segments, 
	 * or null if they don't intersect.
	 * 
	 */
	public static Point3d segSeg(Point3d a1, Point3d a2, Point3d b1, Point3d b2) {
		Point3d pt = lineLine(a1, a2, b1, b2);
		if (pt == null)
			return null;

		// The 1e-10 slack lets points that round just outside a bounding box still count.
		final double TOL = 1e-10;

		double minxa = Math.min(a1.x, a2.x);
		double minya = Math.min(a1.y, a2.y);
		double maxxa = Math.max(a1.x, a2.x);
		double maxya = Math.max(a1.y, a2.y);
		double minxb = Math.min(b1.x, b2.x);
		double minyb = Math.min(b1.y, b2.y);
		double maxxb = Math.max(b1.x, b2.x);
		double maxyb = Math.max(b1.y, b2.y);

		boolean onA = minxa - pt.x < TOL && pt.x - maxxa < TOL && minya - pt.y < TOL
			&& pt.y - maxya < TOL;
		boolean onB = minxb - pt.x < TOL && pt.x - maxxb < TOL && minyb - pt.y < TOL
			&& pt.y - maxyb < TOL;
		// Parallel or overlapping collinear segments return null, because lineLine returns null
		// for them.
		if (onA && onB)
			return pt;
		else
			return null;
	}
	
	/**
	 * l1 and l2 must differ, or normalize has no direction to keep.
	 */
	public static Point3d closestPointOnLine(Point3d point, Point3d l1, Point3d l2) {
		Vector3d dir = new Vector3d();
		dir.sub(l2, l1);
		dir.normalize();
		return closestPointOnLine(point, l1, dir);
	}
	
	/**
	 * Uses all three coordinates, and lineDirNorm must have unit length. Example: point (3,4,0),
	 * pOnLine at the origin and direction (1,0,0) give dot 3 and the result (3,0,0).
	 */
	public static Point3d closestPointOnLine(Point3d point, Point3d pOnLine, Vector3d lineDirNorm) {
		Vector3d pvec = new Vector3d();
		pvec.sub(point, pOnLine);
		Vector3d dir = new Vector3d(lineDirNorm);
		double dot = dir.dot(pvec);
		dir.scale(dot);
		Point3d p = new Point3d();
		p.add(pOnLine, dir);
		return p;
	}

}
