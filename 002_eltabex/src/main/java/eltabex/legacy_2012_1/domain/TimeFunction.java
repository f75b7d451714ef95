package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public class TimeFunction implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class Custom implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class TSquared implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class TanH implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
