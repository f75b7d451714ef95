package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.DeviceManager}, as read from old model files. */
@Deprecated
public class DeviceManager extends Composite<IDevice>
{
   /**
    * Typed on IDevice, so detectors and aspiration devices share one collection.
    */
   private static final long serialVersionUID = 1L;
}
