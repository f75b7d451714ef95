package eltabex.io.eltabexV5V6;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.output.Plot3d;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.VelocitySign;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.StaticQuantity;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * The legacy_2012_1 domain types used for conversion are deprecated. The suppression keeps every
 * reference to them from raising a warning.
 */
@SuppressWarnings("deprecation")
public class Convert {

	// SUPPORTING METHODS
	private WarningReport<Warning> d_warnings;
	/**
	 * This map is keyed by legacy objects and holds references to their converted counterparts. A
	 * key's get() gives the new domain object.
	 */
	private Map<Object, DelayedRef> d_delayLoadMap;
	/**
	 * This is the current spec list, searched by name when converting predefined legacy species.
	 */
	private ExSpecList d_specList;
	
	/**
	 * Converts one legacy quantity to the current model. It returns null when the input is not a
	 * StaticQuantity, when its type has no current equivalent, or when the type needs objects and
	 * none of them could be resolved. Callers treat null as "drop this quantity".
	 */
	private IQuantity fromLegacyIQuant(eltabex.legacy_2012_1.domain.quantity.IQuantity legacy)
	{
		if(legacy instanceof StaticQuantity)
		{
			Quantity type = legacy.get();
			eltabex.domain.quantity.Quantity newType = fromLegacyQuant(type);
			List<IPyroObject> newObjs = new ArrayList<IPyroObject>();

			if(legacy instanceof eltabex.legacy_2012_1.domain.quantity.ObjectQuantity)
			{
				eltabex.legacy_2012_1.domain.quantity.ObjectQuantity legQuant = (eltabex.legacy_2012_1.domain.quantity.ObjectQuantity)legacy;
				for(eltabex.legacy_2012_1.domain.IPyroObject old : legQuant.objects)
				{
					if(old instanceof ExSpec && old.isMixFracOnly())
					{ // Is an exported mixture fraction, so there are some special parameters handling this
						// The OTHER mixture fraction is skipped outright. It is never added to
						// newObjs, so a quantity that lists only OTHER ends up with no objects.
						if(old.equals(eltabex.legacy_2012_1.domain.ExSpecList.MixFrac.OTHER.spec)) {
							continue;
						}
						
						// This might be one of the predefined Mix Frac, which we MIGHT not have loaded.
						addPredefSpecToDomain((eltabex.domain.ExSpec)d_delayLoadMap.get(old).get());
					}
					
					// First we check the delay-load map.
					DelayedRef dRef = d_delayLoadMap.get(old);
					if(dRef != null) {
						newObjs.add((IPyroObject)d_delayLoadMap.get(old).get());
					}
					else if(old instanceof ExSpec) {
						ExSpec legSpec = (ExSpec)old;
						// This fallback applies only to predefined specs that already exist in the
						// current spec list, matched by name. A user-defined spec that is missing
						// from the map, or any other object type, is silently dropped.
						if(legSpec.isPredefined() && d_specList.get(legSpec.getName()) != null) {
							newObjs.add(d_specList.get(legSpec.getName()));
						}
					}
				}
				// The object-bearing form is created only if at least one object resolved. If none
				// resolved, control falls through to the no-argument create below.
				if(!newObjs.isEmpty()) {
					return newType.create(newObjs);
				}
			}
			// A null type (unmapped, or MASS_LOSS) always yields null here. A type with required
			// types but no resolved objects also yields null, rather than a quantity with no
			// objects.
			if(newType != null && newType.requiredTypes.length == 0) {
				return newType.create();
			}
		}
		return null;
	}

