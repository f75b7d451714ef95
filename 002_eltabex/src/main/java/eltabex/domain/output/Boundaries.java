package eltabex.domain.output;

import org.jscience.physics.units.SI;

import eltabex.domain.quantity.IQuantity;

import melvotra.units.UnitDouble;

/**
 * The boundary output (BNDF): the quantities recorded on the solid surfaces, and the settings of
 * the gauge heat flux (MISC TGAUGE, EMISSIVITY of the gauge) and the pressure coefficient
 * (MISC CHARACTERISTIC_VELOCITY).
 */
public class Boundaries extends AMeasurementSet {
	static final long serialVersionUID = 1L;

	/** The output type bit of boundary output. */
	public static final long OUTPUT_TYPE = 16L;

	/**
	 * Defaults: gauge at 20 °C, emissivity 1 and a characteristic velocity of 1 m/s.
	 */
	private UnitDouble d_gaugeTemp = new UnitDouble(20.0, SI.CELSIUS);
	private Double d_gaugeEmissivity = 1.0;
	private UnitDouble d_pressCoeffCharVel = new UnitDouble(1.0, SI.METER.divide(SI.SECOND));

	public Boundaries(IQuantity... measurements) {
		super(measurements);
	}

	/**
	 * Reports bit 16 (1 << 4), so canOutputAll(q, 16) selects the quantities allowed in boundary
	 * files.
	 */
	@Override
	public long getOutputType() {
		return OUTPUT_TYPE;
	}

	public UnitDouble getGaugeTemperature() {
		return d_gaugeTemp;
	}

	/**
	 * Each setter stores the value as given, null included, and fires a change event.
	 */
	public void setGaugeTemperature(UnitDouble temp) {
		d_gaugeTemp = temp;
		changedEvt();
	}

	public Double getGaugeEmissivity() {
		return d_gaugeEmissivity;
	}

	public void setGaugeEmissivty(Double emissivity) {
		d_gaugeEmissivity = emissivity;
		changedEvt();
	}

	public UnitDouble getPressCoeffCharVel() {
		return d_pressCoeffCharVel;
	}

	public void setPressCoeffCharVel(UnitDouble vel) {
		d_pressCoeffCharVel = vel;
		changedEvt();
	}
}
