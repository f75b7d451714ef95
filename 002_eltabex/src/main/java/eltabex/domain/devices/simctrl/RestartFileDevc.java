package eltabex.domain.devices.simctrl;

public class RestartFileDevc {
}
