package eltabex.domain.devices.measurers;

public class GaugeHeatFluxMeasurer {
}
