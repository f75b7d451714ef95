package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

public class Backing implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class AirGap implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Exposed implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Insulated implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
