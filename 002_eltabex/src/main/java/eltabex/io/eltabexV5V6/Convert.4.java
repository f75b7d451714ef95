package eltabex.io.eltabexV5V6;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.boundcond.mat.IPyrolysis;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidReaction;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.boundcond.mat.Reaction;
import eltabex.legacy_2012_1.domain.boundcond.mat.SolidPyrolysis;
import eltabex.legacy_2012_1.domain.particle.FuelPartDesc;
import eltabex.legacy_2012_1.domain.particle.FuelPyrolysis;
import eltabex.legacy_2012_1.domain.particle.GenericPartDesc;
import eltabex.legacy_2012_1.domain.particle.IParticleDesc;
import eltabex.legacy_2012_1.domain.particle.Pyrolysis;
import eltabex.legacy_2012_1.domain.particle.SizeDistribution;
import eltabex.legacy_2012_1.domain.particle.ThermalProps;
import eltabex.legacy_2012_1.domain.particle.TracerPartDesc;
import eltabex.legacy_2012_1.domain.particle.WaterPartDesc;
import eltabex.legacy_2012_1.domain.ramp.RampInputs;
import eltabex.unitsystem.SIUS;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

public class Convert {

    //map from pairs, (reac byproducts pyro obj, spec pyro obj), to pairs, (species name:String, mass frac:double)
    private Map<Pair<ReacByproducts,NamedPyroObject>,Pair<String,Double>> d_matResMap;

    //warning report, used to present warnings to the user.
    private WarningReport<Warning> d_warnings;
    
    //
    //---------- Particle Update Helpers ------------
    //
    
    private void setSizeDistFromLegacyPartSize(SizeDistribution sizeDist, Particle newPart) {
        
        // The median diameter is set for both distribution types. Only Rosin-Rammler adds the min,
        // max and gamma values.
        newPart.setDiameter(ConvertUtil.c(sizeDist.d_medianDiameter));
                
        if (sizeDist.d_type instanceof SizeDistribution.RosinRammler) {
            
            SizeDistribution.RosinRammler rosin = (SizeDistribution.RosinRammler)sizeDist.d_type;
            
            newPart.setGammaD(rosin.d_gammaD);
            newPart.setMinDiameter(ConvertUtil.c(rosin.d_minDiameter));
            newPart.setMaxDiameter(ConvertUtil.c(rosin.d_maxDiameter));
            // A null sigma leaves the particle's current sigma as it is instead of overwriting it.
            if (rosin.d_sigma != null) { newPart.setSigmaD(rosin.d_sigma); }
            newPart.setDistribution(Particle.Distribution.ROSIN);
            
        } else {
            
            newPart.setDistribution(Particle.Distribution.CONST);
            
        }
        
    }
    
    private void setTypeFromLegacyPartDesc(IParticleDesc desc, Particle newPart) {
        
        if (desc instanceof FuelPartDesc) {
            
            newPart.setType(Particle.Type.LIQUID);
            FuelPartDesc fuel = (FuelPartDesc)desc;
            setSizeDistFromLegacyPartSize(fuel.d_sizeDist, newPart);
            
            
        } else if (desc instanceof TracerPartDesc) {
            
            newPart.setType(Particle.Type.TRACER);
            
        } else if (desc instanceof WaterPartDesc) {
            
            newPart.setType(Particle.Type.LIQUID);
            WaterPartDesc water = (WaterPartDesc)desc;
            setSizeDistFromLegacyPartSize(water.d_sizeDist, newPart);
            
        } else if (desc instanceof GenericPartDesc) {
            
            newPart.setType(Particle.Type.LIQUID);
            GenericPartDesc generic = (GenericPartDesc)desc;
            setSizeDistFromLegacyPartSize(generic.d_sizeDist, newPart);
            
        } else {
            // Only the four known description classes are accepted. Any other class stops the
            // conversion with this exception.
            throw new RuntimeException("Unknown particle description class: "+desc.getClass().getName());
        }
        
    }
    
