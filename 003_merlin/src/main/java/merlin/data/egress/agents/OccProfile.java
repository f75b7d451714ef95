/*
 * Stores one occupant profile: a map of locally set property values, with each lookup falling back
 * through a chain of parent profiles and then to the Prop's declared default. Properties are
 * public static Prop fields, gathered by IPropertySet.getAllDeclaredPublicStaticProps into
 * ALL_PROPS. Those Props, plus an IsLocalProp wrapper for each and the parent key, form the
 * generic property set that getProperty(Object) and setProperty(Object, T) serve. Distributed
 * values are drawn by reseeding the caller's Random with the base seed XOR the property's seed, so
 * the same pair always gives the same draw. PROP_SHAPE is split over five stored props on write
 * and rebuilt on read, and readObject migrates older stream versions in a fixed order. The nested
 * CompRestrictions decides which rooms, doors, stairs, escalators, ramps, walkways and elevators
 * are accepted, and removeCompsFromProfReferences strips deleted components from it with undo
 * entries.
 */
package merlin.data.egress.agents;

import static merlin.Intl.intl;
import static merlin.io.MerlinIO.Version.VER_0028;
import static merlin.io.MerlinIO.Version.VER_0104;
import static merlin.io.MerlinIO.Version.VER_0107;
import static merlin.io.MerlinIO.Version.VER_0109;
import static merlin.io.MerlinIO.Version.VER_0116;
import static merlin.io.MerlinIO.Version.VER_0124;
import static merlin.io.MerlinIO.Version.VER_0140;
import static merlin.io.MerlinOIS.isPrior;
import static melvotra.util.stat.UrnUtil.getDominant;

import common.data.EscalatorPreference;

import inferno.sim.VehicleBody;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import merlin.actions.Undo;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.property.Function1dProp;
import merlin.data.property.INamedProp;
import merlin.data.stat.DisabledCurve;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.GeomConstants;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.IFilteredCollection;
import melvotra.util.IPropertySet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.ListMap;
import melvotra.util.Predicates;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.InfiniteUrn;
import melvotra.util.stat.UniformCurve;
import melvotra.util.stat.Urn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;

/**
 * Implements IRestorable as a snapshot pair: getRestoreObj returns a clone, and restoreFrom later
 * adopts that clone's map and parent to roll this profile back.
 */
public class OccProfile extends AMerlinObj implements Serializable, ICompElement, IRestorable {
    
    static final long serialVersionUID = 1;
    
    /** Default SFPE speed fraction as a function of stair slope. **/
    public static final IFunction1d SFPE_STAIR_FUNCTION =
            PiecewiseFunction1d.newFunction(
                    Unit.ONE, 
                    Unit.ONE,
                    0.000, 1.0000,
                    0.500, 0.8785714285714287,
                    0.541, 0.8285714285714285,
                    0.638, 0.7714285714285716,
                    0.748, 0.7142857142857143,
                    1.800, 0.02428571428571429);

    /** Default speed fraction as a function of ramp slope (no reduction). **/
    public static final IFunction1d SFPE_RAMP_FUNCTION =
            PiecewiseFunction1d.newFunction(
                    Unit.ONE, 
                    Unit.ONE,
                    0.000, 1,
                    1, 1);
    
    /** Property key used to record the parent profile, if any. **/
    public static final Object PROP_PROF_PARENT = new Object ();
    
    /** Profile name. **/
    public static final Prop<String> PROP_NAME = new Prop<> ("OccProfile.NAME", "",
            false, intl("Name"));
        
    /** Profile description. **/
    public static final Prop<String> PROP_DESC = new Prop<> ("OccProfile.DESC", "", false,
            intl("Description"));
    
    /** Agent's maximum walking speed. **/
    public static final Prop<ICurve> PROP_MAXVEL = new Prop<> ("OccProfile.MAXVEL", 160705858904975L,
            cc(1.19, SI.METER.divide(SI.SECOND)), false, intl ("Speed"));

    /** SFPE speed fraction profile as a function of local occupant density. **/
    public static final Function1dProp PROP_FUNDAMENTAL =
            newFundamentalProp("OccProfile.FUNDAMENTAL",
                    intl("Speed-Density Profile"),
                    intl("Modifies an occupant's maximum speed as a function of local occupant density."),
                    intl("Speed-Density Profile"),
                    getSFPEFundamentalCurve(0.15));

    /** Stair speed fraction function (speed up gradients). Slope is calculated as tread rise
     * divided by run. **/
    public static final Function1dProp PROP_STAIR_SPEED_UP =
            newSlopeProp("OccProfile.SPEED_STAIR_UP",
                    intl("Speed Fraction Up"),
                    "<html>" +
                            intl("Modifies an occupant's maximum speed up stairs as a function"
                                    + "<br>"
                                    + "of stair slope (tread rise/tread run)."),
                    intl("Stair Speed Fraction Up"),
                    SFPE_STAIR_FUNCTION);

