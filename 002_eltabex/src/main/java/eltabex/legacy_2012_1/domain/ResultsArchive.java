package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ResultsArchive implements Serializable
{
   private static final long serialVersionUID = 1L;
   private List<ResultsArchive.Record> d_allRecords;
   public List<ResultsArchive.Record> getAllRecords() { return d_allRecords; }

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
      public Record method;
      public String name;
      public Date dateCreated;
   }

   public static class Uncompressed extends ResultsArchive.Record
   {
      private static final long serialVersionUID = 1L;
   }
}
