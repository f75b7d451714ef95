package eltabex.legacy_2012_1.domain.output;

import java.io.Serializable;

public class StatGeom implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class GridGeom implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public Object grid; //?
   }
}
