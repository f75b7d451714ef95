package eltabex.domain.devices;

public abstract class ASourceDevice {
}
