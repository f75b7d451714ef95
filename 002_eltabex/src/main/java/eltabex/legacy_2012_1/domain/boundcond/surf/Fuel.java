package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

public class Fuel implements Serializable
{
   private static final long serialVersionUID = 1L;

   public interface IReaction
   {
   }

   public static class ManualReac implements Serializable
   {
      private static final long serialVersionUID = 1L;

      public interface IIgnition
      {
      }

      public static class ImmediateIgnite implements Serializable
      {
         private static final long serialVersionUID = 1L;
      }

      public static class TemperatureIgnite implements Serializable
      {
         private static final long serialVersionUID = 1L;
      }
   }

   public static class MaterialReac implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
