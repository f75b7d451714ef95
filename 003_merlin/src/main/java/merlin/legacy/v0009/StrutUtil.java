package merlin.legacy.v0009;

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
 * Calculates the boundary of a strut spanning two edges.
 */
public class StrutUtil
{
   /**
    *
    * @param edge1
    *           the first edge
    * @param edge2
    *           the second edge
    * @param midt1
    *           the [0..1] location on edge1
    * @param desiredStrutWidth
    *           the width of this strut
    * @return returns the boundary curve as points arranged so that the t-direction being on {1b,2b}
    *         is same as on {1a, 2a}
    */
   public static Point3d[] calcStrutBoundary(LineSeg edge1, LineSeg edge2, double midt1, double desiredStrutWidth)
   {
      // The 't's on edge1 are what matter; when edge2 is needed we instead calculate the t on
      // edge2 which corresponds to the same 3d point.
      Point3d e1mid = edge1.evaluate(midt1);
      // Clamped into [0..1] of edge2, so a midpoint lying beyond edge2's ends maps to its nearest
      // end.
      double midt2 = getCorrespondingT(edge1, edge2, e1mid);

      // Calculate (edge1a, edge1b)
      double[] ta = getEdgeTs(edge1, midt1, desiredStrutWidth);

      // the d_width of the strut on edge1
      double maxWid1 = Math.abs(ta[0] - ta[1]) * edge1.length();

      // Calculate (edge2a, edge2b)
      double[] tb = getEdgeTs(edge2, midt2, desiredStrutWidth);
      // the d_width of the strut on edge2
      double maxWid2 = Math.abs(tb[0] - tb[1]) * edge2.length();

      // choose the smallest
      double width = Math.min(maxWid1, maxWid2);

      // use this 'width' to get the final points on both edges
      ta = getEdgeTs(edge1, midt1, width);

      Point3d p1a, p2a;
      p1a = edge1.evaluate(ta[0]);
      p2a = edge1.evaluate(ta[1]);

      tb = getEdgeTs(edge2, midt2, width);

      Point3d p1b, p2b;
      p1b = edge2.evaluate(tb[0]);
      p2b = edge2.evaluate(tb[1]);

      // check to make sure edges are flowing in same general direction (eg forward vs backwards)
      {
         // Edges whose tangents point opposite ways would give a crossed quad; swapping edge2's
         // points keeps both sides running the same way.
         boolean correctly_oriented = !(edge1.getTangent(0, ICurve.Orient.POSITIVE, false).dot(
            edge2.getTangent(0, ICurve.Orient.POSITIVE, false)) < 0);
         if (!correctly_oriented)
         {
            // swap one of the edges (p1b,p2b)
            Point3d tmp;
            tmp = p1b;
            p1b = p2b;
            p2b = tmp;
         }
      }

      // if both ends coincide, the strut degenerates to a line
      boolean p1eq = p1b.epsilonEquals(p1a, 1E-6);
      boolean p2eq = p2b.epsilonEquals(p2a, 1E-6);
      // Returns only two points when both ends coincide within 1E-6.
      if (p1eq && p2eq) { return new Point3d[] { p1a, p2a }; }

      // See if we need to do extra work (check for convexity)
      // These concepts are all 2d, so drop the "Z" info
      Point2d pt1, pt2;
      pt1 = new Point2d(p1a.x, p1a.y);
      pt2 = new Point2d(p2a.x, p2a.y);

      Point2d pt3, pt4;
      pt3 = new Point2d(p1b.x, p1b.y);
      pt4 = new Point2d(p2b.x, p2b.y);

      // this avoids the cases where the ends of the strut touch
      boolean keepOn = true;
      // If either pair of ends is within 0.001 in plan, the crossing test is skipped and a single
      // quad is returned.
      if (!(pt1.distance(pt3) > 0.001 && pt2.distance(pt4) > 0.001))
      {
         keepOn = false;
      }

      double[] xyisect = null;
      if (keepOn)
      {
         // Intersect the lines defined from (pt1a,pt2a) and (pt1b,pt2b) as line segments,
         // in order to detect a crossing (non-convex) strut.
         xyisect = isectLinesegLineseg(pt1, pt2, pt3, pt4, 1E-6);

         // A crossing only counts if at least one t lies strictly inside (0,1) beyond 1E-6;
         // touching at an end is not a crossing.
         boolean isect_out = (xyisect == null) || //no intersection OR
            !(((theUtil.gt0(xyisect[0], 1E-6) && theUtil.lt(xyisect[0], 1, 1E-6))) || //if neither t are inside the line segments
            (theUtil.gt0(xyisect[1], 1E-6) && theUtil.lt(xyisect[1], 1, 1E-6)));

         if (isect_out)
         {
            keepOn = false;
         }
      }

      // Order runs p2a, p1a along edge1 and then p1b, p2b back along edge2, closing the loop.
      if (!keepOn) { return new Point3d[] { p2a, p1a, p1b, p2b }; }

      // else,intersection so calc split points and return two quads

      Point3d pia = Util3D.linesegPoint(p1a, p2a, xyisect[0]);
      Point3d pib = Util3D.linesegPoint(p1b, p2b, xyisect[1]);

      // ensure we return points in correct order
      Point3d[] strut1 = new Point3d[] { pia, p1a, p1b, pib };
      Point3d[] strut2 = new Point3d[] { p2a, pia, pib, p2b };

      // check to make sure strut is oriented correctly
      Vector3d normal1 = Util3D.simplePolygonNormal(Arrays.asList(strut1), true);
      Vector3d normal2 = Util3D.simplePolygonNormal(Arrays.asList(strut2), true);

      // a strut is valid if its normal points up (or it has no normal)
      boolean s1Valid = (normal1 == null || normal1.z > 0);
      boolean s2Valid = (normal2 == null || normal2.z > 0);

      // Each valid half is judged by the length of its side on edge1 (first two points).
      if (s1Valid && s2Valid)
      {
         // return the poly with the largest cross-opening width
         return (strut1[0].distanceSquared(strut1[1]) > strut2[0].distanceSquared(strut2[1])) ? strut1 : strut2;
      }
      if (s1Valid) { return strut1; }
      if (s2Valid) { return strut2; }

      // Null when neither half has an upward normal.
      return null;
   }

