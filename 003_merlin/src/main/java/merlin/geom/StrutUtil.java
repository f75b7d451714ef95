/*
 * Computes struts between two line segments: a span on each edge, given as a parameter midpoint
 * and a width, becomes boundary points that join the two spans. A point on one edge is mapped onto
 * the other by rotating it about the point where the two lines meet, so a midpoint on edge1 can
 * supply the matching midpoint on edge2. The main calcStrutBoundary clips aligned edges to their
 * mutual overlap and splits both edges where their xy projections cross. It builds a candidate
 * boundary on each side of the crossing and picks one, first by where the requested struts fall,
 * then by winding validity, then by width. StrutParam and toStrutParam convert between parameter
 * ranges and midpoint-and-width form.
 */
package merlin.geom;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.LineSeg;
import melvotra.util.theUtil;

public class StrutUtil {
	/**
	 * midt is a curve parameter on the edge and width is in the edge's length units, as
	 * toStrutParam produces them.
	 */
	public static class StrutParam {
		public final double midt;
		public final double width;
		public StrutParam(double midt, double width) {
			this.midt = midt;
			this.width = width;
		}
	}
	/**
	 * Returns null when edge2 maps onto no part of edge1, or when getEdgeSegment yields null for
	 * the requested span loc1e1..loc2e1 inside that overlap.
	 */
	public static StrutParam calcStrutParam(LineSeg edge1, LineSeg edge2, double loc1e1, double loc2e1,
			double minWidth, boolean slide) {
		double[] t = getOverlap(edge1, edge2);
		if (t == null) {
			return null;
		}
		return StrutUtil.toStrutParam(edge1, 
				Geometry.getEdgeSegment(edge1, loc1e1, loc2e1, t[0], t[1], minWidth, slide));
	}
	
	/**
	 * Maps both endpoints of edge2 to parameters on edge1, clamped to [0,1]. Returns null if
	 * either mapping is NaN or the range meets edge1 only at or beyond an end, for example when
	 * both endpoints clamp to 1.
	 */
	private static double[] getOverlap(LineSeg edge1, LineSeg edge2) {
		double t1 = StrutUtil.getCorrespondingT(edge2, edge1, edge2.p1);
		double t2 = StrutUtil.getCorrespondingT(edge2, edge1, edge2.p2);
		if (Double.isNaN(t1) || Double.isNaN(t2)) {
			return null;
		}
		double[] t = Util.rectify(new double[] {t1,t2});
		if (t[0] >= 1 || t[1] <= 0) {
			return null;
		}
		return t;
	}
	
	/**
	 * Maps pedge1 to a parameter on edge2 by rotating it about the crossing point of the two lines
	 * until edge1's direction lies on edge2's. Rotation keeps the distance from the pivot. For
	 * segments from the origin along x (length 1) and along y (length 2), the point (0.5,0,0)
	 * lands at (0,0.5,0), giving t = 0.25. The result is NaN when the lines do not meet.
	 */
	public static double getCorrespondingT(LineSeg edge1, LineSeg edge2, Point3d pedge1, boolean clampt) {
		//special cases are:
		//dir1 and dir2 have same direction (before rotation, at least...)
		//dir1 or dir2 is zero length
		Vector3d e1dir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false);
		Vector3d e2dir = edge2.getTangent(0, ICurve.Orient.POSITIVE, false);
		Point3d e2p1 = edge2.p1;
		// For opposite tangents, edge2 is walked from p2 with a negated direction, so the rotation
		// turns edge1 onto a direction within 90 degrees of its own.
		if (e1dir.dot(e2dir) < 0) {
			e2p1 = edge2.p2;
			e2dir.negate();
		}
		
		Vector3d planeNormal = Util3D.cross(e2dir, e1dir);
		// A squared cross product under 1e-12 means the edges are parallel and have no pivot, so
		// the point is projected straight onto edge2's line instead.
		if (theUtil.eq0(planeNormal.dot(planeNormal), 1.0e-12)) {
			e1dir.normalize();
			double t = Inter3D.nearestTOnLine(edge2.p1, edge2.getTangent(0,ICurve.Orient.POSITIVE,false), pedge1);
			if (clampt) {
				t = Util.clampT(t, 0.0, 1.0);
			}
			return t;
		}
		
		
		double rotAngle = Util3D.angle(e1dir, e2dir, planeNormal);
		planeNormal.normalize();
		Plane3d plane = new Plane3d(planeNormal, edge2.p1);
		