    private Map<String,String> convertDataFromLegacyPartDesc(IParticleDesc desc, Particle newPart) {
        
        Map<String,String> advancedParams = new HashMap<String,String>();
        
        FDSRecordSpec partSpec = (FDSRecordSpec)FDS6Const.getRecordSpecs().get("PART");
        
        // When no application instance exists, as in headless conversion, default render props are
        // used so that fields can still be formatted.
        FDSRenderProps renderProps = EltaBex.getApp() != null
                ? EltaBex.getApp().getFDSRenderProps() 
                : new FDSRenderProps();
        
        //if tracer, nothing more to do.
        if (desc instanceof TracerPartDesc) return advancedParams;
        
        // Every non-tracer description is cast to GenericPartDesc here. Any other description
        // class throws ClassCastException at this point.
        GenericPartDesc genericDesc = (GenericPartDesc)desc;
        
        if (genericDesc.d_thermalProps.d_initTemp!=null) {
            addPropIfNotDefault(advancedParams,renderProps,partSpec,"INITIAL_TEMPERATURE",
                                ConvertUtil.c(genericDesc.d_thermalProps.d_initTemp));
        }
        
        if (genericDesc instanceof FuelPartDesc) {
            
            FuelPartDesc fuelDesc = (FuelPartDesc)desc;
            UnitDouble hoc = ConvertUtil.c(((FuelPyrolysis)fuelDesc.d_pyrolysis).d_heatOfCombustion);
            addPropIfNotDefault(advancedParams,renderProps,partSpec,"HEAT_OF_COMBUSTION",hoc);
            
        }
        
        return advancedParams;
        
    }
    
    private void convertDataFromLegacySizeDist(eltabex.legacy_2012_1.domain.particle.Particle legPart,
                                               Particle newPart) {
        
        IParticleDesc desc = legPart.getDescription();
        
        SizeDistribution sizeDistro = null;
        
        if (desc instanceof FuelPartDesc) {
            FuelPartDesc fuelDesc = (FuelPartDesc)desc;
            sizeDistro = fuelDesc.d_sizeDist;
        }
        else if (desc instanceof WaterPartDesc) {
            WaterPartDesc waterDesc = (WaterPartDesc)desc;
            sizeDistro = waterDesc.d_sizeDist;
        }
        else if (desc instanceof GenericPartDesc) {
            GenericPartDesc genericDesc = (GenericPartDesc)desc;
            sizeDistro = genericDesc.d_sizeDist;
        }
        
        // Tracers, and any description without a size distribution, keep the particle's current
        // diameter and distribution.
        if (sizeDistro == null) return;
        
        newPart.setDiameter(ConvertUtil.c(sizeDistro.d_medianDiameter));
        
        if (sizeDistro.d_type instanceof SizeDistribution.Constant) {
            newPart.setDistribution(Particle.Distribution.CONST);
            return;
        }
        
        // Any distribution type other than Constant is assumed to be Rosin-Rammler. Another
        // subtype would throw ClassCastException.
        SizeDistribution.RosinRammler rosRam = (SizeDistribution.RosinRammler)sizeDistro.d_type;
        
        newPart.setMaxDiameter(ConvertUtil.c(rosRam.d_maxDiameter));
        newPart.setMinDiameter(ConvertUtil.c(rosRam.d_minDiameter));
        newPart.setGammaD(rosRam.d_gammaD);
        // Sigma is passed through unchanged here, including null.
        newPart.setSigmaD(rosRam.d_sigma);
        newPart.setDistribution(Particle.Distribution.ROSIN);
        
    }
    
    private eltabex.domain.ExSpec createSpeciesFromLegacyPartDesc(eltabex.legacy_2012_1.domain.particle.Particle legacyPart,
                                                   IParticleDesc desc) {
        
        if (desc instanceof FuelPartDesc) {
            FuelPartDesc fuel = (FuelPartDesc)desc;
            // The new species is named after the particle with "_SPEC" appended. For example,
            // particle "DROP" gives species "DROP_SPEC".
            eltabex.domain.ExSpec specData = new eltabex.domain.ExSpec(legacyPart.getName()+"_SPEC",1);
            setSpeciesParamsFromLegacyParticle(legacyPart,specData,fuel.d_thermalProps,
                                                    fuel.d_pyrolysis,fuel.d_sizeDist);
            return specData;
            
        } else if (desc instanceof TracerPartDesc) {
            
            // Tracers produce no species, so callers must handle a null result.
            return null; //no species associated.
            
        } else if (desc instanceof WaterPartDesc) {
            
            WaterPartDesc water = (WaterPartDesc)desc;
            eltabex.domain.ExSpec specData = new eltabex.domain.ExSpec(legacyPart.getName()+"_SPEC",1);
            setSpeciesParamsFromLegacyParticle(legacyPart,specData,water.d_thermalProps,
                                                    water.d_pyrolysis,water.d_sizeDist);
            return specData;
            
        } else if (desc instanceof GenericPartDesc) {
            
            GenericPartDesc generic = (GenericPartDesc)desc;
            eltabex.domain.ExSpec specData = new eltabex.domain.ExSpec(legacyPart.getName()+"_SPEC",1);
            setSpeciesParamsFromLegacyParticle(legacyPart,specData,generic.d_thermalProps,
                                                    generic.d_pyrolysis,generic.d_sizeDist);
            return specData;
            
        } else {
            throw new RuntimeException("Unknown particle description class: "+desc.getClass().getName());
        }
        
        
    }
    
