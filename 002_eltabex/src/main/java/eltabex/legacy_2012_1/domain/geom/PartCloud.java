package eltabex.legacy_2012_1.domain.geom;

import java.io.Serializable;

public class PartCloud implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class ConstDropletCount implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class DropDensityCount implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public interface IDropletCount
   {
   }

   public interface IInsertion
   {
   }

   public static class InsertOnce implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class InsertPeriodically implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
