package eltabex.domain.devices.measurers;

public interface IMeasurer {
}
