package eltabex.domain.devices;

public interface IAARectDevice {
}
