/*
 * A heat release setting made of a Type, whose base class holds val and a TimeFunction, plus
 * d_extingCoeff.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.HeatRelease}, as read from old model files. */
@Deprecated
public class HeatRelease implements Serializable
{
   private static final long serialVersionUID = 1L;
   public HeatRelease.Type d_type;
   public UnitDouble d_extingCoeff;

   /**
    * HRRType and MLRType add no fields, so the subclass stored in d_type is the only thing telling
    * the two apart.
    */
   public static class HRRType extends Type
   {
      private static final long serialVersionUID = 1L;
   }

   public static class MLRType extends Type
   {
      private static final long serialVersionUID = 1L;
   }

   public static abstract class Type implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble val;
      public TimeFunction func;
   }
}
