package eltabex.io;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.node.IGeomNode;

/**
 * The faces of a geometry tree in world coordinates, in primitive order, each as the points of
 * its outer loop; used by the writers of geometry files.
 */
final class GeomFaces
{
   private GeomFaces()
   {
   }

   static List<Point3d[]> faces(IGeomNode node)
   {
      List<Point3d[]> faces = new ArrayList<>();
      // Flattening the tree first yields every polygon as one geometry before it is split into
      // faces.
      for (IPolygon poly : GeomUtil.explode(node.flatten().getLocalGeom(), IPolygon.class))
      {
         // Only loop 0, the outer loop, is taken, so holes are dropped.
         Point3d[] pts = new Point3d[poly.getNumPoints(0)];
         for (int i = 0; i < pts.length; ++i)
            pts[i] = poly.getPoint(0, i);
         faces.add(pts);
      }
      return faces;
   }

   /** The triangles of a face's outer loop, as a fan from its first point. */
   static List<Point3d[]> triangles(Point3d[] face)
   {
      List<Point3d[]> tris = new ArrayList<>();
      // A face of n points gives n-2 triangles, so a pentagon gives 3. Fewer than three points
      // give none.
      for (int i = 1; i + 1 < face.length; ++i)
         tris.add(new Point3d[] { face[0], face[i], face[i + 1] });
      return tris;
   }
}
