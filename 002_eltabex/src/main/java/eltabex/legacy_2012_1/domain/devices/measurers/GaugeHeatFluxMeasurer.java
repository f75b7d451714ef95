package eltabex.legacy_2012_1.domain.devices.measurers;

import java.io.Serializable;

public class GaugeHeatFluxMeasurer implements Serializable
{
   private static final long serialVersionUID = 1L;
}
