package merlin.legacy.v0121.geom;

import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.LineSeg;
import melvotra.util.theUtil;

public class StrutUtil {

	public static Point3d[] calcStrutBoundary(LineSeg edge1, LineSeg edge2, double midt1, double desiredStrutWidth) {
		final double FUZZYNESS = 1e-06;
		
		Point3d e1mid = edge1.evaluate(midt1);
		double midt2 = getCorrespondingT(edge1, edge2, e1mid);
		// constrain widths to largest common segment
		double[] ta = getEdgeTs(edge1, midt1, desiredStrutWidth);
		// Width on edge1 is the clamped span actually available around midt1, in length units;
		// near an end it is less than desiredStrutWidth.
		double maxWid1 = Math.abs(ta[0]-ta[1]) * edge1.length();
		double[] tb = getEdgeTs(edge2, midt2, desiredStrutWidth);
		double maxWid2 = Math.abs(tb[0]-tb[1]) * edge2.length();
		// Using the smaller span keeps both sides the same width, so neither side runs past the
		// end of its edge.
		double width = Math.min(maxWid1, maxWid2);
		
		// get final segments

		ta = getEdgeTs(edge1, midt1, width);
		Point3d p1a = edge1.evaluate(ta[0]),
				p2a = edge1.evaluate(ta[1]);

		tb = getEdgeTs(edge2, midt2, width);
		Point3d p1b = edge2.evaluate(tb[0]),
				p2b = edge2.evaluate(tb[1]);
		
		// Tangents at t=0 of the two edges are compared only by sign of the dot product; this
		// assumes each edge is straight.
		if (edge1.getTangent(0, ICurve.Orient.POSITIVE, false).dot(edge2.getTangent(0, ICurve.Orient.POSITIVE, false)) < 0) {
			// edges run in opposite directions, so swap the edge2 points.
			Point3d temp=p1b;
			p1b=p2b;
			p2b=temp;
		}
		
		boolean p1eq = p1b.epsilonEquals(p1a, FUZZYNESS),
				p2eq = p2b.epsilonEquals(p2a, FUZZYNESS);
		// Both ends coincide within 1e-6, so the strut has no depth and is returned as a two-point
		// segment.
		if (p1eq && p2eq) {
			// point-to-point
			return new Point3d[] {p1a, p2a};
		}
		
		Point2d p1a2d = new Point2d(p1a.x, p1a.y);
		Point2d p2a2d = new Point2d(p2a.x, p2a.y);
		Point2d p1b2d = new Point2d(p1b.x, p1b.y);
		Point2d p2b2d = new Point2d(p2b.x, p2b.y);
		
		// Only when both end pairs are more than .001 apart in xy is a crossing checked; otherwise
		// the plain quad below is returned.
		if (p1a2d.distance(p1b2d) > .001 && p2a2d.distance(p2b2d) > .001) {
			// see if they cross
			double[] xyisect = isectLinesegLineseg(p1a2d,p2a2d,p1b2d,p2b2d,FUZZYNESS);
			// A crossing strictly inside either segment means the quad would be a bow-tie, so it
			// is split at the crossing.
			if (xyisect!=null && ((theUtil.gt0(xyisect[0], FUZZYNESS) && theUtil.lt(xyisect[0], 1, FUZZYNESS)) || 
								  (theUtil.gt0(xyisect[1], FUZZYNESS) && theUtil.lt(xyisect[1], 1, FUZZYNESS))
					)) {
				Point3d pia = Util3D.linesegPoint(p1a,p2a, xyisect[0]);
				Point3d pib = Util3D.linesegPoint(p1b,p2b, xyisect[1]);
				
				// try both potential struts and pick the one that is facing up
				Point3d[] strut1 = new Point3d[] {pia,p1a, p1b, pib};
				Point3d[] strut2 = new Point3d[] {p2a,pia, pib, p2b};

				Vector3d normal1 = Util3D.simplePolygonNormal(Arrays.asList(strut1), true);
				Vector3d normal2 = Util3D.simplePolygonNormal(Arrays.asList(strut2), true);
				
				// A null normal (degenerate polygon) is treated as acceptable rather than
				// rejected.
				final boolean s1Valid = (normal1==null || normal1.z > 0);
				final boolean s2Valid = (normal2==null || normal2.z > 0);
				if (s1Valid && s2Valid) {
					// pick the bigger strut
					return strut1[0].distanceSquared(strut1[1]) > strut2[0].distanceSquared(strut2[1]) ? strut1 : strut2;
				} else {
					if (s1Valid) return strut1;
					if (s2Valid) return strut2;
					// no good
					return null;
				}
			}
		}
		// unexpected edge cases
		return new Point3d[] {p2a, p1a, p1b, p2b};
	}
	
