package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import java.io.Serializable;

public abstract class AMeasuringDevc extends NamedPyroObject implements IDevice
{
   private static final long serialVersionUID = 1L;
   public <R> R getMsrInfo() { return null; } //?
}
