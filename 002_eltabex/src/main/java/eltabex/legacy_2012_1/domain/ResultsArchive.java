package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public class ResultsArchive implements Serializable
{
   private static final long serialVersionUID = 1L;
   public <R> R getAllRecords() { return null; } //?

   public static class Compressed extends ResultsArchive.Record
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Directory extends ResultsArchive.Record
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Record implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public Object method; //?
      public Object name; //?
      public Object dateCreated; //?
   }

   public static class Uncompressed extends ResultsArchive.Record
   {
      private static final long serialVersionUID = 1L;
   }
}
