/*
 * A named thermal link, shared by heat detectors and sprinklers and written as a PROP record. Each
 * setter stores its value and then fires a change event. It keeps a single custom FDS property
 * set, whatever record type is asked for, and gives subclasses a default RTI.
 */
package eltabex.domain.devices.detectors;

import eltabex.domain.devices.IDeviceModel;
import java.util.Collection;

import org.jscience.physics.units.SI;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.NamedPyroObject;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * The thermal link of a heat detector or sprinkler (an FDS PROP): its response time index, the
 * temperature it activates at and its initial temperature.
 */
public abstract class ALinkModel extends NamedPyroObject implements IDeviceModel {
	static final long serialVersionUID = 1L;

	private UnitDouble d_rti;
	private UnitDouble d_activationTemp;
	/**
	 * Starts at 20 °C. The four-argument constructor keeps this default when it is given a null
	 * initial temperature.
	 */
	private UnitDouble d_initialTemp = new UnitDouble(20.0, SI.CELSIUS);
	private String d_fyi = "";
	private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;

	protected ALinkModel(String name, UnitDouble rti, UnitDouble activationTemp) {
		super(name);
		d_rti = rti;
		d_activationTemp = activationTemp;
	}

	protected ALinkModel(String name, UnitDouble rti, UnitDouble initialTemp, UnitDouble activationTemp) {
		this(name, rti, activationTemp);
		if (initialTemp != null)
			d_initialTemp = initialTemp;
	}

	/** FDS RTI. */
	public UnitDouble getRti() { return d_rti; }
	public void setRti(UnitDouble rti) { d_rti = rti; changedEvt(); }
	/** FDS ACTIVATION_TEMPERATURE. */
	public UnitDouble getActivationTemp() { return d_activationTemp; }
	public void setActivationTemp(UnitDouble temp) { d_activationTemp = temp; changedEvt(); }
	/** FDS INITIAL_TEMPERATURE. */
	public UnitDouble getInitialTemp() { return d_initialTemp; }
	public void setInitialTemp(UnitDouble temp) { d_initialTemp = temp; changedEvt(); }
	public String getFYI() { return d_fyi; }
	/**
	 * Null is stored as an empty string, so getFYI never returns null.
	 */
	public void setFYI(String fyi) { d_fyi = fyi == null ? "" : fyi; changedEvt(); }

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes) {
		recTypes.add("PROP");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String recType) {
		// The record type is ignored: PROP is the only type declared, so this one property set
		// answers every request.
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props) {
		d_customFDSProps = props;
		changedEvt();
	}

	/** The RTI of links made without one (m·s)^½. */
	protected static UnitDouble defaultRti() {
		// Builds a new value on each call, so callers never share one instance.
		return new UnitDouble(100.0, SIUS.unit(3));
	}
}
