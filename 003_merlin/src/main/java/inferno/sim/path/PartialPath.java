package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;

import melvotra.util.Filters;
import melvotra.util.Pair;

/**
 * Class representing a path that may not actually go to its
 * intended destination.
 */
public class PartialPath implements IPath, Serializable
{
   /** serialVersionUID */
   static final long serialVersionUID = 1L;

   /**
    * Head covers the reachable part; tail points and distance only estimate the rest.
    */
   private final IPath d_headPath;
   private double d_estTailDist;
   private TriPoint[] d_tailPts;

   /** Construct a partial path
    *
    * @param headPath The path to the farthest reachable node
    * @param tailPts Next nodes on path to destination
    * @param estTailDist Fuzzily-estimated distance to destination
    */
   public PartialPath(IPath headPath, TriPoint[] tailPts, double estTailDist)
   {
      d_headPath = headPath;
      d_tailPts = tailPts;
      d_estTailDist = estTailDist;
   }

   /** @return the distance to the farthest reachable node */
   public double getLocalDist()
   {
      return d_headPath.length(true);
   }

   /** @return the estimated distance from farthest reachable node
    * to final destination
    */
   public double getTailDist()
   {
      return d_estTailDist;
   }

   @Override
   public int getNumPoints(boolean fuzzy)
   {
      int numPoints = d_headPath.getNumPoints(fuzzy);
      // Tail points count only in fuzzy mode; the first tail point is skipped because it coincides
      // with the head's last point, so a tail of 3 adds 2.
      if (fuzzy)
         numPoints += Math.max(d_tailPts.length-1,0);
      return numPoints;
   }

   @Override
   public IPathSeek pointAt(int ix)
   {
      int crossIx = d_headPath.getNumPoints(true);
      if (ix < crossIx)
         return d_headPath.pointAt(ix);
      // Indices past the head map into the tail offset by one, so ix == crossIx yields tailPts[1];
      // tailPts[0] is never returned here.
      TriPoint tp = d_tailPts[ix-crossIx+1];
      return new WaypointSeek(tp, Filters.acceptAll(WingedEdge.class));
   }

   @Override
   public double length(boolean fuzzy)
   {
      // Non-fuzzy length is the head alone; the estimated tail distance is added only when fuzzy.
      double len = d_headPath.length(fuzzy);
      if (fuzzy)
         len += this.getTailDist();
      return len;
   }

   @Override
   public double fuzzyLength()
   {
      return d_headPath.fuzzyLength() + this.getTailDist();
   }

   @Override
   public Pair<WingedEdge,DoorDir> getTargetDoor()
   {
      return d_headPath.getTargetDoor();
   }

   @Override
   public String toString()
   {
      return String.format(
            "PartialPath[length=%.2f,localDist=%.2f,tailDist=%.2f]",
            this.length(true),
            d_headPath.length(true),
            d_estTailDist);
   }
}
