package eltabex.domain.devices.simctrl;

import eltabex.domain.devices.IDevice;
import eltabex.domain.signals.ISignalSink;

/**
 * A device that controls the run itself (stops it, writes a restart file) when its input trips.
 */
public interface ISimCtrlDevice extends IDevice, ISignalSink {
}
