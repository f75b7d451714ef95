package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public interface IHeatBasedValue
{

   public static class Constant implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Custom implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
