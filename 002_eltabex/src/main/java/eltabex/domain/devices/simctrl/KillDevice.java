package eltabex.domain.devices.simctrl;

public class KillDevice {
}
