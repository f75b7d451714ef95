/*
 * Defines the catalogue of output quantities as enum constants. Each constant carries a localized
 * label, a unit code, a QuantityType and an output-type value, and object-bound constants also
 * carry the classes of the objects they must be bound to. The constructors parse a trailing
 * varargs list into two parallel arrays, requiredTypes and typeFilters, which checkArgs later
 * walks position by position to validate a caller's objects. The create overloads build a
 * StaticQuantity when no objects are required, or an ObjectQuantity holding the given objects,
 * with assertions guarding the count and types. Deprecation is read back at run time by reflecting
 * on the constant's own field for the FDSDeprecated annotation.
 */
package eltabex.domain.quantity;

import static eltabex.Intl.intl;
import static eltabex.treeview.TVEntryPoints.ep;
import static melvotra.util.Predicates.alwaysTrue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;

/**
 * Each constant's argument list selects one of four constructors. Label, unit code, QuantityType
 * and output types always come first. They are followed by nothing, by a mixFracOnly flag, or by a
 * QuantityCategory plus required object classes, each of which may be trailed by a filter
 * predicate. Declaration order fixes ordinal() and the order of values().
 */
public enum Quantity {
    ABSORPTION_COEFFICIENT     (intl("Absorption Coefficient")    , 13, QuantityType.GAS  , 277144762515681L),
    /**
     * A trailing true selects the five-argument constructor and sets mixFracOnly; constants
     * without it get false.
     */
    ASPIRATION                 (intl("Aspiration")                , 57, QuantityType.GAS  , 0L, true),
    /**
     * Constants carrying this annotation report true from isDeprecated; the two attribute values
     * are only recorded here and are not read anywhere in this enum.
     */
    @FDSDeprecated(vFDS="6.6.0", vPyro=121)
    AVERAGE_SPECIFIC_HEAT      (intl("Average Specific Heat")     , 11, QuantityType.GAS  , 277144762515681L),
    @FDSDeprecated(vFDS="6.0.1", vPyro=83)
    CABLE_TEMPERATURE          (intl("Cable Temperature")         ,  1, QuantityType.GAS  , 0L),
    CONDUCTIVITY               (intl("Conductivity")              , 19, QuantityType.GAS  , 277144762515681L),
    DENSITY                    (intl("Density")                   ,  4, QuantityType.GAS  , 277144831721953L),
    DIVERGENCE                 (intl("Divergence")                , 35, QuantityType.GAS  , 277144762515681L),
    ENTHALPY                   (intl("Enthalpy")                  , 62, QuantityType.GAS  , 277144831721697L),
    SENSIBLE_ENTHALPY          (intl("Sensible Enthalpy")         , 62, QuantityType.GAS  , 277144831721697L),
    EXTINCTION                 (intl("Extinction")                , 28, QuantityType.GAS  , 0x0000000000081L),
    EXTINCTION_COEFFICIENT     (intl("Extinction Coefficient")    , 51, QuantityType.GAS  , 277144762515681L, true),
    FED                        (intl("Fractional Effective Dose (FED)"), 28, QuantityType.GAS  , 16777441L, true),
    FIC                        (intl("Fractional Irritant Concentration (FIC)"), 28, QuantityType.GAS  , 0x0000001000001L, true),
    H                          (intl("H")                         , 36, QuantityType.GAS  , 277144762515681L),
    HRRPUL                     (intl("Heat Release Rate per Unit Length"),88, QuantityType.GAS, 277144762515457L),
    HRRPUA                     (intl("Heat Release Rate per Unit Area"),22, QuantityType.GAS  , 277144766709761L),
    HRRPUV                     (intl("Heat Release Rate per Unit Volume"), 25, QuantityType.GAS, 277144831721697L),
    MIXTURE_FRACTION           (intl("Mixture Fraction")          , 26, QuantityType.GAS  , 277144762515681L),
    OPTICAL_DENSITY            (intl("Optical Density")           , 63, QuantityType.GAS  , 277144762515681L, true),
    PRESSURE                   (intl("Pressure")                  , 39, QuantityType.GAS  , 277144766709985L),
    BACKGROUND_PRESSURE        (intl("Background Pressure")       , 39, QuantityType.GAS  , 277144766709985L),
    RADIATIVE_HEAT_FLUX_GAS    (intl("Radiative Heat Flux Gas")   , 33, QuantityType.GAS  , 0x0000000000000L+1),
    RELATIVE_HUMIDITY          (intl("Relative Humidity")         , 64, QuantityType.GAS  , 277144762515681L),
    SPECIFIC_ENTHALPY          (intl("Specific Enthalpy")         , 65, QuantityType.GAS  , 277144762515681L),
    SPECIFIC_SENSIBLE_ENTHALPY (intl("Specific Sensible Enthalpy"), 65, QuantityType.GAS  , 277144762515681L),
    SPECIFIC_HEAT              (intl("Specific Heat")             , 11, QuantityType.GAS  , 277144762515681L),
    TEMPERATURE                (intl("Temperature")               ,  1, QuantityType.GAS  , 277144762515937L),
    THERMOCOUPLE               (intl("Thermocouple")              ,  1, QuantityType.GAS  , 277144762515457L),
    U_VELOCITY                 (intl("U-Velocity")                ,  8, QuantityType.GAS  , 277144762515681L),
    V_VELOCITY                 (intl("V-Velocity")                ,  8, QuantityType.GAS  , 277144762515681L),
    W_VELOCITY                 (intl("W-Velocity")                ,  8, QuantityType.GAS  , 277144762515681L),
    VELOCITY                   (intl("Velocity")                  ,  8, QuantityType.GAS  , 277144762515681L),
    VISCOSITY                  (intl("Viscosity")                 , 41, QuantityType.GAS  , 277144762515681L),
    VISIBILITY                 (intl("Visibility")                , 16, QuantityType.GAS  , 277144762515681L, true),
    ADIABATIC_SURFACE_TEMPERATURE(intl("Adiabatic Surface Temperature"),1,QuantityType.SOLID,277144760942609L),
    BACK_WALL_TEMPERATURE      (intl("Back Wall Temperature")     ,  1, QuantityType.SOLID, 277144760942609L),
    BURNING_RATE               (intl("Burning Rate")              , 20, QuantityType.SOLID, 1403044676173841L),
    CONVECTIVE_FLUX            (intl("Convective Heat Flux")      , 33, QuantityType.SOLID, 1403044676173841L),
    FRICTION_VELOCITY          (intl("Friction Velocity")         , 28, QuantityType.SOLID, 277144760942609L),
    GAS_TEMPERATURE            (intl("Gas Temperature")           ,  1, QuantityType.SOLID, 277144760942609L),
    GAUGE_HEAT_FLUX            (intl("Gauge Heat Flux")           , 33, QuantityType.SOLID, 1403044676173841L),
    HEAT_FLUX                  (intl("Net Heat Flux")             , 33, QuantityType.SOLID, 1403044676173841L),
    HEAT_TRANSFER_COEFFICIENT  (intl("Heat Transfer Coefficient") , 22, QuantityType.SOLID, 1403044676173841L),
    INCIDENT_HEAT_FLUX         (intl("Incident Heat Flux")        , 33, QuantityType.SOLID, 1403044676173841L),
    INSIDE_WALL_TEMPERATURE    (intl("Inside Wall Temperature")   ,  1, QuantityType.SOLID, 277144760942593L),
    NORMAL_VELOCITY            (intl("Normal Velocity")           ,  8, QuantityType.SOLID, 277144760942609L),
    PRESSURE_COEFFICIENT       (intl("Pressure Coefficient")      , 28, QuantityType.SOLID, 277144760942609L),
    RADIATIVE_FLUX             (intl("Radiative Heat Flux")       , 33, QuantityType.SOLID, 1403044676173841L),
    RADIOMETER                 (intl("Radiometer")                , 33, QuantityType.SOLID, 1403044676173841L),
    SOLID_CONDUCTIVITY         (intl("Solid Conductivity")        , 19, QuantityType.SOLID, 277144760942609L),
    SOLID_SPECIFIC_HEAT        (intl("Solid Specific Heat")       , 11, QuantityType.SOLID, 277144760942609L),
    SURFACE_DENSITY            (intl("Surface Density")           , 23, QuantityType.SOLID, 1403044676173841L),
    WALL_TEMPERATURE           (intl("Wall Temperature")          ,  1, QuantityType. SOLID,277144760942609L),
    WALL_THICKNESS             (intl("Wall Thickness")            ,  0, QuantityType.SOLID, 277144760942593L),
    NORMALIZED_HEATING_RATE    (intl("Normalized Heating Rate")   , 89, QuantityType.SOLID, 0x0000000000000L+1L),
    NORMALIZED_HEAT_RELEASE_RATE(intl("Normalized Heat Release Rate"),89,QuantityType.SOLID,0x0000000000000L+1L),
    @FDSDeprecated(vFDS="6.0.1", vPyro=52)
    MASS_LOSS                  (intl("Mass Loss")                 , 23, QuantityType.SOLID, 1403044676173841L),
    HEAT_FLOW                  (intl("Heat Flow")                 , 37, QuantityType.GAS  , 0x0000000000000L+2L),
    HEAT_FLOW_WALL             (intl("Heat Flow Wall")            , 37, QuantityType.SOLID, 0x0000000000000L+2L),
    HRR                        (intl("Heat Release Rate")         , 37, QuantityType.GAS  , 0x0000000000000L+4L),
    MASS_FLOW                  (intl("Mass Flow")                 , 38, QuantityType.GAS  , 0x0000000000000L+2L),
    MASS_FLOW_WALL             (intl("Mass Flow Wall")            , 38, QuantityType.SOLID, 0x0000000000000L+2L),
    VOLUME_FLOW                (intl("Volume Flow")               , 24, QuantityType.GAS  , 0x0000000000000L+2L),
    VOLUME_FLOW_WALL           (intl("Volume Flow Wall")          , 24, QuantityType.SOLID, 0x0000000000000L+2L),
    LAYER_HEIGHT               (intl("Layer Height")              ,  0, QuantityType.GAS  , 0x0000000000000L+8L),
    LOWER_TEMPERATURE          (intl("Lower Temperature")         ,  1, QuantityType.GAS  , 0x0000000000000L+8L),
    PATH_OBSCURATION           (intl("Path Obscuration")          , 80, QuantityType.GAS  , 0x0000000000000L+8L, true),
    TRANSMISSION               (intl("Transmission")              , 31, QuantityType.GAS  , 0x0000000000000L+8L),
    UPPER_TEMPERATURE          (intl("Upper Temperature")         ,  1, QuantityType.GAS  , 0x0000000000000L+8L),
    CHAMBER_OBSCURATION        (intl("Chamber Obscuration")       , 31, QuantityType.GAS  , 0x0000000000000L+0L),
    LINK_TEMPERATURE           (intl("Link Temperature")          ,  1, QuantityType.GAS  , 0x0000000000000L+0L),
    SPRINKLER_LINK_TEMPERATURE (intl("Sprinkler Link Temperature"),  1, QuantityType.GAS  , 0x0000000000000L+0L),
    ACTUATED_SPRINKLERS        (intl("Actuated Sprinklers")       , 28, QuantityType.GAS  , 0x0000000000000L+1L),
    CPU_TIME                   (intl("CPU Time")                  ,  2, QuantityType.GAS  , 0x0000000000000L+1L),
    CPU_TIME_PER_STEP          (intl("CPU Time per Step")         ,  2, QuantityType.GAS  , 0x0000000000000L+1L),
    DEPOSITION_VELOCITY        (intl("Deposition Velocity")       ,  8, QuantityType.GAS  , 277144760942609L),
    ITERATION                  (intl("Iteration")                 , 28, QuantityType.GAS  , 0x0000000000000L+1L),
    NUMBER_OF_PARTICLES        (intl("Number of Particles")       , 28, QuantityType.GAS  , 0x0000000000000L+1L),
    OPEN_NOZZLES               (intl("Open Nozzles")              , 28, QuantityType.GAS  , 277144762515457L),
    PRESSURE_ZONE              (intl("Pressure Zone")             , 28, QuantityType.GAS  , 0x0000000000000L+0x81L),
    TIME                       (intl("Time")                      ,  2, QuantityType.GAS  , 277144762515681L),
    TIME_STEP                  (intl("Time Step")                 ,  2, QuantityType.GAS  , 0x0000000000000L+1L),
    @FDSDeprecated(vFDS="6.3", vPyro=85)
    TURBULENCE_RESOLUTION      (intl("Turbulence Resolution")     , 28, QuantityType.GAS  , 0x0000000000000L+0x81L),
    WALL_CLOCK_TIME            (intl("Wall Clock Time")           ,  2, QuantityType.GAS  , 0x0000000000000L+1L),
    WALL_CLOCK_TIME_ITERATIONS (intl("Wall Clock Time Iterations"),  2, QuantityType.GAS  , 0x0000000000000L+1L),
    /**
     * Species quantities require exactly one ExSpec argument. No predicate follows ExSpec.class,
     * so that position gets alwaysTrue and is checked by class alone.
     */
    AERO_VOLUME_FRACTION       (intl("Aerosol Volume Fraction")   , 32, QuantityType.GAS  , 277144762515681L, QuantityCategory.SPECIES, ExSpec.class),
    SPEC_MASS_FRACTION         (intl("Mass Fraction")             , 18, QuantityType.GAS  , 277144831721697L, QuantityCategory.SPECIES, ExSpec.class),
    SPEC_VOLUME_FRACTION       (intl("Volume Fraction")           , 32, QuantityType.GAS  , 277144762515681L, QuantityCategory.SPECIES, ExSpec.class),
    SPEC_MASS_FLUX_X           (intl("Mass Flux in X Direction")  , 45, QuantityType.GAS  , 277144766709985L, QuantityCategory.SPECIES, ExSpec.class),
    SPEC_MASS_FLUX_Y           (intl("Mass Flux in Y Direction")  , 45, QuantityType.GAS  , 277144766709985L, QuantityCategory.SPECIES, ExSpec.class),
    SPEC_MASS_FLUX_Z           (intl("Mass Flux in Z Direction")  , 45, QuantityType.GAS  , 277144766709985L, QuantityCategory.SPECIES, ExSpec.class),
    SPEC_MASS_FLUX             (intl("Mass Flux")                 , 45, QuantityType.SOLID, 277144760942609L, QuantityCategory.SPECIES, ExSpec.class),
    /**
     * Labels are not unique: DENSITY, SPEC_DENSITY and MATL_DENSITY all show "Density". Code that
     * must tell constants apart should use the constant or name(), not the name field.
     */
    SPEC_DENSITY               (intl("Density")                   ,  4, QuantityType.GAS  , 277144831721697L, QuantityCategory.SPECIES, ExSpec.class),
    SPEC_VISIBILITY            (intl("Visibility")                , 16, QuantityType.GAS  , 277144762515681L, QuantityCategory.SPECIES, ExSpec.class),
    SPEC_OPTICAL_DENSITY       (intl("Optical Density")           , 63, QuantityType.GAS  , 277144762515681L, QuantityCategory.SPECIES, ExSpec.class),
    SPEC_SURFACE_DEPOSITION    (intl("Surface Deposition")        , 83, QuantityType. SOLID, 1403044746952721L, QuantityCategory.SPECIES, ExSpec.class),
    SPEC_AMPUA                 (intl("Accumulated Mass Per Unit Area"),23,QuantityType.SOLID,1403044676173841L,QuantityCategory.SPECIES,ExSpec.class),
    SPEC_CPUA                  (intl("Cooling Per Unit Area")     , 33, QuantityType.SOLID, 1403044676173841L, QuantityCategory.SPECIES, ExSpec.class),
    SPEC_MPUA                  (intl("Mass Per Unit Area")        , 23, QuantityType.SOLID, 1403044676173841L, QuantityCategory.SPECIES, ExSpec.class),
    SPEC_MPUV                  (intl("Mass Per Unit Volume")      ,  4, QuantityType.GAS  , 277144831721665L, QuantityCategory.SPECIES, ExSpec.class),
    /**
     * Material quantities bind to exactly one Material object, again with an alwaysTrue filter.
     */
    MATL_DENSITY               (intl("Density")                   ,  4, QuantityType.GAS  , 277144831721728L, QuantityCategory.MATERIAL, Material.class),
    MATL_SOLID_DENSITY         (intl("Solid Density")             ,  4, QuantityType.SOLID, 277144760942593L, QuantityCategory.MATERIAL, Material.class),
    /**
     * The MasslessPartFilter instance after Particle.class is consumed as that position's
     * predicate, so checkArgs rejects tracer particles for this and the following particle
     * constants, using the filter's toString as the message.
     */
    PART_ACMPUA                (intl("Accumulated Mass Per Unit Area"),23,QuantityType.SOLID,1403044676173841L,
            QuantityCategory.PARTICLE,Particle.class,
            new MasslessPartFilter()),
    PART_CPUA                  (intl("Cooling Per Unit Area")     , 33, QuantityType.SOLID, 1403044676173841L, QuantityCategory.PARTICLE, Particle.class,
            new MasslessPartFilter()),
    PART_MASS_FLUX_X           (intl("Mass Flux of Droplets in X Direction")  , 45, QuantityType.GAS  , 277144766709952L, QuantityCategory.PARTICLE, Particle.class,
            new MasslessPartFilter()),
    PART_MASS_FLUX_Y           (intl("Mass Flux of Droplets in Y Direction")  , 45, QuantityType.GAS  , 277144766709952L, QuantityCategory.PARTICLE, Particle.class,
            new MasslessPartFilter()),
    PART_MASS_FLUX_Z           (intl("Mass Flux of Droplets in Z Direction")  , 45, QuantityType.GAS  , 277144766709952L, QuantityCategory.PARTICLE, Particle.class,
            new MasslessPartFilter()),
    PART_MPUA                  (intl("Mass Per Unit Area")        , 23, QuantityType.SOLID, 1403044676173841L, QuantityCategory.PARTICLE, Particle.class,
            new MasslessPartFilter()),
    PART_MPUV                  (intl("Mass Per Unit Volume")      ,  4, QuantityType.GAS  , 277144831721665L, QuantityCategory.PARTICLE, Particle.class,
            new MasslessPartFilter()),
    /**
     * HVAC constants pass 0L for output types and bind to a duct or node object rather than being
     * static.
     */
    HVAC_AIRCOIL_HEAT_EXCHANGE (intl("Heat Exchange Rate for an Aircoil"),37,QuantityType.HVAC_DUCT,0L,QuantityCategory.HVAC,HvacDuct.class),
    HVAC_DUCT_DENSITY          (intl("Density of the Flow in a Duct"),  4,QuantityType.HVAC_DUCT,0L,QuantityCategory.HVAC,HvacDuct.class),
    HVAC_DUCT_MASS_FLOW        (intl("Mass Flow in a Duct")       , 38,QuantityType.HVAC_DUCT,0L,QuantityCategory.HVAC,HvacDuct.class),
    /**
     * Two classes in a row yield two required positions: a duct at index 0 and a species at index
     * 1, each with alwaysTrue. Callers must pass the objects in that order, since checkArgs
     * compares them by position.
     */
    HVAC_DUCT_MASS_FRACTION    (intl("Mass Fraction of a Species in a Duct"),18,QuantityType.HVAC_DUCT,0L,QuantityCategory.HVAC,HvacDuct.class,ExSpec.class),
    HVAC_DUCT_TEMPERATURE      (intl("Temperature of the Flow in a Duct"),1,QuantityType.HVAC_DUCT,0L,QuantityCategory.HVAC,HvacDuct.class),
    HVAC_DUCT_VELOCITY         (intl("Velocity of a Duct")        ,  8,QuantityType.HVAC_DUCT,0L,QuantityCategory.HVAC,HvacDuct.class),
    HVAC_DUCT_VOLUME_FLOW      (intl("Volumetric Flow in a Duct") , 24,QuantityType.HVAC_DUCT,0L,QuantityCategory.HVAC,HvacDuct.class),
    HVAC_DUCT_VOLUME_FRACTION  (intl("Volume Fraction of a Species in a Duct"),32,QuantityType.HVAC_DUCT,0L,QuantityCategory.HVAC,HvacDuct.class,ExSpec.class),
    HVAC_DUCT_ENERGY_FLOW      (intl("Energy Flow in a Duct")     , 37,QuantityType.HVAC_DUCT,0L,QuantityCategory.HVAC,HvacDuct.class),
    HVAC_FILTER_LOADING        (intl("Loading of a Species in a Filter"),77,QuantityType.HVAC_NODE,0L,QuantityCategory.HVAC,HvacNode.class,ExSpec.class),
    HVAC_FILTER_LOSS           (intl("Flow Loss through a Filter") , 28,QuantityType.HVAC_NODE,0L,QuantityCategory.HVAC,HvacNode.class),
    HVAC_NODE_DENSITY          (intl("Density of the Flow through a Node"),  4,QuantityType.HVAC_NODE,0L,QuantityCategory.HVAC,HvacNode.class),
    HVAC_NODE_MASS_FRACTION    (intl("Mass Fraction of a Species in a Node"),18,QuantityType.HVAC_NODE,0L,QuantityCategory.HVAC,HvacNode.class,ExSpec.class),
    HVAC_NODE_PRESSURE         (intl("Pressure of a Node")        , 39,QuantityType.HVAC_NODE,0L,QuantityCategory.HVAC,HvacNode.class),
    HVAC_NODE_TEMPERATURE      (intl("Temperature of the Flow through a Node"),1,QuantityType.HVAC_NODE,0L,QuantityCategory.HVAC,HvacNode.class),
    HVAC_NODE_VOLUME_FRACTION  (intl("Volume Fraction of a Species in a Node"),32,QuantityType.HVAC_NODE,0L,QuantityCategory.HVAC,HvacNode.class,ExSpec.class),
    /**
     * Both positions take an HvacNode, so getNumArgs returns 2; nothing in this enum requires the
     * two nodes to be different objects.
     */
    HVAC_NODE_PRESSURE_DIFFERENCE(intl("Pressure Difference between Two Nodes"),39,QuantityType.HVAC_NODE,0L,
            QuantityCategory.HVAC,HvacNode.class,HvacNode.class),
    HVAC_NODE_ENTHALPY         (intl("Enthalpy of the Flow through a Node"),62,QuantityType.HVAC_NODE,0L,QuantityCategory.HVAC,HvacNode.class),
    CELL_U                     (intl("Cell U")                    ,  8, QuantityType.GAS  , 0x0000000000000L+0xA1L),
    CELL_V                     (intl("Cell V")                    ,  8, QuantityType.GAS  , 0x0000000000000L+0xA1L),
    CELL_W                     (intl("Cell W")                    ,  8, QuantityType.GAS  , 0x0000000000000L+0xA1L),
    YPLUS                      (intl("Viscous Wall Units")        , 28, QuantityType.GAS  , 0x0000000000000L+0x11L),
    PDPA                       (intl("Droplet Diagnostics")       , 28, QuantityType.GAS  , 0x0000000000000L+1L),
    INTEGRATED_INTENSITY       (intl("Integrated Intensity")      , 22, QuantityType.GAS  , 277144766709985L),
    RADIATION_LOSS             (intl("Radiation Loss")            , 25, QuantityType.GAS  , 277144831721697L),
    CHEMISTRY_ITER             (intl("Chemical Subiterations")    , 28, QuantityType.GAS  , 0x0000000000000L+0x80L);

