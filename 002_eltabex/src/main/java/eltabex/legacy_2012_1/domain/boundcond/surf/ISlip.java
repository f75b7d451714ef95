package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public interface ISlip extends Serializable
{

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
