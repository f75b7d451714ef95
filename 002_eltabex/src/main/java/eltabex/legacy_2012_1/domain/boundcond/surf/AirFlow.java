package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

public class AirFlow implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class AtmosphericProf implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class ExSpecMassFlux implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public interface IProfile
   {
   }

   public static class NormalVel implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class ParabolicProf implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Rate implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class TopHatProf implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class TotalMassFlux implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class VolumeFlux implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
