package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public class FDSRun implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class Mode implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
