package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

public class DeviceManager extends Composite<IDevice>
{
   private static final long serialVersionUID = 1L;
}
