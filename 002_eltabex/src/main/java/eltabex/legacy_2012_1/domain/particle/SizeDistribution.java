/*
 * Describes a size distribution by a median diameter and a type held as a plain Object. A reader
 * must test that object's class; Constant and RosinRammler are the kinds declared here.
 */
package eltabex.legacy_2012_1.domain.particle;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.particle.SizeDistribution}, as read from old model files. */
@Deprecated
public class SizeDistribution implements Serializable
{
   private static final long serialVersionUID = 1L;
   public UnitDouble d_medianDiameter;
   public Object d_type;

   public static class Constant implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class RosinRammler implements Serializable
   {
      private static final long serialVersionUID = 1L;
      /**
       * These two are boxed Doubles, so they may be null, which a plain double could not be.
       */
      public Double d_gammaD;
      public UnitDouble d_minDiameter;
      public UnitDouble d_maxDiameter;
      public Double d_sigma;
   }
}
