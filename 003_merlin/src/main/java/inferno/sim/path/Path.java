package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.util.Pair;

/*
 * This class represents the path to a destination as a sequence of positions
 * to seek.
 */
public class Path implements IPath, Serializable
{
   /** serialVersionUID */
   static final long serialVersionUID = 1L;

   private ArrayList<IPathSeek> d_path;
   // path parameter t (fraction of total length from the start) at each point index
   private double[] d_tForPt;
   private Double memoLength = null;

   public Path(ArrayList<IPathSeek> pts)
   {
      // At least two points are needed so there is at least one segment to measure.
      assert pts.size() >= 2;
      d_path = pts;
   }

   public IPathSeek getGoal() {
      return d_path.get(d_path.size()-1);
   }

   private double[] getTForPt()
   {
      // Built lazily once; later changes to the point list are not reflected.
      if (d_tForPt == null) {
         d_tForPt = new double[d_path.size()];
         double length = this.length(true);
         // A zero-length path maps every point to t=0, which also avoids dividing by zero.
         if (length == 0) {
            Arrays.fill(d_tForPt, 0);
         }
         else {
            double lenAccum = 0;
            for (int i = 0; i < d_path.size(); ++i)
            {
               if (i == 0)
                  d_tForPt[i] = 0;
               else {
                  double lenSegI = length(i-1);
                  // Example: segments of 3 and 1 give t values 0, 0.75, 1.
                  d_tForPt[i] = (lenAccum+lenSegI)/length;
                  lenAccum += lenSegI;
               }
            }
         }
      }
      return d_tForPt;
   }

   /** @return the door destination, or null if not seeking a door */
   @Override
   public Pair<WingedEdge,DoorDir> getTargetDoor()
   {
      IPathSeek goal = getGoal();
      // The goal is null only if the list holds a null last element.
      if (goal == null) return null;
      WingedEdge currDoor = null;
      DoorDir dir = null;
      if (goal instanceof DoorSeek) {
         currDoor = ((DoorSeek)goal).door;
         dir = ((DoorSeek)goal).dir;
      }
      else if (goal instanceof ExitSeek) {
         currDoor = ((ExitSeek)goal).edge;
         // Exit goals take their direction from the exit's node rather than storing one.
         dir = DoorDir.getExitDir(currDoor.data.node);
      }
      return currDoor != null ? new Pair<>(currDoor, dir) : null;
   }

   /** @return point at the given index */
   @Override
   public IPathSeek pointAt(int ix)
   {
      return d_path.get(ix);
   }

   @Override
   public int getNumPoints(boolean fuzzy)
   {
      return d_path.size();
   }

   public ArrayList<IPathSeek> getPoints()
   {
      return d_path;
   }

   @Override
   public double length(boolean fuzzy)
   {
      // Memoized on first call, ignoring fuzzy; the point list must not change afterwards.
      if (memoLength == null) {
         double dTotal = 0;

         for(int i=0;i < d_path.size()-1;++i) {
            dTotal += length(i);
         }
         memoLength = dTotal;
      }
      return memoLength;
   }

   @Override
   public double fuzzyLength() {
      // TODO store as fuzzy?
      return 0.0;
   }

   /** @return the length from the i-th waypoint to i+1-th waypoint */
   public final double length(int ixSeg)
   {
      Point3d ptA = d_path.get(ixSeg).getSeekPt().p;
      Point3d ptB = d_path.get(ixSeg+1).getSeekPt().p;
      return ptA.distance(ptB);
   }

   /* Get the direction we are moving in at the given t. */
   public Vector3d dirAt (double t)
   {
      Point3d ptA = pointAt(t);
      // Direction is sampled over a 0.01 step in t; near the end both samples clamp to the goal,
      // so the step is taken backward from the end instead.
      Point3d ptB = pointAt(t+.01);
      if (ptA.equals(ptB)) {
         ptB = pointAt(Math.min(t, 1.0));
         ptA = pointAt(Math.min(t, 1.0) - .01);
      }

      Vector3d dir = new Vector3d(ptB);
      dir.sub(ptA);
      dir.normalize();
      return dir;
   }

   // find a point that is len away from a in the direction of b
   private Point3d pointAlong(TriPoint a, TriPoint b, double len)
   {
      Vector3d v = new Vector3d(b.p);
      v.sub(a.p);
      v.normalize();
      v.scale(len);
      v.add(a.p);
      return new Point3d(v);
   }

