package eltabex.domain.devices.simctrl;

public abstract class ASimCtrlDevice {
}
