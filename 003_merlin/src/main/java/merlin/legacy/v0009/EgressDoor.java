package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.objs.LineSeg;

public class EgressDoor extends AEgressComp implements Serializable
{
   static final long serialVersionUID = 1L;

   /** Is this really an exit? */
   private boolean d_forceAsExit;

   /** The edges the door is attached to */
   private LineSeg3D d_attachedEdge1, d_attachedEdge2;
   /** Door located d_tloc% along the attached edge; Valid range [0..1] */
   private double d_tloc;

   /** d_width of the door */
   private double d_width;

   @Override
   public merlin.data.egress.geom.EgressDoor fromLegacy()
   {
      // The two nulls are passed where the new door takes arguments this legacy format has no data
      // for.
      merlin.data.egress.geom.EgressDoor df = new merlin.data.egress.geom.EgressDoor(getName(),
         d_forceAsExit,
         null,
         null,
         d_attachedEdge1,
         d_attachedEdge2,
         getBoundary());

      return super.fromLegacy(df);
   }

   protected Point3d[] getBoundary()
   {
      // Boundary comes from the current strut code, using d_tloc and d_width, which are not passed
      // to the new door directly.
      return merlin.legacy.v0121.geom.StrutUtil.calcStrutBoundary(
         convert(d_attachedEdge1), convert(d_attachedEdge2), d_tloc, d_width);
   }

   private static LineSeg convert(LineSeg3D ls)
   {
      return new LineSeg(ls.p1, ls.p2);
   }

   /**
    * This is called during deserialization. It converts data written by versions prior to
    * VER_0005.
    *
    * @param ois
    *           the stream being read
    * @throws java.io.IOException
    * @throws ClassNotFoundException
    */
   private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
   {
      // do a standard "read default"
      ois.defaultReadObject();

      // data may have been serialized by an older version
      if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0005))
      {
         // need to flip both edges (reverse them) and flip the value of tloc

         // if on the same edge, want them to be reversed together
         // if on different edges, want them to be reversed independently
         if(d_attachedEdge1 != d_attachedEdge2){
            d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.reverse();
            d_attachedEdge2 = (LineSeg3D) d_attachedEdge2.reverse();
         }else{
            // When both fields hold one object the edge is reversed once and shared, keeping the
            // two fields identical; reversing each would reverse the same edge twice.
            d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.reverse();
            d_attachedEdge2 = d_attachedEdge1;
         }

         // The location is measured from the other end after the reversal, e.g. 0.3 becomes 0.7.
         d_tloc = 1 - d_tloc;
      }
   }
}