		// Edge1 may be skew to edge2. Projecting its start into the plane through edge2.p1 makes
		// the two lines coplanar, so they can be intersected.
		Point3d e1p1Adjusted = plane.projectOntoPlane(edge1.p1);
		
		double[] st = new double[2];
		if (!Inter3D.copLineLine(e1p1Adjusted, e1dir, e2p1, e2dir, st, 1e-6)) {
			return Double.NaN;
		}
		Point3d rotpt = Util3D.linePoint(e1p1Adjusted, e1dir, st[0]);
		
		// Translate to the pivot, rotate about the plane normal, then translate back. This order
		// rotates about rotpt rather than about the origin.
		Matrix4d xform = Util.translateMat(rotpt.x, rotpt.y, rotpt.z);
		xform.mul(Util.rotMat(planeNormal.x, planeNormal.y, planeNormal.z, rotAngle));
		xform.mul(Util.translateMat(-rotpt.x, -rotpt.y, -rotpt.z));
		
		
		Point3d corresPt = new Point3d(pedge1);
		xform.transform(corresPt);
		// The parameter is measured against edge2.p1..p2, not against the possibly swapped start,
		// so it stays in edge2's own parameterisation.
		double correst = Util3D.tOnLineSeg(edge2.p1, edge2.p2, corresPt);
	
