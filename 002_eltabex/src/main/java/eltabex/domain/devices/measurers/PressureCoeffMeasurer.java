package eltabex.domain.devices.measurers;

public class PressureCoeffMeasurer {
}
