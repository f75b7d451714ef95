/*
 * Wraps a single 3D location as a geometry: its bounding box is the degenerate box at that one
 * location, and it converts to the current Point by handing over the same location.
 */
package eltabex.legacy_2012_1.melvotra.geometry.objs;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import java.io.Serializable;
import javax.vecmath.Point3d;
import melvotra.geometry.AABox;

/** The EltaBex 2012.1 form of {@code melvotra.geometry.objs.Point}, as read from old model files. */
@Deprecated
public class Point implements IGeom, Serializable
{
   private static final long serialVersionUID = 1L;
   public Point3d loc;
   public Point(Point3d loc)
   {
      this.loc = loc;
   }
   @Override
   public AABox getBoundingBox(AABox box)
   {
      box.set(loc, loc);
      return box;
   }
   @Override
   public melvotra.geometry.objs.Point fromLegacy(LegacyDictionary_2012_1 dict) { return new melvotra.geometry.objs.Point(loc); }
}
