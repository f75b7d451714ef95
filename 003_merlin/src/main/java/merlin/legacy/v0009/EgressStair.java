package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.EgressCorridor;
import merlin.geom.Geometry;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.objs.LineSeg;
import melvotra.units.UnitDouble;

public class EgressStair extends AEgressComp implements Serializable
{
   static final long serialVersionUID = 1L;

   /** The edges the stair is attached to */
   private LineSeg3D d_attachedEdge1, d_attachedEdge2;
   /** Stair located d_tloc% along the attached edge; Valid range [0..1] */
   private double d_tloc;

   /** The width of the stair */
   private UnitDouble d_width;

   /** The d_width of the doors on side 1 & 2 */
   private UnitDouble d_door1Width, d_door2Width;

   /** The rise of the stairs */
   private UnitDouble d_rise;
   /** The run of the stairs */
   private UnitDouble d_run;

   @Override
   public merlin.data.egress.geom.EgressStair fromLegacy()
   {
      merlin.data.egress.geom.EgressStair ef =

      new merlin.data.egress.geom.EgressStair(getName(), null, null,
         convert(d_attachedEdge1), convert(d_attachedEdge2), d_rise, d_run, getBoundary());

      // do door1 & 2
      ef.getDoor1().setWidth(d_door1Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door1Width);
      // Files that never stored door widths fall back to the default stair door width.
      ef.getDoor2().setWidth(d_door2Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door2Width);

      return super.fromLegacy(ef);
   }

   private static LineSeg convert(LineSeg3D ls)
   {
      return new LineSeg(ls.p1, ls.p2);
   }

   private Point3d[] getBoundary()
   {
      // Width is converted into the geometry length unit before the strut is computed.
      return getBoundary(convert(d_attachedEdge1), d_tloc, convert(d_attachedEdge2),
         d_width.getValue(Geometry.LENGTH_UNIT));
   }

   private static Point3d[] getBoundary(LineSeg edge1, double edgeT, LineSeg edge2, double width)
   {
      // only a four point boundary is accepted
      Point3d[] pa = merlin.legacy.v0121.geom.StrutUtil.calcStrutBoundary(edge1, edge2, edgeT, width);
      // Anything other than four points, such as the two-point line for coincident edges or the
      // null for no valid strut, gives a null boundary.
      if (pa == null || pa.length != 4) { return null; }

      return pa;
   }

   /**
    * This is called during deserialization. It converts data written by versions prior to
    * VER_0005.
    *
    * @param in
    *           the stream being read
    * @throws java.io.IOException
    * @throws ClassNotFoundException
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      // do a standard "read default"
      in.defaultReadObject();

      // data may have been serialized by an older version
      if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0005))
      {
         // need to flip both edges (reverse them) and flip the value of tloc
         d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.reverse();
         // Unlike EgressDoor, both edges are reversed even when they are one object, so a shared
         // edge is reversed twice.
         d_attachedEdge2 = (LineSeg3D) d_attachedEdge2.reverse();
         // The location is measured from the other end after the reversal, e.g. 0.25 becomes 0.75.
         d_tloc = 1 - d_tloc;
      }
   }
}
