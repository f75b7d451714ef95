package eltabex.domain.devices;

public interface IDevice {
}
