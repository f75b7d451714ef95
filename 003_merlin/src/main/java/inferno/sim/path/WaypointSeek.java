/*
 * Seeks a fixed TriPoint: both the update and the getter return the stored point whatever the
 * current location. Calling updateVisibility asks the mesh for the obstruction distance from the
 * current location to that point, within the given radius and edge filter, and caches the answer.
 * getObstructionDist then returns the cached value. Before the first update it returns positive
 * infinity. An optional virtual door decides which nodes treat this waypoint as virtual.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

public class WaypointSeek implements IPathSeek, Serializable
{
   static final long serialVersionUID = 1L;

   private final TriPoint pt;
   private final Predicate<WingedEdge> edgeFilter;
   private double obstDist = Double.POSITIVE_INFINITY; // updated by updateVisibility
   private WingedEdge virtualDoor;

   public WaypointSeek(TriPoint pt, Predicate<WingedEdge> edgeFilter)
   {
      this(pt, edgeFilter, null);
   }

   public WaypointSeek(TriPoint pt, Predicate<WingedEdge> edgeFilter, WingedEdge virtualDoor)
   {
      this.pt = pt;
      this.edgeFilter = edgeFilter;
      this.virtualDoor = virtualDoor;
   }

   @Override
   public WaypointSeek clone ()
   {
      try
      {
         // Shallow copy: the clone shares pt, edgeFilter and virtualDoor with this instance; null
         // is returned if cloning is refused.
         WaypointSeek result = (WaypointSeek)super.clone();
         return result;
      }
      catch (CloneNotSupportedException e)
      {
         return null;
      }
   }

   /* Return the fixed point */
   @Override
   public TriPoint updateSeekPt(TriPoint currLoc, double radius, Mesh mesh)
   {
      return pt;
   }

   @Override
   public TriPoint getSeekPt()
   {
      return pt;
   }

   @Override
   public boolean updateVisibility(TriPoint currLoc, double radius, Mesh mesh)
   {
      // The cached distance is overwritten on every call, so getObstructionDist reflects only the
      // latest location passed here.
      obstDist = mesh.getPathObstructionDist(currLoc, pt, radius, edgeFilter);
      return this.isVisible();
   }

   // Gets the closest distance to an obstruction
   @Override
   public double getObstructionDist()
   {
      return obstDist;
   }

   @Override
   public Vector3d getPredictDir()
   {
      return null;
   }

   @Override
   public String toString()
   {
      StringBuffer sb = new StringBuffer("[PathFollow$WaypointSeek: ");
      sb.append("isVisible="+this.isVisible());
      sb.append(", pt="+pt.p);
      sb.append("]");
      return sb.toString();
   }

   @Override
   public boolean isVirtual(ANode node)
   {
      // Without a virtual door the waypoint is never virtual; otherwise it is virtual for any node
      // whose door edges do not include that door.
      if (virtualDoor == null) return false;
      return ! node.getDoorEdges().contains(virtualDoor);
   }
}
