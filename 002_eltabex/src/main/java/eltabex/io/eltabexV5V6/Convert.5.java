package eltabex.io.eltabexV5V6;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.variant.Variant;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.FanSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.LeakSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.devices.measurers.Clock;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.domain.texture.Texture;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import melvotra.scene3d.geom.MatChannel;
import melvotra.units.UnitDouble;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * Converts legacy EltaBex 2012.1 domain objects to current domain objects.
 */
public class Convert {

	private WarningReport<Warning> d_warnings;
	private Map<SignalInput, ISignalSource> d_rampSignalInputs;

	private SignalInput fromLegacySignalInput(eltabex.legacy_2012_1.domain.ramp.SignalInput legacy) {
		SignalInput newInp = new SignalInput(null);
		ISignalSource src = legacy.input.getAttachedSource();
		// A legacy Clock source is mapped to the first output pin of the built-in Clock, so no
		// delayed link is recorded for it; if that Clock has no pins the input stays unconnected.
		if(src instanceof Clock) { // Replace with the built-in Clock.
			for(eltabex.domain.signals.IOutPin pin : eltabex.domain.devices.measurers.Clock.INSTANCE.getOutputPins()) {
				newInp = new SignalInput((IDoubleOutPin)pin);
				break;
			}
		} else {
			// Non-clock sources are stored against the new input so the link can be resolved
			// later, once the converted source exists.
			d_rampSignalInputs.put(newInp, src);
		}
		return newInp;
	}
	/**
	 * @param legacy	The legacy SurfaceManager to be converted.
	 * @param newMgr	The root object ready to receive the converted SurfaceManager.
	 * 		The root can have some objects pre-loaded into it that we do not
	 * 		want to clobber, such as ADIABATIC.
	 * @param isRoot	Whether the predefined surfaces are made available for delay load.
	 */
	private SurfaceManager fromLegacySurfMgr(eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager legacy,
			SurfaceManager newMgr, boolean isRoot, TextureDB legTexDB, MaterialManager matMan, MaterialDB appearanceDB) {
    	// Remove PERIODIC from the set of objects if there is one.
    	eltabex.domain.boundcond.surf.Surface periodicSurf = newMgr.get(PredefSurf.PERIODIC.toString());
    	// PERIODIC is removed from the new manager before any legacy surfaces are added.
    	if(periodicSurf != null)
    		newMgr.remove(periodicSurf);
    	if(isRoot) {
    		// Predefined surfaces already exist in the new manager, so they are not recreated;
    		// only their legacy data is queued for delay load onto the existing objects.
    		makeAvailableForDelayLoad(newMgr.get(PredefSurf.INERT), legacy.get(PredefSurf.INERT.name()));
    		makeAvailableForDelayLoad(newMgr.get(PredefSurf.OPEN), legacy.get(PredefSurf.OPEN.name()));
    		makeAvailableForDelayLoad(newMgr.get(PredefSurf.MIRROR), legacy.get(PredefSurf.MIRROR.name()));
    		makeAvailableForDelayLoad(newMgr.get(PredefSurf.HVAC), legacy.get(PredefSurf.HVAC.name()));
    		// Both managers must hold ADIABATIC before it is queued, since some models lack it and
    		// the delay-load call would otherwise get a null.
    		if(newMgr.get("ADIABATIC") != null && legacy.get("ADIABATIC") != null) // Some models won't have this.
    			makeAvailableForDelayLoad(newMgr.get("ADIABATIC"), legacy.get("ADIABATIC"));
    	}
		// Add the rest of the Surfaces.
		for(eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
			// Legacy composites are themselves surface managers, so they are converted recursively
			// with isRoot false, which keeps predefined handling only at the top level.
			if(legObj instanceof Composite) {
				// Composite:
				eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager oldSubComp =
						(eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager)legObj;
				SurfaceManager newSubComp = new SurfaceManager(oldSubComp.getName());
				newMgr.add(fromLegacySurfMgr(oldSubComp, newSubComp, false, legTexDB, matMan, appearanceDB));
			} else {
				// Surface:
				eltabex.legacy_2012_1.domain.boundcond.surf.Surface legSurf =
						(eltabex.legacy_2012_1.domain.boundcond.surf.Surface)legObj;
				// ADIABATIC is never added as a new surface; its appearance, description and
				// custom props are copied onto the surface already in the manager so it is not
				// clobbered.
				if(!legSurf.getName().equals("ADIABATIC")) {
					// Other predefined legacy surfaces are skipped here because the root pass
					// above already handled them.
					if(!legSurf.isPredefined()) {
						eltabex.domain.boundcond.surf.Surface convertedSurface = fromLegacySurface(appearanceDB, legTexDB, legSurf, matMan);
						assert(convertedSurface != null);
						if(convertedSurface != null)
							newMgr.add(convertedSurface);
						else
							addUnableToLoadWarn(legSurf.getName(), Intl.intl("surface"));
					}
				} else {
					// The localized name is tried first, then the English name; if neither exists
					// the call on the next lines throws a NullPointerException.
					eltabex.domain.boundcond.surf.Surface adiabatic = newMgr.get(Intl.intl("ADIABATIC"));
					if(adiabatic == null) {
						adiabatic = newMgr.get("ADIABATIC"); // English version.
					}
					adiabatic.setAppearance(toMaterial(appearanceDB, legTexDB, legSurf));
					adiabatic.setSurfDesc(fromLegacySurfDesc(legSurf.getSurfDesc(), legSurf, matMan));
					adiabatic.setCustomFDSProps(fromLegacyCustomFDS(legSurf.getCustomFDSProps()));
				}
			}
		}
		return newMgr;
	}
	
