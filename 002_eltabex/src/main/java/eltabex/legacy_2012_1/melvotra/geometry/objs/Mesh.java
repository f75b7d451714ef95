/*
 * Legacy mesh data kept in public fields so it can be read from serialized models. It computes its
 * bounding box from the vertices alone and turns itself into the current mesh type from the same
 * arrays and primitive type.
 */
package eltabex.legacy_2012_1.melvotra.geometry.objs;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import java.io.Serializable;
import javax.vecmath.Point3d;
import melvotra.geometry.AABox;

/** The EltaBex 2012.1 form of {@code melvotra.geometry.objs.Mesh}, as read from old model files. */
@Deprecated
public class Mesh implements IGeom, Serializable
{
   private static final long serialVersionUID = 1L;
   public Point3d[] vertices;
   public int[] indices;
   /** The primitive type, as in the current Mesh: 0 points, 1 line segments, 2 triangles, 3 quads. */
   public byte primtype;
   /** @return the number of primitives of the given type */
   public int getNumPrims(int type)
   {
      return type == 1 && primtype == 2 ? indices.length / 3 : indices.length;
   }
   @Override
   public AABox getBoundingBox(AABox box)
   {
      // The vertices' box is built first and then copied into the caller's box, which is filled in
      // place and returned.
      AABox b = new AABox(vertices);
      box.set(b.getMin(), b.getMax());
      return box;
   }
   /**
    * Hands the vertex and index arrays and the primitive type to the current Mesh constructor; the
    * dictionary argument is not read.
    */
   @Override
   public melvotra.geometry.objs.Mesh fromLegacy(LegacyDictionary_2012_1 dict) { return new melvotra.geometry.objs.Mesh(vertices, indices, primtype); }
}