    private void setSpeciesParamsFromLegacyParticle(eltabex.legacy_2012_1.domain.particle.Particle parent,
                                                    eltabex.domain.ExSpec destSpecies, ThermalProps thermalProps,
                                                    Pyrolysis pyrolysis, SizeDistribution sizeDist) {
        
        eltabex.domain.ExSpec.PrimitiveParams params = destSpecies.getPrimParams();
        
        params.setMeltingTemp(ConvertUtil.c(pyrolysis.d_meltingTemp));
        
        // Vaporization temperature and heat are copied only for pyrolysis that evaporates.
        // Otherwise these species params keep their defaults.
        if (pyrolysis.evaporates()) {
            params.setVapTemp(ConvertUtil.c(pyrolysis.d_vapTemp));
            params.setHoVaporization(ConvertUtil.c(pyrolysis.d_heatOfVap));
            if (pyrolysis.getVaporizationSpecies()!=null) {
                
                // The vaporization species cannot be carried over. A warning naming the particle
                // tells the user it was dropped.
                d_warnings.addWarning(new Warning(Intl.intl("No FDS6 equivalent exists for Particle Vaporization Species."),
                    String.format(Intl.intl("Vaporization Species dropped from Particle %s."),parent.getName())));
            }
        }
        
        params.setDensityLiquid(ConvertUtil.c(thermalProps.d_density));
        // Legacy specific heat is a single value, so it becomes a constant variant.
        params.setSpecHeatLiquid(Variant.constant(ConvertUtil.c(thermalProps.d_specificHeat)));
        
        //the legacy median diameter becomes the species mean diameter
        params.setMeanDiameter(ConvertUtil.c(sizeDist.d_medianDiameter));
    }
    
    private IColoring createColoringFromLegacyPartDesc(IParticleDesc desc) {
        if (desc instanceof FuelPartDesc) {
            FuelPartDesc fuel = (FuelPartDesc)desc;
            // A missing coloring falls back to a fixed default: yellow for fuel and generic
            // particles, blue for water.
            if (fuel.d_coloring == null) return new ConstColoring(Color.YELLOW);
            else return fromLegacyIColor(fuel.d_coloring);
            
        } else if (desc instanceof TracerPartDesc) {
            
            TracerPartDesc tracer = (TracerPartDesc)desc;
            return new ConstColoring(tracer.d_color);
            
        } else if (desc instanceof WaterPartDesc) {
            
            WaterPartDesc water = (WaterPartDesc)desc;
            if (water.d_coloring == null) return new ConstColoring(Color.BLUE);
            else return fromLegacyIColor(water.d_coloring);
            
        } else if (desc instanceof GenericPartDesc) {
            
            GenericPartDesc generic = (GenericPartDesc)desc;
            if (generic.d_coloring == null) return new ConstColoring(Color.YELLOW);
            else return fromLegacyIColor(generic.d_coloring);
            
        } else {
            throw new RuntimeException("Unknown particle description class: "+desc.getClass().getName());
        }
    }
    
