package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

public class SurfComposition implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class SurfLayer implements Serializable
   {
      private static final long serialVersionUID = 1L;

      public static class SurfComponent implements Serializable
      {
         private static final long serialVersionUID = 1L;
      }
   }
}
