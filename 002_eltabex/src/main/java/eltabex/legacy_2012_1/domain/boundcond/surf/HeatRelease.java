package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

public class HeatRelease implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class HRRType implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class MLRType implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Type implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
