package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.AlarmInfo}, as read from old model files. */
@Deprecated
public class AlarmInfo implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Kept as a raw int; this class defines no flag constants.
    */
   public int tripFlags;
   public UnitDouble setpoint;
}
