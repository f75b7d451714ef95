package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public class ExSpecList extends Composite<ExSpec>
{
   private static final long serialVersionUID = 1L;
   public static <R> R isPredefinedSpecies(java.lang.String a0) { return null; } //?
   public static <R> R getPredefinedSpecies(java.lang.String a0) { return null; } //?
   public static Object MIXFRAC_EXSPECS; //?
   public static Object PREDEFINED; //?
   public <R> R getMembers() { return null; } //?
   private String d_name;
   public String getName() { return d_name; }

   public static class MixFrac implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public static Object OTHER; //?
   }
}
