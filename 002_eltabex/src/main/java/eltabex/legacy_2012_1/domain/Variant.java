package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public class Variant implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class DefaultVar implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class RampVar implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class UnitDoubleVar implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