    private eltabex.domain.boundcond.surf.Surface fromLegacySurface(MaterialDB appearanceDB, TextureDB legTexDB, Surface legSurf, MaterialManager matMan) {
    	eltabex.domain.boundcond.surf.Surface surf = new eltabex.domain.boundcond.surf.Surface(
    			legSurf.getName(), legSurf.getColor(), toMaterial(appearanceDB, legTexDB, legSurf),
    			fromLegacySurfDesc(legSurf.getSurfDesc(), legSurf, matMan));
    	surf.setFYI(legSurf.getFYI());
    	surf.setCustomFDSProps(fromLegacyCustomFDS(legSurf.getCustomFDSProps()));
    	makeAvailableForDelayLoad(surf, legSurf);
    	return surf;
    }
	private eltabex.domain.appearance.Material toMaterial(MaterialDB appearanceDB, TextureDB legTexDB, Surface legSurf) {
		// Convert texture:
		Color diffColor = legSurf.getColor().getAlpha() == 255 ? Color.WHITE
				: new Color(255, 255, 255, legSurf.getColor().getAlpha());
		TextureInfo legTexInfo = legSurf.getTextureInfo();
		// A surface without texture info gets no material; the result is null rather than a
		// default.
		if(legTexInfo == null)
			return null;
		
		// First look for a texture ID that matches legacy texture settings:
		Texture legTex = legTexDB.getTexture(legTexInfo.getTexID());
		// When the texture ID is missing from the legacy texture DB, an appearance material with
		// the same name and a diffuse texture is reused instead.
		if(legTex == null) { // a texture with that ID does not exist...
			// ...so maybe the material we need exists already in the appearance DB...
			for(eltabex.domain.appearance.Material mat : appearanceDB.flatten()) {
				if(mat.getName().equals(legTexInfo.getTexID())) {
					melvotra.scene3d.geom.Texture tex =
						mat.getAttributes().getTexture(MatChannel.DIFFUSE);
					if(tex != null) {
						return toMaterial(diffColor, tex.image, legTexInfo);
					}
				}
			}
			// ...if we still didn't find it, just drop the texture:
			String msg = String.format(Intl.intl("Could not find texture for SURF, %1$s: %2$s"), legSurf.getName(), legTexInfo.getTexID());
			String action = Intl.intl("Removed texture from SURF.");
			// The texture is dropped with a warning rather than failing the whole conversion.
			d_warnings.addWarning(new Warning(msg, action));
			return null;
		} else {
			return toMaterial(diffColor, legTex, legTexInfo);
		}
	}
	