    private void addPropIfNotDefault(Map<String,String> props, FDSRenderProps renderProps, 
                                     FDSRecordSpec spec, String paramName, Object value) {
        // Only values that differ from the FDS PART default are stored, so unchanged values add no
        // advanced parameter.
        if (spec.isDefault(paramName, value)) return;
        
        Pair<String,String> fdsStrings = spec.renderField(renderProps, paramName, value);
        
        // The rendered pair is FDS field name to FDS value text. A second call with the same field
        // name replaces the earlier value.
        props.put(fdsStrings.v1, fdsStrings.v2);
            
    }
    
    
    //
    //---------- Get Current CustomFDSProps from Legacy ---------
    //
    private CustomFDSProps fromLegacyCustomFDS(eltabex.legacy_2012_1.domain.CustomFDSProps legacy) {
        return CustomFDSProps.get(legacy.getProps());
    }
    
    
    //
    //-------- Get Current Colors from Legacy ---------
    //
    
    private IColoring fromLegacyIColor(eltabex.legacy_2012_1.domain.particle.IColoring legacy) {
        // A null coloring yields yellow, so callers may pass null here.
        if (legacy == null) return new ConstColoring(Color.YELLOW); //ok to send null into this method.
        
        if (legacy instanceof eltabex.legacy_2012_1.domain.particle.ConstColoring) {
            
            return new ConstColoring(((eltabex.legacy_2012_1.domain.particle.ConstColoring)legacy).d_color);
            
        } else {
            
            // Any coloring that is not constant is treated as droplet coloring and keeps its
            // legacy properties.
            return new DropletColoring(((eltabex.legacy_2012_1.domain.particle.DropletColoring)legacy).d_properties);
            
        }
    }
    
    
    //
    //---------- Materials --------------
    //
    private MaterialManager fromLegacyMatMgr(eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager legacy,
                                             MaterialManager newMgr) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj: legacy.getMembers()) {
            if (legObj instanceof Composite) {
                //then we need to recurse
                eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager oldSubComp =
                    (eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager)legObj;
                MaterialManager newSubComp = new MaterialManager(oldSubComp.getName());
                // Composites are legacy material managers, so the sub-manager is filled by
                // recursion before it is added to its parent. This keeps the nesting depth of the
                // legacy tree.
                newMgr.add(fromLegacyMatMgr(oldSubComp, newSubComp));
            } else {
                Material legMat = (Material)legObj;
                eltabex.domain.boundcond.mat.Material convertedMaterial = fromLegacyMatl(legMat);
                
                // If assertions are disabled, a null result falls through to the warning branch
                // below instead of stopping the load.
                assert(convertedMaterial != null);
                
                if (convertedMaterial != null) {
                    newMgr.add(convertedMaterial);
                } else {
                    addUnableToLoadWarn(legMat.getName(),Intl.intl("material"));
                }
            }
        }
        
        return newMgr;
    }
    
    private eltabex.domain.boundcond.mat.Material fromLegacyMatl(Material legacy) {
        eltabex.domain.boundcond.mat.Material newMat =
                new eltabex.domain.boundcond.mat.Material(legacy.getName(),
                                                          fromLegacyPyrolysis(legacy.getPyrolysis()),
                                                          fromLegacyMatlThermal(legacy.getThermalProps()));
        
        // The FYI text is copied before the delayed-load registration and the custom props are
        // set.
        newMat.setFYI(legacy.getFYI());
        
        makeAvailableForDelayLoad(newMat,legacy);
        
        CustomFDSProps props = fromLegacyCustomFDS(legacy.getCustomFDSProps());
        
        // Initial vapor flux applies only to liquid pyrolysis. It is moved into advanced
        // parameters and a warning is raised.
        if (legacy.getPyrolysis() instanceof LiquidPyrolysis) {
            UnitDouble vapFlux = ConvertUtil.c(((LiquidPyrolysis)legacy.getPyrolysis()).d_iniVaporFlux);
            Map<String,String> newPropsMap = new HashMap<>();
            // The legacy flux is written as a plain number in the units given by SIUS.unit(73),
            // because advanced parameters hold only strings. A value of 0.5 in those units becomes
            // "0.5".
            newPropsMap.put("INITIAL_VAPOR_FLUX",Double.toString(vapFlux.getValue(SIUS.unit(73))));
            // The union keeps the material's existing custom props alongside the new
            // INITIAL_VAPOR_FLUX entry. It runs after fromLegacyCustomFDS so the added key is not
            // lost.
            props = CustomFDSProps.union(props, CustomFDSProps.get(newPropsMap));
            d_warnings.addWarning(new Warning("The variable Initial Vapor Flux is no longer supported.",
                    String.format(Intl.intl("INITIAL_VAPOR_FLUX for material %s moved to Advanced Parameters."),legacy.getName())));
        }
        
        newMat.setCustomFDSProps(props);
        
        return newMat;
        
    }
    
    private IPyrolysis fromLegacyPyrolysis(eltabex.legacy_2012_1.domain.boundcond.mat.IPyrolysis legacy) {
        
        if (legacy instanceof LiquidPyrolysis) {
            
            LiquidPyrolysis pyro = (LiquidPyrolysis)legacy;
            LiquidReaction reac = pyro.d_reaction;
            
            return new eltabex.domain.boundcond.mat.LiquidPyrolysis(ConvertUtil.c(pyro.d_heatOfCombust),
                                                                    new eltabex.domain.boundcond.mat.LiquidReaction(new eltabex.domain.boundcond.mat.LiquidReaction.Rate(ConvertUtil.c(reac.d_rate.d_boilingTemp)),
                                                                                                                fromLegacyMatlReac(reac.d_byproducts)));
            
            
        } else {
            
            // Any pyrolysis that is not liquid is treated as solid, so another subtype would throw
            // ClassCastException.
            SolidPyrolysis pyro = (SolidPyrolysis)legacy;
            
            List<SolidReaction> newReacs = new ArrayList<>();
            // Reactions are converted in their legacy order, and the new list keeps that order.
            for (Reaction solidReac: pyro.getReactions()) {
                eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction reac =
                        (eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction)solidReac;
                
                // The rate is defined either by Arrhenius A and E or by a reference temperature,
                // pyrolysis range and heating rate. Any spec that is not AE is cast to RefSpec.
                if (reac.d_rate.d_spec instanceof eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.AESpec) {
                    //AE SPEC
                    eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.AESpec spec =
                            (eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.AESpec)reac.d_rate.d_spec;
                    newReacs.add(new SolidReaction(new SolidReaction.Rate(reac.d_rate.d_massFracExponent,
                                                                              reac.d_rate.d_tempExponent,
                                                                              ConvertUtil.c(reac.d_rate.d_thresholdTemp),
                                                                              new SolidReaction.Rate.AESpec(ConvertUtil.c(spec.d_a),ConvertUtil.c(spec.d_e))),
                                                       fromLegacyMatlReac(reac.d_byproducts)));
                } else {
                    //REF SPEC
                
                    eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.RefSpec spec =
                            (eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.RefSpec)reac.d_rate.d_spec;
                    newReacs.add(new SolidReaction(new SolidReaction.Rate(reac.d_rate.d_massFracExponent,
                                                                              reac.d_rate.d_tempExponent,
                                                                              ConvertUtil.c(reac.d_rate.d_thresholdTemp),
                                                                              new SolidReaction.Rate.RefSpec(ConvertUtil.c(spec.d_refTemp),ConvertUtil.c(spec.d_pyrolysisRange),ConvertUtil.c(spec.d_heatingRate))),
                                                       fromLegacyMatlReac(reac.d_byproducts)));
                
                }
                
            }
            
            return new eltabex.domain.boundcond.mat.SolidPyrolysis(ConvertUtil.c(pyro.d_heatOfCombustion),
                                                                   newReacs);
            
        }
        
        
    }
    
    private ReacByproducts fromLegacyMatlReac(eltabex.legacy_2012_1.domain.boundcond.mat.ReacByproducts legacy) {
        // Null byproducts convert to null instead of an empty ReacByproducts.
        if (legacy == null) return null;
        
        // The mass fractions are not stored on this object. They go into d_matResMap keyed by it,
        // so this instance must be the one attached to the new reaction.
        ReacByproducts bp = new ReacByproducts();
        
        //setup the mass fractions
        
        //----- Water
        if (legacy.d_nuWater > 0) {
            // The key pairs the new ReacByproducts with the legacy species object, so each key is
            // unique to this one conversion. Only the name and mass fraction are kept here, for
            // later matching once species exist in the new model.
            d_matResMap.put(new Pair<ReacByproducts,NamedPyroObject>(bp,
                                       eltabex.legacy_2012_1.domain.ExSpecList.getPredefinedSpecies("WATER VAPOR")),
                            new Pair<String,Double>("WATER VAPOR",legacy.d_nuWater));
        }
        
        //----- Residue
        if (legacy.d_nuResidue > 0) {
            // Residue entries are keyed the same way, using the legacy residue object and its
            // name. A zero or negative NU_RESIDUE adds nothing, so getResidue() is only read when
            // the fraction is positive.
            d_matResMap.put(new Pair<ReacByproducts,NamedPyroObject>(bp,legacy.getResidue()),
                            new Pair<String,Double>(legacy.getResidue().getName(),legacy.d_nuResidue));
        }
        
        //----- Fuel
        if (legacy.d_nuFuel > 0) {
            //name based associated with fuel.  Cannot set anything for EltaBex
            d_warnings.addWarning(new Warning(Intl.intl("MATL: NU_FUEL now requires a paired SPEC_ID. "),
                                              Intl.intl("Value removed")));
        }
        
        //----- Heat
        if (legacy.d_heat != null) {
            // Heat is set only when the legacy value exists. Otherwise the new object keeps its
            // own default.
            bp.d_heat = ConvertUtil.c(legacy.d_heat);
        }
        
        return bp;
        
    }
    
    private eltabex.domain.boundcond.mat.ThermalProps fromLegacyMatlThermal(eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps legacy) {
        // Conductivity and specific heat may each be constant or ramp-based. Emissivity is copied
        // as a raw number with no unit conversion.
        return new eltabex.domain.boundcond.mat.ThermalProps(fromLegacyHBV(legacy.d_conductivity),
                                                             ConvertUtil.c(legacy.d_density),
                                                             fromLegacyHBV(legacy.d_specificHeat),
                                                             legacy.d_emissivity,
                                                             ConvertUtil.c(legacy.d_absorptionCoeff));
    }
    
    private IHeatBasedValue fromLegacyHBV(eltabex.legacy_2012_1.domain.IHeatBasedValue legacy) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.IHeatBasedValue.Constant) {
            return new IHeatBasedValue.Constant(ConvertUtil.c(((eltabex.legacy_2012_1.domain.IHeatBasedValue.Constant)legacy).value));
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.IHeatBasedValue.Custom) {
            return new IHeatBasedValue.Custom(fromLegacyRamp(((eltabex.legacy_2012_1.domain.IHeatBasedValue.Custom)legacy).value));
        } else { return null; }
    }
    
    
    //
    //---------- Ramps --------------
    //
    private Ramp fromLegacyRamp(eltabex.legacy_2012_1.domain.ramp.Ramp legacy) {
        // The default input and the active input are converted separately, and either may come
        // back null.
        IRampInput defInput = fromLegacyRampInput(legacy.getDefaultInput());
        IRampInput input = fromLegacyRampInput(legacy.getInput());
        
        List<Ramp.Entry> newEntries = new ArrayList<>();
        for (eltabex.legacy_2012_1.domain.ramp.Ramp.Entry entry: legacy.getRecords()) {
            // Each record's t and f are unit-converted, and entry order is kept.
            newEntries.add(new Ramp.Entry(ConvertUtil.c(entry.t), ConvertUtil.c(entry.f)));
        }
        
        // The f unit type is passed through unchanged from the legacy ramp.
        return new Ramp(newEntries, defInput, input, legacy.getFUnitType());
    }
    
    private IRampInput fromLegacyRampInput(eltabex.legacy_2012_1.domain.ramp.IRampInput legacy) {
        if (legacy instanceof RampInputs.HeatInput) {
            return eltabex.domain.ramp.RampInputs.HEAT;
        } else if (legacy instanceof RampInputs.PressureInput) {
            return eltabex.domain.ramp.RampInputs.PRESSURE;
        } else if (legacy instanceof RampInputs.TimeInput) {
            return eltabex.domain.ramp.RampInputs.TIME;
        } else if (legacy instanceof RampInputs.XPositionInput) {
            return eltabex.domain.ramp.RampInputs.XPOS;
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.ramp.SignalInput) {
            // Signal inputs need their own conversion. Any unrecognised input type gives null.
            return fromLegacySignalInput((eltabex.legacy_2012_1.domain.ramp.SignalInput)legacy);
        } else { return null; }
    }
    
}
