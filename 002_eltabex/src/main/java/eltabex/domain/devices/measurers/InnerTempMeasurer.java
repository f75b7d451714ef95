package eltabex.domain.devices.measurers;

public class InnerTempMeasurer {
}
