package eltabex.legacy_2012_1.domain.devices.detectors;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import java.io.Serializable;

public class Timer extends NamedPyroObject implements IDevice
{
   private static final long serialVersionUID = 1L;
   public <R> R getAlarmInfo() { return null; } //?
   private String d_name;
   public String getName() { return d_name; }
}
