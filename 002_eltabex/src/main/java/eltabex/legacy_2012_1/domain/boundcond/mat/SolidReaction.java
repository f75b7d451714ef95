package eltabex.legacy_2012_1.domain.boundcond.mat;

import java.io.Serializable;

public class SolidReaction implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class Rate implements Serializable
   {
      private static final long serialVersionUID = 1L;

      public static class AESpec implements Serializable
      {
         private static final long serialVersionUID = 1L;
      }

      public static class RefSpec implements Serializable
      {
         private static final long serialVersionUID = 1L;
      }
   }
}
