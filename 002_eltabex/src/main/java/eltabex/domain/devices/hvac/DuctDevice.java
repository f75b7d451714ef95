package eltabex.domain.devices.hvac;

public class DuctDevice {
}
