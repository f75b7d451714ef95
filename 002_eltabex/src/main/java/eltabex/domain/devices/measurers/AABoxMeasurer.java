package eltabex.domain.devices.measurers;

public abstract class AABoxMeasurer {
}
