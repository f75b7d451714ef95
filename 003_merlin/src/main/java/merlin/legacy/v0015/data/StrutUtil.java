package merlin.legacy.v0015.data;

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

/**
 * Builds a strut polygon spanning two edges around a point on edge1, sized to the narrower of the
 * two available widths.
 */
public class StrutUtil {
	public static Point3d[] calcStrutBoundary(
		LineSeg edge1, LineSeg edge2, // inputs...
		double midt1,  // inputs...
		double desiredStrutWidth) {
		
		Point3d e1mid = edge1.evaluate(midt1);
		// find the corresponding t on edge 2 to t on edge 1
		double midt2 = getCorrespondingT(edge1, edge2, e1mid);
		// create the width of both and find the smallest one
		double[] ta = getEdgeTs(edge1, midt1, desiredStrutWidth);
		double maxWid1 = Math.abs(ta[0] - ta[1]) * edge1.length();
		double[] tb = getEdgeTs(edge2, midt2, desiredStrutWidth);
		double maxWid2 = Math.abs(tb[0] - tb[1]) * edge2.length();
		// Clamping in getEdgeTs can shorten a span near an end, so the smaller span keeps both
		// sides equal. Example: width 2 on a 10 long edge centred at t=0.05 clamps to t 0..0.15,
		// only 1.5 wide.
		double width = Math.min(maxWid1, maxWid2);
		
		// now calc each edges t's for this width - you won't get the same values
		// for the t's if the width happens to be the same as the one used to
		// get midt2!!!
		ta = getEdgeTs(edge1, midt1, width);
		Point3d p1a = edge1.evaluate(ta[0]);
		Point3d p2a = edge1.evaluate(ta[1]); // edge1 endpoints
		tb = getEdgeTs(edge2, midt2, width);
		Point3d p1b = edge2.evaluate(tb[0]);
		Point3d p2b = edge2.evaluate(tb[1]); // edge2 endpoints
		
		// check to see if the edges run in opposite directions
		Point3d temp;
		// When tangents point opposite ways, edge2's points are swapped so p1a pairs with p1b and
		// p2a with p2b.
		if (edge1.getTangent(0, ICurve.Orient.POSITIVE, false).dot(
			edge2.getTangent(0, ICurve.Orient.POSITIVE, false)) < 0) {
			// the corresponding point is sometimes on the end of the + dir...
			temp = p1b;
			p1b = p2b;
			p2b = temp;
		}
		
		boolean p1eq = p1b.epsilonEquals(p1a, 1e-06);
		boolean p2eq = p2b.epsilonEquals(p2a, 1e-06);
		// Both ends coincide within 1e-06, so the edges overlap here and only the two points are
		// returned.
		if (p1eq && p2eq) {
			// return duplicate point set!
			return new Point3d[]{p1a, p2a};
		}
		Point2d p1a2d = new Point2d(p1a.x, p1a.y);
		Point2d p2a2d = new Point2d(p2a.x, p2a.y);
		Point2d p1b2d = new Point2d(p1b.x, p1b.y);
		Point2d p2b2d = new Point2d(p2b.x, p2b.y);
		
		// early out - if the corresponding places on the object are close (within 1mm) together
		// already don't waste the time and just connect em up
		if ( (p1a2d.distance(p1b2d) > 0.001) &&
			 (p2a2d.distance(p2b2d) > 0.001) ) {
			// In the XY plane, a crossing of the two spans means joining matching ends gives a
			// bow-tie, so it is split into two triangles-like struts at the crossing.
			double[] xyisect = isectLinesegLineseg(p1a2d, p2a2d, p1b2d, p2b2d, 1e-06);
			if (xyisect != null &&
				((theUtil.gt0(xyisect[0], 1e-06) && theUtil.lt(xyisect[0], 1.0, 1e-06)) // and the ts where they intersect must be between [0,1]
				 ||
				 (theUtil.gt0(xyisect[1], 1e-06) && theUtil.lt(xyisect[1], 1.0, 1e-06)))) {
				// the lines form an X (can be around 0 or around 1). draw an X from edge end1 to the other edge's end1
				Point3d pia = Util3D.linesegPoint(p1a, p2a, xyisect[0]);
				Point3d pib =  Util3D.linesegPoint(p1b, p2b, xyisect[1]);
				Point3d[] strut1 = new Point3d[]{pia, p1a, p1b, pib};
				Point3d[] strut2 = new Point3d[]{p2a, pia, pib, p2b};
				Vector3d normal1 = Util3D.simplePolygonNormal(Arrays.asList(strut1), true);
				Vector3d normal2 = Util3D.simplePolygonNormal(Arrays.asList(strut2), true);
				// A null normal means a degenerate polygon, which is accepted; otherwise the strut
				// must face +Z.
				boolean s1Valid = ( normal1 == null /*found a point (or on the same line as the end)*/ || normal1.z > 0 );
				boolean s2Valid = ( normal2 == null /*found a point (or on the same line as the end)*/||
					normal2.z > 0 );
				
				if (s1Valid && s2Valid) {
					// return the biggest strut
					if (strut1[0].distanceSquared(strut1[1]) > strut2[0].distanceSquared(strut2[1])) {
						return strut1;
					} else {
						return strut2;						
					}
				} else if (s1Valid) {
					return strut1;
				} else if (s2Valid) {
					return strut2;
				} else {
					// neither strut faces up
					return null;
				}
			}

		}
		// No crossing: a plain quad walking edge1 backwards then edge2 forwards.
		return new Point3d[]{p2a, p1a, p1b, p2b};
	}
	
