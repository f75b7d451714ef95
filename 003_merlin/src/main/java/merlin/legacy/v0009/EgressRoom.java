package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

import merlin.data.ImportedGeom;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;

public class EgressRoom extends AEgressComp implements Serializable
{
   static final long serialVersionUID = 1L;

   /**
    * Imported geometry of the room.
    *
    * @deprecated replaced by d_geometry
    */
   private ImportedGeom d_area;

   /** Model of the room (defines boundary geometry) */
   private Model d_geometry;

   @Override
   public merlin.data.egress.geom.EgressRoom fromLegacy()
   {
      merlin.data.egress.geom.EgressRoom er = new merlin.data.egress.geom.EgressRoom(getName(), d_geometry);

      return super.fromLegacy(er);
   }

   /**
    * This is called during deserialization. It converts data written by versions prior to
    * VER_0006.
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

      // Older files stored the room as imported geometry in d_area; rebuild d_geometry from it,
      // since fromLegacy reads only d_geometry.
      if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0006))
      {
         d_geometry = new Model();

         // Only the face parts of the flattened imported geometry become part of the model.
         List<IFace> faces = GeomUtil.explode(d_area.getGeom().flatten().getLocalGeom(), IFace.class);
         for (IFace f : faces)
         {
            merlin.geom.GeomUtil.addFaceToModel(f, d_geometry, 0, 0.1, 0.1);
         }

         // mark all edges as boundary edges
         int[] boundaryId = { 1 };
         List<Edge> edges = d_geometry.getEdges();
         for (Edge edge : edges)
         {
            // All edges share one array holding group id 1, so changing it through one edge
            // changes it for all.
            edge.groups = boundaryId;
         }

         // Dropped once converted so the deprecated field is not kept alongside the model.
         d_area = null;
      }
   }
}
