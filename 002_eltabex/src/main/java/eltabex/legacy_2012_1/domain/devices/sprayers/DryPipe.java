package eltabex.legacy_2012_1.domain.devices.sprayers;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class DryPipe extends NamedPyroObject implements IDevice
{
   private static final long serialVersionUID = 1L;
   private UnitDouble d_delay;
   public UnitDouble getDelay() { return d_delay; }
   private String d_name;
   public String getName() { return d_name; }
}
