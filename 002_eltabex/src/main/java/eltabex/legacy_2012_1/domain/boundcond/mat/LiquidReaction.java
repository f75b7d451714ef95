package eltabex.legacy_2012_1.domain.boundcond.mat;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.mat.LiquidReaction}, as read from old model files. */
@Deprecated
public class LiquidReaction extends Reaction
{
   private static final long serialVersionUID = 1L;
   public LiquidReaction.Rate d_rate;
   public ReacByproducts d_byproducts;

   /**
    * Unlike SolidReaction.Rate, this rate holds only a boiling temperature.
    */
   public static class Rate implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble d_boilingTemp;
   }
}