    /**
     * Localized display label obtained through intl. It differs from the enum's own name(), which
     * is what isDeprecated uses for reflection.
     */
    public final String name;
    /**
     * Unit code stored as given; this enum does no conversion or lookup on it.
     */
    public final int unitType;
    public final QuantityType quantityType;
    /**
     * Output-type value stored unchanged; nothing in this enum interprets it.
     */
    public final long outputTypes;
    /**
     * False unless a constant passes true through the five-argument constructor.
     */
    public final boolean mixFracOnly;
    /**
     * Holds the category string taken from the QuantityCategory argument, or null for every
     * constant declared without a category.
     */
    public final String category;
    /**
     * Parallel to typeFilters: entry i of one pairs with entry i of the other. Their common length
     * is the number of objects a caller must supply.
     */
    public final Class<? extends IPyroObject>[] requiredTypes;
    /**
     * Raw Predicate array; each entry is either the predicate given right after its class or
     * alwaysTrue().
     */
    public final Predicate[] typeFilters;

    /**
     * Delegates with mixFracOnly false, which in turn reaches the full constructor with a null
     * category and no required types.
     */
    Quantity(String name, int unitType, QuantityType quantityType, long outputTypes) {
        this(name,unitType,quantityType,outputTypes,false);
    }

    /**
     * Used by categorized constants; fixes mixFracOnly to false and forwards the class and
     * predicate list unchanged.
     */
    Quantity(String name, int unitType, QuantityType quantityType, long outputTypes,
             QuantityCategory category, Object... args) {
        this(name,unitType,quantityType,outputTypes,false,category,args);
    }

