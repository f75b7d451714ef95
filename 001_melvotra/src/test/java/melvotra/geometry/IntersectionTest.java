/*
 * Checks the line, ray, segment and box intersection helpers against hand-worked cases. Each hit
 * is paired with a case that must miss: a parallel line, a ray pointing away, or a crossing beyond
 * a segment's end.
 */
package melvotra.geometry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

class IntersectionTest {

	private static final Plane3d Z1 = new Plane3d(0, 0, 1, -1); // z = 1

	@Test
	void lineMeetsPlaneWhereExpectedAndParallelLinesDoNot() {
		double t = Inter3D.linePlaneIntersectionT(new Point3d(2, 3, 0), new Vector3d(0, 0, 2), Z1, 1e-9);
		// The hit point is the origin plus t times the direction, and the direction is not
		// normalised: z = 0 + 0.5 * 2 reaches the plane at 1.
		assertEquals(0.5, t, 1e-12);
		// A direction with no z part never meets the plane, and this is reported as NaN.
		assertTrue(Double.isNaN(Inter3D.linePlaneIntersectionT(new Point3d(), new Vector3d(1, 0, 0), Z1, 1e-9)));
		// the ray starts above the plane and points away from it
		assertNull(Inter3D.rayPlaneIntersection(new Point3d(0, 0, 2), new Vector3d(0, 0, 1), Z1, 1e-9));
	}

	@Test
	void segmentMustReachThePlane() {
		// The tolerance is 0 here. The segment runs from z 0 to z 4 and crosses z = 1 a quarter of
		// the way along.
		Point3d hit = Inter3D.lineSegPlaneIntersection(new Point3d(1, 1, 0), new Point3d(1, 1, 4), Z1, 0);
		assertTrue(hit.epsilonEquals(new Point3d(1, 1, 1), 1e-12));
		assertNull(Inter3D.lineSegPlaneIntersection(new Point3d(1, 1, 2), new Point3d(1, 1, 4), Z1, 0));
	}

	@Test
	void crossingSegmentsGiveTheirParametersAndParallelOnesNone() {
		double[] st = Inter2D.isectLinesegLineseg(new Point2d(0, 0), new Point2d(4, 0),
				new Point2d(1, -1), new Point2d(1, 3), 1e-9);
		// The results are fractions of each segment. x = 1 is 1/4 of the way along the first
		// segment (x 0..4), and y = 0 is 1/4 of the way along the second (y -1..3).
		assertArrayEquals(new double[] {0.25, 0.25}, st, 1e-12);
		assertNull(Inter2D.isectLinesegLineseg(new Point2d(0, 0), new Point2d(4, 0),
				new Point2d(0, 1), new Point2d(4, 1), 1e-9));
		// the lines cross, but beyond the end of the second segment
		assertNull(Inter2D.isectLinesegLineseg(new Point2d(0, 0), new Point2d(4, 0),
				new Point2d(1, 1), new Point2d(1, 3), 1e-9));
	}

	@Test
	void collinearSegmentsOverlapOnTheirSharedPart() {
		double[] overlap = Inter3D.lineSeglineSegOverlap(new Point3d(0, 0, 0), new Point3d(4, 0, 0),
				new Point3d(3, 0, 0), new Point3d(6, 0, 0), 1e-9, 1e-12);
		// The overlap is given in the first segment's parameters: the shared part, x 3..4, is
		// 0.75..1 of the range 0..4.
		assertArrayEquals(new double[] {0.75, 1.0}, overlap, 1e-12);
		assertNull(Inter3D.lineSeglineSegOverlap(new Point3d(0, 0, 0), new Point3d(4, 0, 0),
				new Point3d(0, 1, 0), new Point3d(4, 1, 0), 1e-9, 1e-12));
	}

	@Test
	void nearestPointsOfSkewSegments() {
		double[] st = new double[2];
		Inter3D.LinesegClassify c = Inter3D.getNearestTLinesegLineSeg(new Point3d(0, 0, 0), new Point3d(2, 0, 0),
				new Point3d(1, -1, 1), new Point3d(1, 1, 1), 1e-9, st);
		// Even though the segments do not meet, st is filled with the nearest points, which are
		// both midpoints: (1, 0, 0) and (1, 0, 1).
		assertEquals(Inter3D.LinesegClassify.NO_INTERSECT, c);
		assertArrayEquals(new double[] {0.5, 0.5}, st, 1e-12);
	}

	@Test
	void lineThroughBoxGivesEntryAndExit() {
		double[] ts = Inter3D.lineAABoxIsect(new Point3d(-1, 0.5, 0.5), new Vector3d(1, 0, 0),
				new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0);
		assertNotNull(ts);
		// These are the entry and exit parameters: starting from x = -1 with unit steps, the line
		// reaches the box faces at x 0 and x 1.
		assertArrayEquals(new double[] {1, 2}, ts, 1e-12);
		// At y = 2 the line passes outside the box's y range of 0..1.
		assertNull(Inter3D.lineAABoxIsect(new Point3d(-1, 2, 0.5), new Vector3d(1, 0, 0),
				new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0));
	}
}
