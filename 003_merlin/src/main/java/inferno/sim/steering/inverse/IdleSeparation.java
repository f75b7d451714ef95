/*
 * Computes an idle agent's separation move away from nearby agents that sit inside their comfort
 * distance. calcMove asks Senses for neighbours and filters them through getSepDist and
 * shouldSeparate. It sums one push per neighbour from getMoveVec, then averages, projects and
 * wall-slides the result. Each contributing neighbour is recorded in d_influencingOccs, which init
 * clears and getHighCostOccs hands back to the caller. testNearHit and getAvoidDir supply the
 * seek-direction check and the other agent's heading that shape the push.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class IdleSeparation extends ASeparationCalc {

   static final long serialVersionUID = 1L;

   /**
    * Filter id passed to every Senses query made here.
    */
   public static final int FILTERID = -1348979970;

   /**
    * Neighbours that produced a push in the latest calcMove; filled there and emptied by init.
    */
   private final List<OccAgent> d_influencingOccs;
   private final boolean d_forceSep;
   /**
    * Separation distance used for neighbours this agent does not outrank, see getSepDist.
    */
   private final double d_sepDist;

   public IdleSeparation(KB kb, OccInfo oi, boolean forceSep) {
      this(forceSep, oi.oa.getComfortDist(kb, oi.squeezeFactor));
   }

   public IdleSeparation(boolean forceSep, double sepDist) {
      d_influencingOccs = new ArrayList<>();
      d_forceSep = forceSep;
      d_sepDist = sepDist;
   }

   public double getSepDist() {
      return d_sepDist;
   }

   public List<OccAgent> getInfluencingOccs() {
      return d_influencingOccs;
   }

   @Override
   public void init(KB kb, WallSlider wallSlider, OccInfo oi, SeekInfo seekInfo, Senses senses) {
      // Cleared before the base init so agents from an earlier pass are not reported by
      // getHighCostOccs.
      d_influencingOccs.clear();
      super.init(kb, wallSlider, oi, seekInfo, senses);
   }

   public double getSensingRadius(KB kb, OccInfo oi) {
      // Takes the larger of the configured and current comfort distance and adds the shape's
      // enclosing radius, since gaps are measured between shapes rather than centres.
      return Math.max(d_sepDist, oi.oa.getComfortDist(kb, oi.squeezeFactor)) + oi.shapeAgents.getEnclosingRadius();
   }

   @Override
   protected Pair<Vector3d, Double> calcMove(KB kb, WallSlider wallSlider, OccInfo oi,
         SeekInfo seekInfo, Senses senses) {
      Vector3d seekDir = seekInfo.seekDir;
      double smallestGap = Double.MAX_VALUE;
      int count = 0;

      {
         Vector3d moveDir = new Vector3d(0.0, 0.0, 0.0);
         double minComfortDist = Double.MAX_VALUE;
         for(OccAgent nearOcc : senses.getNearOccs(FILTERID, oi)) {
            double comfortDist = getSepDist(kb, oi, seekInfo, nearOcc, d_sepDist);
            // A zero comfort distance means no separation is wanted from this neighbour.
            if(comfortDist == 0.0)
               continue;
            double gap = Inter.getOccGap(oi.shapeAgents, nearOcc.getCollisionShape());
            if(gap >= comfortDist
                  || !shouldSeparate(kb, oi, seekInfo, nearOcc, gap, comfortDist))
               continue;

            Vector3d nearMoveDir = getMoveVec(kb, oi, wallSlider, nearOcc, gap, comfortDist);
            if(nearMoveDir == null)
               continue;

            // Zero-vector pushes from getMoveVec still count here, so they dilute the average
            // length below.
            moveDir.add(nearMoveDir);
            ++count;
            d_influencingOccs.add(nearOcc);
            if(gap < smallestGap)
               smallestGap = gap;
            if(comfortDist < minComfortDist)
               minComfortDist = comfortDist;
         }

         if(count > 0) {
            // Average push length, taken before normalizing; e.g. pushes of 0.3 and 0.1 in
            // opposite directions sum to 0.2 and give dist 0.1.
            double dist = moveDir.length() / count;
            moveDir = Util.projectAlongZ(oi.oa.getOcc().tri.plane, moveDir);
            if(Util3D.safeNormalize(moveDir, 0.0) > 0.0) {
               // Project out wall penetrations.
               moveDir = wallSlider.slide(moveDir, true);
               if(moveDir.lengthSquared() == 0.0)
                  return new Pair<>(new Vector3d(), 0.0);
               // When the push goes with the seek direction and nothing is hit within comfort
               // distance along it, the length becomes unbounded so the move always passes the
               // threshold below.
               if(seekInfo.seekDir != null && moveDir.dot(seekDir) > 0.0
                     && !testNearHit(kb, oi, seekInfo, seekDir, senses, moveDir))
                  dist = Double.POSITIVE_INFINITY;
               // Tiny moves are dropped unless some neighbour is already almost touching; e.g.
               // comfortDist 0.5 gives gap tol 0.01 and dtol 0.02, so a 0.015 average push is
               // skipped unless the smallest gap is under 0.02.
               double dtol = 2.0 * getGapTol(minComfortDist);
               if(smallestGap < dtol || dist > dtol) {
                  dist = oi.oa.getOcc().tri.project2dLength(dist);
                  return new Pair<>(moveDir, dist);
               }
            }
            // Neighbours were in range but the combined push cancelled out or fell under the
            // tolerance, so a zero move is reported.
            return new Pair<>(new Vector3d(0.0, 0.0, 0.0), 0.0);
         }
      }
      // A null move with infinite distance signals that no neighbour needed separating.
      return new Pair<>(null, Double.POSITIVE_INFINITY);
   }

   @Override
   protected void getHighCostOccs(Consumer<OccAgent> highCostOccs) {
      for(OccAgent sep : d_influencingOccs)
         highCostOccs.accept(sep);
   }

   /**
    * Decides whether a neighbour within comfort distance should push this agent. canSeparate is a
    * hard gate. After it, any one of these suffices: forced separation, a positive priority
    * comparison, an agent without a vehicle whose gap is within tolerance, or a waiting agent
    * beside a non-waiting one that does not yield to idlers.
    */
   private boolean shouldSeparate(KB kb, OccInfo occ1, SeekInfo seek1,
         OccAgent occ2, double gap, double comfortDist) {
      int priorComp = InvSteerUtil.compare(kb, occ1, occ2);
      if(!InvSteerUtil.canSeparate(kb, occ1, seek1, occ2, priorComp, !d_forceSep))
         return false;

      //time to separate
      return d_forceSep || priorComp > 0
            || !occ1.oa.hasVehicle() && theUtil.le0(gap, getGapTol(comfortDist))
            || occ1.oa.isWaiting(kb) && !occ2.isWaiting(kb)
            && !InvSteerUtil.getYieldToIdler(kb, occ2, occ1.oa);
   }

   private static double getGapTol(double comfortDist) {
      // An eighth of the comfort distance, capped at 0.01; e.g. comfortDist 0.04 gives 0.005.
      return Math.min(0.01, 0.125 * comfortDist);
   }

   /**
    * Neighbours this agent outranks (compare > 0) use its own comfort distance; all others use
    * samePriorDist.
    */
   public static double getSepDist(KB kb, OccInfo occ1, SeekInfo seek1, OccAgent occ2,
         double samePriorDist) {
      int comp = InvSteerUtil.compare(kb, occ1, occ2);
      if(comp <= 0)
         return samePriorDist;
      return occ1.oa.getComfortDist(kb, occ1.squeezeFactor);
   }

   /**
    * Builds one neighbour's push: a direction plus a length meant to restore comfortDist. Returns
    * null when the spacing is already enough, and the shared zero constant when wall sliding
    * leaves no direction.
    */
   private static Vector3d getMoveVec(KB kb, OccInfo oi, WallSlider slide1, OccAgent nearOcc,
         double gap, double comfortDist)
   {
      Point3d pos1 = oi.oa.getPos();
      Point3d pos2 = nearOcc.getPos();
      Vector3d nearMoveDir = Util.vector2d(nearOcc.getPos(), oi.oa.getPos());

      Util3D.safeNormalize(nearMoveDir, 0.0);
      if(!nearOcc.isWaiting(kb)) {
         Vector3d avoidDir = getAvoidDir(kb, nearOcc, oi.priority);
         // The neighbour's heading has a positive component along the separation line, so step
         // sideways off its path rather than straight away.
         if(Util.dot2d(avoidDir, nearMoveDir) > 0.0) {
            //Note that what you really want is to take the direction of the other agent.
            //However, the other agent is not in the sensing set and may not be seeking,
            //so you don't know it's direction.  This is important for allowing agents to
            //flow in line with a staunchly guarding agent.  Take the component of the
            //line between the two agents that is in line with the other agent's direction.

            //slide the tangent along the wall.
            double norm = Util2D.cross(nearMoveDir.x, nearMoveDir.y, avoidDir.x, avoidDir.y);
            // Since cross(n, a) equals n dotted with (a.y, -a.x), testDir always lies on
            // nearMoveDir's side of avoidDir. Only the sign of norm survives the normalize, and an
            // exactly aligned pair defaults to one side.
            if(norm == 0.0)
               norm = 1.0;
            Vector3d testDir = new Vector3d(norm * avoidDir.y, norm * -avoidDir.x, 0.0);
            testDir.normalize();
            testDir = slide1.slide(testDir, true);
            // Keep the wall-slid perpendicular only if it still moves away along nearMoveDir;
            // otherwise fall back to sliding nearMoveDir itself.
            if(theUtil.gt0(Util.dot2d(testDir, nearMoveDir), 1e-6))
               set2d(nearMoveDir, testDir);
            else {
               testDir = slide1.slide(nearMoveDir, true);
               if(testDir.lengthSquared() == 0.0)
                  return GeomConstants.VEC3D_ZERO;
               set2d(nearMoveDir, testDir);
            }

            //sin should increase as you approach rigid body intersection.
            double sinTheta = Math.abs(Util2D.cross(avoidDir.x, avoidDir.y,
                  nearMoveDir.x, nearMoveDir.y)) / Util.length2d(avoidDir);
            double distToMove;
            // Moving parallel to the neighbour's path cannot change the distance to it, so fall
            // back to closing the plain gap.
            if(theUtil.eq0(sinTheta, 1e-6))
               distToMove = comfortDist - gap;
            else {
               // Perpendicular distance of this agent from the line through the neighbour along
               // avoidDir.
               double distToPathCurr = Math.sqrt(Inter2D.distSqToNearestPtOnLine(pos2.x,
                     pos2.y, avoidDir.x, avoidDir.y, pos1.x, pos1.y));
               double distToPathDes = Inter.getDistToMoveFromPath(oi.shapeAgents,
                     nearOcc.getCollisionShape()) + comfortDist;

               if(distToPathCurr >= distToPathDes)
                  //The current distance is already sufficient, do nothing.
                  return null;
               // Moving h along nearMoveDir changes the distance to the path by h times sinTheta,
               // so hdes minus hcurr reaches the desired clearance. It is capped at distToPathDes
               // for shallow angles; e.g. curr 0.3, des 0.5 and sinTheta 0.5 give 0.4, while
               // sinTheta 0.1 gives 2.0, capped to 0.5.
               double hcurr = distToPathCurr / sinTheta;
               double hdes = distToPathDes / sinTheta;
               distToMove = Math.min(hdes - hcurr, distToPathDes);
            }

            nearMoveDir.scale(distToMove);
            return nearMoveDir;
         }
      }

      /* This code keeps me from having to do vector math on the dot above
       * if your direction is already along the wall.
       */

      Vector3d slideDir = slide1.slide(nearMoveDir, true);
      double distToMove;
      // No wall deflection, so push straight away by the missing gap, comfortDist minus gap.
      if(slideDir.equals(nearMoveDir))
         distToMove = comfortDist - gap;
      else {
         slideDir.z = 0.0;
         if(Util3D.safeNormalize(slideDir, 0.0) == 0.0)
            return GeomConstants.VEC3D_ZERO;
         // Walls deflect the push, so solve along the slid line: keep the perpendicular offset
         // fixed and find how far along it the neighbour must be. E.g. offset 0.3 and current
         // separation 0.3 give 0 along; distDes 0.5 needs 0.4 along, so the move is 0.4.
         double distToPathSq = Inter2D.distSqToNearestPtOnLine(pos1.x, pos1.y,
               slideDir.x, slideDir.y, pos2.x, pos2.y);
         double distOnPathCurr = Math.sqrt(
               Math.max(0.0, Util.distSquared2d(pos1, pos2) - distToPathSq));
         double distDes = Inter.getDistToMoveFromPath(oi.shapeAgents,
               nearOcc.getCollisionShape()) + comfortDist;
         double distOnPathDes = Math.sqrt(Math.max(0.0, distDes * distDes - distToPathSq));

         distToMove = distOnPathDes - distOnPathCurr;
         if(distToMove <= 0.0)
            return null;

         nearMoveDir.set(slideDir);
      }

      nearMoveDir.scale(distToMove);
      return nearMoveDir;
   }

   /**
    * Copies a direction into target, flattened to the plane; only a vector with nonzero z is
    * renormalized.
    */
   private static void set2d(Vector3d target, Vector3d usrc) {
      if(usrc.z == 0.0)
         target.set(usrc);
      else {
         target.set(usrc.x, usrc.y, 0.0);
         Util3D.safeNormalize(target, 0.0);
      }
   }

   public static Vector3d getAvoidDir(KB kb, OccAgent oa, double priority) {
      // The zero vector is returned when the priority comparison is non-negative and the neighbour
      // moves below a tenth of its max speed; it makes getMoveVec skip its sideways step. Slow
      // agents in the other branch fall through to their seek curve tangent.
      if(OccPriority.compareLevels(priority, oa.getPriority(kb)) >= 0) {
         if(oa.getVel().length() < 0.1 * OccAgent.getMaxVel(kb, oa.getOcc(), oa.getVel()))
            return GeomConstants.VEC3D_ZERO;
      } else {
         // If it's moving, then it's worth avoiding in its current direction.
         if(theUtil.gt0(oa.getVel().length(), 0.1))
            return oa.getVel();
      }

      return oa.getSeekCurve().getTangent(0.0);
   }

   private static Point3d calcStopPos(KB kb, OccAgent oa) {
      // Position reached if the agent braked at max stop acceleration along its current heading; a
      // stationary agent stays where it is.
      double stopDist1 = OccAgent.calcStopDist(oa.getVel().length(), oa.getMaxStopAccel(kb));
      Vector3d travelDir = oa.getVel();
      if(travelDir.lengthSquared() > 0.0)
         travelDir.normalize();
      travelDir.scale(stopDist1);
      return Util3D.add(oa.getPos(), travelDir);
   }

   /**
    * Flattens to 2D and normalizes; a zero vector stays zero.
    */
   private static Vector2d toDir2d(Vector3d dir) {
      Vector2d dir2d = new Vector2d(dir.x, dir.y);
      double lensq = dir2d.lengthSquared();
      if(lensq > 0.0)
         dir2d.scale(1.0 / Math.sqrt(lensq));
      return dir2d;
   }

   private static Point2d getPos2d(OccAgent agent) {
      Point3d pos = agent.getPos();
      return toP2d(pos);
   }
   private static Point2d toP2d(Point3d p) {
      return new Point2d(p.x, p.y);
   }

   private boolean testNearHit(KB kb, OccInfo oi, SeekInfo seekInfo, Vector3d seekDir, Senses senses, Vector3d dir) {
      List<Pair<OccAgent, Double>> occHits = new ArrayList<>();
      senses.senseNearestOccHits(kb, FILTERID, oi, dir, occHits, null);
      if(occHits.isEmpty())
         return false;
      // Only the first hit is examined. Its time is turned into a distance at the cached max
      // velocity and compared with that agent's separation distance, so true means moving along
      // dir would reach it within comfort range.
      Pair<OccAgent, Double> nearHit = occHits.get(0);
      double hitTime = occHits.get(0).v2;
      double hitDist = hitTime * oi.cache.maxVel;
      double comfortDist = getSepDist(kb, oi, seekInfo, nearHit.v1, d_sepDist);
      return hitDist <= comfortDist;
   }
}
