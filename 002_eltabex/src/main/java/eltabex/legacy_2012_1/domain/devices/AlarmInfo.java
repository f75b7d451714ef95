package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class AlarmInfo implements Serializable
{
   private static final long serialVersionUID = 1L;
   public int tripFlags;
   public UnitDouble setpoint;
}