		if (clampt) {
			correst = Util.clampT(correst, 0.0, 1.0);
		}
		return correst;
	}
	public static double getCorrespondingT(LineSeg edge1, LineSeg edge2, Point3d pedge1) {
		return getCorrespondingT(edge1, edge2, pedge1, true);
	}
	public static Point3d[] calcStrutBoundaryFull(LineSeg edge1, LineSeg edge2, double t1e1, double t2e1, double t1e2, double t2e2) {
		// Turns t ranges into midpoints and length widths: t 0.2..0.6 on an edge of length 10
		// gives midpoint 0.4 and width 4.
		return calcStrutBoundary(edge1, edge2, (t1e1+t2e1)*.5, (t2e1-t1e1)*edge1.length(), (t1e2+t2e2)*.5, (t2e2-t1e2)*edge2.length());
	}
	/**
	 * One candidate side of a split. The midpoints are clamped into that side's ranges. No equals
	 * is overridden, so HashMap keys match by identity.
	 */
	private static class StrutTest {
		public final double midte1;
		public final double midte2;
		public final double[] e1range;
		public final double[] e2range;
		public StrutTest(
				double midte1, double midte2,
				double e1min, double e1max, double e2min, double e2max) {
			this.midte1 = Util.clampT(midte1, e1min, e1max);
			// NaN is kept so that edge2's midpoint is later derived from edge1's.
			this.midte2 = Double.isNaN(midte2) ? midte2 : Util.clampT(midte2, e2min, e2max);
			e1range = new double[] {e1min, e1max};
			e2range = new double[] {e2min, e2max};
		}
	}
	/**
	 * Passing NaN for midt2 makes calcStrutBoundaryNoCross derive edge2's midpoint from edge1's
	 * midpoint through getCorrespondingT.
	 */
	public static Point3d[] calcStrutBoundary(LineSeg edge1, LineSeg edge2, double midt1, double desiredStrutWidth) {
		return calcStrutBoundary(edge1, edge2, midt1, desiredStrutWidth, Double.NaN, desiredStrutWidth);
	}
	
	public static Point3d[] calcStrutBoundary(LineSeg edge1, LineSeg edge2, double midt1, double desiredStrutWidth1, double desiredStrutWidth2) {
		return calcStrutBoundary(edge1, edge2, midt1, desiredStrutWidth1, Double.NaN, desiredStrutWidth2);
	}
	/**
	 * Returns two points when the edge spans coincide, four points forming a loop otherwise, or
	 * null when no strut fits or the two edges disagree on a side.
	 */
	public static Point3d[] calcStrutBoundary(LineSeg edge1, LineSeg edge2, double midt1, double desiredWidth1, double midt2, double desiredWidth2)
	{
		boolean aligned = Util3D.testAligned(edge1.p1, edge1.getTangent(0,ICurve.Orient.POSITIVE,true),
				edge2.p2, edge2.getTangent(0, ICurve.Orient.POSITIVE, true), 1e-6, 1e-12);
		
		double[] bounds1 = new double[] {0, 1};
		double[] bounds2 = new double[] {0, 1};
		// For aligned edges, each edge is limited to the part the other maps onto, but only when
		// both overlaps exist.
		if (aligned) {
			double[] overlap1 = getOverlap(edge1, edge2);
			double[] overlap2 = getOverlap(edge2, edge1);
			if (overlap1 != null && overlap2 != null) {
				bounds1 = overlap1;
				bounds2 = overlap2;
			}
		}

		
		boolean sameOrient = sameOrient(edge1, edge2);

		
		Function<StrutTest, Point3d[]> convertToBoundary = test ->
			calcStrutBoundaryNoCross(edge1, test.e1range, edge2, test.e2range,
					test.midte1, desiredWidth1, test.midte2, desiredWidth2);
		
		// Index 0 is the crossing parameter on edge1 and index 1 the one on edge2, as used below.
		// Only x and y are considered.
		double[] xyisect = 
				melvotra.geometry.Inter2D.isectLineSegLineSeg(
						edge1.p1.x, edge1.p1.y, edge1.p2.x, edge1.p2.y, 
						edge2.p1.x, edge2.p1.y, edge2.p2.x, edge2.p2.y,
						1e-6);

		
		
		// With no crossing, or a crossing outside the bounds on both edges, one candidate over the
		// full bounds is enough.
		if (xyisect == null || 
				((theUtil.le(xyisect[0], bounds1[0], 1.0e-6) ||
				theUtil.ge(xyisect[0], bounds1[1], 1.0e-6)) &&
				(theUtil.le(xyisect[1], bounds2[0], 1.0e-6) ||
				theUtil.ge(xyisect[1], bounds2[1], 1.0e-6)))) {
			return convertToBoundary.apply(new StrutTest(midt1, midt2, 
					bounds1[0], bounds1[1], bounds2[0], bounds2[1]));
		}
		StrutTest test1;
		StrutTest test2;
		// Opposite orientation pairs edge1's first half with edge2's second half, because edge2's
		// parameters run backwards relative to edge1.
		if (sameOrient) {
			test1 = new StrutTest(midt1, midt2, 
					bounds1[0], xyisect[0], bounds2[0], xyisect[1]);
			test2 = new StrutTest(midt1, midt2, 
					xyisect[0], bounds1[1], xyisect[1], bounds2[1]);
		} else {
			test1 = new StrutTest(midt1, midt2, 
					bounds1[0], xyisect[0], 
					xyisect[1], bounds2[1]);
			test2 = new StrutTest(midt1, midt2,
					xyisect[0], bounds1[1], 
					bounds2[0], xyisect[1]);
		}
		Point3d[] boundary1 = convertToBoundary.apply(test1);
		Point3d[] boundary2 = convertToBoundary.apply(test2);
		
		
		
		// A side is decided only when the full-width strut, slid into the bounds, stays entirely
		// on the same side of the crossing as its midpoint.
		double[] slideTFullWidth1 = getEdgeTs(edge1, midt1, desiredWidth1, bounds1[0], bounds1[1], true);
		if (slideTFullWidth1 != null) {
			
			boolean edge1Side1 = midt1 <= xyisect[0] 
					&& theUtil.le(slideTFullWidth1[1], xyisect[0], 1.0e-6);
			boolean edge1Side2 = midt1 > xyisect[0] 
					&& theUtil.ge(slideTFullWidth1[0], xyisect[0], 1.0e-6);
			
			if (Double.isNaN(midt2)) { 
				//then we just want the portion on the side of midt1
				if (edge1Side1) {
					return boundary1;
				} else if (edge1Side2){
					return boundary2;
				}
			} else {
				double[] slideTFullWidth2 = getEdgeTs(edge2, midt2, desiredWidth2, bounds2[0], bounds2[1], true);
				if (slideTFullWidth2 == null) {
					//ignore! we'll choose based on size alone
				} else {
					boolean edge2Side1 = midt2 <= xyisect[1] 
							&& theUtil.le(slideTFullWidth2[1], xyisect[1], 1.0e-6);
					
					boolean edge2Side2 = midt2 > xyisect[1] 
							&& theUtil.ge(slideTFullWidth2[0], xyisect[1], 1.0e-6);
					
					// The sides are swapped so that side 1 always means test1's half of edge2.
					if (!sameOrient) {
						boolean temp = edge2Side1;
						edge2Side1 = edge2Side2;
						edge2Side2 = temp;
					}
					
					if (edge1Side1 && edge2Side1) {
						return boundary1;
					} else if (edge1Side2 && edge2Side2) {
						return boundary2;
					} else if ((edge1Side1 && edge2Side2) || (edge1Side2 && edge2Side1)) {
						return null;
					} else if (edge1Side1 != edge2Side1) {
						return boundary1;
					} else if (edge1Side2 != edge2Side2) {
						return boundary2;
					} //otherwise, we are not in a valid configuration and will rely on size
				}
				
			}
		}
		
		if (boundary1 == null && boundary2 == null) {
			return null;
		} else if (boundary2 == null) {
			return boundary1;
		} else if (boundary1 == null) {
			return boundary2;
		}
		
		// A four-point boundary is as wide as its shorter span along either edge.
		ToDoubleFunction<Point3d[]> getWidthSq = b -> {
			if (b.length == 2) {
				return b[0].distanceSquared(b[1]);
			} else {
				return Math.min(b[0].distanceSquared(b[1]), 
						b[2].distanceSquared(b[3]));
			}
		};
		
		//try the strict test first
		List<Predicate<Point3d[]>> validityTests = Arrays.asList(
				StrutUtil::isValidBoundaryStrict,
				StrutUtil::isValidBoundaryLessStrict);
		
		Map<StrutTest, Point3d[]> testBoundaries = new HashMap<>();
		testBoundaries.put(test1, boundary1);
		testBoundaries.put(test2, boundary2);
		
		// Each validity test is tried in turn, and a boundary that passes when the other fails
		// wins. Once both pass, or once both fail every test, the wider boundary wins. Ties go to
		// the candidate whose midpoint was not moved by clamping.
		Comparator<StrutTest> compareStruts = (t1, t2) -> {
			Point3d[] b1 = testBoundaries.get(t1);
			Point3d[] b2 = testBoundaries.get(t2);
			for (Predicate<Point3d[]> t : validityTests) {
				boolean valid1 = t.test(b1);
				boolean valid2 = t.test(b2);
				if (valid1 && valid2) {
					break;
				} else if (valid1) {
					return -1;
				} else if (valid2) {
					return 1;
				}
			}
			double width1 = getWidthSq.applyAsDouble(b1);
			double width2 = getWidthSq.applyAsDouble(b2);
				
			// The arguments are reversed so that the larger width sorts first.
			int comp = Double.compare(width2, width1);
			if (comp != 0) {
				return comp;
			}
				
			//break ties based on output == input
				
			if (t1.midte1 == midt1) {
				return -1;
			} else if (t2.midte1 == midt1) {
				return 1;
			} else {
				return 0;
			}
		};
		
		return compareStruts.compare(test1, test2) <= 0 ? boundary1 : boundary2;
	}

	private static boolean sameOrient(LineSeg edge1, LineSeg edge2) {
		return edge1.getTangent(0, ICurve.Orient.POSITIVE, false).dot(
				edge2.getTangent(0, ICurve.Orient.POSITIVE, false)) >= 0;
	}

	
	/**
	 * A four-point loop is rejected if any of the four triangles over its corners has a normal
	 * whose z is below zero by more than 1e-6. Degenerate triangles with a null normal are
	 * skipped.
	 */
	private static boolean isValidBoundaryStrict(Point3d[] boundary) {
		if (boundary.length == 2) {
			return true;
		} else {
			List<Vector3d> normals = Arrays.asList(
					Util3D.simplePolygonNormal(Arrays.asList(boundary[0], boundary[1], boundary[2]), true),
					Util3D.simplePolygonNormal(Arrays.asList(boundary[2], boundary[3], boundary[0]), true),
					Util3D.simplePolygonNormal(Arrays.asList(boundary[0], boundary[1], boundary[3]), true),
					Util3D.simplePolygonNormal(Arrays.asList(boundary[1], boundary[2], boundary[3]), true)
					);
			for (Vector3d normal : normals) {
				if (normal != null) {
					if (theUtil.lt0(normal.z, 1e-6)) {
						return false;
					}
				}
			}
			return true;
		}
	}
	
	/**
	 * Only the normal of the whole polygon is checked. It must exist and have z at or above zero
	 * within 1e-6.
	 */
	private static boolean isValidBoundaryLessStrict(Point3d[] boundary) {
		if (boundary.length == 2) {
			return true;
		} else {
			Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(boundary), true);
			return normal != null && theUtil.ge0(normal.z, 1e-6);
		}
	}
	
	private static Point3d[] calcStrutBoundaryNoCross(LineSeg edge1, double[] edge1Range, LineSeg edge2,
			double[] edge2Range, double midt1, double desiredWidth1,
			double midt2, double desiredWidth2) {
		// Asserts run only with -ea. Callers pass midpoints that StrutTest has already clamped.
		assert (theUtil.ge(midt1, edge1Range[0], 1e-6));
		assert (theUtil.le(midt1, edge1Range[1], 1e-6));
		if (Double.isNaN(midt2)) {
			Point3d e1mid = edge1.evaluate(midt1);
			// The derived midpoint is clamped to [0,1], not to edge2Range. getEdgeTs then slides
			// the span into the range.
			midt2 = StrutUtil.getCorrespondingT(edge1, edge2, e1mid);
			if (Double.isNaN(midt2)){
				return null;
			}
		}
		
		double[] ta = getEdgeTs(edge1, midt1, desiredWidth1, edge1Range[0], edge1Range[1], true);
		if (ta == null) {
			return null;
		}
		double[] tb = getEdgeTs(edge2, midt2, desiredWidth2, edge2Range[0], edge2Range[1], true);
		if (tb == null) {
			return null;
		}
		
		return calcStrutBoundaryNoCross(edge1, ta, edge2, tb);
	}
	
	private static Point3d[] calcStrutBoundaryNoCross(LineSeg edge1, 
			 double[] ta, LineSeg edge2, double[] tb) {
		// A zero-length span on either edge gives no strut.
		if (ta[0] == ta[1] || tb[0] == tb[1]) { 
			return null;
		}
		
		boolean sameOrient = sameOrient(edge1, edge2);
		
		Point3d p1a = edge1.evaluate(ta[0]);
		Point3d p2a = edge1.evaluate(ta[1]);
	
		Point3d p1b =  edge2.evaluate(tb[0]);
		Point3d p2b =  edge2.evaluate(tb[1]);
		
		
		// The swap pairs each point on edge2 with the point on edge1 it faces.
		if (!sameOrient) {
			Point3d temp = p1b;
			p1b = p2b;
			p2b = temp;
		}
		
		
		boolean p1eq = p1b.epsilonEquals(p1a, 1e-6);
		boolean p2eq = p2b.epsilonEquals(p2a, 1e-6);
		// Coinciding ends mean the two spans are the same segment, so the boundary collapses to
		// two points.
		if (p1eq && p2eq) {
			return new Point3d[] {p1a, p2a};
		} else {
			// The order walks edge1 backwards and then edge2 forwards, so the points trace a
			// closed loop.
			return new Point3d[] {p2a, p1a, p1b, p2b};
		}
		
	}
	
	private static double[] isectLinesegLineseg(Point2d l1a, Point2d l1b, Point2d l2a, Point2d l2b,
			double tol) {
		double[] isect = melvotra.geometry.Inter2D.isectLineLine(l1a, Util2D.vector(l1a,l1b),
				l2a, Util2D.vector(l2a, l2b), 1e-12);
		if (isect == null) {
			return null;
		}
		if (!Util.clampTIfValid(isect, 0, 1, tol)) {
			return null;
		}
		return isect;
	}
	//returns the t range of a segment of desiredWidth centered on midt,
	//		slid to fit within mint, maxt when slide is set
	private static double[] getEdgeTs(LineSeg edge, double midt, 
			double desiredWidth, double mint, double maxt, boolean slide) {
		// The width is converted to parameter units: width 2 on an edge of length 10 around midt
		// 0.5 gives 0.4..0.6.
		double halfWidT1 = (desiredWidth * .5) / edge.length();
		
		double t1a = midt - halfWidT1;
		double t2a = midt + halfWidT1;
		
		if (slide) {
			// All callers pass slide, so the span is shifted into mint..maxt by getEdgeSegment
			// with a minimum width of 0.
			return Geometry.getEdgeSegment(edge, t1a, t2a, mint, maxt, 0, true);
		} else {
			Util.clampT(t1a, mint, maxt);
			Util.clampT(t2a, mint, maxt);
			return new double[] {t1a, t2a};
		}
	}
	/**
	 * A null range passes through as null. The range [0.2,0.6] on an edge of length 10 gives midt
	 * 0.4 and width 4.
	 */
	public static StrutParam toStrutParam(LineSeg edge, double[] trange) {
		if (trange == null) {
			return null;
		}
		double midt = (trange[0]+trange[1])*.5;
		double width = edge.length()*Math.abs(trange[1]-trange[0]);
		return new StrutParam(midt, width);
	}
	/**
	 * Reverses toStrutParam: midt 0.4 and width 4 on length 10 evaluate the edge at t 0.2 and 0.6.
	 */
	public static Point3d[] calcStrutBoundary(LineSeg edge, StrutParam param) {
		double htwid = .5*param.width / edge.length();
		return new Point3d[] {
			edge.evaluate(param.midt-htwid),
			edge.evaluate(param.midt+htwid)
		};
	}
}