	/**
	 * Maps a legacy quantity type to its current counterpart by equals(). Checks run in order and
	 * the first match wins. Any type not listed returns null with no warning; only MASS_LOSS
	 * reports why it was dropped.
	 */
	private eltabex.domain.quantity.Quantity fromLegacyQuant(Quantity legacy)
	{
		if(legacy.equals(Quantity.ABSORPTION_COEFFICIENT))
			return eltabex.domain.quantity.Quantity.ABSORPTION_COEFFICIENT;
		if(legacy.equals(Quantity.ASPIRATION))
			return eltabex.domain.quantity.Quantity.ASPIRATION;
		if(legacy.equals(Quantity.AVERAGE_SPECIFIC_HEAT))
			return eltabex.domain.quantity.Quantity.AVERAGE_SPECIFIC_HEAT;
		if(legacy.equals(Quantity.CABLE_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.CABLE_TEMPERATURE;
		if(legacy.equals(Quantity.CONDUCTIVITY))
			return eltabex.domain.quantity.Quantity.CONDUCTIVITY;
		if(legacy.equals(Quantity.DENSITY))
			return eltabex.domain.quantity.Quantity.DENSITY;
		if(legacy.equals(Quantity.DIVERGENCE))
			return eltabex.domain.quantity.Quantity.DIVERGENCE;
		if(legacy.equals(Quantity.ENTHALPY))
			return eltabex.domain.quantity.Quantity.ENTHALPY;
		if(legacy.equals(Quantity.EXTINCTION_COEFFICIENT))
			return eltabex.domain.quantity.Quantity.EXTINCTION_COEFFICIENT;
		if(legacy.equals(Quantity.FED))
			return eltabex.domain.quantity.Quantity.FED;
		if(legacy.equals(Quantity.H))
			return eltabex.domain.quantity.Quantity.H;
		if(legacy.equals(Quantity.HRRPUV))
			return eltabex.domain.quantity.Quantity.HRRPUV;
		if(legacy.equals(Quantity.MIXTURE_FRACTION))
			return eltabex.domain.quantity.Quantity.MIXTURE_FRACTION;
		if(legacy.equals(Quantity.OPTICAL_DENSITY))
			return eltabex.domain.quantity.Quantity.OPTICAL_DENSITY;
		if(legacy.equals(Quantity.PRESSURE))
			return eltabex.domain.quantity.Quantity.PRESSURE;
		if(legacy.equals(Quantity.RADIATIVE_HEAT_FLUX_GAS))
			return eltabex.domain.quantity.Quantity.RADIATIVE_HEAT_FLUX_GAS;
		if(legacy.equals(Quantity.RELATIVE_HUMIDITY))
			return eltabex.domain.quantity.Quantity.RELATIVE_HUMIDITY;
		if(legacy.equals(Quantity.SPECIFIC_ENTHALPY))
			return eltabex.domain.quantity.Quantity.SPECIFIC_ENTHALPY;
		if(legacy.equals(Quantity.SPECIFIC_HEAT))
			return eltabex.domain.quantity.Quantity.SPECIFIC_HEAT;
		if(legacy.equals(Quantity.TEMPERATURE))
			return eltabex.domain.quantity.Quantity.TEMPERATURE;
		if(legacy.equals(Quantity.THERMOCOUPLE))
			return eltabex.domain.quantity.Quantity.THERMOCOUPLE;
		if(legacy.equals(Quantity.U_VELOCITY))
			return eltabex.domain.quantity.Quantity.U_VELOCITY;
		if(legacy.equals(Quantity.V_VELOCITY))
			return eltabex.domain.quantity.Quantity.V_VELOCITY;
		if(legacy.equals(Quantity.W_VELOCITY))
			return eltabex.domain.quantity.Quantity.W_VELOCITY;
		if(legacy.equals(Quantity.VELOCITY))
			return eltabex.domain.quantity.Quantity.VELOCITY;
		if(legacy.equals(Quantity.VISCOSITY))
			return eltabex.domain.quantity.Quantity.VISCOSITY;
		if(legacy.equals(Quantity.VISIBILITY))
			return eltabex.domain.quantity.Quantity.VISIBILITY;

	    if(legacy.equals(Quantity.ADIABATIC_SURFACE_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.ADIABATIC_SURFACE_TEMPERATURE;
	    if(legacy.equals(Quantity.BACK_WALL_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.BACK_WALL_TEMPERATURE;
	    if(legacy.equals(Quantity.BURNING_RATE))
			return eltabex.domain.quantity.Quantity.BURNING_RATE;
	    if(legacy.equals(Quantity.CONVECTIVE_FLUX))
			return eltabex.domain.quantity.Quantity.CONVECTIVE_FLUX;
	    if(legacy.equals(Quantity.GAS_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.GAS_TEMPERATURE;
	    if(legacy.equals(Quantity.GAUGE_HEAT_FLUX))
			return eltabex.domain.quantity.Quantity.GAUGE_HEAT_FLUX;
	    if(legacy.equals(Quantity.HEAT_FLUX))
			return eltabex.domain.quantity.Quantity.HEAT_FLUX;
	    if(legacy.equals(Quantity.HEAT_TRANSFER_COEFFICIENT))
			return eltabex.domain.quantity.Quantity.HEAT_TRANSFER_COEFFICIENT;
	    if(legacy.equals(Quantity.INCIDENT_HEAT_FLUX))
			return eltabex.domain.quantity.Quantity.INCIDENT_HEAT_FLUX;
	    if(legacy.equals(Quantity.INSIDE_WALL_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.INSIDE_WALL_TEMPERATURE;
	    if(legacy.equals(Quantity.MASS_LOSS))
	    {
			// A warning is added each time MASS_LOSS is met, so a file that uses it in several
			// places reports it once per use.
			d_warnings.addWarning(new Warning(Intl.intl("The quantity MASS_LOSS no longer exists."), Intl.intl("Quantity removed from record.")));
	    	return null;
	    }
	    if(legacy.equals(Quantity.NORMAL_VELOCITY))
			return eltabex.domain.quantity.Quantity.NORMAL_VELOCITY;
	    if(legacy.equals(Quantity.PRESSURE_COEFFICIENT))
			return eltabex.domain.quantity.Quantity.PRESSURE_COEFFICIENT;
	    if(legacy.equals(Quantity.RADIATIVE_FLUX))
			return eltabex.domain.quantity.Quantity.RADIATIVE_FLUX;
	    if(legacy.equals(Quantity.RADIOMETER))
			return eltabex.domain.quantity.Quantity.RADIOMETER;
	    if(legacy.equals(Quantity.SURFACE_DENSITY))
			return eltabex.domain.quantity.Quantity.SURFACE_DENSITY;
	    if(legacy.equals(Quantity.WALL_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.WALL_TEMPERATURE;
	    if(legacy.equals(Quantity.WALL_THICKNESS))
			return eltabex.domain.quantity.Quantity.WALL_THICKNESS;

	    // The groups that follow map one-to-one by constant name. A new legacy constant must be
	    // added here explicitly, or it will be dropped as null.
	    if(legacy.equals(Quantity.HEAT_FLOW))
			return eltabex.domain.quantity.Quantity.HEAT_FLOW;
	    if(legacy.equals(Quantity.HRR))
			return eltabex.domain.quantity.Quantity.HRR;
	    if(legacy.equals(Quantity.MASS_FLOW))
			return eltabex.domain.quantity.Quantity.MASS_FLOW;
	    if(legacy.equals(Quantity.VOLUME_FLOW))
			return eltabex.domain.quantity.Quantity.VOLUME_FLOW;

	    if(legacy.equals(Quantity.LAYER_HEIGHT))
			return eltabex.domain.quantity.Quantity.LAYER_HEIGHT;
	    if(legacy.equals(Quantity.LOWER_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.LOWER_TEMPERATURE;
	    if(legacy.equals(Quantity.PATH_OBSCURATION))
			return eltabex.domain.quantity.Quantity.PATH_OBSCURATION;
	    if(legacy.equals(Quantity.UPPER_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.UPPER_TEMPERATURE;

	    if(legacy.equals(Quantity.ACTUATED_SPRINKLERS))
			return eltabex.domain.quantity.Quantity.ACTUATED_SPRINKLERS;
	    if(legacy.equals(Quantity.CPU_TIME))
			return eltabex.domain.quantity.Quantity.CPU_TIME;
	    if(legacy.equals(Quantity.ITERATION))
			return eltabex.domain.quantity.Quantity.ITERATION;
	    if(legacy.equals(Quantity.OPEN_NOZZLES))
			return eltabex.domain.quantity.Quantity.OPEN_NOZZLES;
	    if(legacy.equals(Quantity.PRESSURE_ZONE))
			return eltabex.domain.quantity.Quantity.PRESSURE_ZONE;
	    if(legacy.equals(Quantity.TIME))
			return eltabex.domain.quantity.Quantity.TIME;
	    if(legacy.equals(Quantity.TIME_STEP))
			return eltabex.domain.quantity.Quantity.TIME_STEP;
	    if(legacy.equals(Quantity.TURBULENCE_RESOLUTION))
			return eltabex.domain.quantity.Quantity.TURBULENCE_RESOLUTION;
	    if(legacy.equals(Quantity.WALL_CLOCK_TIME))
			return eltabex.domain.quantity.Quantity.WALL_CLOCK_TIME;
	    if(legacy.equals(Quantity.SPEC_MASS_FRACTION))
			return eltabex.domain.quantity.Quantity.SPEC_MASS_FRACTION;
	    if(legacy.equals(Quantity.SPEC_VOLUME_FRACTION))
			return eltabex.domain.quantity.Quantity.SPEC_VOLUME_FRACTION;
	    if(legacy.equals(Quantity.SPEC_MASS_FLUX_X))
			return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX_X;
	    if(legacy.equals(Quantity.SPEC_MASS_FLUX_Y))
			return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX_Y;
	    if(legacy.equals(Quantity.SPEC_MASS_FLUX_Z))
			return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX_Z;
	    if(legacy.equals(Quantity.SPEC_MASS_FLUX))
			return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX;
	    if(legacy.equals(Quantity.SPEC_DENSITY))
	    	return eltabex.domain.quantity.Quantity.SPEC_DENSITY;
	    if(legacy.equals(Quantity.SPEC_VISIBILITY))
	    	return eltabex.domain.quantity.Quantity.SPEC_VISIBILITY;
	    if(legacy.equals(Quantity.SPEC_OPTICAL_DENSITY))
	    	return eltabex.domain.quantity.Quantity.SPEC_OPTICAL_DENSITY;

	    if(legacy.equals(Quantity.MATL_DENSITY))
			return eltabex.domain.quantity.Quantity.MATL_DENSITY;
	    if(legacy.equals(Quantity.MATL_SOLID_DENSITY))
			return eltabex.domain.quantity.Quantity.MATL_SOLID_DENSITY;

	    if(legacy.equals(Quantity.PART_ACMPUA))
			return eltabex.domain.quantity.Quantity.PART_ACMPUA;
	    if(legacy.equals(Quantity.PART_CPUA))
			return eltabex.domain.quantity.Quantity.PART_CPUA;
	    if(legacy.equals(Quantity.PART_MASS_FLUX_X))
			return eltabex.domain.quantity.Quantity.PART_MASS_FLUX_X;
	    if(legacy.equals(Quantity.PART_MASS_FLUX_Y))
			return eltabex.domain.quantity.Quantity.PART_MASS_FLUX_Y;
	    if(legacy.equals(Quantity.PART_MASS_FLUX_Z))
			return eltabex.domain.quantity.Quantity.PART_MASS_FLUX_Z;
	    if(legacy.equals(Quantity.PART_MPUA))
			return eltabex.domain.quantity.Quantity.PART_MPUA;
	    if(legacy.equals(Quantity.PART_MPUV))
			return eltabex.domain.quantity.Quantity.PART_MPUV;

	    if(legacy.equals(Quantity.HVAC_AIRCOIL_HEAT_EXCHANGE))
			return eltabex.domain.quantity.Quantity.HVAC_AIRCOIL_HEAT_EXCHANGE;
	    if(legacy.equals(Quantity.HVAC_DUCT_DENSITY))
			return eltabex.domain.quantity.Quantity.HVAC_DUCT_DENSITY;
	    if(legacy.equals(Quantity.HVAC_DUCT_MASS_FLOW))
			return eltabex.domain.quantity.Quantity.HVAC_DUCT_MASS_FLOW;
	    if(legacy.equals(Quantity.HVAC_DUCT_MASS_FRACTION))
			return eltabex.domain.quantity.Quantity.HVAC_DUCT_MASS_FRACTION;
	    if(legacy.equals(Quantity.HVAC_DUCT_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.HVAC_DUCT_TEMPERATURE;
	    if(legacy.equals(Quantity.HVAC_DUCT_VELOCITY))
			return eltabex.domain.quantity.Quantity.HVAC_DUCT_VELOCITY;
	    if(legacy.equals(Quantity.HVAC_DUCT_VOLUME_FLOW))
			return eltabex.domain.quantity.Quantity.HVAC_DUCT_VOLUME_FLOW;
	    if(legacy.equals(Quantity.HVAC_DUCT_VOLUME_FRACTION))
			return eltabex.domain.quantity.Quantity.HVAC_DUCT_VOLUME_FRACTION;
	    if(legacy.equals(Quantity.HVAC_FILTER_LOADING))
			return eltabex.domain.quantity.Quantity.HVAC_FILTER_LOADING;
	    if(legacy.equals(Quantity.HVAC_FILTER_LOSS))
			return eltabex.domain.quantity.Quantity.HVAC_FILTER_LOSS;
	    if(legacy.equals(Quantity.HVAC_NODE_DENSITY))
			return eltabex.domain.quantity.Quantity.HVAC_NODE_DENSITY;
	    if(legacy.equals(Quantity.HVAC_NODE_MASS_FRACTION))
			return eltabex.domain.quantity.Quantity.HVAC_NODE_MASS_FRACTION;
	    if(legacy.equals(Quantity.HVAC_NODE_PRESSURE))
			return eltabex.domain.quantity.Quantity.HVAC_NODE_PRESSURE;
	    if(legacy.equals(Quantity.HVAC_NODE_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.HVAC_NODE_TEMPERATURE;
	    if(legacy.equals(Quantity.HVAC_NODE_VOLUME_FRACTION))
			return eltabex.domain.quantity.Quantity.HVAC_NODE_VOLUME_FRACTION;
	    if(legacy.equals(Quantity.HVAC_NODE_PRESSURE_DIFFERENCE))
			return eltabex.domain.quantity.Quantity.HVAC_NODE_PRESSURE_DIFFERENCE;

		// Null is the "no equivalent" result. fromLegacyIQuant then discards the quantity, and
		// fromLegacyPl3d skips it.
		return null;
	}

	/**
	 * Maps the legacy velocity sign by identity. A null input, or any value not listed, returns
	 * null.
	 */
	private VelocitySign fromLegacyVeloSign(eltabex.legacy_2012_1.domain.quantity.VelocitySign legacy)
	{
		if(legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.ALWAYS_POSITIVE)
			return VelocitySign.ALWAYS_POSITIVE;
		if(legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.MATCH_U)
			return VelocitySign.MATCH_U;
		if(legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.MATCH_V)
			return VelocitySign.MATCH_V;
		if(legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.MATCH_W)
			return VelocitySign.MATCH_W;
		return null;
	}

	/**
	 * Fills the caller-supplied newPlot3d from the legacy record and returns that same instance.
	 * Any quantities or velocity sign already on it are replaced.
	 */
	private Plot3d fromLegacyPl3d(eltabex.legacy_2012_1.domain.output.Plot3d legacy, Plot3d newPlot3d)
	{
		List<IQuantity> newQuantities = new ArrayList<IQuantity>();
		for(eltabex.legacy_2012_1.domain.quantity.IQuantity quant : legacy.getQuantities())
		{
			// Quantities that cannot be converted are left out. The rest keep their legacy order,
			// and the result may be an empty list.
			IQuantity q = fromLegacyIQuant(quant);
			if(q != null)
			{
				newQuantities.add(q);
			}
		}
		newPlot3d.setQuantities(newQuantities);
		// This may set a null velocity sign when the legacy value has no mapping.
		newPlot3d.setVelocitySign(fromLegacyVeloSign(legacy.getVelocitySign()));
		return newPlot3d;
	}

}
