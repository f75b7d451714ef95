package eltabex.legacy_2012_1.domain.devices.aspiration;

import java.io.Serializable;

public class Aspirator implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class SamplerLine implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
