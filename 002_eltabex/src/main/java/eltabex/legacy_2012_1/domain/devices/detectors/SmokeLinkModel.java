package eltabex.legacy_2012_1.domain.devices.detectors;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import java.io.Serializable;

public class SmokeLinkModel extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private String d_name;
   public String getName() { return d_name; }
   public <R> R getSmokeSpecies() { return null; } //?
   private String d_fYI;
   public String getFYI() { return d_fYI; }

   public static class Heskestad implements ISpec, Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Cleary implements ISpec, Serializable
   {
      private static final long serialVersionUID = 1L;
      public Object d_cAlpha; //?
      public Object d_cBeta; //?
      public Object d_eAlpha; //?
      public Object d_eBeta; //?
   }

   public interface ISpec
   {
   }
}
