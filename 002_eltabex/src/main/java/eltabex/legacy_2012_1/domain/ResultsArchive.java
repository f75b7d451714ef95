package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public class ResultsArchive implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class Compressed implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Directory implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Record implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Uncompressed implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
