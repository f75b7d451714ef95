package eltabex.domain.devices.hvac;

public class NodeDevice {
}
