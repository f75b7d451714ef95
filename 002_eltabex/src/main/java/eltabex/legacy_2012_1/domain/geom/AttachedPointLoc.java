/*
 * Stores a point location, a face normal and a rotation, and turns them into the current
 * AttachedPointLoc in fromLegacy. It has no getters, so fromLegacy is the only way its values are
 * read.
 */
package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import eltabex.legacy_2012_1.melvotra.units.UnitPoint3D;
import java.io.Serializable;
import javax.vecmath.Vector3d;

/** The EltaBex 2012.1 form of {@code eltabex.domain.geom.AttachedPointLoc}, as read from old model files. */
@Deprecated
public class AttachedPointLoc implements ILegacy_2012_1, Serializable
{
   private static final long serialVersionUID = 1L;
   private UnitPoint3D d_location;
   private Vector3d d_faceNormal;
   private UnitDouble d_rotation;
   @Override
   public eltabex.domain.geom.AttachedPointLoc fromLegacy(LegacyDictionary_2012_1 dict)
   {
      // The location and rotation are looked up in the dictionary and cast to their current types,
      // which throws ClassCastException if the dictionary returns an object of another type. The
      // face normal is already a javax.vecmath type, so it is passed without any lookup.
      return new eltabex.domain.geom.AttachedPointLoc((melvotra.units.UnitPoint3D)dict.get(d_location), d_faceNormal,
         (melvotra.units.UnitDouble)dict.get(d_rotation));
   }
}
