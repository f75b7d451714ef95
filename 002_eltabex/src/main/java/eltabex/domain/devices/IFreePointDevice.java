package eltabex.domain.devices;

public interface IFreePointDevice {
}
