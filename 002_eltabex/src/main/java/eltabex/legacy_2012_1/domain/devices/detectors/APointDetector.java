package eltabex.legacy_2012_1.domain.devices.detectors;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.detectors.APointDetector}, as read from old model files. */
@Deprecated
public abstract class APointDetector extends NamedPyroObject implements IDevice
{
   private static final long serialVersionUID = 1L;
   /**
    * Private with only a getter, so subclasses can read it but not set it; it comes from the
    * stream.
    */
   private int d_tripFlags;
   public int getTripFlags() { return d_tripFlags; }
}
