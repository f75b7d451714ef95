/*
 * Holds the byproduct settings of a 2012.1 reaction as read from an old model file: soot settings,
 * CO and soot yields, and an energy setting held as one of two Energy subclasses, one carrying a
 * heat of combustion and the other an energy per unit mass of oxygen.
 */
package eltabex.legacy_2012_1.domain.reaction;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.reaction.Byproducts}, as read from old model files. */
@Deprecated
public class Byproducts implements Serializable
{
   private static final long serialVersionUID = 1L;
   public Soot d_soot;
   public Byproducts.Energy d_energy;
   public double d_coYield;
   public double d_sootYield;

   public static class OxygenEnergy extends Energy
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble d_epumo2;
   }

   public static class FuelEnergy extends Energy
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble d_heatOfCombustion;
   }

   public static abstract class Energy implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public boolean d_ideal;
   }
}