    /**
     * Passing null as the sixth argument selects the full constructor with an empty varargs array,
     * so requiredTypes and typeFilters end up empty.
     */
    Quantity(String name, int unitType, QuantityType quantityType, long outputTypes, boolean mixFracOnly) {
        this(name,unitType,quantityType,outputTypes,mixFracOnly,null);
    }

    Quantity(String name, int unitType, QuantityType quantityType, long outputTypes, boolean mixFracOnly,
                      QuantityCategory category, Object... args) {
        this.name = name;
        this.unitType = unitType;
        this.quantityType = quantityType;
        this.outputTypes = outputTypes;
        this.mixFracOnly = mixFracOnly;
        // A null category leaves this field null instead of failing.
        this.category = category == null ? null : category.category;
        List<Class> types = new ArrayList<>();
        List<Predicate<? extends IPyroObject>> filters = new ArrayList<>();
        // args: each required type, optionally followed by a filter predicate for it
        for (int i = 0; i < args.length; ) {
            // The element at i must be a Class. A predicate is recognised only in the slot right
            // after a class, never on its own.
            Class type = (Class) args[i];
            Predicate filter = alwaysTrue();
            // The pre-increment steps past the class; if the next element is a Predicate it is
            // taken and i advances again. Example: (HvacDuct.class, ExSpec.class) reads HvacDuct
            // at 0 and finds a Class at 1, so HvacDuct gets alwaysTrue. It then reads ExSpec at 1
            // and stops at length 2. (Particle.class, filter) reads Particle at 0, takes the
            // filter at 1 and ends with i = 2.
            if (++i < args.length && args[i] instanceof Predicate) {
                filter = (Predicate) args[i++];
            }
            types.add(type);
            filters.add(filter);
        }
        // Converted once at construction. Both arrays have equal length because each pass of the
        // loop adds to both lists together.
        requiredTypes = types.toArray(new Class[types.size()]);
        typeFilters = filters.toArray(new Predicate[filters.size()]);
    }

