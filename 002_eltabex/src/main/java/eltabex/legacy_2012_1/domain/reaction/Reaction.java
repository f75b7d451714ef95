/*
 * Carries the stored state of a 2012.1 reaction read from an old model file: whether it is active,
 * its byproducts, fuel, suppression limits, heat release rate limits, custom FDS properties and
 * the mix-fraction flags. The class has no setters or constructor, so its fields get their values
 * from the stream and are then read through the getters.
 */
package eltabex.legacy_2012_1.domain.reaction;

import eltabex.legacy_2012_1.domain.CustomFDSProps;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.reaction.Reaction}, as read from old model files. */
@Deprecated
public class Reaction extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private boolean d_active;
   public boolean isActive() { return d_active; }
   private Byproducts d_byproducts;
   public Byproducts getByproducts() { return d_byproducts; }
   private ExSpec d_fuel;
   public ExSpec getFuel() { return d_fuel; }
   private Reaction.Suppression d_suppression;
   public Reaction.Suppression getSuppression() { return d_suppression; }
   private Reaction.HRR d_hRR;
   public Reaction.HRR getHRR() { return d_hRR; }
   private CustomFDSProps d_customFDSProps;
   public CustomFDSProps getCustomFDSProps() { return d_customFDSProps; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }

   /**
    * Suppression limits: the critical flame temperature keeps its unit, while the limiting oxygen
    * index is a bare number.
    */
   public static class Suppression implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble d_criticalFlameTemp;
      public double d_limitingOxygenIndex;
   }

   /**
    * Upper limits on heat release rate, one per unit area and one per unit volume, each stored
    * with its unit.
    */
   public static class HRR implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble hrrpuaUpperLimit;
      public UnitDouble hrrpuvUpperLimit;
   }
}
