/*
 * Stores an aspirator device: a unit-bearing bypass flow rate, a point location, a collection of
 * sampler lines and the two mixture-fraction flags. Each line joins an AspiratorSampler device to
 * the flow rate and delay of that line, so the aspirator refers to samplers rather than owning
 * their locations.
 */
package eltabex.legacy_2012_1.domain.devices.aspiration;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;
import java.util.Collection;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.aspiration.Aspirator}, as read from old model files. */
@Deprecated
public class Aspirator extends NamedPyroObject implements IDevice
{
   private static final long serialVersionUID = 1L;
   private UnitDouble d_bypassFlowrate;
   public UnitDouble getBypassFlowrate() { return d_bypassFlowrate; }
   private FreePointLoc d_location;
   public FreePointLoc getLocation() { return d_location; }
   private Collection<SamplerLine> d_samplerLines;
   public Collection<SamplerLine> getSamplerLines() { return d_samplerLines; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }

   /**
    * Unlike the getter-only outer class, its fields are public and mutable; the sampler reference
    * may be null.
    */
   public static class SamplerLine implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble d_flowrate;
      public UnitDouble d_delay;
      public AspiratorSampler d_sampler;
   }
}
