package eltabex.legacy_2012_1.melvotra.units;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code melvotra.units.UnitAABox}, as read from old model files. */
@Deprecated
public class UnitAABox implements Serializable
{
   private static final long serialVersionUID = 1L;
   private UnitPoint3D d_min;
   private UnitPoint3D d_max;
   /**
    * Keeps the given points; nothing checks that min lies below max or that both share a unit.
    */
   public UnitAABox(UnitPoint3D min, UnitPoint3D max)
   {
      d_min = min;
      d_max = max;
   }
   public UnitPoint3D getMin() { return d_min; }
   public UnitPoint3D getMax() { return d_max; }
}
