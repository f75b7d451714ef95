/*
 * Holds a material's thermal properties as an immutable value. Conductivity and specific heat are
 * IHeatBasedValue objects, while density and absorption are plain unit values. Equality covers all
 * five fields.
 */
package eltabex.domain.boundcond.mat;

import java.io.Serializable;
import java.util.Objects;

import eltabex.domain.IHeatBasedValue;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * The thermal properties of a material (FDS MATL CONDUCTIVITY, DENSITY, SPECIFIC_HEAT,
 * EMISSIVITY, ABSORPTION_COEFFICIENT).
 */
public class ThermalProps implements Serializable {
	static final long serialVersionUID = 1L;

	public final IHeatBasedValue d_conductivity;
	public final UnitDouble d_density;
	public final IHeatBasedValue d_specificHeat;
	/**
	 * A boxed Double, so it may be null; equals copes with that through Objects.equals.
	 */
	public final Double d_emissivity;
	public final UnitDouble d_absorptionCoeff;

	/** The FDS defaults: conductivity 0.1 W/(m·K), density 1000 kg/m³, specific heat 1 kJ/(kg·K), emissivity 0.9. */
	public ThermalProps() {
		// The absorption coefficient also defaults to 5.0e4, though the summary above does not
		// list it.
		this(new IHeatBasedValue.Constant(SIUS.newud(0.1, 19)), SIUS.newud(1000, 4),
			new IHeatBasedValue.Constant(SIUS.newud(1.0, 11)), 0.9, SIUS.newud(5.0e4, 52));
	}

	public ThermalProps(IHeatBasedValue conductivity, UnitDouble density, IHeatBasedValue specificHeat,
			Double emissivity, UnitDouble absorptionCoeff) {
		d_conductivity = conductivity;
		d_density = density;
		d_specificHeat = specificHeat;
		d_emissivity = emissivity;
		d_absorptionCoeff = absorptionCoeff;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ThermalProps)) return false;
		ThermalProps t = (ThermalProps)obj;
		return Objects.equals(d_conductivity, t.d_conductivity) && Objects.equals(d_density, t.d_density) &&
			Objects.equals(d_specificHeat, t.d_specificHeat) && Objects.equals(d_emissivity, t.d_emissivity) &&
			Objects.equals(d_absorptionCoeff, t.d_absorptionCoeff);
	}

	@Override
	public int hashCode() {
		// Only density and emissivity are hashed. Equal objects still share a hash, but materials
		// that differ only in conductivity, specific heat or absorption collide.
		return Objects.hash(d_density, d_emissivity);
	}
}
