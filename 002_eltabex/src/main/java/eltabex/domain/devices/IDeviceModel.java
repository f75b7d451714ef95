package eltabex.domain.devices;

public interface IDeviceModel {
}
