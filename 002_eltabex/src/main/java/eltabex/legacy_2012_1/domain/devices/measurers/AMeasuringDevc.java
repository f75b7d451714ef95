/*
 * Forms the abstract base for measuring devices, giving each one an MsrInfo. MsrInfo bundles an
 * enabled flag with an AlarmInfo that holds trip flags and a setpoint.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.AlarmInfo;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.measurers.AMeasuringDevc}, as read from old model files. */
@Deprecated
public abstract class AMeasuringDevc extends NamedPyroObject implements IDevice
{
   private static final long serialVersionUID = 1L;
   /**
    * No code here assigns it, so a new instance returns null from getMsrInfo.
    */
   private AMeasuringDevc.MsrInfo d_msrInfo;
   public AMeasuringDevc.MsrInfo getMsrInfo() { return d_msrInfo; }

   public static class MsrInfo implements Serializable
   {
      private static final long serialVersionUID = 1L;
      /**
       * Defaults to false on a new instance.
       */
      private boolean d_enabled;
      public boolean isEnabled() { return d_enabled; }
      private AlarmInfo d_alarmInfo;
      public AlarmInfo getAlarmInfo() { return d_alarmInfo; }
   }
}