    /** Speed-density function used when travelling up stairs. **/
    public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP =
            new ProfileFunctionProp (newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_UP",
                    intl("Speed-Density Up"),
                    intl("The speed-density function to use when the occupant travels up stairs."),
                    intl("Stair Speed-Density Up"),
                    null));
    
    /** Stair speed fraction function (speed down gradients). Slope is calculated as tread rise
     * divided by run. **/
    public static final Function1dProp PROP_STAIR_SPEED_DOWN =
            newSlopeProp("OccProfile.SPEED_STAIR_DOWN",
                    intl("Speed Fraction Down"),
                    "<html>" +
                            intl("Modifies an occupant's maximum speed down stairs as a function"
                                    + "<br>"
                                    + "of stair slope (tread rise/tread run)."),
                    intl("Stair Speed Fraction Down"),
                    SFPE_STAIR_FUNCTION);

    /** Speed-density function used when travelling down stairs. **/
    public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN =
            new ProfileFunctionProp (newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_DOWN",
                    intl("Speed-Density Down"),
                    intl("The speed-density function to use when the occupant travels down stairs."),
                    intl("Stair Speed-Density Down"),
                    null));
    
    /** Ramp speed fraction function (speed up gradients). Slope is calculated as rise
     * divided by run. **/
    public static final Function1dProp PROP_RAMP_SPEED_UP =
            newSlopeProp("OccProfile.SPEED_RAMP_UP",
                    intl("Speed Fraction Up"),
                    "<html>" +
                            intl("Modifies an occupant's maximum speed up ramps as a function"
                                    + "<br>"
                                    + "of ramp slope."),
                    intl("Ramp Speed Fraction Up"),
                    SFPE_RAMP_FUNCTION);
    
    /** Speed-density function used when travelling up ramps. **/
    public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP =
            new ProfileFunctionProp (newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_UP",
                    intl("Speed-Density Up"),
                    intl("The speed-density function to use when the occupant travels up ramps."),
                    intl("Ramp Speed-Density Up"),
                    null));
    
    /** Ramp speed fraction function (speed down gradients). Slope is calculated as rise
     * divided by run. **/
    public static final Function1dProp PROP_RAMP_SPEED_DOWN =
            newSlopeProp("OccProfile.SPEED_RAMP_DOWN",
                    intl("Speed Fraction Down"),
                    "<html>" +
                            intl("Modifies an occupant's maximum speed down ramps as a function"
                                    + "<br>"
                                    + "of ramp slope."),
                    intl("Ramp Speed Fraction Down"),
                    SFPE_RAMP_FUNCTION);
    
    /** Speed-density function used when travelling down ramps. **/
    public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN =
            new ProfileFunctionProp (newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_DOWN",
                    intl("Speed-Density Down"),
                    intl("The speed-density function to use when the occupant travels down ramps."),
                    intl("Ramp Speed-Density Down"),
                    null));
    
    /** Occupant speed fraction as a function of FDS visibility. */
    public static final Function1dProp PROP_VISIBILITY_REDUCTION = newVisibilityProp(
            "OccProfile.VISIBILITY_REDUCTION",
            intl("Speed-Visibility Function"),
            intl("The relationship between occupant speed and FDS visibility."),
            intl("Speed-Visibility Function"),
            getDefaultFridolfVisibilityCurve());
    
    /**
     * Java initializes static fields in textual order, so this constant must stay above
     * PROP_COMFORT_DIST and PROP_SPACING. Both wrap it in a ConstantCurve, and moved below them it
     * would still be null when they are built.
     */
    public static final UnitDouble DEFAULT_COMFORT_DISTANCE =
            new UnitDouble(0.08, SI.METER);
    
    /**
     * Returns a newly built curve on each call, so profiles that take the default don't share one
     * function instance with the predefined-function loader.
     */
    private static IFunction1d getDefaultFridolfVisibilityCurve () {
        return getNormalizedFridolfVisibilityCurve();
    }
    
    private static IFunction1d getNormalizedFridolfVisibilityCurve () {
        // The list is read as x,y pairs, the same layout the pairs in SFPE_STAIR_FUNCTION use,
        // giving (0, 0.2), (xTransition, 0.2) and (3, 1). The speed fraction stays at 0.2 from
        // zero visibility up to xTransition and rises to 1 at 3 m.
        double xTransition = 0.6470588235294117;
        List<Double> entries = DoubleStream.of(0, 0.2, xTransition, 0.2, 3, 1).boxed()
                .collect(Collectors.toList());
        // Visibility on the x axis is in meters; the speed fraction on the y axis is
        // dimensionless.
        return PiecewiseFunction1d.newFunction(SI.METER, Unit.ONE, entries);
    }
    
    /**
     * Builds the visibility property editor: a visibility axis bounded below by zero, a
     * speed-fraction axis limited to 0..1, and one predefined entry that reloads the Fridolf
     * curve.
     */
    private static Function1dProp newVisibilityProp(
            String name,
            String desc,
            String longDesc,
            String dispStr,
            IFunction1d defVal) {

        final String fridolfStr = intl("Fridolf");
        
        // The component argument is ignored and each load builds a fresh curve, so a loaded
        // function is a separate instance from the default and from earlier loads.
        Function<Component, IFunction1d> f = comp -> {
            IFunction1d copy = getNormalizedFridolfVisibilityCurve();
            return copy;};
            
            Function1dProp.PredefFunction[] predef = {
                    new Function1dProp.PredefFunction(fridolfStr,
                            intl("Load Fridolf profile..."),
                            f)};
                    

        
        return new Function1dProp(
                name,
                defVal,
                desc,
                longDesc,
                dispStr,
                new Function1dProp.Var(
                        intl("Visibility"),
                        0,
                        UnitDoubleVR.above(SIUS.newud(0, 0), true)),
                new Function1dProp.Var(
                        intl("Fraction of Max. Speed"),
                        11,
                        UnitDoubleVR.between(
                                0, 1,
                                Unit.ONE,
                                true, true)),
                        new UnitDouble[]{SIUS.newud(0, 0), null, new UnitDouble(0, Unit.ONE), null},
                        predef);
    }

    /**
     * Shared by PROP_FUNDAMENTAL and the four stair and ramp speed-density props. Those four pass
     * a null defVal and are wrapped in ProfileFunctionProp, whose own default
     * (FromLevelFundamental.INSTANCE) falls back to the profile's PROP_FUNDAMENTAL.
     */
    private static Function1dProp newFundamentalProp(
            String name,
            String desc,
            String longDesc,
            String displayName,
            IFunction1d defVal) {
        
        final String sfpeStr = intl("SFPE");
        // Loading the predefined SFPE entry rebuilds the curve with the same 0.15 minimum fraction
        // that PROP_FUNDAMENTAL uses as its default, as a new instance each time.
        Function<Component, IFunction1d> f = comp -> {
            IFunction1d copy = getSFPEFundamentalCurve(0.15);
            return copy;};
                    
            Function1dProp.PredefFunction[] predef = {
                    new Function1dProp.PredefFunction(sfpeStr,
                            intl("Load SFPE profile..."),
                            f)};
        
        return new Function1dProp(
                name,
                defVal,
                desc,
                longDesc,
                displayName,
                new Function1dProp.Var(
                        intl("Density"),
                        3,
                        UnitDoubleVR.above(SIUS.newud(0, 3), true)),
                new Function1dProp.Var(
                        intl("Fraction of Max. Speed"),
                        11,
                        UnitDoubleVR.between(
                                0, 1, 
                                Unit.ONE,
                                true, true)),
                new UnitDouble[]{SIUS.newud(0, 3), 
                        new UnitDouble (0, Unit.ONE), null, null},
                predef);
    }

    /**
     * Unlike the density and visibility props, both axes here are only bounded below by zero, so a
     * slope speed fraction above 1 passes the editor's range check.
     */
    private static Function1dProp newSlopeProp(
            String name,
            String desc,
            String longDesc,
            String displayName,
            IFunction1d defFunction) {
        
        final String sfpeStr = intl("SFPE");
        // Unlike the other two builders, the loader returns the very defFunction instance passed
        // in, so a loaded slope function is the same object as the default.
        Function<Component, IFunction1d> f = comp -> defFunction;
                    
        Function1dProp.PredefFunction[] predef = {
                new Function1dProp.PredefFunction(sfpeStr, intl("Load SFPE profile..."), f)};
            
        return new Function1dProp(
                name,
                defFunction,
                desc,
                longDesc,
                displayName,
                new Function1dProp.Var(
                        intl("Slope"),
                        11,
                        UnitDoubleVR.above(0, Unit.ONE, true)),
                new Function1dProp.Var(
                        intl("Fraction of Max. Speed"),
                        11,
                        UnitDoubleVR.above(0, Unit.ONE, true)),
                new UnitDouble[]{
                        new UnitDouble (0, Unit.ONE), null, new UnitDouble (0, Unit.ONE), null},
                predef);
    }
    
    /** Time for the agent to accelerate to full speed. **/
    public static final Prop<ICurve> PROP_ACCEL_TIME =
            new Prop<> ("OccProfile.ACCEL_TIME", 3772195293760533400L, cc(1.1, SI.SECOND), false,
                    intl ("Acceleration Time"));
    
    /** Agent's 2d top-view width, drawn as a circle unless vehicle is set. **/
    public static final Prop<ICurve> PROP_DIAMETER =
            new Prop<> ("OccProfile.DIAMETER", 70367L, cc(0.4558, SI.METER), true, intl ("Shoulder Width"));
    
    /** Agent's 2d top-view GEOMETRY width in the illustrator. **/
    public static final Prop<UnitDouble> PROP_GEOM_DIAMETER =
            new Prop<> ("OccProfile.GEOM_DIAMETER", 1122783L, null, true, intl ("Geometry Shoulder Width"));
    
    /** How much the occupant squeezes back to when approaching oncoming traffic. **/
    @Deprecated
    public static final Prop<ICurve> PROP_MIN_SQUEEZE_FACTOR =
            new Prop<> ("OccProfile.MIN_SQUEEZE_FACTOR", 9424230529087L, cc(0.7, Unit.ONE), false,
                    intl("Reduction Factor"));
        
    /** How much the occupant squeezes back to when approaching oncoming traffic. **/
    public static final Prop<Double> PROP_MIN_SQUEEZE_FACTOR_CONST =
            new Prop<> ("OccProfile.MIN_SQUEEZE_FACTOR_CONST", 9424230529086L, 0.7, false,
                    intl("Reduction Factor"));
        
    /** The agent's color in the 2d model view. **/
    public static final Prop<Point3f> PROP_COLOR =
            new Prop<> ("OccProfile.COLOR", new Point3f (0.4f, 0.4f, 1), false, intl("Color"));
    
    /** The agent's 3d model in the model view. **/
    public static final Prop<IUrn<IAvatar>> PROP_OCCMODEL =
            new Prop<> ("OccProfile.OCCMODEL", 59846346733L, new Urn (getDefaultAvatars ()), false,
                    intl ("3D Model"));

    /** The agent's exit priority level. */
    public static final Prop<IUrn<Integer>> PROP_PRIORITY_LEVEL =
            new Prop<> ("OccProfile.PRIORITY_LEVEL", 691837209914168L, new Urn (0), false,
                    intl ("Priority Level"));
    
    /** Amount of time agents are willing to wait in local queue to continue on their original 
     * chosen path. */
    public static final Prop<ICurve> PROP_PERSIST_TIME =
            new Prop<> ("OccProfile.PERSIST_TIME", 4501553410181778L, cc (1, SI.SECOND), false,
                    intl ("Persist Time"));
    
    /**
     * A constant 1.5 s by default; it has its own seed, so its draw for an agent is independent of
     * the draws for other props.
     */
    public static final Prop<ICurve> PROP_COLLISION_RESPONSE_TIME =
            new Prop<> (
                    "OccProfile.COLLISION_RESPONSE_TIME", 
                    2872109906997839L,
                    cc (1.5, SI.SECOND),
                    false, 
                    intl ("Collision Response Time"));

    /**
     * For streams older than VER_0104, readObject removes a locally defined value of this prop and
     * stores it in PROP_SPACING as a COMFORT_DIST spacing. Both props show the same display name.
     */
    public static final Prop<ICurve> PROP_COMFORT_DIST =
            new Prop<> (
                    "OccProfile.COMFORT_DIST",
                    29593671191177727L,
                    new ConstantCurve (DEFAULT_COMFORT_DISTANCE),
                    false,
                    intl ("Comfort Distance"));
        
    /**
     * The curve's meaning depends on the SpacingType: a distance in meters for COMFORT_DIST,
     * agents per m² for DENSITY, and m² per agent for AREA. getSpacingVal draws it with this
     * prop's seed.
     */
    public static final Prop<Spacing> PROP_SPACING =
            new Prop<> (
                    "OccProfile.PROP_SPACING",
                    685236812626031156L,
                    new Spacing (SpacingType.COMFORT_DIST,
                            new ConstantCurve (DEFAULT_COMFORT_DISTANCE)), false, intl ("Comfort Distance"));
    
    /**
     * The only prop here built with canBeDisabled set, so newDistConstant turns a NaN constant for
     * it into a DisabledCurve rather than a ConstantCurve.
     */
    public static final Prop<ICurve> PROP_SOCIAL_DIST =
            new Prop<> ("OccProfile.PROP_SOCIAL_DIST",
                    756474136765175587L,
                    new DisabledCurve (SI.METER),
             false, intl ("Social Distance"), true);
    
    /**
     * The single-argument cc makes this a dimensionless constant of 0.1.
     */
    public static final Prop<ICurve> PROP_SLOW_FACTOR =
            new Prop<> ("OccProfile.SLOW_FACTOR",
                    41361678648555699L,
                    cc (0.1),
                    false,
                    intl ("Slow Factor"));
    
    /** Avatar height. */
    public static final Prop<ICurve> PROP_HEIGHT =
            new Prop<> ("OccProfile.HEIGHT", 4823856332702527L, cc(1.8288, SI.METER), true, intl("Height"));

    /** How much space agents leave between themselves and an adjacent wall. */
    public static final Prop<ICurve> PROP_BOUNDARY_LAYER = 
            new Prop<>("OccProfile.BOUNDARY_LAYER", 265469670362069667L, cc(15.0, SI.CENTI(SI.METER)), false,
                    intl("Wall Boundary Layer"));
    
    /** If the agent set is assisted (i.e. movement relies on a carrier). */
    public static final Prop<IUrn<Boolean>> PROP_ASSIST = 
            new Prop<> ("OccProfile.ASSIST", 9435912272635L, new Urn (false), false,
                    intl("Requires Assistance to Move"));
    
    /** If the agent will use stairs. */
    @Deprecated
    public static final Prop<IUrn<Boolean>> PROP_CAN_USE_STAIRS = 
            new Prop<> ("OccProfile.CAN_USE_STAIRS", 339744713286479L, new Urn (true), true, intl ("Use Stairs"));
    
    /** Whether the agent sees one-way doors. */
    public static final Prop<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS =
            new Prop<> ("OccProfile.OBEY_ONEWAY_DOORS", 1527562427425878947L, new Urn (true), false, 
                    intl ("Ignore One-way Door Restrictions"));
    
    /** Whether the agent walks or stands on escalators. */
    @Deprecated
    public static final Prop<IUrn<Boolean>> PROP_WALK_ON_ESCALATORS = 
            new Prop<> ("OccProfile.WALK_ON_ESCALATORS", -8844344359005193422L, new Urn (false), false, 
                    intl ("Walk on Escalators"));
    
    /** Whether the agent walks or stands on escalators. */
    public static final Prop<IUrn<EscalatorPreference>> PROP_ESCALATOR_PREF = 
            new Prop<> ("OccProfile.ESCALATOR_PREF", 
                    -6968375068520378298L,
                    new Urn (EscalatorPreference.STAND_ANYWHERE), false, 
                    intl ("Escalator movement preference"));
    
    /** Weight of the queue time in the current room in travel time estimates. */
    public static final Prop<ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR =
            new Prop<> ("OccProfile.LOCAL_QUEUE_TIME_FACTOR", 725907575970042L, cc(1.0), false,
                    intl("Current Room Queue Time"));

    /** Weight of the travel time in the current room in travel time estimates. */
    public static final Prop<ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR =
            new Prop<> ("OccProfile.LOCAL_TRAVEL_TIME_FACTOR", 625208248450526L, cc(1.0), false,
                    intl("Current Room Travel Time"));
    
    /** Weight of the global travel time in travel time estimates. */
    public static final Prop<ICurve> PROP_TAIL_TIME_FACTOR =
            new Prop<> ("OccProfile.TAIL_TIME_FACTOR", 686610875145200458L, cc(1.0), false,
                    intl("Global Travel Time"));
    
    /** How strongly agents prefer their current door when choosing doors. */
    public static final Prop<ICurve> PROP_CURR_DOOR_PREF =
            new Prop<> ("OccProfile.CURR_DOOR_PREF", 9478288431L, cc(35, NonSI.PERCENT), false,
                    intl("Current Door Preference"));
    
    /**
     * How much agents worry about distance traveled from start of routing
     */
    public static final Prop<ICurve> PROP_CURRENT_ROOM_DIST_PENALTY =
            new Prop<> ("OccProfile.DIST_TRAVELLED_DOUBLE_DIST", 18843351117539L, cc(35, SI.METER), false,
                    intl("Current Room Distance Penalty"));

    /**
     * Whether extra CSV data is printed for the agent.
     */
    public static final Prop<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT =
            new Prop<> ("OccProfile.PRINT_EXTRA_OUTPUT", 14614216L, new Urn (false), false,
                    intl("Print CSV Data"));
    
    /**
     * One of the five props behind PROP_SHAPE. Writing a cylinder shape stores null here
     * explicitly, and that null still counts as a local definition during lookup.
     */
    public static final Prop<VehicleShape> PROP_VEHICLE_SHAPE =
            new Prop<> ("OccProfile.VEHICLE_SHAPE", VehicleShape.NONE, true, intl("Vehicle Shape"));
    
    /**
     * This key is never stored in the map itself: getProperty, isDefinedLocally, remove and
     * setProperty redirect it to five underlying props. Its default mirrors their defaults: 0.4558
     * m width, null geometry width, 1.8288 m height and a 0.7 squeeze factor.
     */
    public static final Prop<OccShape> PROP_SHAPE =
            new Prop<> ("OccProfile.SHAPE", new OccShape (
                    VehicleShape.NONE,
                    cc(0.4558, SI.METER),
                    null,
                    cc(1.8288, SI.METER),
                    0.7), true, intl("Shape"));
    
    /** Role on which the agent 'plays' for assisted evacuation. */
    public static final Prop<AssistedEvacRole> PROP_ASSISTED_EVAC_ROLE = 
            new Prop<> ("OccProfile.ASSISTED_EVAC_ROLE", AssistedEvacRole.NONE, true, 
                    intl ("Assisted Evacuation Role"));

    /** If the agent set is assisted (i.e. movement relies on a carrier). */
    public static final Prop<IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = 
            new Prop<> ("OccProfile.REQUIRES_ASSISTANCE", 281103528794162L, new Urn (false), true,
                    intl("Requires Assistance to Move"));

    /**
     * The direction that an orientation angle of zero refers to. PROP_INIT_ORIENT draws angles
     * uniformly from 0 to 2π radians measured from it.
     */
    public static final Vector3d INIT_ORIENT_REF = GeomConstants.VEC3D_XPOS;
    
    /**
     * Built with the four-argument Prop constructor, so its seed is 0 and its draws use the
     * agent's base seed unchanged.
     */
    public static final Prop<ICurve> PROP_INIT_ORIENT =
            new Prop<> ("OccProfile.INIT_ORIENT",
                    new UniformCurve(new UnitDouble(0, SI.RADIAN), new UnitDouble(2 * Math.PI, SI.RADIAN)),
                    true, intl("Initial Orientation"));
    
    /**
     * Every profile without a local value gets this one shared CompRestrictions instance.
     * readObject clones the effective value before editing it, which keeps this default from being
     * changed in place.
     */
    public static final Prop<CompRestrictions> PROP_RESTRICTED_COMPONENTS =
            new Prop<> ("OccProfile.RESTRICTED_COMPONENTS", new CompRestrictions (),
                    true, intl("Component Restrictions"));
    
    /**
     * A constant 0 s by default; like PROP_INIT_ORIENT it has seed 0.
     */
    public static final Prop<ICurve> PROP_ELEVATOR_WAIT_TIME =
            new Prop<> ("OccProfile.ELEVATOR_WAIT_TIME", cc (0, SI.SECOND), 
                    false, intl("Elevator Wait Time"));
    
    /**
     * A plain Boolean rather than an urn, so isDistributed is false and getDistVal doesn't apply
     * to it.
     */
    public static final Prop<Boolean> PROP_NO_CHANGE =
            new Prop<> ("OccProfile.NO_CHANGE", false, false, intl("No Change"));
    
    /**
     * Maps a profile to a speed-density function. This lets the stair and ramp speed-density props
     * hold either a fixed function (ConstProfileFunction) or defer to the profile's level function
     * (FromLevelFundamental).
     */
    public static interface IProfileFunction extends Function<OccProfile, IFunction1d> {
    }
    
    /**
     * Filled by the static block below, in insertion order: every Prop from ALL_PROPS, then an
     * IsLocalProp wrapper for each, then PROP_PROF_PARENT. IsLocalProp compares by its wrapped
     * prop, so the wrappers never collide with each other.
     */
    public static final Set<Object> PROP_TYPES;
    /**
     * Every Prop field in the class is declared above this line, so each already holds its value
     * when this list is built.
     */
    public static final List<IPropertySet.Prop<?>> ALL_PROPS = getAllPropTypes();
    static {
        // add the local variants
        PROP_TYPES = new LinkedHashSet<>(ALL_PROPS);
        PROP_TYPES.addAll(getIsLocalTypes());
        PROP_TYPES.add(OccProfile.PROP_PROF_PARENT);
    }
    
    /**
     * The one-argument form makes a dimensionless constant curve; the two-argument form attaches
     * the given unit.
     */
    private static final ConstantCurve cc (double val) { return cc(val, Unit.ONE); }
    private static final ConstantCurve cc (double val, Unit unit) {
        return new ConstantCurve (new UnitDouble (val, unit)); }

    /**
     * A profile with no parent is a root: lookups that miss locally go straight to the Prop
     * defaults.
     */
    public OccProfile () { this(null); }
    
    /**
     * The parent may be null. Local data starts as an empty ListMap; remove switches a larger
     * HashMap back to this form.
     */
    public OccProfile (OccProfile parent) {
        d_parent = parent;
        d_data = new ListMap ();
    }
    
    @Override
    public OccProfile clone() {
        try {
            OccProfile clone = (OccProfile) super.clone();
            // Gives the clone its own map of the same kind holding the current entries, so later
            // put or remove calls on either profile leave the other's map untouched. The parent
            // reference itself is not copied.
            clone.d_data = (d_data instanceof HashMap)
                    ? new HashMap (d_data) : new ListMap (d_data);
            return clone; }
        catch (Throwable e) { throw sneakyThrow(e);  }
    }

    /**
     * The returned clone is the snapshot that restoreFrom later receives.
     */
    @Override
    public Object getRestoreObj() { return clone(); }

    @Override
    public void restoreFrom(Object obj) {
        // Objects of any other type are ignored, with no change event.
        if (!(obj instanceof OccProfile)) { return; }
        OccProfile prof = (OccProfile) obj;
        // The map is taken by reference, not copied. After this, the snapshot and this profile
        // share one map object, so a later change through either shows in both.
        d_data = prof.d_data;
        d_parent = prof.d_parent;
        changedEvt();
    }
    
    /**
     * Compares by identity and fires a change event only when the parent actually changes, so
     * setting the same parent again is silent.
     */
    public void setProfParent(OccProfile parent) {
        if (d_parent != parent) {
            d_parent = parent;
            changedEvt();
        }
    }
    
    public OccProfile getProfParent() { return d_parent; }
    
    /** Remove all definitions that evaluate to the default value. Only run this on profiles that
     * have no parent.
     */
    private void clearDefaults () {
        // Walks the freshly computed prop list and drops local entries whose value Objects.equals
        // the Prop default; each removal fires its own change event through remove. On a child
        // this would expose the parent's value instead of the default, which is why it is limited
        // to roots.
        for (IPropertySet.Prop<?> prop : getAllPropTypes()) {
            if (!d_data.containsKey (prop.key)) {
                continue; }
            
            if (Objects.equals (d_data.get (prop.key), prop.defVal)) {
                remove (prop);
            }
        }
    }
    
    /**
     * Recomputed on every call; ALL_PROPS caches the same list once at class load.
     */
    private static List<IPropertySet.Prop<?>> getAllPropTypes () {
        return IPropertySet.getAllDeclaredPublicStaticProps (OccProfile.class);
    }
    
    /**
     * Returns a new list with one IsLocalProp per entry of ALL_PROPS, in the same order. Reading
     * such a wrapper through getProperty(Object) yields a Boolean telling whether that prop is set
     * locally.
     */
    public static List<IsLocalProp<?>> getIsLocalTypes () {
        List<IPropertySet.Prop<?>> types = ALL_PROPS;
        List<IsLocalProp<?>> local = new ArrayList<> (types.size ());
        for (IPropertySet.Prop<?> prop : types) {
            local.add (new IsLocalProp (prop));
        }
        return local;
    }
    
    /** Some jiggering to convert old file versions. **/
    private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
        // defaultReadObject restores d_parent and d_data first; each following step then checks
        // the stream version with isPrior and rewrites old values in place. The steps run in this
        // order, and the avatar steps depend on it.
        in.defaultReadObject ();
        // Only a ConstantCurve is converted; other curve kinds are kept as read. The old value is
        // a fraction that becomes its complement in percent: for example 0.75 becomes (1 - 0.75) *
        // 100 = 25 %.
        if (isPrior (in, VER_0028) && isDefinedLocally (PROP_CURR_DOOR_PREF)) {
            ICurve curve = getProperty (PROP_CURR_DOOR_PREF);
            if (curve instanceof ConstantCurve) {
                ConstantCurve cc = (ConstantCurve)curve;
                double val = cc.getMax().getValue(Unit.ONE);
                cc = new ConstantCurve(
                        new UnitDouble((1 - val) * 100, NonSI.PERCENT));
                // A child keeps the converted value unconditionally. A root profile only keeps it
                // when it differs from the default.
                if (d_parent != null) {
                    setProperty(PROP_CURR_DOOR_PREF, cc);
                } else {
                    setIfNotDefault(PROP_CURR_DOOR_PREF, cc);
                }
            }
        }
        
        // Runs after the door-preference conversion, so a converted value that equals the default
        // is dropped here as well.
        if (d_parent == null && isPrior(in, VER_0107)) {
            clearDefaults();
        }
        
        {   // make sure old, non or single-urn properties are converted to a urn
            // Runs for every stream version: a raw Boolean stored under either key is wrapped in
            // an InfiniteUrn with weight 1.0. Values that are already urns, or absent, are left
            // alone.
            Object[] checkProps = {
                PROP_CAN_USE_STAIRS.key,
                PROP_ASSIST.key};
            
            for (Object checkProp : checkProps) {
                Object val = d_data.get(checkProp);
                if (val instanceof Boolean) {
                    val = new InfiniteUrn<>((Boolean) val, 1.0);
                    d_data.put(checkProp, val);
                }
            }
        }
        
        // The local curve is taken out and rewrapped as a COMFORT_DIST Spacing. A root keeps it
        // only when the Spacing differs from PROP_SPACING's default; a child always keeps it, so
        // it still overrides its parent.
        if (isPrior(in, VER_0104) && isDefinedLocally(PROP_COMFORT_DIST)) {
            ICurve cdist = remove(PROP_COMFORT_DIST);
            Spacing sval = new Spacing(SpacingType.COMFORT_DIST, cdist);
            if (d_parent != null) {
                setProperty(PROP_SPACING, sval);
            } else {
                setIfNotDefault(PROP_SPACING, sval);
            }
        }
        
        // Streams before VER_0116 hold avatar names here. legacyConvertAvatars returns null when
        // no value was stored, and in that case nothing is written back.
        if (isPrior(in, VER_0116)) {
            IUrn<String> names = (IUrn<String>) d_data.get(
                    PROP_OCCMODEL.key);
            IUrn<IAvatar> avatars = legacyConvertAvatars((IUrn<String>) names);
            if (avatars != null) {
                d_data.put(PROP_OCCMODEL.key, avatars);
            }
        }
        
        // Runs after the name conversion above, so a converted local value counts as defined and
        // skips this step. Otherwise a root gets a fixed 12-avatar urn instead of the 14 that
        // getDefaultAvatars lists.
        if (d_parent == null
                && isPrior(in, VER_0109)
                && !isDefinedLocally(PROP_OCCMODEL)) {
            
            Collection<IAvatar> models =
                    Arrays.asList(
                            bea("BMan0001"),
                            bea("BMan0002"),
                            bea("BMan0003"),
                            bea("BWom0001"),
                            bea("BWom0002"),
                            bea("CMan0001"),
                            bea("CMan0002"),
                            bea("CMan0003"),
                            bea("CMan0012"),
                            bea("CWom0001"),
                            bea("CWom0018"),
                            bea("CWom0019"));
            
            setProperty (PROP_OCCMODEL, new Urn (models));
        }
        
        if (isPrior(in, VER_0124)) {
            // Cloned because the effective value may belong to a parent or be the shared default
            // instance; only the clone is edited and then stored locally.
            CompRestrictions restrictedComps = 
                    ((CompRestrictions) getProperty (PROP_RESTRICTED_COMPONENTS)).clone();
            
            boolean setProp = false;
            if (isDefinedLocally(PROP_CAN_USE_STAIRS)) {
                setProp = true;
                
                boolean useStairs = getDominant(getProperty(PROP_CAN_USE_STAIRS));
                
                // rejected=false makes the list hold accepted stairs. With mode NONE and no stairs
                // listed, isAccepted returns false for every stair.
                if (!useStairs) {
                    restrictedComps.setTypeAccepted(restrictedComps.stairInfo, true);
                    restrictedComps.setTypeMode(
                            restrictedComps.stairInfo, CompRestrictions.Mode.NONE);
                    
                } else {
                    // Only a NONE mode is rewritten: stairs are cleared from the list and the list
                    // switches to holding rejected stairs. With no stairs listed, every stair is
                    // accepted again. Other modes are kept.
                    if (restrictedComps.getTypeMode(restrictedComps.stairInfo)
                            == CompRestrictions.Mode.NONE) {
                        
                        restrictedComps.removeAll(EgressStair.class);
                        restrictedComps.setTypeAccepted(restrictedComps.stairInfo, false);
                        restrictedComps.setTypeMode(
                                restrictedComps.stairInfo, CompRestrictions.Mode.ALL);
                    
                    }
                }
            }
            
            // Nested inside the VER_0124 block, so it runs only for streams older than both
            // versions. It always stores a local preference, even when the walk flag is inherited
            // or default; a dominant false gives STAND_ANYWHERE.
            if (isPrior (in, VER_0140)) {
                boolean walkOnEscalator = getDominant(getProperty(PROP_WALK_ON_ESCALATORS));
                setProperty(PROP_ESCALATOR_PREF, walkOnEscalator
                        ? new Urn(EscalatorPreference.WALK)
                                : new Urn(EscalatorPreference.STAND_ANYWHERE));
            }
            
            // if something is root, restrict elevators from behavior
            if (getProfParent() == null) {
                // A root's elevator restriction is set to mode FROM_BEHAVIOR with rejected=false.
                // This also forces the clone to be stored even when the stairs flag is not local.
                setProp = true;
                restrictedComps.setTypeInfo(
                        restrictedComps.elevatorInfo, CompRestrictions.Mode.FROM_BEHAVIOR, false);
            }
            
            // A child with neither a local stairs flag nor root status keeps inheriting its
            // restrictions rather than getting a local copy.
            if (setProp) {
                setProperty(PROP_RESTRICTED_COMPONENTS, restrictedComps);
            }
        }
    }
    
    /**
     * Turns an urn of avatar name strings into an urn of resource avatars, each built by bea. It
     * returns null when names is null.
     */
    public static IUrn<IAvatar> legacyConvertAvatars(
            IUrn<String> names) {
        // For a plain Urn, only the distinct names are kept, and a new Urn is built over their
        // avatars.
        if (names instanceof Urn) {        
            List<String> nameList = new ArrayList<>();
            names.getUnique(nameList);
            List<IAvatar> avatarList = new ArrayList<>(nameList.size());
            for (String name : nameList) {
                avatarList.add(bea(name));
            }
            return new Urn<>(avatarList);
            
        } else if (names != null) {
            Map<String, Double> nameWeights = names.getWeights();
            Map<IAvatar, Double> avatarWeights = 
                    new HashMap<>(nameWeights.size());
            for (Map.Entry<String, Double> entry : nameWeights.entrySet()) {
                avatarWeights.put(bea(entry.getKey()), entry.getValue());
            }
            return UrnUtil.newUrn(avatarWeights);
        }
        return null;
    }

    /**
     * The options argument is ignored. The same mutable set is returned to every caller, so a
     * change to it would show for all profiles.
     */
    @SuppressWarnings ("unchecked")
    @Override
    public Set<Object> getPropTypes(int options) {
        return PROP_TYPES;
    }
    
    /**
     * The checks run in order: the parent key by identity, then typed Props through the chained
     * lookup, then IsLocalProp wrappers, which return a Boolean for a local definition only.
     */
    @Override
    public Object getProperty (Object prop) {
        if (prop == PROP_PROF_PARENT) {
            return getProfParent ();
        }
        if (prop instanceof IPropertySet.Prop) {
            return getProperty((IPropertySet.Prop<?>) prop); }
        
        if (prop instanceof IsLocalProp) {
            IPropertySet.Prop<?> propToTest = ((IsLocalProp<?>) prop).prop;
            return isDefinedLocally(propToTest);
        }
        
        // Any other key gets the NOT_SUPPORTED value rather than an exception.
        return NOT_SUPPORTED;
    }

    /**
     * Resolves a typed Prop: PROP_SHAPE is rebuilt from its parts, and every other key is looked
     * up along the parent chain.
     */
    @SuppressWarnings ("unchecked")
    public <T> T getProperty(IPropertySet.Prop<T> prop) {
        // A new OccShape is built on each call from the five effective values, so two reads are
        // equal by content but are never the same instance.
        if (prop == PROP_SHAPE) {
            return (T)new OccShape (
                    (VehicleShape)getProperty(PROP_VEHICLE_SHAPE),
                    (ICurve)getProperty(PROP_DIAMETER),
                    (UnitDouble) getProperty(PROP_GEOM_DIAMETER),
                    (ICurve)getProperty(PROP_HEIGHT),
                    (Double)getProperty(PROP_MIN_SQUEEZE_FACTOR_CONST));
        }
        
        // Uses containsKey, so a stored null counts as defined and stops the search. For example,
        // a cylinder shape stores a null vehicle shape, which hides a parent's polygon.
        OccProfile prof = this;
        while (prof != null) {
            if (prof.d_data.containsKey (prop.key)) {
                return (T)prof.d_data.get (prop.key); }
            
            prof = prof.d_parent;
        }

        // Reached when neither this profile nor any ancestor holds the key.
        return prop.defVal;
    }
    
    /**
     * Checks only this profile's own map; values held by parents don't count.
     */
    public boolean isDefinedLocally (IPropertySet.Prop<?> prop) {
        // The composite counts as local when any one of its five parts is set here.
        if (prop == PROP_SHAPE) {
            return isDefinedLocally(PROP_VEHICLE_SHAPE)
                    || isDefinedLocally(PROP_DIAMETER)
                    || isDefinedLocally(PROP_GEOM_DIAMETER)
                    || isDefinedLocally(PROP_HEIGHT)
                    || isDefinedLocally(PROP_MIN_SQUEEZE_FACTOR_CONST);
        }
        return d_data.containsKey (prop.key);
    }
    
    public <T> T remove (IPropertySet.Prop<T> prop) {
        if (prop == PROP_SHAPE) {
            // The old value is built from effective values before the removals, so it may include
            // values inherited from parents.
            T old = getProperty(prop);
            // The five removals are bracketed by pauseUpdates and resumeUpdates, while each
            // removal still calls changedEvt itself.
            pauseUpdates();
            remove(PROP_VEHICLE_SHAPE);
            remove(PROP_DIAMETER);
            remove(PROP_GEOM_DIAMETER);
            remove(PROP_HEIGHT);
            remove(PROP_MIN_SQUEEZE_FACTOR_CONST);
            resumeUpdates();
            return old;
        }
        if (d_data.containsKey (prop.key)) {
            @SuppressWarnings ("unchecked")
            T result = (T)d_data.remove (prop.key);
            // When a HashMap drops below CROSSOVER_SIZE entries it is rebuilt as a ListMap. For
            // example, removing one of five entries leaves four, so the map switches.
            if (d_data.size() < CROSSOVER_SIZE && d_data instanceof HashMap) {
                d_data = new ListMap(d_data);
            }
            // An event fires only when a key was actually present. A null result means either the
            // key was not local or its stored value was null.
            changedEvt ();
            return result;
            
        } else {
            return null;
        }
    }
    
    /**
     * A HashMap is replaced by a new empty ListMap instead of being cleared, and no event fires
     * when the map was already empty.
     */
    public void removeAll () {
        if (!d_data.isEmpty()) {
            if (d_data instanceof HashMap) {
                d_data = new ListMap();
            } else {
                d_data.clear();
            }
            changedEvt();
        }
    }
    
    /**
     * Kept for older callers; it forwards to getDistVal with the same seed scheme.
     */
    @Deprecated
    public UnitDouble getCurveVal(Prop<ICurve> prop, Random rand, long baseSeed) {
        return getDistVal(prop, rand, baseSeed);
    }
    
    @Deprecated
    public <T> T getBagVal(Prop<Urn<T>> prop, Random rand, long baseSeed) {
        return getDistVal(prop, rand, baseSeed);
    }
    
    /**
     * Draws from the effective value found through the parent chain, using the Prop's own seed.
     */
    public <T> T getDistVal(
            Prop<? extends IDistributedVal<T>> prop, Random rand, long baseSeed) {
        
        return getDistVal(getProperty(prop), prop.seed, rand, baseSeed);
    }
    
    /**
     * Overwrites the state of the caller's Random, so any sequence the caller was drawing is
     * reset. Example: baseSeed 6 and propSeed 3 give seed 6 ^ 3 = 5, and every call with that pair
     * returns the same value. Props with seed 0 use baseSeed unchanged, so they all start from the
     * same state.
     */
    public static <T> T getDistVal(
            IDistributedVal<T> distVal,
            long propSeed,
            Random rand,
            long baseSeed) {
        
        assert distVal != null;
        
        long newSeed = baseSeed ^ propSeed;
        rand.setSeed(newSeed);
        return distVal.getValue(rand);
    }
    
    /**
     * Uses the same seed scheme with PROP_SPACING.seed and draws from the curve whatever its type;
     * the unit of the result depends on spacing.type.
     */
    public UnitDouble getSpacingVal(Random rand, long baseSeed) {
        Spacing spacing = getProperty(PROP_SPACING);
        assert spacing != null;
        
        long newSeed = baseSeed ^ PROP_SPACING.seed;
        rand.setSeed(newSeed);
        return spacing.val.getValue(rand);
    }
    
    /**
     * Untyped write entry point: the parent key goes to setProfParent, typed Props go to the typed
     * setter, and any other key, including an IsLocalProp wrapper, is silently ignored.
     */
    @SuppressWarnings ("unchecked")
    @Override
    public <T> void setProperty (Object property, T value) {
        if (property == PROP_PROF_PARENT) {
            setProfParent ((OccProfile)value);
            
        } else if (property instanceof IPropertySet.Prop) {
            setProperty ((IPropertySet.Prop<T>)property, value);
        }
    }
    
    /**
     * An equal value is removed rather than stored. On a child this means the parent's value shows
     * through, not the default, which is why readObject uses plain setProperty for children.
     */
    public <T> void setIfNotDefault (IPropertySet.Prop<T> prop, T value) {
        if (Objects.equals (prop.defVal, value)) { remove (prop); }
        else { setProperty (prop, value); }
    }

    public <T> void setProperty (IPropertySet.Prop<T> prop, T value) {
        // Matched by key equality rather than identity, then split into its five underlying props.
        if (prop.key.equals(PROP_SHAPE.key)) {
            OccShape shape = (OccShape)value;
            // Stores a null vehicle shape locally rather than removing it, so a parent's polygon
            // can't show through the cylinder.
            if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
                setProperty(PROP_DIAMETER, shape.shoulderWidth);
                setProperty(PROP_GEOM_DIAMETER, shape.geomShoulderWidth);
                setProperty(PROP_HEIGHT, shape.height);
                setProperty(PROP_VEHICLE_SHAPE, null);
            } else {
                setProperty(PROP_VEHICLE_SHAPE, shape.vehicleShape);
                remove(PROP_DIAMETER);
                remove(PROP_GEOM_DIAMETER);
                remove(PROP_HEIGHT);
            }
            // The squeeze factor is written in both branches.
            setProperty(PROP_MIN_SQUEEZE_FACTOR_CONST, shape.minSqueezeFactor);
            
        } else {
            d_data.put (prop.key, value);
        }
        // For PROP_SHAPE, the nested writes and removes have already fired their own events, so
        // this is one more event after those.
        changedEvt (prop);
    }

    /**
     * With no name set anywhere in the chain this returns the empty-string default.
     */
    @Override public String getName() { return getProperty (PROP_NAME); }
    @Override public void setName (String name) { setProperty (PROP_NAME, name); }
    
    @Override
    public String toString () { return "OccProfile[name=" + getName() + "]"; }
    
    /**
     * Counts raw map entries, so a shape set through PROP_SHAPE adds up to five entries, depending
     * on which branch ran.
     */
    public int getNumLocal() { return d_data.size(); }
    
    /**
     * The name appears twice in the path: bea("BMan0001") refers to "md5/BMan0001/BMan0001.bea".
     */
    private static IAvatar bea(String name) {
        return new ResourceAvatar(String.format("md5/%1$s/%1$s.bea", name));
    }
    
    /**
     * Builds a new fixed-size list on each call; PROP_OCCMODEL's default urn is built from it once
     * at class load.
     */
    public static Collection<IAvatar> getDefaultAvatars() {
        return Arrays.asList(
                bea("BMan0001"),
                bea("BMan0002"),
                bea("BMan0003"),
                bea("BMan0012"),
                bea("BWom0001"),
                bea("BWom0002"),
                bea("BWom0011"),
                bea("CMan0001"),
                bea("CMan0002"),
                bea("CMan0003"),
                bea("CMan0012"),
                bea("CWom0001"),
                bea("CWom0018"),
                bea("CWom0019"));
    }
    
    /**
     * Takes the wrapped function prop's key and display name, with a null default value.
     */
    public static class ProfileVisFunctionProp extends IPropertySet.Prop<IProfileFunction>
            implements INamedProp {
        public final Function1dProp fprop;
        
        public ProfileVisFunctionProp (Function1dProp fprop) {
            super (fprop.key, null);
            this.fprop = fprop;
        }
        @Override
        public String getDisplayName() {
            return fprop.getDisplayName();
        }
    }
    
    /**
     * Shares the key of the Function1dProp it wraps, so the stored value is an IProfileFunction.
     * When nothing is stored anywhere, the default FromLevelFundamental.INSTANCE hands back the
     * profile's PROP_FUNDAMENTAL.
     */
    public static class ProfileFunctionProp extends IPropertySet.Prop<IProfileFunction>
            implements INamedProp {
        public final Function1dProp fprop;
        
        public ProfileFunctionProp (Function1dProp fprop) {
            super (fprop.key, FromLevelFundamental.INSTANCE);
            this.fprop = fprop;
        }
        @Override
        public String getDisplayName() {
            return fprop.getDisplayName();
        }
    }
    
    /**
     * Returns the same function for any profile. equals and hashCode dereference function, so it
     * must be non-null for them to work.
     */
    public static class ConstProfileFunction implements IProfileFunction, Serializable {
        static final long serialVersionUID = 1L;
        public final IFunction1d function;
        public ConstProfileFunction (IFunction1d fund) { function = fund; }
        @Override public IFunction1d apply(OccProfile profile) { return function; }
        @Override public boolean equals(Object obj) {
            return obj == this 
                    || obj instanceof ConstProfileFunction
                    && ((ConstProfileFunction)obj).function.equals(function);
        }
        @Override public int hashCode () { return 0x01908f3e ^ function.hashCode(); }
    }
    
    /**
     * equals is identity-based, so readResolve returns INSTANCE to collapse deserialized copies
     * back into the singleton; otherwise a loaded value would not equal the default.
     */
    public static class FromLevelFundamental implements IProfileFunction, Serializable {
        static final long serialVersionUID = 1L;
        public static final FromLevelFundamental INSTANCE = new FromLevelFundamental ();
        private FromLevelFundamental () {}
        @Override public IFunction1d apply(OccProfile profile) {
            return profile.getProperty(PROP_FUNDAMENTAL);
        }
        @Override public boolean equals(Object obj) { return obj == this; }
        public Object readResolve () throws ObjectStreamException
            { return INSTANCE; }
    }
    
    // profile property with a distribution seed and a display name
    public static class Prop<T> extends IPropertySet.Prop<T> implements INamedProp {
        
        /**
         * XORed with the caller's base seed in getDistVal. Props built with the four-argument
         * constructor get 0.
         */
        public final long seed;
        public final boolean geometric;
        public final boolean canBeDisabled;
        public final String displayName;
        
        public Prop (String name, T defVal, boolean geometric, String displayName) {
            this(name, 0, defVal, geometric, displayName);
        }
        
        public Prop (
                String name,
                long seed,
                T defVal,
                boolean geometric,
                String displayName) {
            this(name, seed, defVal, geometric, displayName, false);
        }
        
        public Prop (
                String name,
                long seed,
                T defVal,
                boolean geometric,
                String displayName,
                boolean canBeDisabled) {
            
            super (name, defVal);
            this.seed = seed;
            this.geometric = geometric;
            this.displayName = displayName;
            this.canBeDisabled = canBeDisabled;
        }
        
        /**
         * A prop whose default is null, such as PROP_GEOM_DIAMETER, reports false here whatever is
         * stored later.
         */
        public boolean isDistributed() { return defVal instanceof IDistributedVal; }
        
        /**
         * Wraps a single value in the same distribution family as the default: a one-value Urn for
         * urn props, a constant or disabled curve for curve props.
         */
        public <T2> IDistributedVal<T2> newDistConstant(T2 val) {
            if (defVal instanceof IUrn) {
                return new Urn<>(Collections.singleton(val));
            } else if (defVal instanceof ICurve) {
                assert defVal instanceof ICurve && val instanceof UnitDouble;
                UnitDouble ud = (UnitDouble)val;
                // For example, a NaN in meters becomes a DisabledCurve in meters for
                // PROP_SOCIAL_DIST, but a ConstantCurve of NaN for a prop without canBeDisabled.
                return canBeDisabled && Double.isNaN(ud.getRawValue())
                        ? (IDistributedVal<T2>)(new DisabledCurve(ud.getUnit()))
                        : (IDistributedVal<T2>)(new ConstantCurve((UnitDouble)val));
            } else {
                // Props whose default is neither an urn nor a curve, such as PROP_NAME, have no
                // distributed form.
                return null;
            }
        }
        
        @Override public String toString () { return "[OccProfile.Prop:" + key + "]"; }
        @Override public String getDisplayName() { return displayName; }
    }
    
    // used to quickly access whether a prop has local values
    public static class IsLocalProp<T> {
        
        public final IPropertySet.Prop<T> prop;
        
        public IsLocalProp (IPropertySet.Prop<T> prop) {
            this.prop = prop;
        }
        
        /**
         * Equality follows the wrapped prop, so a freshly built wrapper matches the one already
         * held in PROP_TYPES.
         */
        @Override
        public boolean equals (Object obj) {
            return !(obj instanceof IsLocalProp)
                    ? false : ((IsLocalProp<?>)obj).prop.equals (prop);
        }
        
        @Override public int hashCode() { return 157782591 + prop.hashCode(); }
        
        @Override public String toString() { return "[OccProfile.IsLocalProp:" + prop.key + "]"; }
    }
    
    /**
     * Each constant carries a function that, given an agent and a Random, turns the profile's
     * PROP_SPACING curve into a comfort distance in meters.
     */
    public static enum SpacingType {
        /**
         * The drawn spacing value is used directly as the distance.
         */
        COMFORT_DIST(
                intl("Comfort Distance"),
                (agent, rnd) -> 
                    agent.getProfile().getSpacingVal(rnd,  agent.getProfileSeed())),
        DENSITY(
                intl("From Queue Density"),
                (agent, rnd) -> {
                    // Draws the agent's shoulder width and halves it to get a radius.
                    // getSpacingVal then reseeds the Random, so the spacing draw doesn't depend on
                    // the width draw.
                    UnitDouble radius = ((UnitDouble) agent.calcDistributedProfileVal(
                            PROP_DIAMETER, rnd)).scale(0.5);
                    UnitDouble density = agent.getProfile().getSpacingVal(rnd,  agent.getProfileSeed());
                    // The spacing value is read as agents per m². For example, a density of 1 with
                    // a 0.4558 m width (radius 0.2279) gives about 0.619 m.
                    double cd = getComfortDistanceFromDensity(
                            density.getValue(Unit.ONE.divide(SI.METER.pow(2))),
                            radius.getValue(SI.METER));
                    return new UnitDouble(cd, SI.METER);
                }),
                AREA(
                        intl("From Queue Area"),
                        (agent, rnd) -> {
                            // Same as DENSITY, but the spacing value is read as m² per agent and
                            // inverted first. For example, 0.25 m² gives a density of 4 and about
                            // 0.0815 m at a 0.4558 m width.
                            UnitDouble radius = ((UnitDouble) agent.calcDistributedProfileVal(
                                    PROP_DIAMETER, rnd)).scale(0.5);
                            UnitDouble area = agent.getProfile().getSpacingVal(rnd,  agent.getProfileSeed());
                            double cd = getComfortDistanceFromDensity(
                                    1 / area.getValue(SI.METER.pow(2)),
                                    radius.getValue(SI.METER));
                            return new UnitDouble(cd, SI.METER);
                        });

        public final String desc;
        /**
         * Called with the agent and a Random; every constant's function returns meters.
         */
        public final BiFunction<EgressAgent, Random, UnitDouble> getComfortDist;

        private SpacingType(String desc, BiFunction<EgressAgent, Random, UnitDouble> gcd) {
            this.desc = desc;
            this.getComfortDist = gcd;
        }
    }

    /**
     * Calculates a comfort distance from a density and a radius: the spacing of a hexagonal
     * packing at the given density, less the agent diameter, and never below zero.
     * @param density Density of agents (per m^2).
     * @param radius Radius of circle inscribing agent (m).
     * @return Comfort distance (m).
     */
    public static double getComfortDistanceFromDensity(double density, double radius) {
        // 12^0.25 is about 1.8612. Density 1 with radius 0.2279 gives 1.0746 − 0.4558 ≈ 0.619.
        // Density 9 gives about 0.358 − 0.456, which is clamped to 0. Density 0 divides by zero
        // and yields positive infinity.
        return Math.max(2.0 / (Math.sqrt(density) * Math.pow(12, 0.25)) - 2 * radius, 0.0);
    }
    
    /**
     * Holds PROP_SPACING's value: a type plus a curve whose unit depends on that type.
     */
    public static class Spacing implements Serializable {

        static final long serialVersionUID = 1L;

        public final ICurve val;
        public final SpacingType type;

        public Spacing(SpacingType type, ICurve val) {
            this.type = type;
            this.val = val;
        }

        @Override
        public boolean equals(Object o) {
            // Compares type by identity and curve by equals, so val must be non-null.
            return o == this
                    || o instanceof Spacing
                    && ((Spacing) o).type == type
                    && ((Spacing) o).val.equals(val);
        }

        @Override
        public int hashCode() {
            return 0xa234ff3e ^ Objects.hash(type, val);
        }
        
        @Override
        public String toString() {
            // Prints the type's localized description followed by the curve, as in "Comfort
            // Distance=…".
            String desc = type.desc;
            return String.format("%s=%s", desc, val.toString());
        }
    }
    
    /**
     * The value behind PROP_SHAPE: either a cylinder described by width and height curves, or a
     * polygon given by a vehicle shape. Both kinds carry a squeeze factor.
     */
    public static class OccShape implements Serializable, IRestorable, Cloneable {

        static final long serialVersionUID = 1L;
        public VehicleShape vehicleShape;
        public ICurve shoulderWidth;
        public UnitDouble geomShoulderWidth;
        public Double minSqueezeFactor;
        public ICurve height;
        /**
         * Fixed at construction: a null vehicle shape means CYLINDER and any other means POLYGON.
         */
        public final VehicleShape.ShapeType type;

        public OccShape(VehicleShape vehicleShape, ICurve shoulderWidth,
                UnitDouble geomShoulderWidth, ICurve height, Double minSqueezeFactor) {
            this.vehicleShape = vehicleShape;
            this.shoulderWidth = shoulderWidth;
            this.geomShoulderWidth = geomShoulderWidth;
            this.height = height;
            this.minSqueezeFactor = minSqueezeFactor;
            this.type = vehicleShape == null
                    ? VehicleShape.ShapeType.CYLINDER
                    : VehicleShape.ShapeType.POLYGON;
        }

        /**
         * Hashes only the fields that equals compares for the type, so equal shapes hash alike.
         */
        @Override
        public int hashCode() {
            int hash = 1018420;
            hash ^= type.hashCode();
            switch (type) {
            case CYLINDER:
                hash += Objects.hash(shoulderWidth, geomShoulderWidth, height, minSqueezeFactor);
                break;
            case POLYGON:
                hash += Objects.hash(vehicleShape, minSqueezeFactor);
                break;
            }
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (!(other instanceof OccShape)) {
                return false;
            }

            OccShape otherShape = (OccShape) other;
            if (type != otherShape.type) {
                return false;
            }
            // Objects.equals allows a null squeeze factor on either side.
            if (!Objects.equals(minSqueezeFactor, otherShape.minSqueezeFactor)) {
                return false;
            }

            switch (type) {
            case CYLINDER:
                // The geometry width may be null; the width and height curves must be non-null
                // here.
                return shoulderWidth.equals(otherShape.shoulderWidth)
                        && Objects.equals(geomShoulderWidth, otherShape.geomShoulderWidth)
                        && height.equals(otherShape.height);
            case POLYGON:
                return vehicleShape.equals(otherShape.vehicleShape);
            default:
                return false;
            }
        }

        /**
         * Copies the five mutable fields; type keeps the value set at construction.
         */
        @Override
        public void restoreFrom(Object obj) {
            if (!(obj instanceof OccShape)) {
                return;
            }
            OccShape vs = (OccShape) obj;
            this.vehicleShape = vs.vehicleShape;
            this.shoulderWidth = vs.shoulderWidth;
            this.geomShoulderWidth = vs.geomShoulderWidth;
            this.height = vs.height;
            this.minSqueezeFactor = vs.minSqueezeFactor;
        }

        @Override
        public Object getRestoreObj() {
            return clone();
        }

        /**
         * The vehicle shape is cloned, while the curves, geometry width and factor are shared with
         * the original.
         */
        @Override
        public OccShape clone() {
            VehicleShape newVS = vehicleShape != null ? vehicleShape.clone() : null;
            OccShape clone = new OccShape(
                    newVS,
                    shoulderWidth,
                    geomShoulderWidth,
                    height,
                    minSqueezeFactor);
            return clone;
        }
        
        /**
         * For a cylinder, this is the largest value of the shoulder-width curve. For a polygon, it
         * is VehicleBody.computeRadius over the pivot and body points, in meters. A type that is
         * neither gives null.
         */
        public UnitDouble getWidth() {
            if (type.equals(VehicleShape.ShapeType.CYLINDER)) {
                return shoulderWidth.getMax();
            } else if (type.equals(VehicleShape.ShapeType.POLYGON)) {
                double w = VehicleBody.computeRadius(
                        vehicleShape.getProperty(VehicleShape.PROP_PIVOT),
                        vehicleShape.getBodyPoints());
                return new UnitDouble(w, SI.METER);
            }
            return null;
        }
    }
    
    /**
     * Gives an empty Optional for IPropertySet.Prop keys that are not this class's Prop, such as
     * the function props, so callers can reach seed and display name only where they exist.
     */
    @SuppressWarnings ("unchecked")
    public static <T> Optional<Prop<T>> toProfProp (IPropertySet.Prop<T> prop) {
        return prop instanceof Prop ? Optional.of ((Prop<T>)prop) : Optional.empty();
    }
    
    
    /**
     * Builds a two-point piecewise function: full speed at density 0.55, falling along a fixed
     * slope to ymin. For ymin = 0.15 the second point falls at a density of about 3.28.
     */
    public static IFunction1d getSFPEFundamentalCurve(double ymin) {

        double A = 0.266;
        double slope = -0.31158486587794304;
        // The line passes through (0.55, 1); solving it for y = ymin gives xmin. With ymin 0.15:
        // intercept ≈ 1.1714, and xmin = (0.15 − 1.1714) / −0.3116 ≈ 3.28.
        double intercept = 1 - slope * 0.55;
        double xmin = (ymin - intercept) / slope;
        
        double[] x = new double[]{
                0.55,
                xmin};
        double[] y = new double[]{
                1.0,
                ymin};
        
        
        // The density axis uses SIUS.newud with the same 3 that the fundamental prop's density
        // axis is built with.
        PiecewiseFunction1d.Entry[] entries = {
                new PiecewiseFunction1d.Entry(
                        SIUS.newud(x[0], 3),
                        new UnitDouble(y[0], Unit.ONE)),
                new PiecewiseFunction1d.Entry(
                        SIUS.newud(x[1], 3),
                        new UnitDouble(y[1], Unit.ONE))};
        return new PiecewiseFunction1d(entries);
    }
    
    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
        { throw (T)thrown; }

    /**
     * Hashes over every prop in ALL_PROPS.
     */
    public PropHasher getHasher() {
        return getHasher(Predicates.alwaysTrue());
    }

    public PropHasher getHasher(Predicate<IPropertySet.Prop> propFilter) {
        return new PropHasher(this, propFilter);
    }

    /**
     * Wraps a profile so that it hashes and compares by its effective values for the filtered
     * props rather than by identity, for use as a map key.
     */
    public static class PropHasher {
        
        public final OccProfile profile;
        public final Predicate<IPropertySet.Prop> propFilter;
        
        public PropHasher (OccProfile profile, Predicate<IPropertySet.Prop> propFilter) {
            this.profile = profile;
            this.propFilter = propFilter;
        }

        /**
         * Collects effective values, inherited ones included, in ALL_PROPS order, so two profiles
         * with the same resolved values hash alike even if their parent chains differ.
         */
        @Override public int hashCode () {
            List<IPropertySet.Prop<?>> allPropTypes = ALL_PROPS;
            List<Object> values = new ArrayList<>(allPropTypes.size());
            for (int i = 0; i < allPropTypes.size(); ++i) {
                IPropertySet.Prop<?> prop = allPropTypes.get(i);
                if (!propFilter.test(prop)) {
                    continue; }
                
                values.add(profile.getProperty(prop));
            }
            return 0x00437fa3 ^ values.hashCode(); 
        }
        
        /**
         * Only this hasher's filter is applied; the other hasher's filter is not consulted.
         */
        @Override public boolean equals (Object obj) {
            if (obj == this) { return true; }
            if (!(obj instanceof PropHasher)) { return false; }
            PropHasher hasher = (PropHasher)obj;
            // Wrapping the same profile counts as equal without comparing any values.
            if (hasher.profile == profile) { return true; }
            for (IPropertySet.Prop<?> prop : getAllPropTypes()) {
                if (!propFilter.test(prop)) {
                    continue; }
                
                Object v1 = profile.getProperty(prop);
                Object v2 = hasher.profile.getProperty(prop);
                // deepEquals compares array values by content; PROP_SHAPE values compare equal by
                // content even though each read builds a new OccShape.
                if (!Objects.deepEquals(v1, v2)) { return false; }
            }
            return true;
        }
    }
    
    /**
     * Draws the seed from one static Random shared by all callers.
     */
    public static long newSeed () {
        return theUtil.randomSeed(s_curveSeedGen);
    }
    
    private static final Random s_curveSeedGen = new Random ();
    
    /**
     * A HashMap with fewer than this many entries is converted back to a ListMap in remove.
     */
    private static final int CROSSOVER_SIZE = 5;
    
    /**
     * Followed by getProperty when a key is missing locally; null marks a root.
     */
    private OccProfile d_parent;
    /**
     * Holds only locally set values keyed by Prop key; it is either a ListMap or a HashMap, which
     * clone and remove both handle.
     */
    private Map<Object, Object> d_data;
    
    /**
     * Per-type accept/reject settings plus one shared exception list. Each type's rejected flag
     * decides what the list means for that type: when rejected is true the list holds rejected
     * objects, and when false it holds the only accepted ones.
     */
    public static class CompRestrictions implements Serializable, Cloneable {
        static final long serialVersionUID = 1;
        
        /**
         * Shared by all types; getObjs and the class filters in get pick out the entries for one
         * type.
         */
        public final Set<IMerlinObj> comps;
        
        public CompRestrictionsInfo roomInfo;
        public CompRestrictionsInfo doorInfo;
        public CompRestrictionsInfo stairInfo;
        public CompRestrictionsInfo escalatorInfo;
        public CompRestrictionsInfo rampInfo;
        public CompRestrictionsInfo movingWalkwayInfo;
        public CompRestrictionsInfo elevatorInfo;
        
        /**
         * Every type is built as rejected=true with mode ALL, and the list starts empty, so
         * isAccepted returns true for every object.
         */
        public CompRestrictions () {
            this (new HashSet (),
                new CompRestrictionsInfo (true, Mode.ALL),
                new CompRestrictionsInfo (true, Mode.ALL),
                new CompRestrictionsInfo (true, Mode.ALL),
                new CompRestrictionsInfo (true, Mode.ALL),
                new CompRestrictionsInfo (true, Mode.ALL),
                new CompRestrictionsInfo (true, Mode.ALL),
                new CompRestrictionsInfo (true, Mode.ALL));
        }
        
        /**
         * The parameters list doorInfo before roomInfo, unlike the fields; clone passes them in
         * this same order.
         */
        public CompRestrictions (
                Set<IMerlinObj> comps,
                CompRestrictionsInfo doorInfo,
                CompRestrictionsInfo roomInfo,
                CompRestrictionsInfo stairInfo,
                CompRestrictionsInfo escalatorInfo,
                CompRestrictionsInfo rampInfo,
                CompRestrictionsInfo movingWalkwayInfo,
                CompRestrictionsInfo elevatorInfo) {
            this.comps = comps;
            this.doorInfo = doorInfo;
            this.roomInfo = roomInfo;
            this.stairInfo = stairInfo;
            this.escalatorInfo = escalatorInfo;
            this.rampInfo = rampInfo;
            this.movingWalkwayInfo = movingWalkwayInfo;
            this.elevatorInfo = elevatorInfo;
        }
        
        /**
         * Streams that lack the escalator or walkway settings get copies of the stair or ramp
         * settings, so those objects keep behaving as before the split.
         */
        private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject ();
            if (escalatorInfo == null) {
                escalatorInfo = new CompRestrictionsInfo (
                        stairInfo.rejected,
                        stairInfo.mode); }
            if (movingWalkwayInfo == null) {
                movingWalkwayInfo = new CompRestrictionsInfo (
                        rampInfo.rejected,
                        rampInfo.mode); }
        }
    
        /**
         * Looks up the object's type setting, adjusts it for escalator direction modes, then
         * applies the list rule.
         */
        public boolean isAccepted (IMerlinObj obj) {
            CompRestrictionsInfo info = getTypeInfo (obj);
            boolean typeAccepted = isTypeAccepted (info);

            // For escalators under UP_ONLY or DOWN_ONLY, the type flag is XORed with whether the
            // escalator points the named way, and it is inverted again when the escalator points
            // neither up nor down.
            if (
                    obj instanceof EgressStair &&
                    ((EgressStair)obj).isEscalator() &&
                    (this.escalatorInfo.mode == Mode.UP_ONLY || this.escalatorInfo.mode == Mode.DOWN_ONLY)
                ) {
                    
                    if (this.escalatorInfo.mode == Mode.UP_ONLY) typeAccepted = typeAccepted ^ ((EgressStair)obj).isOrientedUp();
                    if (this.escalatorInfo.mode == Mode.DOWN_ONLY) typeAccepted = typeAccepted ^ ((EgressStair)obj).isOrientedDown();
                    if (!((EgressStair)obj).isOrientedDown() && !((EgressStair)obj).isOrientedUp())
                        typeAccepted = !typeAccepted;
                
            }
             
            
            // With rejected=true, an unlisted object is accepted and a listed one is not. With
            // rejected=false, only a listed object is accepted.
            return typeAccepted && comps.contains (obj) ||
                !typeAccepted && !comps.contains (obj);
        }

        public void accept(IMerlinObj obj) {
            add(obj, true);
        }
        
        public void reject (IMerlinObj obj) {
            add(obj, false);
        }
            
        /**
         * Does nothing when the object is already in the requested state. Otherwise it adds or
         * removes the object from the list depending on what the list means for its type.
         */
        private void add (IMerlinObj obj, boolean accept) {
            if (accept == isAccepted (obj))
                return;
                
            CompRestrictionsInfo info = getTypeInfo (obj);
            boolean typeAccepted = isTypeAccepted (info);
            // Example: under rejected=true, rejecting an unlisted object adds it to the list and
            // switches the mode to FROM_LIST; accepting it again removes it from the list. The
            // mode is not reset on removal.
            if (accept == typeAccepted) {
                comps.add (obj);
                setTypeMode(info, Mode.FROM_LIST);
            } else {
                comps.remove (obj);
            }
        }
        
        /**
         * Stores the inverse: accepting=true sets rejected=false, which makes the list hold
         * accepted objects.
         */
        public void setTypeAccepted (CompRestrictionsInfo info, boolean accepting) {
            info.rejected = !accepting;
        }
        
        public void setTypeMode (CompRestrictionsInfo info, Mode mode) {
            info.mode = mode;
        }
        
        /**
         * Unlike setTypeAccepted, this takes the rejected flag directly rather than its inverse.
         */
        public void setTypeInfo (CompRestrictionsInfo info, Mode mode, boolean rejected) {
            info.mode = mode;
            info.rejected = rejected;
        }
        
        public boolean isTypeAccepted (CompRestrictionsInfo info) {
            return !info.rejected;
        }
        
        public Mode getTypeMode (CompRestrictionsInfo info) {
            return info.mode;
        }
        
        private static final Predicate<EgressStair> isEscalator = stair -> stair.isEscalator();
        private static final Predicate<EgressCorridor> isMovingWalkway = ramp -> ramp.isMovingWalkway();
        
        /**
         * Matches exact classes with getClass, so subclasses of these types are not matched.
         * Stairs and corridors are further split into escalators and moving walkways.
         */
        public CompRestrictionsInfo getTypeInfo (IMerlinObj obj) {
            if (obj.getClass () == EgressDoor.class) {
                return doorInfo;
            }
            if (obj.getClass () == EgressRoom.class) {
                return roomInfo;
            }
            if (obj.getClass () == EgressStair.class) {
                if (isEscalator.test((EgressStair) obj)) {
                    return escalatorInfo;
                } else {
                    return stairInfo;
                }
            }
            if (obj.getClass () == EgressCorridor.class) {
                if (isMovingWalkway.test((EgressCorridor) obj)) {
                    return movingWalkwayInfo;
                } else {
                    return rampInfo;
                }
            }
            if (obj.getClass () == Elevator.class) {
                return elevatorInfo;
            }
            // Other classes trip the assertion when assertions are enabled and otherwise return
            // null.
            assert false;
            return null;
        }

        /**
         * Copies the list into a new set and clones each type setting, so the clone can be edited
         * without touching the original.
         */
        @Override
        public CompRestrictions clone() {
            return new CompRestrictions(
                    new HashSet(comps),
                    doorInfo.clone(),
                    roomInfo.clone(),
                    stairInfo.clone(),
                    escalatorInfo.clone(),
                    rampInfo.clone(),
                    movingWalkwayInfo.clone(),
                    elevatorInfo.clone());
        }
            
        /**
         * Returns a new set of the listed objects that are instances of clazz; changes to it don't
         * reach the list.
         */
        public <T extends IMerlinObj> Set<T> getObjs(Class<T> clazz) {
            Set<T> objs = new HashSet();
            for (IMerlinObj obj : comps) {
                if (clazz.isInstance(obj)) {
                    objs.add((T)obj);
                }
            }
            return objs;
        }

        public void addAll(Set<? extends IMerlinObj> objs) {
            comps.addAll(objs);
        } 

        /**
         * Matches are gathered first and removed afterwards, which avoids changing the set while
         * iterating over it.
         */
        public void removeAll (Class clazz) {
            Set<IMerlinObj> toRemove = new HashSet ();
            for (IMerlinObj acomp: this.comps) {
                if (clazz.isInstance (acomp)) {
                    toRemove.add (acomp);
                }
            }
            this.comps.removeAll (toRemove);
        }
        
        /**
         * Compares all seven type settings and the list; the order in which entries were added
         * doesn't matter.
         */
        @Override public boolean equals (Object other) {
            if (!(other instanceof CompRestrictions)) {
                return false;
            }
            CompRestrictions otherRest = (CompRestrictions) other;
            return otherRest.roomInfo.equals(this.roomInfo) &&
                    otherRest.doorInfo.equals(this.doorInfo) &&
                    otherRest.stairInfo.equals(this.stairInfo) &&
                    otherRest.rampInfo.equals(this.rampInfo) &&
                    otherRest.movingWalkwayInfo.equals(this.movingWalkwayInfo) &&
                    otherRest.escalatorInfo.equals(this.escalatorInfo) &&
                    otherRest.elevatorInfo.equals(this.elevatorInfo) &&
                    otherRest.comps.equals(this.comps);
            
        }
        
        /**
         * Uses an always-true filter and doesn't force the complement.
         */
        public <T extends IMerlinObj> Set<T> getRejected(
                Class<T> clazz,
                Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr) {
            return getRejected(clazz, root, cr, Predicates.alwaysTrue(), false);
        }

        public <T extends IMerlinObj> Set<T> getRejected(
                Class<T> clazz,
                Composite<? extends IMerlinObj> root,
                CompRestrictionsInfo cr,
                Predicate<IMerlinObj> filter,
                boolean alwaysAddToList) {
            
            return get(clazz, root, filter, false, cr, alwaysAddToList);
        }

        /**
         * Same defaults as getRejected, asking for accepted objects instead.
         */
        public <T extends IMerlinObj> Set<T> getAccepted(
                Class<T> clazz,
                Composite<? extends IMerlinObj> root, 
                CompRestrictionsInfo cr) {
            return getAccepted(clazz, root, cr, Predicates.alwaysTrue(), false);
        }

        public <T extends IMerlinObj> Set<T>getAccepted(
                Class<T> clazz,
                Composite<? extends IMerlinObj> root,
                CompRestrictionsInfo cr,
                Predicate<IMerlinObj> filter,
                boolean alwaysAddToList) {
            
            return get(clazz, root, filter, true, cr, alwaysAddToList);
        }

        /**
         * Returns the list itself when it already holds the wanted kind (accepted or rejected).
         * Otherwise it returns every object of clazz under root minus the listed ones. The filter
         * applies in both cases.
         */
        private <T extends IMerlinObj> Set<T> get(
                Class<T> clazz,
                Composite<? extends IMerlinObj> root,
                Predicate<IMerlinObj> filter,
                boolean accept,
                CompRestrictionsInfo cr,
                boolean alwaysAddToList) {

            Set<T> objs = getObjs(clazz);
            
            // Example: with rejected=true the list holds rejected objects, so a request for
            // rejected ones returns the filtered list unless alwaysAddToList forces the
            // complement.
            if (this.isTypeAccepted(cr) == accept && !alwaysAddToList) {
                return theUtil.filter(objs, filter);
            }
            
            // root.flatten returns every object of clazz under the root; stairs and corridors are
            // then narrowed to the kind that cr governs before the listed objects are subtracted.
            Set<T> allObjs = new HashSet(root.flatten(clazz));
            // Each of the four blocks compares cr by identity with a field, so only the setting
            // objects held by this instance select these splits.
            if (clazz == EgressStair.class && cr == stairInfo && allObjs.size() > 0) {
                ArrayList<T> list = new ArrayList<>();
                for (T obj : allObjs) {
                    if (isEscalator.test((EgressStair) obj))
                        list.add(obj);
                }
                allObjs.removeAll(list);
            }
            if (clazz == EgressStair.class && cr == escalatorInfo && allObjs.size() > 0) {
                ArrayList<T> list = new ArrayList<>();
                for (T obj : allObjs) {
                    if (!isEscalator.test((EgressStair) obj))
                        list.add(obj);
                }
                allObjs.removeAll(list);
            }
            if (clazz == EgressCorridor.class && cr == rampInfo && allObjs.size() > 0) {
                ArrayList<T> list = new ArrayList<>();
                for (T obj : allObjs) {
                    if (isMovingWalkway.test((EgressCorridor) obj))
                        list.add(obj);
                }
                allObjs.removeAll(list);
            }
            if (clazz == EgressCorridor.class && cr == movingWalkwayInfo && allObjs.size() > 0) {
                ArrayList<T> list = new ArrayList<>();
                for (T obj : allObjs) {
                    if (!isMovingWalkway.test((EgressCorridor) obj))
                        list.add(obj);
                }
                allObjs.removeAll(list);
            }
            
            
            // Removes every listed object of clazz, including listed ones of the other kind, which
            // the split above has already excluded.
            allObjs.removeAll(objs);
            
            return theUtil.filter(allObjs, filter);
        }

        /**
         * In this class, NONE and ALL are set by stream migration, FROM_LIST by add, UP_ONLY and
         * DOWN_ONLY steer the escalator direction logic, and FROM_BEHAVIOR is set on root
         * elevators during migration.
         */
        public static enum Mode {
            ALL, NONE, FROM_LIST, 
            UP_ONLY,
            DOWN_ONLY,
            FROM_BEHAVIOR;
        }
        
        /**
         * A mutable pair of the rejected flag and a mode for one component type; copied by clone
         * and compared by value.
         */
        public static class CompRestrictionsInfo implements Serializable, Cloneable {

            static final long serialVersionUID = 1;
            public boolean rejected;
            public Mode mode;
            
            public CompRestrictionsInfo (boolean rejected, Mode mode) {
                this.rejected = rejected;
                this.mode = mode;
            }
                
            /**
             * Same as the per-type settings the default CompRestrictions builds: rejected=true
             * with mode ALL.
             */
            public CompRestrictionsInfo () {
                this (true, Mode.ALL);
            }

            @Override
            public CompRestrictionsInfo clone() {
                return new CompRestrictionsInfo(
                        this.rejected,
                        this.mode);
            }
            
            @Override 
            public boolean equals (Object other) {
                if (!(other instanceof CompRestrictionsInfo)) {
                    return false;    
                }
                return this.rejected == ((CompRestrictionsInfo) other).rejected &&
                        this.mode == ((CompRestrictionsInfo) other).mode;
            }
       
            /**
             * Uses the same two fields as equals; mode must be non-null.
             */
            @Override
            public int hashCode() {
                return this.mode.hashCode() + (rejected ? 1 : 0);
            }
        }   

        /**
         * Matches exact classes only, so a subclass of an allowed class is not acceptable.
         */
        public static boolean isAcceptableType(Class<? extends ICompElement> clazz) {
            List<Class<?>> allowedClasses = Arrays.asList(getAllowedClasses());
            return allowedClasses.contains(clazz);
        }

        public static Class<?>[] getAllowedClasses() {
            return new Class[] {
                EgressDoor.class,
                EgressRoom.class,
                EgressStair.class,
                EgressCorridor.class,
                Elevator.class
            };
        }

        /**
         * Checks every object in the flattened selection against the allowed classes; an empty
         * selection returns true.
         */
        public static boolean allAcceptableTypes(MerlinSelectionModel sel) {
            List<Class<?>> allowedClasses = Arrays.asList(getAllowedClasses());
            for (IMerlinObj obj : sel.flatten(IMerlinObj.class)) {
                if (!allowedClasses.contains(obj.getClass())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Leaves out the escalator and walkway settings that equals compares, so equal objects
         * still hash alike.
         */
        @Override
        public int hashCode() {
            return this.comps.hashCode() +
                    this.doorInfo.hashCode() + 
                    this.roomInfo.hashCode() + 
                    this.stairInfo.hashCode() + 
                    this.rampInfo.hashCode() + 
                    this.elevatorInfo.hashCode();
        }

        /**
         * Collects rejected objects for each type, splitting stairs from escalators and ramps from
         * walkways by filter; elevators come from md.elevators and all others from md.floors.
         */
        public Set<IMerlinObj> getAllRejected(MerlinData md) {
            Set<IMerlinObj> allRejected = new HashSet<>();
            CompRestrictions cr = this;
            
            // Under a direction mode the escalator query always uses the complement of the list;
            // the post-filter below then sorts escalators by orientation.
            boolean alwaysAddEscalatorsToList = this.escalatorInfo.mode == Mode.UP_ONLY || this.escalatorInfo.mode == Mode.DOWN_ONLY;

            allRejected.addAll(
                    getRejected(
                            EgressRoom.class,
                            md.floors,
                            cr.roomInfo));

            allRejected.addAll(
                    getRejected(
                            EgressDoor.class, 
                            md.floors,
                            cr.doorInfo));

            allRejected.addAll(
                    getRejected(
                            EgressStair.class,
                            md.floors,
                            cr.stairInfo, 
                            stair -> !((EgressStair) stair).isEscalator(),
                            false));

            allRejected.addAll(
                    getRejected(
                            EgressStair.class, 
                            md.floors,
                            cr.escalatorInfo,
                            stair -> ((EgressStair) stair).isEscalator(),
                            alwaysAddEscalatorsToList));

            // Drops any EgressStair among the corridors, then keeps non-walkway corridors for
            // ramps; the next call keeps only walkways.
            allRejected.addAll(
                    getRejected(EgressCorridor.class,
                            md.floors,
                            cr.rampInfo,
                            stair -> {
                                return !(stair instanceof EgressStair) && !((EgressCorridor) stair).isMovingWalkway();
                            },
                            false));
            
            allRejected.addAll(
                    getRejected(EgressCorridor.class,
                            md.floors,
                            cr.movingWalkwayInfo,
                            stair -> {
                                return !(stair instanceof EgressStair) && ((EgressCorridor) stair).isMovingWalkway();
                            },
                            false));

            allRejected.addAll(
                    getRejected(
                            Elevator.class,
                            md.elevators, 
                            cr.elevatorInfo));

            // Non-escalators pass unchanged. An escalator is kept when it points neither way, or
            // points against the mode, for example a down escalator under UP_ONLY.
            if (this.escalatorInfo.mode == Mode.UP_ONLY || this.escalatorInfo.mode == Mode.DOWN_ONLY) {
                Set<IMerlinObj> finalRejected = new HashSet<>();
                for (IMerlinObj comp : allRejected) {
                    if (comp instanceof EgressStair && ((EgressStair)comp).isEscalator()) {
                        if (!((EgressStair)comp).isOrientedUp() && !((EgressStair)comp).isOrientedDown()) {
                            finalRejected.add(comp);
                        }
                        if (this.escalatorInfo.mode == Mode.UP_ONLY && ((EgressStair)comp).isOrientedDown()) {
                            finalRejected.add(comp);
                        }
                        if (this.escalatorInfo.mode == Mode.DOWN_ONLY && ((EgressStair)comp).isOrientedUp()) {
                            finalRejected.add(comp);
                        }
                    } else {
                        finalRejected.add(comp);
                    }
                }
                return finalRejected;
            }

            return allRejected;
        }
        
        /**
         * Mirrors getAllRejected, asking for accepted objects of each type.
         */
        public Set<IMerlinObj> getAllAccepted(MerlinData md) {
            Set<IMerlinObj> allAccepted = new HashSet<>();
            CompRestrictions cr = this;
            
            boolean alwaysAddToList = this.escalatorInfo.mode == Mode.UP_ONLY || this.escalatorInfo.mode == Mode.DOWN_ONLY;

            allAccepted.addAll(
                    getAccepted(
                            EgressRoom.class,
                            md.floors,
                            cr.roomInfo));

            allAccepted.addAll(
                    getAccepted(
                            EgressDoor.class, 
                            md.floors,
                            cr.doorInfo));

            allAccepted.addAll(
                    getAccepted(
                            EgressStair.class,
                            md.floors,
                            cr.stairInfo, 
                            stair -> !((EgressStair) stair).isEscalator(),
                            false));

            allAccepted.addAll(
                    getAccepted(
                            EgressStair.class, 
                            md.floors,
                            cr.escalatorInfo,
                            stair -> ((EgressStair) stair).isEscalator(),
                            alwaysAddToList));

            allAccepted.addAll(
                    getAccepted(EgressCorridor.class,
                            md.floors,
                            cr.rampInfo,
                            stair -> {
                                return !(stair instanceof EgressStair) && !((EgressCorridor) stair).isMovingWalkway();
                            },
                            false));
            
            allAccepted.addAll(
                    getAccepted(EgressCorridor.class,
                            md.floors,
                            cr.movingWalkwayInfo,
                            stair -> {
                                return !(stair instanceof EgressStair) && ((EgressCorridor) stair).isMovingWalkway();
                            },
                            false));

            allAccepted.addAll(
                    getAccepted(
                            Elevator.class,
                            md.elevators, 
                            cr.elevatorInfo));

            // Non-escalators pass unchanged. An escalator is kept only when it points the way the
            // mode names, so one pointing neither way is dropped.
            if (this.escalatorInfo.mode == Mode.DOWN_ONLY || this.escalatorInfo.mode == Mode.UP_ONLY) {
                Set<IMerlinObj> finalAccepted = new HashSet<>();
                for (IMerlinObj comp : allAccepted) {
                    if (comp instanceof EgressStair && ((EgressStair)comp).isEscalator()) {
                        if (this.escalatorInfo.mode == Mode.UP_ONLY && ((EgressStair)comp).isOrientedUp()) {
                            finalAccepted.add(comp);
                        }
                        if (this.escalatorInfo.mode == Mode.DOWN_ONLY && ((EgressStair)comp).isOrientedDown()) {
                            finalAccepted.add(comp);
                        }
                    } else {
                        finalAccepted.add(comp);
                    }
                }
                return finalAccepted;
            }

            return allAccepted;
        }
    }
    
    /**
     * Strips the given components from every restriction that lists them, on profiles and on
     * agents with a local value, recording an undo entry before each change.
     */
    public static void removeCompsFromProfReferences(
            MerlinData md, 
            IFilteredCollection<IMerlinObj> compsToDel) {
        
        // Keyed by identity, so objects sharing one CompRestrictions instance form one group, even
        // if another instance compares equal.
        Map<CompRestrictions, List<AMerlinObj>> compsToObjs = new LinkedIdentityHashMap();
        
        Consumer<AMerlinObj> collect = obj -> {
            
            // Any non-profile object passed in is cast to EgressAgent, and its profile's effective
            // value is read.
            OccProfile prof = obj instanceof OccProfile
                    ? (OccProfile)obj : ((EgressAgent)obj).getProfile();            
            CompRestrictions compRestrictions = (CompRestrictions) 
                    prof.getProperty(PROP_RESTRICTED_COMPONENTS);
            
            // A restriction that lists none of the deleted components is left alone; the default
            // instance with an empty list is always skipped.
            if (compRestrictions.comps.stream().noneMatch(compsToDel::contains)) {
                return; }
            
            // Appends the object to its group, creating the list on the first object.
            compsToObjs.compute(compRestrictions, (key, list) -> {
                if (list == null) {
                    list = new ArrayList<>(); }
                
                list.add(obj);
                return list;
                });
            };
            
        // Profiles are collected by their effective value, so a child without its own restrictions
        // joins the group of the instance it inherits.
        for (OccProfile profile : md.profiles.flatten(OccProfile.class)) {
            collect.accept(profile); }
        
        for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
            if (!agent.getProfile().isDefinedLocally(PROP_RESTRICTED_COMPONENTS)) {
                // without a local value the agent uses its profile's restrictions
                continue; }
            collect.accept(agent); }
        
        // Each group gets one cleaned clone, and every object in the group is set to that same new
        // instance.
        for (CompRestrictions compRestrictions : compsToObjs.keySet()) {
            List<AMerlinObj> list = compsToObjs.get(compRestrictions);
            CompRestrictions newRests = compRestrictions.clone();
            Set<IMerlinObj> restrictedComps = newRests.comps;
            restrictedComps.removeAll(compsToDel);
            
            for (AMerlinObj obj : list) {
                assert obj instanceof IRestorable;
                // The undo entry is inserted before the new value is set, so an undo restores the
                // state from before this change.
                Undo.insertUndoEntry_restore(md, (IRestorable)obj);
                if (obj instanceof OccProfile) {
                    ((OccProfile)obj).setProperty(PROP_RESTRICTED_COMPONENTS, newRests);
                    
                } else if (obj instanceof EgressAgent) {
                    ((EgressAgent)obj).setProperty(PROP_RESTRICTED_COMPONENTS, newRests);
                    
                } else {
                    assert false;
                }
            }
        }
    }
}