	/**
	 * intersects two 2d line segments. returns the parameters on both segments, or null if they don't meet within tol.
	 */
	private static double[] isectLinesegLineseg(Point2d l1a, Point2d l1b, Point2d l2a, Point2d l2b, double tol) {
		// Lines are intersected as infinite lines with a 1e-12 tolerance; limits to the segments
		// are applied after.
		double[] isect = Inter2D.isectLineLine(l1a,Util2D.vector(l1a,l1b), l2a,Util2D.vector(l2a, l2b), 1e-12);
		if (isect==null)
			return null;
		// Parameters just outside [0,1] by up to tol are pulled in; anything farther out gives
		// null.
		if (!Util.clampTIfValid(isect, 0, 1, tol))
			return null;
		return isect;
	}
	
	/**
	 * gets left & right sides of the strut, acquired using the midpoint & desired width 
	 */
	private static double[] getEdgeTs(LineSeg edge, double midt, double desiredWidth) {
		// Converts half the width to parameter units, e.g. width 2 on a length-10 edge gives 0.1,
		// so midt 0.5 maps to [0.4, 0.6].
		double halfWidT1 = desiredWidth*.5 / edge.length();
		double t1a = midt - halfWidT1;
		double t2a = midt + halfWidT1;
		// Clamping can make the span asymmetric or shorter than desiredWidth near either end.
		t1a = Util.clampT(t1a, 0, 1);
		t2a = Util.clampT(t2a, 0, 1);
		return new double[] {t1a,t2a};
	}
	
	/**
	 * gets the corresponding parameter on edge2 that pedge1 is closest to.
	 */
	private static double getCorrespondingT(LineSeg edge1, LineSeg edge2, Point3d pedge1, boolean clampt) {
		// find the closest point on edge2 to pedge1 by rotating edge1 about normal to same direction as edge2
		Vector3d e1dir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false),
				 e2dir = edge2.getTangent(0, ICurve.Orient.POSITIVE, false);
		Point3d e2p1 = edge2.p1;
		// Flipping e2dir and its start point makes both directions agree so the rotation angle
		// stays under 90 degrees.
		if (e1dir.dot(e2dir) < 0) {
			// reverse vector direction
			e2p1 = edge2.p2;
			e2dir.negate();
		}
		// (cross product to get normal)
		Vector3d planeNormal = Util3D.cross(e2dir, e1dir);
		// A zero cross product means the edges are parallel, handled by the branch below.
		if (!theUtil.eq0(planeNormal.dot(planeNormal), 1e-12)) {
			// get angle
			double rotAngle = Util3D.angle(e1dir, e2dir, planeNormal);	// keep it signed
			// project e1p1 down to same plane as e2 (so they're coplanar)
			planeNormal.normalize();
			Plane3d plane = new Plane3d(planeNormal, edge2.p1);
			Point3d e1p1Adjusted = plane.projectOntoPlane(edge1.p1);
			// rotate e1 about the intersection point
			double[] st = new double[2];
			if (!Inter3D.copLineLine(e1p1Adjusted, e1dir, e2p1, e2dir, st, 1e-06)){
				// NaN reaches the caller unclamped when the edge lines don't meet.
				return Double.NaN;
			}
			Point3d rotpt = Util3D.linePoint(e1p1Adjusted, e1dir, st[0]);
			// Translate to rotpt, rotate, translate back: rotation about rotpt rather than the
			// origin; the multiply order matters.
			Matrix4d xform = Util.translateMat(rotpt.x,rotpt.y,rotpt.z);
			xform.mul(Util.rotMat(planeNormal.x,planeNormal.y,planeNormal.z,rotAngle));
			xform.mul(Util.translateMat(-rotpt.x,-rotpt.y,-rotpt.z));
			// theoretically, the transformed pedge1p1 should now be along e2
			Point3d corresPt = new Point3d(pedge1);
			xform.transform(corresPt);
			double correst = Util3D.tOnLineSeg(edge2.p1, edge2.p2, corresPt);
			if (clampt) {
				correst = Util.clampT(correst, 0, 1);
			}
			return correst;
		} else {
			// edges are collinear
			e1dir.normalize();
			// The parallel case uses edge2's own tangent, ignoring e1dir.
			double t = Inter3D.nearestTOnLine(edge2.p1, edge2.getTangent(0, ICurve.Orient.POSITIVE, false), pedge1);
			if (clampt) {
				t = Util.clampT(t, 0, 1);
			}
			return t;
		}
	}
	
	/**
	 * gets the corresponding parameter on edge2 that pedge1 is closest to, clamped to the edge.
	 */
	private static double getCorrespondingT(LineSeg edge1, LineSeg edge2, Point3d pedge1) {
		return getCorrespondingT(edge1,edge2,pedge1,true);
	}
}
