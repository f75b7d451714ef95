package eltabex.domain.devices;

public interface IBeamDevice {
}
