/*
 * Slip conditions as a serializable interface with three nested implementations; only RoughSlip
 * carries data, a roughness value.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.ISlip}, as read from old model files. */
@Deprecated
public interface ISlip extends Serializable
{

   /**
    * Nested classes in an interface are implicitly public and static, so these are created without
    * any enclosing instance.
    */
   public static class FreeSlip implements ISlip, Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class NoSlip implements ISlip, Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class RoughSlip implements ISlip, Serializable
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble roughness;
   }
}
