/*
 * Holds a geometry, an orientation vector and a rotation, and turns them into the current
 * FreePointLoc in fromLegacy. It has no getters, so the values are read only there.
 */
package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;
import javax.vecmath.Vector3d;

/** The EltaBex 2012.1 form of {@code eltabex.domain.geom.FreePointLoc}, as read from old model files. */
@Deprecated
public class FreePointLoc implements ILegacy_2012_1, Serializable
{
   private static final long serialVersionUID = 1L;
   private IGeom d_geom;
   private Vector3d d_orientation;
   private UnitDouble d_rotation;
   /**
    * Stores the three arguments as given, with no null check, so fromLegacy passes on whatever was
    * supplied.
    */
   public FreePointLoc(IGeom geom, Vector3d orientation, UnitDouble rotation)
   {
      d_geom = geom;
      d_orientation = orientation;
      d_rotation = rotation;
   }
   @Override
   public eltabex.domain.geom.FreePointLoc fromLegacy(LegacyDictionary_2012_1 dict)
   {
      // The geometry and rotation go through the dictionary and are cast to their current types,
      // which fails with ClassCastException if another type comes back. The orientation is a
      // javax.vecmath vector already, so it is passed straight through.
      return new eltabex.domain.geom.FreePointLoc((melvotra.geometry.objs.IGeom)dict.get(d_geom), d_orientation,
         (melvotra.units.UnitDouble)dict.get(d_rotation));
   }
}
