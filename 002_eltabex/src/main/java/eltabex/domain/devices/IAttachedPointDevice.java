package eltabex.domain.devices;

public interface IAttachedPointDevice {
}