    /**
     * Runtime retention is needed because isDeprecated reads this annotation by reflection; with a
     * shorter retention it would not be visible there.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface FDSDeprecated {
        String vFDS();
        int vPyro();
    }

    /**
     * Rejects particles of type TRACER and accepts every other type. Its toString doubles as the
     * error message checkArgs throws when the test fails.
     */
    private static class MasslessPartFilter implements Predicate<Particle> {
        @Override public boolean test(Particle particle) {
            return !particle.isType(Particle.Type.TRACER);
        }
        @Override public String toString() { return intl("Particle must have mass."); }
    }

    /**
     * Looks up the public static field that Java declares for each enum constant, by name() rather
     * than the localized name field, and checks it for FDSDeprecated. Every constant has such a
     * field, so the catch branch is not expected to run; it asserts and falls back to false.
     */
    public boolean isDeprecated() {
        try {
            return Quantity.class.getField(name()).isAnnotationPresent(FDSDeprecated.class);
        } catch (NoSuchFieldException e) {
            assert false;
            return false;
        }
    }

    /**
     * For quantities without required objects. The guard is an assert, so it is only checked when
     * assertions are enabled.
     */
    public StaticQuantity create() {
        assert requiredTypes.length == 0;
        return new StaticQuantity(this);
    }

