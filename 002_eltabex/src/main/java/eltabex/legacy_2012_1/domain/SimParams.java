package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public class SimParams implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class Calculations implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Environment implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class FileOutput implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Misc implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Particles implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class RadiationTransport implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Time implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
