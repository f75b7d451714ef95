/*
 * Stores a named smoke link model: a smoke species, an activation obscuration, the two
 * mixture-fraction flags and one ISpec. Through ISpec, the nested Heskestad variant carries a
 * single unit-bearing length and the nested Cleary variant carries four coefficients, so the
 * runtime class of the spec selects which parameter set applies.
 */
package eltabex.legacy_2012_1.domain.devices.detectors;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.detectors.SmokeLinkModel}, as read from old model files. */
@Deprecated
public class SmokeLinkModel extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private ExSpec d_smokeSpecies;
   public ExSpec getSmokeSpecies() { return d_smokeSpecies; }
   /**
    * Declared as the empty marker interface, so readers must test its class to find the fields.
    */
   private SmokeLinkModel.ISpec d_spec;
   public SmokeLinkModel.ISpec getSpec() { return d_spec; }
   private UnitDouble d_activationObscuration;
   public UnitDouble getActivationObscuration() { return d_activationObscuration; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }

   public static class Heskestad implements ISpec, Serializable
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble d_length;
   }

   public static class Cleary implements ISpec, Serializable
   {
      private static final long serialVersionUID = 1L;
      /**
       * Boxed Double, so each coefficient may be null, distinct from 0.0; switching to primitive
       * double changes the stored type and breaks reading.
       */
      public Double d_cAlpha;
      public Double d_cBeta;
      public Double d_eAlpha;
      public Double d_eBeta;
   }

   /**
    * Declares no methods and serves only to mark the allowed spec types.
    */
   public interface ISpec
   {
   }
}
