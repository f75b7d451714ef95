package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

public abstract class SurfDescStatic implements ISurfDesc, Serializable
{
   private static final long serialVersionUID = 1L;

   public static class Open extends SurfDescStatic
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Mirror extends SurfDescStatic
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Inert extends SurfDescStatic
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Hvac extends SurfDescStatic
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Adiabatic extends SurfDescStatic
   {
      private static final long serialVersionUID = 1L;
      public ISlip slip;
   }
}
