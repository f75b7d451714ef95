/*
 * A solid reaction joining a Rate to ReacByproducts; the Rate holds two exponents, a threshold
 * temperature and an untyped d_spec.
 */
package eltabex.legacy_2012_1.domain.boundcond.mat;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.mat.SolidReaction}, as read from old model files. */
@Deprecated
public class SolidReaction extends Reaction
{
   private static final long serialVersionUID = 1L;
   public Rate d_rate;
   public ReacByproducts d_byproducts;

   public static class Rate implements Serializable
   {
      private static final long serialVersionUID = 1L;
      /**
       * Declared as Object, so any serializable value in the stream is accepted; AESpec and
       * RefSpec below are the nested candidates, so readers must check its runtime class before
       * casting.
       */
      public Object d_spec;
      /**
       * Primitive doubles read as 0.0 when absent from the stream.
       */
      public double d_massFracExponent;
      public double d_tempExponent;
      public UnitDouble d_thresholdTemp;

      public static class AESpec implements Serializable
      {
         private static final long serialVersionUID = 1L;
         public UnitDouble d_a;
         public UnitDouble d_e;
      }

      public static class RefSpec implements Serializable
      {
         private static final long serialVersionUID = 1L;
         public UnitDouble d_refTemp;
         public UnitDouble d_pyrolysisRange;
         public UnitDouble d_heatingRate;
      }
   }
}