	private ISurfDesc fromLegacySurfDesc(eltabex.legacy_2012_1.domain.boundcond.surf.ISurfDesc legacy,
			Surface owner, MaterialManager matMan) {
		// Each legacy description class maps to its current counterpart; any unmatched type falls
		// through to null, which the caller reports as an unable-to-load warning.
		if(legacy instanceof BlowerSurfDesc) {
			BlowerSurfDesc desc = (BlowerSurfDesc)legacy;
			return new eltabex.domain.boundcond.surf.BlowerSurfDesc(fromLegacyTempReg(desc.d_tempReg),
					fromLegacySurfAirflow(desc.d_airFlow, owner), fromLegacySurfPartInj(desc.d_partInj),
					IGeometry.DEFAULT);
		} else if(legacy instanceof BurnerSurfDesc) {
			BurnerSurfDesc desc = (BurnerSurfDesc)legacy;
			eltabex.domain.boundcond.surf.BurnerSurfDesc bsd = new eltabex.domain.boundcond.surf.BurnerSurfDesc(
					fromLegacySurfHeatRelease(desc.d_heatRelease),
					fromLegacySurfPartInj(desc.d_partInj), fromLegacyTempReg(desc.d_temperature),
					IGeometry.DEFAULT);
			return bsd;
		} else if(legacy instanceof ConstantTempSurfDesc) {
			ConstantTempSurfDesc desc = (ConstantTempSurfDesc)legacy;
			return new eltabex.domain.boundcond.surf.ConstantTempSurfDesc(fromLegacyTempReg(desc.d_tempReg),
					fromLegacySurfPartInj(desc.d_partInj), IGeometry.DEFAULT);
		} else if(legacy instanceof FanSurfDesc) { // Turn into equivalent In-Flow (aka Exhaust).
			FanSurfDesc desc = (FanSurfDesc)legacy;
			d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports surfaces of type Fan."),
					String.format(Intl.intl("Surface %s converted to type Exhaust."), owner.getName())));
			return new InFlowSurfDesc(fromLegacySurfAirflow(desc.d_airFlow, owner),
					TempRegulation.newDefault());
		} else if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc) {
			eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc desc = (eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc)legacy;
			return new InFlowSurfDesc(fromLegacySurfAirflow(desc.d_airFlow, owner),
					TempRegulation.newDefault());
		} else if(legacy instanceof LayeredSurfDesc) {
			LayeredSurfDesc desc = (LayeredSurfDesc)legacy;
			if(desc.d_surfDensity != null)
				d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Surface Density for Layered Surfaces."),
						String.format(Intl.intl("Surface Density dropped from Surface %s."), owner.getName())));
			// Legacy layered surfaces carry no dimensions, so the chosen geometry uses zero-metre
			// placeholders and a warning is always issued, even when geometry is null.
			IGeometry geom = null;
			if(desc.d_geom.equals(LayeredSurfDesc.Geometry.FLAT)) {
				geom = new IGeometry.Cartesian(new UnitDouble(0, SI.METER), new UnitDouble(0, SI.METER), null);
			} else if(desc.d_geom.equals(LayeredSurfDesc.Geometry.SPHERICAL))  {
				geom = new IGeometry.Spherical(new UnitDouble(0, SI.METER), null);
			} else if(desc.d_geom.equals(LayeredSurfDesc.Geometry.CYLINDRICAL)) {
				geom = new IGeometry.Cylindrical(new UnitDouble(0, SI.METER), null, Variant.constant(new UnitDouble(0, SI.METER)));
			}
			d_warnings.addWarning(new Warning(
					String.format(Intl.intl("Unknown geometry data for legacy surface, %s."), owner.getName()),
					String.format(Intl.intl("Generic geometry dimensions added to surface, %s."), owner.getName())));
			return new eltabex.domain.boundcond.surf.LayeredSurfDesc(
					geom, fromLegacySurfSlip(desc.d_slip), fromLegacySurfReac(desc.d_iReac),
					fromLegacySurfComp(desc.d_surfComp, matMan),
					fromLegacySurfSpecInjList(desc.d_specInj), fromLegacySurfPartInj(desc.d_partInj),
					desc.d_burnAway,
					fromLegacySurfZonePath(desc.d_leakPath),
					TempRegulation.newDefault());
		} else if(legacy instanceof LeakSurfDesc) {
			LeakSurfDesc desc = (LeakSurfDesc)legacy;
			// The Porous flag has no current equivalent; it is reported and dropped.
			if(desc.d_porous)
				d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports the Surface parameter, Porous"),
						String.format(Intl.intl("Porous dropped from Surface %s."), owner.getName())));
			return new eltabex.domain.boundcond.surf.LeakSurfDesc(fromLegacySurfZonePath(desc.d_leak));
		} else if(legacy instanceof SurfDescStatic.Adiabatic) {
			return new eltabex.domain.boundcond.surf.SurfDescStatic.Adiabatic(fromLegacySurfSlip(((SurfDescStatic.Adiabatic)legacy).slip));
		} else if(legacy instanceof SurfDescStatic.Hvac) {
			return new eltabex.domain.boundcond.surf.SurfDescStatic.Hvac();
		} else if(legacy instanceof SurfDescStatic.Inert) {
			return new eltabex.domain.boundcond.surf.SurfDescStatic.Inert();
		} else if(legacy instanceof SurfDescStatic.Mirror) {
			return new eltabex.domain.boundcond.surf.SurfDescStatic.Mirror();
		} else if(legacy instanceof SurfDescStatic.Open) {
			return new eltabex.domain.boundcond.surf.SurfDescStatic.Open();
		}
		
		return null;
	}
	
	private Fuel.IReaction fromLegacySurfReac(eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.IReaction legacy) {
		if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.MaterialReac) {
			return new Fuel.MaterialReac();
		} else if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac) {
			eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac reac =
					(eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac)legacy;
			return new Fuel.ManualReac(fromLegacySurfHeatRelease(reac.d_heatRelease), ConvertUtil.c(reac.d_heatOfVap),
					fromLegacySurfIgnition(reac.d_ignition));
		}
		return null;
	}

	private Fuel.ManualReac.IIgnition fromLegacySurfIgnition(eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.IIgnition legacy) {
		if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.ImmediateIgnite)
			return new Fuel.ManualReac.ImmediateIgnite();
		else if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.TemperatureIgnite) {
			return new Fuel.ManualReac.TemperatureIgnite(ConvertUtil.c(
					((eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.TemperatureIgnite)legacy).d_temperature));
		}
		return null;
	}
	
	private TempRegulation fromLegacyTempReg(eltabex.legacy_2012_1.domain.boundcond.surf.TempRegulation legacy) {
		// Net heat flux regulation gets a default time function and an emissivity of 0.9 rather
		// than values from the legacy object.
		if(legacy.isNetHeatFluxTR()) {
			return TempRegulation.newNetHeatFluxTR(ConvertUtil.c(legacy.d_netHeatFlux),
					TimeFunction.newDefault(), 0.9, null, false);
		}
		return TempRegulation.newFixedHeatFluxTR(ConvertUtil.c(legacy.d_temperature),
				fromLegacyTimeFunc(legacy.d_rampup), ConvertUtil.c(legacy.d_heatFlux), TimeFunction.newDefault(),
				legacy.d_emissivity, null, false);
	}
	
	private TimeFunction fromLegacyTimeFunc(eltabex.legacy_2012_1.domain.TimeFunction legacy) {
		if(legacy instanceof eltabex.legacy_2012_1.domain.TimeFunction.TanH) {
			return new TimeFunction.TanH(
					ConvertUtil.c(((eltabex.legacy_2012_1.domain.TimeFunction.TanH)legacy).val));
		}
		if(legacy instanceof eltabex.legacy_2012_1.domain.TimeFunction.TSquared) {
			return new TimeFunction.TSquared(
					ConvertUtil.c(((eltabex.legacy_2012_1.domain.TimeFunction.TSquared)legacy).val));
		}
		if(legacy instanceof eltabex.legacy_2012_1.domain.TimeFunction.Custom) {
			return new TimeFunction.Custom(
					fromLegacyRamp(((eltabex.legacy_2012_1.domain.TimeFunction.Custom)legacy).val));
		}
		// Unrecognized legacy time functions, including null, convert to null.
		return null;
	}
	
	private AirFlow fromLegacySurfAirflow(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow legacy,
			Surface owner) {
		if(legacy.d_duct != null)
			d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Surface Air Ducts."),
					String.format(Intl.intl("Air Duct dropped from Surface %s."), owner.getName())));
		return new AirFlow(fromLegacySurfAirflowRate(legacy.d_rate), fromLegacySurfAirflowProf(legacy.d_profile));
	}

	private ZonePath fromLegacySurfZonePath(eltabex.legacy_2012_1.domain.boundcond.surf.ZonePath legacy) {
		// A legacy path is expected to hold at least two zones; only the first two are used.
		return legacy == null ? null
				: new ZonePath(fromLegacyZone(legacy.getZones()[0]), fromLegacyZone(legacy.getZones()[1]));
	}
	
	private AirFlow.Rate fromLegacySurfAirflowRate(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.Rate legacy) {
		AirFlow.Rate newRate = null;
		if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.NormalVel) {
			eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.NormalVel oldRate =
					(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.NormalVel)legacy;
			newRate = new AirFlow.NormalVel(ConvertUtil.c(oldRate.val),
					ConvertUtil.c(oldRate.tanVelU), ConvertUtil.c(oldRate.tanVelV),
					fromLegacyTimeFunc(oldRate.func), fromLegacySurfSpecInjList(oldRate.specInj));
		} if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.VolumeFlux) {
			eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.VolumeFlux oldRate =
					(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.VolumeFlux)legacy;
			newRate = new AirFlow.VolumeFlux(ConvertUtil.c(oldRate.val),
					ConvertUtil.c(oldRate.tanVelU), ConvertUtil.c(oldRate.tanVelV),
					fromLegacyTimeFunc(oldRate.func), fromLegacySurfSpecInjList(oldRate.specInj));
		} if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.TotalMassFlux) {
			eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.TotalMassFlux oldRate =
					(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.TotalMassFlux)legacy;
			newRate = new AirFlow.TotalMassFlux(ConvertUtil.c(oldRate.val),
					ConvertUtil.c(oldRate.tanVelU), ConvertUtil.c(oldRate.tanVelV),
					fromLegacyTimeFunc(oldRate.func), fromLegacySurfSpecInjList(oldRate.specInj));
		} if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.ExSpecMassFlux) {
			// The current ExSpecMassFlux takes no magnitude, so only tangential velocities, time
			// function and species injections carry over.
			newRate = new AirFlow.ExSpecMassFlux(
					ConvertUtil.c(legacy.tanVelU), ConvertUtil.c(legacy.tanVelV),
					fromLegacyTimeFunc(legacy.func), fromLegacySurfSpecInjList(legacy.specInj));
		}
		return newRate;
	}
	
	private SpecInjList fromLegacySurfSpecInjList(eltabex.legacy_2012_1.domain.boundcond.surf.SpecInjList legacy) {
		// A null list stays null rather than becoming an empty list.
		if(legacy == null)
			return null;
		List<SpeciesInjection> newList = new ArrayList<SpeciesInjection>();
		for(eltabex.legacy_2012_1.domain.boundcond.surf.SpeciesInjection spInj : legacy.getInjections()) {
			newList.add(fromLegacySurfSpecInj(spInj));
		}
		return new SpecInjList(legacy.injType, newList);
	}
	
	private SpeciesInjection fromLegacySurfSpecInj(eltabex.legacy_2012_1.domain.boundcond.surf.SpeciesInjection legacy) {
		Object newVal;
		// Legacy values may be unit-bearing or plain Double; plain values are kept as-is.
		if(legacy.val instanceof eltabex.legacy_2012_1.melvotra.units.UnitDouble)
			newVal = ConvertUtil.c((eltabex.legacy_2012_1.melvotra.units.UnitDouble)legacy.val);
		else {
			assert(legacy.val instanceof Double);
			newVal = (Double)legacy.val;
		}
		// Species is left null here and filled in by the delay-load registration below, once the
		// referenced species exists.
		SpeciesInjection newInject = new SpeciesInjection(null, newVal, fromLegacyTimeFunc(legacy.func));
		try {
			registerForDelayLoad(newInject, SpeciesInjection.class.getDeclaredField("species"), legacy.species);
		} catch (Throwable t) {
			// Any reflection failure, such as the species field being renamed, is rethrown
			// unchecked and aborts the conversion.
			throw new RuntimeException(t);
		}
		return newInject;
	}
}
