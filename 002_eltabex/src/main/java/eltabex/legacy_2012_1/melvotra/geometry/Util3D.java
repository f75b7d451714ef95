/*
 * Static vector helpers for legacy geometry. One returns a cross product in a new vector. The
 * other finds a polygon's normal by summing terms over each pair of consecutive vertices, wrapping
 * from the last vertex back to the first, and then normalising the sum.
 */
package eltabex.legacy_2012_1.melvotra.geometry;

import java.io.Serializable;
import java.util.List;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The EltaBex 2012.1 form of {@code melvotra.geometry.Util3D}, as read from old model files. */
@Deprecated
public class Util3D implements Serializable
{
   private static final long serialVersionUID = 1L;
   /** @return a x b, the cross product of the two vectors */
   public static Vector3d cross(Vector3d a, Vector3d b)
   {
      Vector3d out = new Vector3d();
      out.cross(a, b);
      return out;
   }
   /** @return the unit normal of the simple polygon (Newell's method), or null for a degenerate one */
   public static Vector3d simplePolygonNormal(List<Point3d> pts)
   {
      Vector3d n = new Vector3d();
      for (int i = 0; i < pts.size(); i++)
      {
         Point3d a = pts.get(i);
         // The modulo pairs the last vertex with the first so the polygon is closed; for the
         // triangle (0,0,0), (1,0,0), (0,1,0) the sums give n = (0,0,1).
         Point3d b = pts.get((i + 1) % pts.size());
         n.x += (a.y - b.y) * (a.z + b.z);
         n.y += (a.z - b.z) * (a.x + b.x);
         n.z += (a.x - b.x) * (a.y + b.y);
      }
      // An empty list, or collinear or coincident points, leave every sum at zero, which could not
      // be normalised.
      if (n.length() == 0)
         return null;
      n.normalize();
      return n;
   }
}
