package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

public interface ISlip
{

   public static class FreeSlip implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class NoSlip implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class RoughSlip implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
