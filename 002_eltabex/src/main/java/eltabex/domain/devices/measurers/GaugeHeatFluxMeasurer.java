package eltabex.domain.devices.measurers;

import java.util.Collection;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;

import melvotra.units.UnitDouble;

/**
 * A heat flux gauge on a surface (DEVC QUANTITY='GAUGE HEAT FLUX' with a PROP of the gauge's
 * temperature and emissivity).
 */
public class GaugeHeatFluxMeasurer extends SolidPointMeasurer {
	static final long serialVersionUID = 1L;

	private UnitDouble d_gaugeTemp;
	private double d_gaugeEmissivity;

	/** A gauge of emissivity 1 (the FDS default). */
	public GaugeHeatFluxMeasurer(String name, UnitDouble gaugeTemp, AttachedPointLoc loc) {
		// The temperature may be null, meaning the ambient temperature.
		this(name, gaugeTemp, 1.0, loc);
	}

	public GaugeHeatFluxMeasurer(String name, UnitDouble gaugeTemp, double gaugeEmissivity, AttachedPointLoc loc) {
		super(name, Quantity.GAUGE_HEAT_FLUX.create(), loc);
		// Null is stored as is; it stands for the ambient temperature.
		d_gaugeTemp = gaugeTemp;
		d_gaugeEmissivity = gaugeEmissivity;
	}

	/** FDS GAUGE_TEMPERATURE, or null for the ambient temperature. */
	public UnitDouble getGaugeTemperature() { return d_gaugeTemp; }

	public void setGaugeTemperature(UnitDouble t) { d_gaugeTemp = t; changedEvt(); }

	public void setGaugeEmissivity(double e) { d_gaugeEmissivity = e; changedEvt(); }
	/** FDS GAUGE_EMISSIVITY. */
	public double getGaugeEmissivity() { return d_gaugeEmissivity; }

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes) {
		// The PROP carries the gauge temperature and emissivity, so both records are written.
		recTypes.add("DEVC");
		recTypes.add("PROP");
	}
}
