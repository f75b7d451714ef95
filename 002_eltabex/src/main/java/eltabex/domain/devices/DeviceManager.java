package eltabex.domain.devices;

public class DeviceManager {
}
