package eltabex.domain.devices.simctrl;

public interface ISimCtrlDevice {
}
