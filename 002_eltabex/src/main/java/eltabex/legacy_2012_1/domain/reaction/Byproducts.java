package eltabex.legacy_2012_1.domain.reaction;

import java.io.Serializable;

public class Byproducts implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class OxygenEnergy extends Energy
   {
      private static final long serialVersionUID = 1L;
   }

   public static class FuelEnergy extends Energy
   {
      private static final long serialVersionUID = 1L;
   }

   public static abstract class Energy implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
