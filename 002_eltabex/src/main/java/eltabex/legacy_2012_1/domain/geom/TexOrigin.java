package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import eltabex.legacy_2012_1.melvotra.units.UnitPoint3D;
import java.io.Serializable;
import javax.vecmath.Point3d;
import melvotra.geometry.AABox;

/** The EltaBex 2012.1 form of {@code eltabex.domain.geom.TexOrigin}, as read from old model files. */
@Deprecated
public class TexOrigin implements Serializable
{
   private static final long serialVersionUID = 1L;
   private UnitPoint3D d_origin;
   /** @return the own origin, or the low corner of the geometry's bounds */
   public UnitPoint3D getWorld(IGeom geom)
   {
      if (d_origin != null)
         return d_origin;
      // Reached only without an own origin, and geom must then be non-null. Bounds from (1,2,3) to
      // (4,5,6) give (1,2,3) in Geometry.LU.
      Point3d min = geom.getBoundingBox(new AABox()).getMin();
      return new UnitPoint3D(min.x, min.y, min.z, Geometry.LU);
   }
}
