package eltabex.legacy_2012_1.domain.devices.aspiration;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class Aspirator extends NamedPyroObject implements IDevice
{
   private static final long serialVersionUID = 1L;
   private String d_name;
   public String getName() { return d_name; }
   private UnitDouble d_bypassFlowrate;
   public UnitDouble getBypassFlowrate() { return d_bypassFlowrate; }
   private FreePointLoc d_location;
   public FreePointLoc getLocation() { return d_location; }
   public <R> R getSamplerLines() { return null; } //?

   public static class SamplerLine implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble d_flowrate;
      public UnitDouble d_delay;
      public Object d_sampler; //?
   }
}