	/**
	 * @return the parameters of the intersection on each segment, or null if none
	 */
	private static double[] isectLinesegLineseg(Point2d l1a, Point2d l1b,    // inputs 1
		Point2d l2a, Point2d l2b,        // inputs 2
		double tol) {               // t tolerance
		// Parameters are along the full direction vectors, so t in [0,1] means within the segment.
		double[] isect = Inter2D.isectLineLine(l1a, Util2D.vector(l1a, l1b), // inputs 1
		              l2a, Util2D.vector(l2a, l2b), // inputs 2
		              1e-12);
		if(isect == null) {
			// the lines are parallel to each other...
			return null;
		}
		
		// see if the intersections are within the u's of the segments
		if (!Util.clampTIfValid(isect, 0.0, 1.0, tol)) {
			return null;
		}
		return isect;
	}
	
	private static double[] getEdgeTs(LineSeg edge, double midt, double desiredWidth) {
		//calculate how large the strut can be
		double halfWidT1 = desiredWidth * 0.5 / edge.length(); 
		double t1a = midt - halfWidT1;
		double t2a = midt + halfWidT1;
		t1a = Util.clampT( t1a, 0, 1 );
		t2a = Util.clampT( t2a, 0, 1 );
		return new double[]{t1a, t2a};
	}

	private static double getCorrespondingT(LineSeg edge1, LineSeg edge2, Point3d pedge1, boolean clampt) {
		// 1.) get your starting conditions
		Vector3d e1dir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false);
		Vector3d e2dir = edge2.getTangent(0, ICurve.Orient.POSITIVE, false);
		Point3d e2p1 = edge2.p1;
		// Flips edge2 to run along edge1 so the rotation angle stays the smaller one.
		if(e1dir.dot(e2dir) < 0) {
			e2p1 = edge2.p2;
			e2dir.negate();
		}
		Vector3d planeNormal = Util3D.cross( e2dir, e1dir );
		// Parallel edges have no rotation axis; the nearest point on edge2's line is used instead.
		if(theUtil.eq0(planeNormal.dot(planeNormal), 1e-12)) {
			// case: parallel
			// 1.) normalize e1dir
			e1dir.normalize();
			// 2.) find the closest t
			double t = Inter3D.nearestTOnLine(
					edge2.p1, edge2.getTangent(0, ICurve.Orient.POSITIVE, false), pedge1);
			
			if (clampt)
				t = Util.clampT(t, 0, 1);
			return t;
		}
		// 2.) find the angle that e2dir has to rotate to get along e1dir
		double rotAngle = Util3D.angle( e1dir, e2dir, planeNormal );
		// 3.) be careful - the plane normal is now either degenerate, or supposed to be normalized
		planeNormal.normalize();
		// 4.) make the plane to project the lines onto so they are at least in the same plane to intersect correctly
		Plane3d plane = new Plane3d( planeNormal, edge2.p1 );
		// Edge1 is projected into edge2's plane so the two lines are coplanar and can intersect.
		Point3d e1p1Adjusted = plane.projectOntoPlane(edge1.p1);

		// 5.) now get the nearest point on edge2's line (not just segment).
		// for purposes of this method that intersection on the line could just be
		// really far away... we can always 0/1 clamp the return t which is the important part!
		// e1p1Adjusted is supposedly now on the plane so it will intersect
		double st[] = new double[2];
		if(!Inter3D.copLineLine(e1p1Adjusted, e1dir, e2p1, e2dir, st, 1e-06)) {
			// NaN signals the coplanar lines did not intersect; callers receive it unchanged.
			return Double.NaN;
		}
		double t = st[0]; // ta location = ta1 + ta2*st[0];
		Point3d rotpt = Util3D.linePoint( e1p1Adjusted, e1dir, t );

		// 5.) get the matrix that will transform e1's direction to e2's direction
		Matrix4d xform = Util.translateMat( rotpt.x, rotpt.y, rotpt.z );
		// Rotates about the lines' intersection point, mapping edge1's direction onto edge2's, so
		// pedge1 lands at the matching spot on edge2.
		xform.mul( Util.rotMat( planeNormal.x, planeNormal.y, planeNormal.z, rotAngle ));
		xform.mul( Util.translateMat( -rotpt.x, -rotpt.y, -rotpt.z ));

		// 6.) now map the pedge1 pt to the actual corresponding pt
		Point3d corresPt = new Point3d(pedge1);
		xform.transform(corresPt);
		
		// 7.) calc the corresponding t as the exact t on the segment
		// of the corresponding point on the other line
		double correst = Util3D.tOnLineSeg(edge2.p1, edge2.p2, corresPt);
		if (clampt)
			correst = Util.clampT(correst, 0, 1);
		return correst;
	}

	private static double getCorrespondingT(LineSeg edge1, LineSeg edge2, Point3d pedge1) {
		return getCorrespondingT(edge1, edge2, pedge1, true);
	}
}
