/*
 * Keeps the records of a 2012.1 model's archived results in one list; Compressed, Directory and
 * Uncompressed add no fields, so they differ from a plain Record only by their class.
 */
package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The EltaBex 2012.1 form of {@code eltabex.domain.ResultsArchive}, as read from old model files. */
@Deprecated
public class ResultsArchive implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * getAllRecords hands back this list itself, so additions made through it change the archive.
    */
   private List<ResultsArchive.Record> d_allRecords = new ArrayList<ResultsArchive.Record>();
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
      /**
       * Typed as Record, so it can hold any of the subclasses, a plain Record or null.
       */
      public Record method;
      public String name;
      /** Creation time, in milliseconds since 1970. */
      public long dateCreated;
   }

   public static class Uncompressed extends ResultsArchive.Record
   {
      private static final long serialVersionUID = 1L;
   }
}
