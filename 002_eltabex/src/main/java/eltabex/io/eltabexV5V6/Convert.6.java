package eltabex.io.eltabexV5V6;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.evac.PersList;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.reaction.PredefReac;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.boundcond.mat.Reaction;
import eltabex.legacy_2012_1.domain.evac.Pers;
import eltabex.legacy_2012_1.domain.reaction.Byproducts;
import eltabex.legacy_2012_1.domain.reaction.Soot;
import eltabex.unitsystem.SIUS;
import melvotra.units.UnitDouble;
import melvotra.util.NameGenerator;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * This class is responsible for converting a deserialized instance of an old-version PyroMod into a current version.
 */
public class Convert {
    
    private WarningReport<Warning> d_warnings;

    // history of delay load linkages.
    private Map<Object, DelayedRef> d_delayLoadMap;

    // history of linkages for setting evacuation components.
    private Map<NamedPyroObject, eltabex.domain.NamedPyroObject> d_evacMap;

    // history of linkages for setting mixture fractions
    private Map<ExSpec, eltabex.domain.ExSpec> d_mixFracMap;
    
    private AirFlow.IProfile fromLegacySurfAirflowProf(
            eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.IProfile legacy) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.AtmosphericProf) {
            return new AirFlow.AtmosphericProf(
                    ((eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.AtmosphericProf) legacy).d_exponent,
                    ConvertUtil.c(((eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.AtmosphericProf) legacy).d_origin));
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.ParabolicProf) {
            return new AirFlow.ParabolicProf();
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.TopHatProf) {
            return new AirFlow.TopHatProf();
        } else {
            // Null or an unknown profile type yields null.
            return null;
        }
    }
    
    private ParticleInjection fromLegacySurfPartInj(
            eltabex.legacy_2012_1.domain.boundcond.surf.ParticleInjection legacy) {
        if (legacy == null) {
            return null;
        }

        ParticleInjection newInject = new ParticleInjection(
                null, legacy.d_numPartsPerCell, 
                fromLegacyTBV(legacy.getMassFlux()), 
                ConvertUtil.c(legacy.d_dtInsert));
        // The particle is linked later through the delay-load map, because the converted particle
        // may not exist yet. A reflection failure is rethrown unchecked.
        try {
            registerForDelayLoad(newInject, ParticleInjection.class.getDeclaredField("d_particle"), legacy.getParticle());
        } catch(Throwable t) {
            throw new RuntimeException(t);
        }
        return newInject;
    }
    
    private HeatRelease fromLegacySurfHeatRelease(
            eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease legacy) {
        eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease.Type type = legacy.d_type;
        UnitDouble legExtingCoeff = ConvertUtil.c(legacy.d_extingCoeff);
        // Legacy extinction coefficients stored per second are rewritten with the same number in
        // m²/kg. This compares Unit instances by reference, so a per-second value built as a
        // different but equal unit object passes through unchanged.
        if(legExtingCoeff.getUnit() == SI.SECOND.pow(-1)) {
            legExtingCoeff = new UnitDouble(
                    legExtingCoeff.getValue(SI.SECOND.pow(-1)),
                    SI.METER.multiply(SI.METER.multiply(SI.SECOND)).divide(SI.KILOGRAM));
        }
        if (type instanceof eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease.HRRType) {
            return new HeatRelease(new HeatRelease.HRRType(
                    ConvertUtil.c(type.val), fromLegacyTimeFunc(type.func)), legExtingCoeff);
        } else if (type instanceof eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease.MLRType) {
            return new HeatRelease(new HeatRelease.MLRType(
                    ConvertUtil.c(type.val), fromLegacyTimeFunc(type.func)), legExtingCoeff);
        } else {
            return null;
        }
    }

    
    private ISlip fromLegacySurfSlip(
            eltabex.legacy_2012_1.domain.boundcond.surf.ISlip legacy) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.FreeSlip) {
            return eltabex.domain.boundcond.surf.ISlip.FREE_SLIP;
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.NoSlip) {
            return eltabex.domain.boundcond.surf.ISlip.NO_SLIP;
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.RoughSlip) {
            return new ISlip.RoughSlip(ConvertUtil.c(
                    ((eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.RoughSlip) legacy).roughness));
        }
        // Null or an unknown slip type falls back to rough slip with zero roughness.
        return new ISlip.RoughSlip(new UnitDouble(0.0, SI.METER));
    }
    
    
    private SurfComposition fromLegacySurfComp(
            eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition legacy,
            MaterialManager matMan) {
        List<SurfComposition.SurfLayer> newLayers = new ArrayList<SurfComposition.SurfLayer>();
        for (eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition.SurfLayer layer :
                legacy.d_layers) {
            newLayers.add(fromLegacySurfLayer(layer, matMan));
        }
        // The internal temperature ramp always takes its default, because the legacy composition
        // carries none.
        return new SurfComposition(SurfComposition.TEMP_RAMP_INTERNAL.getDefault(),
                fromLegacySurfBacking(legacy.d_backing),
                legacy.d_layerDivide,
                newLayers);
    }
    
    private eltabex.domain.boundcond.surf.Backing fromLegacySurfBacking(eltabex.legacy_2012_1.domain.boundcond.surf.Backing legacy) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Backing.Exposed) {
            return Backing.EXPOSED;
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Backing.Insulated) {
            return Backing.INSULATED;
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Backing.AirGap) {
            // An air-gap backing keeps only its air temperature. Its time function starts as the
            // default.
            return new Backing.AirGap(ConvertUtil.c(
                    ((eltabex.legacy_2012_1.domain.boundcond.surf.Backing.AirGap) legacy).d_airTemp), TimeFunction.newDefault());
        } else {
            return null;
        }
    }
    
    private SurfComposition.SurfLayer fromLegacySurfLayer(
            eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition.SurfLayer legacy,
            MaterialManager matMan) {
        List<SurfComposition.SurfLayer.SurfComponent> newList = 
            new ArrayList<SurfComposition.SurfLayer.SurfComponent>();
        DelayedRef dref;
        for(eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition.SurfLayer.SurfComponent comp :
            legacy.getComponents()) {
            // A legacy material already registered for delay load resolves to its converted
            // material. Otherwise a copy is made here, so one missing legacy material met in
            // several layers yields one new material each time it is met.
            if ((dref = d_delayLoadMap.get(comp.d_material)) == null) {
                // material not yet converted: create it under a unique name
                NameGenerator ng = new NameGenerator(Intl.intl("Materials")); //$NON-NLS-1$
                // Every existing material name is registered first so the generated name cannot
                // clash with one already in the manager, including materials generated earlier in
                // this same pass.
                for (eltabex.domain.boundcond.mat.Material m : matMan.flatten()) {
                    ng.registerName(m.getName());
                }
                String newMatName = ng.generateValidName(comp.d_material.getName());
                eltabex.domain.boundcond.mat.Material newMat = fromLegacyMatl(comp.d_material);
                newMat.setName(newMatName);
                matMan.add(newMat);
                newList.add(new SurfComposition.SurfLayer.SurfComponent(comp.d_massFraction, newMat));
                
                d_warnings.addWarning(new Warning(
                        String.format(Intl.intl("The material %s could not be found."), comp.d_material.getName()), 
                        String.format(Intl.intl("Generated a new material called %s."), newMatName)));
            } else {
                newList.add(new SurfComposition.SurfLayer.SurfComponent(comp.d_massFraction, 
                        (eltabex.domain.boundcond.mat.Material) d_delayLoadMap.get(comp.d_material).get()));
            }
        }
        return new SurfComposition.SurfLayer(ConvertUtil.c(legacy.d_thickness), newList);
    }
    
    private TimeBasedValue<UnitDouble> 
    fromLegacyTBV(eltabex.legacy_2012_1.domain.TimeBasedValue<eltabex.legacy_2012_1.melvotra.units.UnitDouble> legacy) {
        return (legacy == null ?
                null :
                new TimeBasedValue<UnitDouble>(ConvertUtil.c(legacy.val),
                        fromLegacyTimeFunc(legacy.func)));
        
    }
    
    private ReactionList fromLegacyReacList(
            eltabex.legacy_2012_1.domain.reaction.ReactionList legacy,
            ReactionList newList,
            SimParams misc,
            ExSpecList specList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.reaction.ReactionList oldSubComp = (eltabex.legacy_2012_1.domain.reaction.ReactionList) legObj;
                eltabex.domain.reaction.ReactionList newSubComp = new eltabex.domain.reaction.ReactionList(oldSubComp.getName());

                newList.add(fromLegacyReacList(oldSubComp, newSubComp, misc, specList));
            } else {
                eltabex.legacy_2012_1.domain.reaction.Reaction legReac = (eltabex.legacy_2012_1.domain.reaction.Reaction) legObj;
                eltabex.domain.reaction.Reaction convertedReac = this.fromLegacyReaction(
                        legReac, misc, specList);
                assert(convertedReac != null);
                if (convertedReac != null) {
                    // The active flag is read before add and set again after it, because adding to
                    // the list may change it. Without this a reaction that was inactive in the
                    // legacy file could come back active, or the reverse.
                    boolean isActive = convertedReac.isActive();
                    newList.add(convertedReac);
                    convertedReac.setActive(isActive);
                } else {
                    addUnableToLoadWarn(legReac.getName(), 
                            Intl.intl("reaction")); //$NON-NLS-1$
                }
            }
        }
        
        // An empty result covers an empty legacy list, and also a nested sub-list that turned out
        // empty, which then gets its own propane reaction too.
        if (newList.isEmpty()) {
            // add SFPE Propane. This will ensure that the reaction list always has at least one member.
            eltabex.domain.reaction.Reaction propane = new eltabex.domain.reaction.Reaction(
                    PredefReac.PROPANE.name() + "_REAC", //$NON-NLS-1$
                    true, eltabex.domain.reaction.Reaction.ReacType.SIMPLE);
            propane.setFYI(Intl.intl("SFPE Handbook")); //$NON-NLS-1$
            // PROPANE is reused from the species list when present, so the fuel is not duplicated.
            // It is created as a type 1 species and added only when absent.
            eltabex.domain.ExSpec propaneSpec = specList.get("PROPANE"); //$NON-NLS-1$
            if (propaneSpec == null) {
                propaneSpec = new eltabex.domain.ExSpec(
                        eltabex.domain.ExSpecList.getPredefinedSpecies("PROPANE")); //$NON-NLS-1$
                propaneSpec.setType(1);
                specList.add(propaneSpec);
            }
            propane.setFuel(propaneSpec);
            propane.setSootYield(0.024);
            propane.setCOYield(0.005);
            newList.add(propane);
            // Set active after the add, matching the order used for converted reactions, so adding
            // cannot override it.
            propane.setActive(true);
        }
        return newList;
    }
    
    private eltabex.domain.reaction.Reaction fromLegacyReaction(eltabex.legacy_2012_1.domain.reaction.Reaction legacy, 
            SimParams misc,
            ExSpecList specList) {
        eltabex.domain.reaction.Reaction newReac = new eltabex.domain.reaction.Reaction(
                legacy.getName(), eltabex.domain.reaction.Reaction.ReacType.SIMPLE);
        newReac.setFYI(legacy.getFYI());
        newReac.setActive(legacy.isActive());
        
        // use the default fuel species, named uniquely within the species list
        NameGenerator ng = new NameGenerator(Intl.intl("Species"));
        for (eltabex.domain.ExSpec spec : specList.flatten()) {
            ng.registerName(spec.getName());
        }
        newReac.setFuel(ExSpecList.getDefaultFuel(specList, ng, true));
        Soot legacySoot = legacy.getByproducts().d_soot;
        
        // Only active reactions write the ambient O2 fraction and visibility into the shared
        // environment. With several active reactions the last one converted wins.
        if (newReac.isActive()) {
            misc.getEnvironment().setAmbMFO2(SIUS.newud(legacy.getFuel().d_ambMassFracO2, 18));
            // Without legacy soot data the visibility settings fall back to 30 m and a factor of
            // 3.0.
            if (legacySoot == null) {
                misc.getEnvironment().setMaxVisibility(new UnitDouble(30.0, SI.METER));
                misc.getEnvironment().setVisibilityFactor(3.0);
            } else {
                misc.getEnvironment().setMaxVisibility(ConvertUtil.c(legacySoot.d_maxVisibility));
                misc.getEnvironment().setVisibilityFactor(legacySoot.d_visFactor);
            }
        }
        
        newReac.setFuelComp(legacy.getFuel().d_hydrogen, 
                            legacy.getFuel().d_carbon,
                            legacy.getFuel().d_oxygen,
                            legacy.getFuel().d_nitrogen);
        
        // these fields may not be present in an auto-generated propane reaction
        if (legacy.getSuppression() != null) {
            newReac.setCritFlameTemp(ConvertUtil.c(legacy.getSuppression().d_criticalFlameTemp));
            newReac.setSuppression(legacy.getSuppression().d_limitingOxygenIndex > 0.0);
        }
        newReac.setHrrpuaSheet(ConvertUtil.c(legacy.getHRR().hrrpuaUpperLimit));
        newReac.setHrrpuvAvg(ConvertUtil.c(legacy.getHRR().hrrpuvUpperLimit));
        
        Byproducts.Energy legEnergy = legacy.getByproducts().d_energy;
        newReac.setIdeal(legacy.getByproducts().d_energy.d_ideal);
        // Any energy object that is not FuelEnergy is cast to OxygenEnergy, so a legacy energy of
        // a third kind would throw ClassCastException here.
        if (legEnergy instanceof Byproducts.FuelEnergy) {
            newReac.setHeatOfCombustion(ConvertUtil.c(
                    ((Byproducts.FuelEnergy)legEnergy).d_heatOfCombustion));
            newReac.setEnergyType(eltabex.domain.reaction.Reaction.EnergyRelease.HEAT_OF_COMBUSTION);
        } else {
            newReac.setEpumo2(ConvertUtil.c(
                    ((Byproducts.OxygenEnergy)legEnergy).d_epumo2));
            newReac.setEnergyType(eltabex.domain.reaction.Reaction.EnergyRelease.EPUMO2);
        }
        
        newReac.setYields(legacy.getByproducts().d_coYield,
                            legacy.getByproducts().d_sootYield);
        // Without legacy soot data the soot hydrogen fraction defaults to 0.10.
        if (legacySoot == null) {
            newReac.setSootHFraction(0.10);
        } else {
            newReac.setSootHFraction(legacySoot.d_hydrogenFrac);
        }
        
        
        newReac.setCustomFDSProps(fromLegacyCustomFDS(legacy.getCustomFDSProps()));
        
        return newReac;

    }

    /**
     * @param mixFracIx index into legacy MixFrac array
     * @param newReference linked species to take place of the species in the legacy species list
     */
    private void addMixFracDelayLoad(int mixFracIx, eltabex.domain.ExSpec newReference) {
        // The index must lie within MIXFRAC_EXSPECS, or an ArrayIndexOutOfBoundsException is
        // thrown. The mapping is kept both in d_mixFracMap and in the delay-load map, so
        // references to the legacy mixture-fraction species resolve to the new one.
        ExSpec mixFracSpec = eltabex.legacy_2012_1.domain.ExSpecList.MIXFRAC_EXSPECS[mixFracIx];
        this.d_mixFracMap.put(mixFracSpec, newReference);
        this.makeAvailableForDelayLoad(newReference, mixFracSpec);
    }

    private void addMixFracDelayLoad(int mixFracIx, String predefName) {
        // Each call makes a new ExSpec from the predefined species, so every mixture-fraction slot
        // gets its own instance.
        eltabex.domain.ExSpec predefCopy = new eltabex.domain.ExSpec(
                eltabex.domain.ExSpecList.getPredefinedSpecies(predefName)
        );
        addMixFracDelayLoad(mixFracIx, predefCopy);
    }
    
    private ExSpecList fromLegacySpecList(eltabex.legacy_2012_1.domain.ExSpecList legacy,
            ExSpecList newList, Serialized ser, boolean isRoot) {
        // Built-ins are registered only once, at the root call. Recursive calls for sub-lists pass
        // false so the mappings are not redone.
        if (isRoot) {
            // add all of the built-ins
            PyroMod tempMod = new PyroMod(ser, false, false);
            NameGenerator specNames = tempMod.getNames(eltabex.domain.ExSpec.class);
            // Slots 0 to 7 follow the legacy MIXFRAC_EXSPECS order. Slot 0 is the default fuel,
            // named through the names of a temporary model built from ser.
            addMixFracDelayLoad(0, ExSpecList.getDefaultFuel(newList, specNames, true));
            addMixFracDelayLoad(1, "OXYGEN");
            addMixFracDelayLoad(2, "NITROGEN");
            addMixFracDelayLoad(3, "WATER VAPOR");
            addMixFracDelayLoad(4, "CARBON DIOXIDE");
            addMixFracDelayLoad(5, "CARBON MONOXIDE");
            addMixFracDelayLoad(6, "HYDROGEN");
            addMixFracDelayLoad(7, "SOOT");
            // Each legacy predefined species maps to a fresh predefined species of type 0. Those
            // also listed as mixture-fraction species get a second delay-load entry after the
            // slots above; which one a reference resolves to depends on makeAvailableForDelayLoad.
            for (ExSpec oldSpec : eltabex.legacy_2012_1.domain.ExSpecList.PREDEFINED.values()) {
                eltabex.domain.ExSpec newPredefSpec = eltabex.domain.ExSpecList.getPredefinedSpecies(oldSpec.getName());
                newPredefSpec.setType(0);
                this.makeAvailableForDelayLoad(newPredefSpec, oldSpec);
            }
        }
        
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.ExSpecList oldSubComp = (eltabex.legacy_2012_1.domain.ExSpecList) legObj;
                eltabex.domain.ExSpecList newSubComp = 
                        new eltabex.domain.ExSpecList(oldSubComp.getName());

                newList.add(fromLegacySpecList(oldSubComp, newSubComp, ser, false));
            } else {
                ExSpec oldSpec = (ExSpec) legObj;
                eltabex.domain.ExSpec convertedReac = this.fromLegacySpecies(oldSpec);
                assert(convertedReac != null);
                if (convertedReac != null) {
                    newList.add(convertedReac);
                } else {
                    addUnableToLoadWarn(oldSpec.getName(), 
                            "species"); //$NON-NLS-1$
                }
            }
        }
        return newList;
    }
    
    private eltabex.domain.ExSpec fromLegacySpecies(ExSpec legacy) {
        if (legacy == null) {
            return null;
        }
        eltabex.domain.ExSpec newSpec = null;
        
        Map<String, String> customFDSProps = new HashMap<String, String>();
        
        // Predefined species are rebuilt from the current predefined definition as type 0. Only
        // user species, type 1, carry over their molecular weight and transport data.
        if (eltabex.legacy_2012_1.domain.ExSpecList.isPredefinedSpecies(legacy.getName())) {
            newSpec = new eltabex.domain.ExSpec(
                            eltabex.domain.ExSpecList.getPredefinedSpecies(legacy.getName()));
            newSpec.setType(0);
        } else {
            newSpec = new eltabex.domain.ExSpec(legacy.getName(), 1);
            newSpec.setMolecularWeight(ConvertUtil.c(legacy.getMolWt()));
            // DNS type 1 carries Lennard-Jones sigma and epsilon/k. Type 2 carries diffusivity and
            // viscosity as constants, and its conductivity is dropped with a warning. Any other
            // type carries neither.
            if (legacy.getDNSType() == 1) {
                newSpec.getPrimParams().setSigmaLJ(legacy.getSigma().getValueNoUnit(), true);
                newSpec.getPrimParams().setEpsilonKLJ(legacy.getEpsilonK().getValueNoUnit(), true);
            } else if (legacy.getDNSType() == 2) {
                newSpec.getPrimParams().setDiffusivity(
                        Variant.constant(ConvertUtil.c(legacy.getDiffusivity())));
                newSpec.getPrimParams().setViscosity(
                        Variant.constant(ConvertUtil.c(legacy.getViscosity())));
                // Conductivity parameter dropped (with warning)
                d_warnings.addWarning(new Warning(
                        Intl.intl("Meaning of FDS5 parameter CONDUCTIVITY has changed."), 
                        String.format(Intl.intl("Conductivity dropped from species %s"), newSpec.getName()) ));
            }
        }
        newSpec.setFYI(legacy.getFYI());
        newSpec.setMassFrac0(legacy.getMassFrac0());
        // The absorbing flag becomes a METHANE RadCal surrogate only for species that are not
        // predefined. This check uses the current predefined list, while the branch above uses the
        // legacy list.
        if (legacy.getAbsorb() && 
                !ExSpecList.isPredefinedSpecies(legacy.getName())) {
            d_warnings.addWarning(new Warning(
                    Intl.intl("FDS5 parameter ABSORBING removed."),
                    String.format(Intl.intl("Default RADCAL_ID, METHANE, added to species %s"), newSpec.getName())));
            newSpec.getPrimParams().setRadCalSurrogate("METHANE"); // this is the default //$NON-NLS-1$
        }
        
        FDSRecordSpec specSpec = (FDSRecordSpec) FDS6Const.getRecordSpecs().get("SPEC"); //$NON-NLS-1$
        // A non-default mass extinction coefficient is kept only as a raw number among the
        // species' custom FDS properties, without its unit.
        if (legacy.getMassExtinctionCoeff() != null && 
                !specSpec.isDefault("MASS_EXTINCTION_COEFFICIENT", legacy.getMassExtinctionCoeff())) {
            customFDSProps.put("MASS_EXTINCTION_COEFFICIENT", 
                    Double.toString(legacy.getMassExtinctionCoeff().getValueNoUnit()));
            d_warnings.addWarning(new Warning(
                    Intl.intl("EltaBex no longer supports Mass Extinction Coefficient."), 
                    String.format(Intl.intl("%s moved to %s Advanced Parameters."), "MASS_EXTINCTION_COEFFICIENT", newSpec.getName())));
        }
        
        newSpec.setCustomFDSProps(CustomFDSProps.get(customFDSProps));
        // The species is registered under its legacy object so that later delayed references
        // resolve to this converted species.
        makeAvailableForDelayLoad(newSpec, legacy);
        return newSpec;
    }
    
    private HvacList fromLegacyHvacList(eltabex.legacy_2012_1.domain.hvac.HvacList legacy, 
            eltabex.domain.hvac.HvacList newList) {
        // Legacy HVAC content is never converted. A non-empty legacy list only adds one warning,
        // and newList is returned unchanged.
        if (!legacy.flatten().isEmpty()) {
            String warning = Intl.intl("HVAC objects from EltaBex 2012 are not supported.");
            String action = Intl.intl("Skipping all EltaBex 2012 HVAC objects."); 
            d_warnings.addWarning(new Warning(warning, action));
        }
        return newList;
    }
    
    private PersList fromLegacy(eltabex.legacy_2012_1.domain.evac.PersList legacy, 
            PersList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.PersList oldSubComp = 
                        (eltabex.legacy_2012_1.domain.evac.PersList) legObj;
                eltabex.domain.evac.PersList newSubComp =
                        new eltabex.domain.evac.PersList(oldSubComp.getName());

                newList.add(fromLegacy(oldSubComp, newSubComp));
            } else {
                Pers legPers = (Pers) legObj;
                // Only the name carries over into the new Pers. d_evacMap keeps the legacy-to-new
                // link so evacuation references can be set later.
                eltabex.domain.evac.Pers newPers = new eltabex.domain.evac.Pers(legPers.getName());
                assert(newPers != null);
                newList.add(newPers);
                d_evacMap.put(legPers, newPers);
            }
        }
        return newList;
    }
    
}