    /**
     * A call with no arguments resolves to the no-argument overload, not this one. The assert
     * requires at least one object and a passing checkArgs, but it is evaluated only when
     * assertions are enabled.
     */
    public ObjectQuantity create(IPyroObject... args) {
        assert args.length > 0 && isValidArgs(args);
        return new ObjectQuantity(this,args);
    }

    /**
     * Chooses the result from requiredTypes rather than from the collection; with no required
     * types it returns a StaticQuantity, and the array serves only the assertion. An empty
     * collection passes checkArgs for such quantities, since length 0 matches 0 required types.
     */
    public IQuantity create(Collection<? extends IPyroObject> args) {
        IPyroObject[] vargs = args.toArray(new IPyroObject[args.size()]);
        assert isValidArgs(vargs);
        if (requiredTypes.length > 0) return new ObjectQuantity(this,vargs);
        return new StaticQuantity(this);
    }

    /**
     * Turns checkArgs into a boolean. Any Exception, including a NullPointerException from a null
     * array, yields false, and its message is discarded.
     */
    public boolean isValidArgs(IPyroObject... args) {
        try {
            checkArgs(args);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks the count first, then for each position its class and then its filter, stopping at
     * the first failure. Example for HVAC_DUCT_MASS_FRACTION: a duct followed by a species passes.
     * The same two objects swapped fail at index 0 with the type message. A null element fails the
     * isInstance test.
     */
    public void checkArgs(IPyroObject... args) throws Exception {
        // The message reports how many objects are required, taken from requiredTypes.length, not
        // how many were given.
        if (args.length != requiredTypes.length) throw new Exception(String.format(intl("%d objects must be specified."),requiredTypes.length));
        for (int i = 0; i < args.length; i++) {
            Class type = requiredTypes[i];
            // The index in this message is the zero-based array position, so the first object is
            // reported as 0.
            if (!type.isInstance(args[i]))
                throw new Exception(String.format(intl("Object %1$d must be a %2$s."),
                        i,ep(type).getCategoryName()));
            // The object is cast to the checked class before the raw predicate test. The filter's
            // toString becomes the message, which is why MasslessPartFilter overrides it.
            if (!typeFilters[i].test(type.cast(args[i])))
                throw new Exception(typeFilters[i].toString());
        }
    }

    /**
     * Number of objects that create and checkArgs expect; 0 means create() yields a
     * StaticQuantity.
     */
    public int getNumArgs() {
        return requiredTypes.length;
    }
}