   /**
    * @param tol
    *           tolerance used when clamping the t values
    * @return {t1,t2} or null none
    */
   private static double[] isectLinesegLineseg(Point2d l1a, Point2d l1b, Point2d l2a, Point2d l2b, double tol)
   {
      double[] isect = Inter2D.isectLineLine(l1a, Util2D.vector(l1a, l1b), l2a, Util2D.vector(l2a, l2b), 1E-12);
      if (isect == null) { return null; }
      // isect[0,1] are the the t's of first and second seg
      if (!Util.clampTIfValid(isect, 0, 1, tol)) { return null; }
      return isect;
   }

   /**
    * @return {start t, end t}
    */
   private static double[] getEdgeTs(LineSeg edge, double midt, double desiredWidth)
   {
      // Converts half the width into a t step, e.g. width 2 on a length 10 edge gives 0.1, so midt
      // 0.5 spans [0.4, 0.6].
      double halfWidT1 = desiredWidth * 0.5 / edge.length();
      double t1a = midt - halfWidT1;
      double t2a = midt + halfWidT1;

      t1a = Util.clampT(t1a, 0, 1);
      t2a = Util.clampT(t2a, 0, 1);

      return new double[] { t1a, t2a };
   }

   /**
    * @param edge1
    * @param edge2
    * @param pedge1
    *           a point on edge1
    * @param clampt
    *           forces the result to be inside [0..1] range of edge2
    * @return t of corresponding point on edge2. sign is HOPEFULLY correct
    */
   private static double getCorrespondingT(LineSeg edge1, LineSeg edge2, Point3d pedge1, boolean clampt)
   {
      Vector3d e1dir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false), e2dir = edge2.getTangent(0, ICurve.Orient.POSITIVE, false);

      //  note: in the case that edge 2 is in reversed using 0..1 edge2's start is p2
      Point3d e2p1 = edge2.p1;
      //adjust to make sure that the two coordinate systems are related in the same way
      //(just swaps p1/p2... )
      if (e1dir.dot(e2dir) < 0)
      {
         e2p1 = edge2.p2;
         e2dir.negate();
      }

      //normal of the plane containing both directions;
      //zero if the edges are parallel
      Vector3d planeNormal = Util3D.cross(/*u_side*/
         e2dir, /*u_up*/
         e1dir);

      // Zero cross product means parallel edges, where there is no rotation and a plain projection
      // onto edge2 is used.
      if (theUtil.eq0(planeNormal.dot(planeNormal), 1E-12))
      {
         //edges are parallel
         e1dir.normalize();

         // find projection on edge2
         double t = Inter3D.nearestTOnLine(edge2.p1, edge2.getTangent(0, ICurve.Orient.POSITIVE, false), pedge1);

         // only clamp if specified
         if (clampt)
         {
            t = Util.clampT(t, 0, 1);
         }

         return t;

      }

      // Rotating by the angle from edge1 to edge2 about their shared point carries a point on
      // edge1 onto edge2's line.
      double rotAngle = Util3D.angle(e1dir, e2dir, planeNormal);

      planeNormal.normalize();
      Plane3d plane = new Plane3d(planeNormal, edge2.p1);

      //project the start of edge1 onto the plane through edge2
      Point3d e1p1Adjusted = plane.projectOntoPlane(edge1.p1);

      // now do circular-projection on adjusted line... 
      double[] st = new double[2];
      // NaN is returned if the lines do not meet; callers do not check for it.
      if (!Inter3D.copLineLine(e1p1Adjusted, e1dir, e2p1, e2dir, st, 1E-6))
      {
         //can't happen, but I'll put it in as there is no proof to my work
         return Double.NaN;
      }

      //apply rotation
      Point3d rotpt = Util3D.linePoint(e1p1Adjusted, e1dir, st[0]);
      // Translate to the pivot, rotate about the plane normal, then translate back, so the
      // rotation is about rotpt rather than the origin.
      Matrix4d xform = Util.translateMat(rotpt.x, rotpt.y, rotpt.z);
      xform.mul(Util.rotMat(planeNormal.x, planeNormal.y, planeNormal.z, rotAngle));
      xform.mul(Util.translateMat(-rotpt.x, -rotpt.y, -rotpt.z));

      //compute location of corresponding point on edge2
      Point3d corresPt = new Point3d(pedge1);
      xform.transform(corresPt);
      double correst = Util3D.tOnLineSeg(edge2.p1, edge2.p2, corresPt);

      if (clampt)
      {
         correst = Util.clampT(correst, 0, 1);
      }

      return correst;
   }

   private static double getCorrespondingT(LineSeg edge1, LineSeg edge2, Point3d pedge1)
   {
      return getCorrespondingT(edge1, edge2, pedge1, true);
   }
}