   public TriPoint triPointAt(double t)
   {
      double[] tForPt = getTForPt();

      // binarySearch needs tForPt sorted, which holds because cumulative length never decreases.
      int result = Arrays.binarySearch(tForPt, t);
      if (result >= 0)
         return d_path.get(result).getSeekPt();
      // A miss returns -(insertion point)-1, so -result-2 is the segment start; t below 0 clamps
      // to segment 0.
      int ixRoot = Math.max(-result-2, 0);
      // t beyond the last point returns the goal.
      if (ixRoot == tForPt.length-1)
         return d_path.get(tForPt.length-1).getSeekPt();

      TriPoint p1 = d_path.get(ixRoot).getSeekPt();
      TriPoint p2 = d_path.get(ixRoot + 1).getSeekPt();
      double t1 = tForPt[ixRoot];
      double t2 = tForPt[ixRoot + 1];

      // Zero-length segments give equal t values; returning p1 avoids dividing by zero.
      if (t2 == t1) return p1; // same tri, point-point or point-edge or edge-edge
      double lt = (t - t1) / (t2 - t1);
      Point3d ptBetween = Util3D.linesegPoint(p1.p, p2.p, lt);
      // The interpolated point keeps p1's triangle even when it lies toward p2.
      return new TriPoint(p1.tri, ptBetween);
   }

   /* Get the position we are to move to at the given t */
   public Point3d pointAt (double t)
   {
      return this.triPointAt(t).p;
   }

   /**
    * Given a t parametric on the path, find the t on the path which is dist
    * units farther down the path.
    * does not bound the distance (returned value can be greater than 1)
    */
   public double project(double t, double dist)
   {
      // Example: t=0.5, dist=2 on a length-10 path gives 0.7.
      return t+dist/this.length(true);
   }

   /*
    * Given a point, find the nearest point on the path and store it in dest.
    * If dest is null, only the t will be returned.
    */
   public double nearPt (Point3d pt, Point3d dest)
   {
      assert !Double.isNaN(pt.x);
      // A zero-length path reports the query point itself and t=1, meaning already at the end.
      if (length(true) == 0)
      {
         if (dest != null) dest.set(pt);
         return 1;
      }

      // visit each segment
      int maxIx = -1;
      Point3d ptNear = null;
      double dMin = Double.MAX_VALUE;
      for(int i=0;i < d_path.size()-1;++i)
      {
         Point3d a = d_path.get(i).getSeekPt().p;
         Point3d b = d_path.get(i+1).getSeekPt().p;
         Point3d ptLocalNear = Inter.nearPointOnLineSeg(pt, a, b);
         // Squared distance is enough for comparing, and avoids a square root.
         double d = pt.distanceSquared(ptLocalNear);
         // Strict less-than keeps the earliest segment on ties.
         if (d < dMin)
         {
            maxIx = i;
            ptNear = ptLocalNear;
            dMin = d;
         }
      }

      // translate ix,pointNear into a real value for t
      double tCur = Double.NaN;
      if (ptNear != null) {
         // How far have we gone?
         // start with the length of each half-open segment
         double totDist = 0;
         // Distance up to the start of the nearest segment, plus the offset within it, over total
         // length gives t.
         for(int ixSeg=0;ixSeg<maxIx;++ixSeg) totDist+=length(ixSeg);
         totDist+=d_path.get(maxIx).getSeekPt().p.distance(ptNear);
         // now the value of the segment we currently are on, in terms of its length
         // Invariant: totDist is the distance from 0 to the position on the path
         // Getting the length relative to the total length gives us a value for t

         tCur = totDist/this.length(true);
         if (dest != null)
            dest.set(ptNear);
        }

      return tCur;
   }

   @Override
   public String toString()
   {
      return String.format(
            "Path[length=%.2f, points=%d, end=%s]",
            this.length(false),
            this.getNumPoints(false),
            this.pointAt(1.0));
   }

   /**
    * Assuming that Test t is fuzzily (outcomes independent of fuzzy
    * argument) true on the half-open interval [min,max]
    * Returns max value mm such that (t.test(path,mm) == true) and mm-min<tol
    */
   public double findMaxTrue(Test t, double initMin, double initMax, double tol) {
      double min = initMin;
      double max = initMax;
      // Bisection halves the interval each step, so it ends after about
      // log2((initMax-initMin)/tol) iterations; tol must be positive or it never stops.
      while (max-min > tol) {
         double tPt = (min+max)/2;
         if (t.test(this,tPt))
            min = tPt;
         else
            max = tPt;
      }
      // Returns the last known-true bound, never the failing one.
      return min;
   }

   public interface Test {
      public boolean test(Path path, double t);
   }
}
