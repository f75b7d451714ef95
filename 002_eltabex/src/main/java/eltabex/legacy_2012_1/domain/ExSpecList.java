package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public class ExSpecList implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class MixFrac implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
