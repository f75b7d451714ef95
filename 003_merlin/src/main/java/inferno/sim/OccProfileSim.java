/*
 * Stores an occupant profile as a sparse map of explicit property overrides, and defines as public
 * static property objects the parameters a profile can carry, each with how it is sampled and
 * written onto an Occupant. Reads return the stored override, or the property's default when none
 * is stored; stair and ramp speeds are instead assembled on the fly from four sub-properties.
 * Applying a profile walks the occupant properties in a sorted order, shape before spacing. Before
 * each draw it reseeds one shared Random from the occupant's base seed XOR the property's seed, so
 * every sample can be reproduced on its own. Nested types supply body-shape generators, spacing
 * rules, profile-level speed-density functions, elevator wait budgets and component restrictions.
 */
package inferno.sim;

import common.data.EscalatorPreference;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IElevator;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ElevatorGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;
import inferno.geom.Inter;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.NodeFilters;
import inferno.sim.path.TriFilters;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.IPropertySet;
import melvotra.util.ListMap;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.UniformCurve;
import melvotra.util.stat.Urn;
import melvotra.util.theUtil;

public class OccProfileSim implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Keys are property keys and values are the overrides; only properties set through setProperty
     * appear here, so defaults are never stored.
     */
    private Map<Object, Object>     d_data = new ListMap<>();

    /**
     * Equality and hash depend only on the stored overrides, so a profile that explicitly stores a
     * value equal to the default is not equal to one that leaves that property unset.
     */
    @Override
    public boolean equals (Object obj) {
        return obj == this || obj instanceof OccProfileSim && ((OccProfileSim) obj).d_data.equals(d_data);
    }
    
    @Override
    public int hashCode () {
        return d_data.hashCode();
    }
    
    /**
     * Builds a key-to-property lookup in declaration order; if two properties share a key, the
     * later one replaces the earlier value but keeps the first one's position in the
     * LinkedHashMap.
     */
    private static LinkedHashMap<Object,IPropertySet.Prop<?>> getAllPropTypesMap(Collection<IPropertySet.Prop<?>> allProps) {
        LinkedHashMap<Object,IPropertySet.Prop<?>> types = new LinkedHashMap<>();
        for (IPropertySet.Prop<?> prop : allProps) {
            types.put(prop.key, prop);
        }
        return types;
    }
    
    /**
     * Bridges the IOccProp view to getProperty; the IOccProp implementations in this class all
     * extend IPropertySet.Prop, and any other implementation yields null (or an assertion failure
     * when assertions are enabled).
     */
    public <T> T getProp(IOccProp<T> prop) {
        assert (prop instanceof IPropertySet.Prop<?>);
        if (prop instanceof IPropertySet.Prop<?>) {
            @SuppressWarnings("unchecked")
            T val = getProperty((IPropertySet.Prop<T>)prop);
            return val;
        }
        return null;
    }
    
    public <T> boolean isDefined (IOccProp<T> prop) {
        assert (prop instanceof IPropertySet.Prop<?>);
        if (!(prop instanceof IPropertySet.Prop<?>)) return false;
        @SuppressWarnings("unchecked")
        IPropertySet.Prop<T> p = (IPropertySet.Prop<T>)prop;
        return isDefined(p);
    }
    
    /**
     * True only for an explicitly stored override, even if its value is null; a property that
     * would return its default reports false.
     */
    public <T> boolean isDefined (IPropertySet.Prop<T> prop) {
        return d_data.containsKey(prop.key);
    }
    
    public  <T> T getProperty (IPropertySet.Prop<T> prop) {
        // Slope-speed properties are never read from the map: a fresh SlopeSpeed is built from the
        // up and down fraction functions and the up and down speed-density functions. The
        // speed-density entries hold IProfileFunction objects that are applied to this profile, so
        // with the default FromLevelFundamental they resolve to this profile's PROP_FUNDAMENTAL
        // curve.
        if (prop instanceof SlopeSpeedProp) {
            SlopeSpeedProp sprop = (SlopeSpeedProp)prop;
            SlopeSpeed sspeed = new SlopeSpeed(
                    getProperty(sprop.fracUpProp),
                    ((IProfileFunction)getProperty(sprop.fundUpProp)).apply(this),
                    getProperty(sprop.fracDownProp),
                    ((IProfileFunction)getProperty(sprop.fundDownProp)).apply(this)); 
            SlopeSpeed espeed, speed;
            // share equal slope speeds between profiles
            synchronized (s_slopeSpeedMap) {
                // Interns the result in the shared WeakHashMap so that profiles producing equal
                // slope speeds return one canonical instance; the lock is needed because
                // WeakHashMap is not synchronized and the map is static.
                espeed = s_slopeSpeedMap.putIfAbsent(sspeed,sspeed);
                speed = (espeed != null) ? espeed : sspeed;
            }
            @SuppressWarnings("unchecked")
            T obj = (T)speed;
            return obj;
        }
        
        // An explicit override wins even when it is null; the cast is unchecked, so a value of the
        // wrong type stored through setProperty(Object, T) only fails where the caller uses it.
        if (d_data.containsKey(prop.key)) {
            @SuppressWarnings("unchecked")
            T t = (T)d_data.get(prop.key);
            return t;
        }
        else {
            return prop.defVal;
        }
    }
    
    /**
     * Looks up the profile's value for the property (override or default) and hands it to the
     * property's own apply, which does any sampling with rgen and seed.
     */
    public <T> void applyToOcc (Occupant occ, Random rgen, long seed, IOccProp<T> prop, KB kb) {
        assert prop instanceof IPropertySet.Prop<?>;
        prop.apply(occ, rgen, seed, getProperty((IPropertySet.Prop<T>)prop), kb);
    }
    
    /**
     * Visits ALL_OCC_PROPS in its sorted order, so PROP_SHAPE is applied before PROP_SPACING,
     * which reads the occupant's body radius; the filter selects which properties are applied, for
     * example by PropOption.
     */
    public void applyToOcc (Occupant occ, Random rgen, long seed, Predicate<? super IOccProp<?>> filter, KB kb) {
        ALL_OCC_PROPS.stream().filter(filter).forEach(prop -> {
            applyToOcc(occ, rgen, seed, prop, kb);
        });
    }
    
    public <T> T getDistVal (Prop<? extends IDistributedVal<T>> prop, Random rand, long baseSeed) {
        return getDistVal(getProperty(prop), prop.seed, rand, baseSeed);
    }
    
    /**
     * Because the generator is reseeded with baseSeed XOR propSeed just before the draw, the
     * sample depends only on those two seeds and not on how many draws came before. The same
     * occupant seed therefore always reproduces the same value, and properties with different
     * seeds draw independently from one shared Random. A null distribution returns null without
     * touching the generator.
     */
    public static <T> T getDistVal (IDistributedVal<T> distVal, long propSeed, Random rand, long baseSeed) {
        if (distVal == null) {
            return null;
        }
        
        final long newSeed = baseSeed ^ propSeed;
        rand.setSeed(newSeed);
        T sval = distVal.getValue(rand);
        return sval;
    }
    
    /**
     * Repeats the draw that PROP_SPACING performs when applied, using the same seed mix, so the
     * same base seed gives the same spacing value that the occupant received; a spacing property
     * that is set but null fails here.
     */
    public UnitDouble getSpacingVal (Random rand, long baseSeed) {
        Spacing spacing = getProperty(PROP_SPACING);
        assert spacing != null;
        final long newSeed = baseSeed ^ PROP_SPACING.seed;
        rand.setSeed(newSeed);
        return spacing.val.getValue(rand);
    }

    /**
     * The spacing type turns the drawn value and the occupant radius into a distance in meters;
     * with the default COMFORT_DIST type and constant 0.08 m, the result is 0.08 m regardless of
     * radius.
     */
    public UnitDouble getComfortDistance(Random rand, final long baseSeed, UnitDouble occRadius) {
        Spacing spacing = getProperty(PROP_SPACING);

        UnitDouble spacingVal = getSpacingVal(rand, baseSeed);
        return spacing.type.comfortDist.get(occRadius, spacingVal);
    }

    /**
     * Accepts an untyped key for generic callers; anything that is not an IPropertySet.Prop is
     * silently ignored.
     */
    public <T> void setProperty (Object property, T value) {
        if (property instanceof IPropertySet.Prop<?>) {
            @SuppressWarnings("unchecked")
            IPropertySet.Prop<T> prop = (IPropertySet.Prop<T>)property;
            setProperty(prop, value);
        }
    }
       
    /**
     * Stores the value even when it equals the default or is null, which changes equals, hashCode,
     * isDefined and getNumLocal.
     */
    public <T> void setProperty (IPropertySet.Prop<T> prop, T value) {
        d_data.put(prop.key, value);
    }
    
    public String getName () {
        return getProperty(PROP_NAME);
    }
    
    public void setName (String name) {
        setProperty(PROP_NAME,name);
    }
    
    @Override
    public String toString () {
        return "OccProfile[name=" + getName() + "]";
    }

    /**
     * Counts explicit overrides only, not the properties that fall back to defaults.
     */
    public int getNumLocal () {
        return d_data.size();
    }
    
    /**
     * Builds a model path from a name, for example "BMan0001" becomes "md5/BMan0001/BMan0001.bea".
     */
    private static String bea (String name) {
        return String.format("md5/%1$s/%1$s.bea",name);
    }
    
    /**
     * Returns the fourteen default avatar paths as a fixed-size list backed by the array; it is
     * the default urn of PROP_OCCMODEL.
     */
    public static Collection<String> getDefaultAvatars () {
        String avatars[]  = {
                bea("BMan0001"), bea("BMan0002"), bea("BMan0003"), bea("BMan0012"),
                bea("BWom0001"), bea("BWom0002"), bea("BWom0011"), 
                bea("CMan0001"), bea("CMan0002"), bea("CMan0003"), bea("CMan0012"),
                bea("CWom0001"), bea("CWom0018"), bea("CWom0019")
        };
        return Arrays.asList(avatars);
    }
    
    /**
     * Same fourteen names as getDefaultAvatars, but bare rather than formatted as paths.
     */
    public static Collection<String> getDefault3dModels () {
        String cmans[]  = {
                "BMan0001", "BMan0002", "BMan0003", "BMan0012",
                "BWom0001", "BWom0002", "BWom0011", 
                "CMan0001", "CMan0002", "CMan0003", "CMan0012",
                "CWom0001", "CWom0018", "CWom0019"
        };
        return Arrays.asList(cmans);
    }

    /**
     * Reads a property's current value back from a configured occupant, for display or comparison
     * with the profile value.
     */
    private static interface GetFromOcc<T> {
        public T get (KB kb, Occupant occ);
    }

    /**
     * Receives a sampled value already converted to a plain double in the unit chosen by the
     * property.
     */
    private static interface ApplyDoubleToOcc {
        public void accept(Occupant occ, double dval);
    }
    
    /**
     * Writes one property onto an occupant; the property is passed so its seed can be mixed with
     * the occupant seed before sampling.
     */
    private static interface ApplyToOcc<T> {
        public void apply(Random rgen, Prop<T> prop, T value, Occupant occ, long seed, KB kb); 
    }
    
    /**
     * Samples a UnitDouble from the curve with the property seed, converts it to the given unit
     * and passes the number to the setter; a null curve passes NaN. For example PROP_MAXVEL's
     * default constant of 1.19 m/s reaches the setter as 1.19.
     */
    private static <T extends ICurve> ApplyToOcc<T> applyCurveToOcc (Unit unit, ApplyDoubleToOcc doubleToOcc) {
        return (rgen, prop, value, occ, seed, kb) -> {
            UnitDouble udVal = (UnitDouble)getDistVal((IDistributedVal<UnitDouble>)value, prop.seed, rgen, seed); 
            double dval = (udVal != null) ? udVal.get(unit) : Double.NaN;
            doubleToOcc.accept(occ, dval);
        };
    }
    
    /**
     * Same conversion as applyCurveToOcc, except that the null check is on the curve itself before
     * sampling; a null curve again passes NaN.
     */
    private static <T extends ICurve> ApplyToOcc<T> applyNullableCurveToOcc (Unit unit, ApplyDoubleToOcc doubleToOcc) {
        return (rgen, prop, value, occ, seed, kb) -> {
            doubleToOcc.accept(occ, value != null ? ((UnitDouble)getDistVal((IDistributedVal<UnitDouble>)value, prop.seed, rgen, seed)).get(unit) : Double.NaN);
        };
    }

    
    /**
     * For properties that are not distributed: the stored value is given to the setter as is, and
     * rgen and seed are not used.
     */
    private static <T> ApplyToOcc<T> applyDirectToOcc (BiConsumer<Occupant, T> setter) {
        return (rgen, prop, value, occ, seed, kb) -> {
            setter.accept(occ, value);
        };
    }
    
    /**
     * Draws one element from the distribution (usually an urn) with the property seed and gives
     * the drawn element to the setter.
     */
    private static <T, T2 extends IDistributedVal<T>> ApplyToOcc<T2> applyDistToOcc (BiConsumer<Occupant, T> setter) {
        return (rgen, prop, value, occ, seed, kb) -> {
            setter.accept(occ, getDistVal(value, prop.seed, rgen, seed));
        };
    }

    /**
     * The profile's own property type: adds a per-property seed (0 when a constructor without a
     * seed is used) that is XORed with the occupant seed for draws, option flags, and the class
     * the value must fit.
     */
    public static class Prop<T> extends IPropertySet.Prop<T> implements Serializable {
        static final long serialVersionUID = 1L;
        
        public final long                       seed;
        public final EnumSet<PropOption>        options;
        private Class<? super T>   clazz;

        public Prop (String name, T defVal, Class<? super T> clazz, PropOption ...options) {
            this(name, 0L, defVal, clazz, options);
        }
        
        public Prop (String name, long seed, T defVal, Class<? super T> clazz, PropOption ...options) {
            super(name, defVal);
            this.seed = seed;
            this.clazz = clazz;
            this.options = theUtil.toSet(PropOption.class, options);
        }

        
        public EnumSet<PropOption> getOptions() {
            return options;
        }
        
        /**
         * Decided by the default value only, so properties with a null default, such as
         * PROP_SOCIAL_DIST or the slope-speed properties, report false even if an override is a
         * distribution.
         */
        public boolean isDistributed () {
            return defVal instanceof IDistributedVal<?>;
        }
        
        /**
         * Wraps one value in the same kind of distribution as the default: an urn holding only
         * that value, or a ConstantCurve when the default is a curve and the value a UnitDouble;
         * any other default kind gives null.
         */
        public <T2> IDistributedVal<T2> newDistConstant (T2 val) {
            if (defVal instanceof IUrn<?>) {
                return new Urn<T2>(Collections.singleton(val));
            }
            else if (defVal instanceof ICurve) {
                assert defVal instanceof ICurve && val instanceof UnitDouble;
                return (IDistributedVal<T2>) new ConstantCurve((UnitDouble)val);
            }
            return null;
        }
        
        @Override
        public String toString () {
            return "[OccProfile.Prop:" + key + "]";
        }

        /**
         * True when the given class is the stored class or one of its supertypes; for example a
         * property declared with ICurve.class answers true for Object.class. A property without a
         * stored class always answers false.
         */
        public boolean isAssignableFrom(Class<?> clazz) {
            return (this.clazz != null) && clazz.isAssignableFrom(this.clazz);
        }
    }
    
    /**
     * Ties a property to an occupant field through two lambdas: one that samples and writes the
     * value and one that reads it back.
     */
    public static class OccProp<T> extends Prop<T> implements IOccProp<T> {
        static final long serialVersionUID = 1L;

        public final ApplyToOcc<T>          applyToOcc;
        public final GetFromOcc<?>          getFromOcc;
        public final Unit                   displayUnit;
        
        public OccProp(String name, T defVal, Class<? super T> clazz, Unit displayUnit, ApplyToOcc<T> applyToOcc, GetFromOcc<?> getFromOcc, PropOption ...options) {
            this(name, 0L, defVal, clazz, displayUnit, applyToOcc, getFromOcc, options);
        }
        
        public OccProp(String name, long seed, T defVal, Class<? super T> clazz, Unit displayUnit, ApplyToOcc<T> applyToOcc, GetFromOcc<?> getFromOcc, PropOption ...options) {
            super(name, seed, defVal, clazz, options);
            this.displayUnit = displayUnit;
            this.applyToOcc = applyToOcc;
            this.getFromOcc = getFromOcc;
        }
        
        @Override
        public String getName() {
            return key.toString();
        }
        
        /**
         * Properties built without a writer are skipped silently.
         */
        @Override
        public void apply (Occupant occ, Random rgen, long seed, T value, KB kb) {
            if (applyToOcc != null) {
                applyToOcc.apply(rgen, this, value, occ, seed, kb);
            }
        }
        
        /**
         * The value read back need not be of type T; curve properties, for example, return a
         * single UnitDouble taken from the occupant rather than a curve.
         */
        @Override
        public Object getValue (KB kb, Occupant occ) {
            return (getFromOcc != null) ? getFromOcc.get(kb,occ) : null;
        }
        
        @Override
        public Unit getDisplayUnit () {
            return displayUnit;
        }
    }
    
    /**
     * The unit given at construction serves both as the display unit and as the default unit.
     */
    public static class UnitDoubleOccProp extends OccProp<UnitDouble> {
        public final Unit       defaultUnit;
        
        public UnitDoubleOccProp (String name, long seed, UnitDouble defVal, Class<? super UnitDouble> clazz, ApplyToOcc<UnitDouble> applyToOcc, GetFromOcc<UnitDouble> getFromOcc, Unit defaultUnit, PropOption ...options) {
            super(name, seed, defVal, clazz, defaultUnit, applyToOcc, getFromOcc, options);
            this.defaultUnit = defaultUnit;
        }
    }
    
    /**
     * Carries a replacement for null values alongside the default; PROP_MIN_SQUEEZE_FACTOR_CONST
     * uses 1.0 here and its writer also writes 1.0 when the value is null.
     */
    public static class NullableProp<T> extends OccProp<T> {
        
        public static final String NULL_KEY = "null";
        
        public final T          nullValue;
        
        public NullableProp (String name, long seed, T defVal, Class<? super T> clazz, Unit displayUnit, ApplyToOcc<T> applyToOcc, GetFromOcc<?> getFromOcc, T nullValue, PropOption ...options) {
            super(name, seed, defVal, clazz, displayUnit, applyToOcc, getFromOcc, options);
            this.nullValue = nullValue;
        }
    }
    
    /**
     * The occupant-facing view of a property: a name, how to write a profile value onto an
     * occupant, how to read it back, a display unit and option flags.
     */
    public static interface IOccProp<T> {
        public String getName ();
        public void apply (Occupant occ, Random rgen, long seed, T value, KB kb);
        public Object getValue (KB kb, Occupant occ);
        public Unit getDisplayUnit ();
        public EnumSet<PropOption> getOptions();
        
        default public boolean testOption (PropOption option) {
            return getOptions().contains(option);
        }
    }

    /**
     * Flags attached to properties; callers test them through IOccProp.testOption, for example in
     * the filter passed to applyToOcc.
     */
    public enum PropOption {
        SKIP_PARAM,
        GEOMETRY
    }
    
    /**
     * The comparator ranks only the shape/spacing pair and treats every other pair as equal;
     * Collections.sort is stable, so elements that compare equal keep their order from the input
     * list.
     */
    public static void sortOccProps (List<? extends IOccProp<?>> props) {
        // the shape must be applied before the spacing, which depends on the occupant radius
        Collections.sort(props, (o1,o2) -> {
            if (o1 == PROP_SHAPE && o2 == PROP_SPACING) return -1;
            if (o1 == PROP_SPACING && o2 == PROP_SHAPE) return 1;
            return 0;
        });
    }

    /**
     * Draws from a static Random created without a seed, so new seeds differ from run to run.
     */
    public static long newSeed () {
        return theUtil.randomSeed(s_curveSeedGen);
    }

    /**
     * Shorthand for a constant curve; without a unit the value is dimensionless.
     */
    private static final ConstantCurve cc(double val) {
        return cc(val, Unit.ONE);
    }
    
    private static final ConstantCurve cc(double val, Unit unit) {
        return new ConstantCurve(new UnitDouble(val,unit));
    }

    /**
     * Pairs of stair slope and speed fraction, starting at a fraction of 1.0 for slope 0 and
     * decreasing through the listed points up to slope 1.8.
     */
    public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(false, 
            0.0, 1.0,
            0.5, 0.8785714285714287,
            0.541, 0.8285714285714285,
            0.638, 0.7714285714285716,
            0.748, 0.7142857142857143,
            1.8, 0.02428571428571429
            );
    
    /**
     * Fraction 1.0 at both ends of the slope range 0 to 1, so by default ramp slope does not
     * reduce speed.
     */
    public static final IFunction1d SFPE_RAMP_FUNCTION = PiecewiseFunction1d.newFunction(false, 
            0.0, 1.0,
            1.0, 1.0);
    public static final Unit                    SPEED_UNIT = SI.METER.divide(SI.SECOND);
    
    /**
     * Plain properties without an occupant writer; they are not IOccProp, so applying a profile
     * never touches them.
     */
    public static final Prop<String>            PROP_NAME              = new Prop<>("OccProfile.NAME", "", String.class);
    public static final Prop<String>            PROP_DESC              = new Prop<>("OccProfile.DESC", "", String.class);

    /**
     * Speeds are stored on the occupant as float meters per second; the reader wraps the stored
     * value back into a UnitDouble.
     */
    public static final OccProp<ICurve>         PROP_MAXVEL            = new OccProp<>("OccProfile.MAXVEL",              160705858904975L, cc(1.19, SPEED_UNIT), ICurve.class, SPEED_UNIT, OccProfileSim.<ICurve>applyCurveToOcc(SPEED_UNIT, (occ, v) -> occ.maxVel = (float)v), (kb, occ) -> new UnitDouble(occ.maxVel,SPEED_UNIT));
    
    public static final Function1dProp      PROP_FUNDAMENTAL;
    static {
        // Assigned in a static block so that the default can be built by getSFPEFundamentalCurve
        // with a floor of 0.15; the chosen function is written directly onto the occupant without
        // sampling.
        PROP_FUNDAMENTAL = newFundamentalProp(
                "OccProfile.FUNDAMENTAL", "Speed-Density Profile", "Modifies an occupant's maximum speed as a function of local occupant density.",
                getSFPEFundamentalCurve(0.15),
                (occ, func) -> occ.fundamental = func, occ -> occ.fundamental);
    }
    
    /**
     * Has no writer or reader, so applying it does nothing; it is consumed only as the up fraction
     * inside PROP_STAIR_SPEED.
     */
    public static final Function1dProp      PROP_STAIR_SPEED_UP = newSlopeProp(
            "OccProfile.SPEED_STAIR_UP", "Speed Fraction Up", "<html>Modifies an occupant's maximum speed up stairs as a function<br>of stair slope (tread rise/tread run).",
            SFPE_STAIR_FUNCTION,
            null, null);
    
    /**
     * Wraps a speed-density property whose own default is null; the wrapper's default is
     * FromLevelFundamental, so unless a profile overrides it, stair travel up uses the level
     * PROP_FUNDAMENTAL curve.
     */
    public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP = 
            new ProfileFunctionProp(
                    newFundamentalProp(
                            "OccProfile.FUNDAMENTAL_STAIR_UP", "Speed-Density Up", "The speed-density function to use when the occupant travels up stairs.",
                            null, null, null));
    
    public static final Function1dProp      PROP_STAIR_SPEED_DOWN = newSlopeProp(
            "OccProfile.SPEED_STAIR_DOWN", "Speed Fraction Down", "<html>Modifies an occupant's maximum speed down stairs as a function<br>of stair slope (tread rise/tread run).",
            SFPE_STAIR_FUNCTION,
            null, null);
    
    public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN = 
            new ProfileFunctionProp(
                    newFundamentalProp(
                            "OccProfile.FUNDAMENTAL_STAIR_DOWN", "Speed-Density Down", "The speed-density function to use when the occupant travels down stairs.",
                            null, null, null));
    
    /**
     * Groups the four stair sub-properties; getProperty builds its SlopeSpeed value from them, and
     * applying it writes that value to occ.stairSpeed.
     */
    public static final SlopeSpeedProp PROP_STAIR_SPEED = new SlopeSpeedProp(
            PROP_STAIR_SPEED_UP, PROP_STAIR_FUNDAMENTAL_UP,
            PROP_STAIR_SPEED_DOWN, PROP_STAIR_FUNDAMENTAL_DOWN,
            (occ, s) -> occ.stairSpeed = s, occ -> occ.stairSpeed); 
    
    /**
     * Ramp counterpart of the stair fraction properties, defaulting to the flat
     * SFPE_RAMP_FUNCTION.
     */
    public static final Function1dProp PROP_RAMP_SPEED_UP =
            newSlopeProp(
                    "OccProfile.SPEED_RAMP_UP", "Speed Fraction Up",
                    "<html>Modifies an occupant's maximum speed up ramps as a function<br>of ramp slope.",
                    SFPE_RAMP_FUNCTION, null, null);
    
    public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP = 
            new ProfileFunctionProp(
                    newFundamentalProp(
                            "OccProfile.FUNDAMENTAL_RAMP_UP", "Speed-Density Up", 
                            "The speed-density function to use when the occupant travels up ramps.", null, null, null));

    public static final Function1dProp PROP_RAMP_SPEED_DOWN = newSlopeProp(
            "OccProfile.SPEED_RAMP_DOWN", "Speed Fraction Down",
            "<html>Modifies an occupant's maximum speed down ramps as a function<br>of ramp slope.",
            SFPE_RAMP_FUNCTION, null, null);

    public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN = new ProfileFunctionProp(
            newFundamentalProp(
                    "OccProfile.FUNDAMENTAL_RAMP_DOWN", "Speed-Density Down",
                    "The speed-density function to use when the occupant travels down ramps.",
                    null, null, null));
    
    /**
     * Has no writer or reader, so it is never applied to occupants directly; its default is the
     * normalized visibility curve.
     */
    public static final Function1dProp PROP_VISIBILITY_REDUCTION = newVisibilityProp(
            "OccProfile.VISIBILITY_REDUCTION", "Reduce Speed", "Reduce Speed cuz is",
            getDefaultFridolfVisibilityCurve(),
            null, null);
            
    /**
     * Same composition as PROP_STAIR_SPEED, built from the ramp sub-properties and written to
     * occ.rampSpeed.
     */
    public static final SlopeSpeedProp PROP_RAMP_SPEED = new SlopeSpeedProp(
            PROP_RAMP_SPEED_UP, PROP_RAMP_FUNDAMENTAL_UP,
            PROP_RAMP_SPEED_DOWN, PROP_RAMP_FUNDAMENTAL_DOWN, (occ, s) -> occ.rampSpeed = s, occ-> occ.rampSpeed);
    

    /**
     * Stored as its reciprocal: the default of 1.10 s becomes an accelFactor of about 0.909 per
     * second, and the reader inverts it again to 1.10 s.
     */
    public static final OccProp<ICurve>        PROP_ACCEL_TIME         = new OccProp<>("OccProfile.ACCEL_TIME",           3772195293760533400L, cc(1.10, SI.SECOND), ICurve.class, SI.SECOND, OccProfileSim.<ICurve>applyCurveToOcc(SI.SECOND, (occ, at) -> occ.accelFactor = (1.0f / (float)at)), (kb, occ) -> new UnitDouble(1.0F / occ.accelFactor, SI.SECOND));
    
    /**
     * The default generator draws a cylinder from a constant 0.4558 m shoulder width and 1.8288 m
     * height with no separate geometric width; the shape's radius is later used by PROP_SPACING.
     */
    public static final OccProp<IShapeGen>      PROP_SHAPE             = new OccProp<>("OccProfile.SHAPE",                new CylShapeGen(cc(0.4558, SI.METER), null, cc(1.8288, SI.METER)), IShapeGen.class, null, (rgen, prop, value, occ, seed, kb) -> {
        occ.bodyShape = value.generateShape(occ, rgen, seed, kb);
    }, (kb, occ) -> occ.bodyShape, PropOption.GEOMETRY);
    
    /**
     * A null value writes 1.0 to the occupant; otherwise the stored value (0.70 by default) is
     * narrowed to float.
     */
    public static final OccProp<Double>         PROP_MIN_SQUEEZE_FACTOR_CONST = 
    new NullableProp<>("OccProfile.MIN_SQUEEZE_FACTOR_CONST", 9424230529086L, 0.70, Double.class, null, (rgen, prop, value, occ, seed, kb) -> {
        occ.minSqueezeFactor = (float)(value != null ? value : 1.0);
    }, (kb,occ) -> occ.minSqueezeFactor, Double.valueOf(1.0));
    
    /**
     * Components are given as fractions in the range 0 to 1 and each is converted separately with
     * theUtil.toCCb.
     */
    public static final OccProp<Point3f>        PROP_COLOR             = new OccProp<>("OccProfile.COLOR",                new Point3f(400f/1000, 400f/1000, 1.0f), Point3f.class, null, (rgen, prop, c, occ, seed, kb) -> {
        occ.visColor = new Color3b(theUtil.toCCb(c.x), theUtil.toCCb(c.y), theUtil.toCCb(c.z));
    }, (kb, occ) -> occ.visColor, PropOption.SKIP_PARAM);
    
    /**
     * Each occupant draws one avatar path from the urn with this property's seed.
     */
    public static final OccProp<IUrn<String>>  PROP_OCCMODEL              = new OccProp<>("OccProfile.OCCMODEL",             59846346733L, new Urn<String>(OccProfileSim.getDefaultAvatars()), IUrn.class, null, OccProfileSim.<String,IUrn<String>>applyDistToOcc((o,m)->o.avatar=m), (kb,occ)->occ.avatar);
    /**
     * The priority level is drawn from the urn, then a second parameter is drawn uniformly from 0
     * to 1 and both go into OccPriority.init.
     */
    public static final OccProp<IUrn<Integer>> PROP_PRIORITY_LEVEL = new OccProp<>("OccProfile.PRIORITY_LEVEL",       691837209914168L, new Urn<Integer>(new Integer[]{0}), IUrn.class, null, (rgen,prop,value,occ,seed,kb)->{
        int pLevel = getDistVal(value, prop.seed, rgen, seed);
        ICurve resolveCurve = new UniformCurve(new UnitDouble(0.0, Unit.ONE), new UnitDouble(1.0, Unit.ONE));
        // Reseeding with a fixed constant instead of the property seed makes the second draw
        // independent of the level draw yet still reproducible from the occupant seed.
        rgen.setSeed(seed ^ 0x245afe234e32L);
        double resolveParam = resolveCurve.getValue(rgen).getValue(Unit.ONE);
        occ.priority = OccPriority.init(pLevel, resolveParam);
    }, (kb,occ)->OccPriority.getLevel(occ.priority));
    
    public static final OccProp<ICurve>         PROP_PERSIST_TIME                       = new OccProp<>("OccProfile.PERSIST_TIME",                4501553410181778L, cc(1.0, SI.SECOND), ICurve.class, SI.SECOND, OccProfileSim.<ICurve>applyCurveToOcc(SI.SECOND, (occ, t) -> occ.persistTime = (float)t), (kb, occ) -> new UnitDouble(occ.persistTime,SI.SECOND));
    public static final OccProp<ICurve>         PROP_COLLISION_RESPONSE_TIME            = new OccProp<>("OccProfile.COLLISION_RESPONSE_TIME",     2872109906997839L, cc(1.50, SI.SECOND), ICurve.class, SI.SECOND, OccProfileSim.<ICurve>applyCurveToOcc(SI.SECOND, (occ, t) -> occ.collisionResponseTime = (float)t), (kb, occ) -> new UnitDouble(occ.collisionResponseTime, SI.SECOND));
    
    /**
     * Reads occ.bodyShape, so PROP_SHAPE must already have been applied to this occupant; the
     * drawn value and radius go through the spacing type's conversion and the result is stored in
     * meters.
     */
    public static final OccProp<Spacing>          PROP_SPACING       = new OccProp<>("OccProfile.PROP_SPACING",       685236812626031156L, new Spacing(SpacingType.COMFORT_DIST, cc(0.08, SI.METER)), Spacing.class, SI.METER, (rgen,prop,value,occ,seed,kb) -> {
        final UnitDouble sval = getDistVal(value.val, prop.seed, rgen, seed);
        occ.comfortDist = (float)value.type.comfortDist.get(new UnitDouble(occ.bodyShape.getOccRadius(),SI.METER),sval).get(SI.METER);
    }, (kb, occ) -> new UnitDouble(occ.comfortDist, SI.METER));
    /**
     * No default, so the occupant receives NaN; the reader maps NaN back to null, so an unset
     * value round-trips as null.
     */
    public static final OccProp<ICurve>         PROP_SOCIAL_DIST        = new OccProp<>("OccProfile.PROP_SOCIAL_DIST",                756474136765175587L, null, ICurve.class, SI.METER, OccProfileSim.<ICurve>applyCurveToOcc(SI.METER, (occ,t)->occ.socialDist=(float)t), (kb,occ)->(Float.isNaN(occ.socialDist)) ? null : new UnitDouble(occ.socialDist,SI.METER));
    
    /**
     * A dimensionless factor drawn from the curve and stored as float.
     */
    public static final OccProp<ICurve>       PROP_SLOW_FACTOR        = new OccProp<>("OccProfile.SLOW_FACTOR",         41361678648555699L, cc(0.10), ICurve.class, null, OccProfileSim.<ICurve>applyCurveToOcc(Unit.ONE, (occ, f) -> occ.slowFactor = (float)f), (kb,occ) -> occ.slowFactor);
    /**
     * Displayed in centimeters but written in meters: the default 15 cm reaches the occupant as
     * 0.15.
     */
    public static final OccProp<ICurve>       PROP_BOUNDARY_LAYER         = new OccProp<>("OccProfile.BOUNDARY_LAYER",    265469670362069667L, cc(15.0, SI.CENTI(SI.METER)), ICurve.class, SI.CENTI(SI.METER), OccProfileSim.<ICurve>applyCurveToOcc(SI.METER, (occ, b) -> occ.boundaryLayer = (float)b), (kb, occ) -> new UnitDouble(occ.boundaryLayer, SI.METER));
    
    
    public static final OccProp<IUrn<Boolean>>      PROP_ASSIST                             = new OccProp<>("OccProfile.ASSIST",                          9435912272635L, new Urn<Boolean>(new Boolean[]{false}), IUrn.class, null, OccProfileSim.<Boolean,IUrn<Boolean>>applyDistToOcc((o,a)->o.reqAssistedBy=a), (kb,occ)->occ.reqAssistedBy, PropOption.SKIP_PARAM);
    public static final OccProp<IUrn<Boolean>>      PROP_OBEY_ONEWAY_DOORS                  = new OccProp<>("OccProfile.OBEY_ONEWAY_DOORS",   1527562427425878947L, new Urn<Boolean>(new Boolean[]{true}), IUrn.class, null, OccProfileSim.<Boolean,IUrn<Boolean>>applyDistToOcc((o,v)->o.obeyOnewayDoors=v), (kb,occ)->occ.obeyOnewayDoors);
    public static final OccProp<IUrn<EscalatorPreference>> PROP_ESCALATOR_PREF              = new OccProp<>("OccProfile.ESCALATOR_PREF",    -6968375068520378298L, new Urn<EscalatorPreference>(new EscalatorPreference[]{EscalatorPreference.STAND_ANYWHERE}), IUrn.class, null, OccProfileSim.<EscalatorPreference,IUrn<EscalatorPreference>>applyDistToOcc((o,v)->o.movingTerrainPref=v), (kb,occ)->occ.movingTerrainPref);
    
    /**
     * These three factors are dimensionless, default to 1.0 and are written without narrowing to
     * float.
     */
    public static final OccProp<ICurve>         PROP_LOCAL_QUEUE_TIME_FACTOR            = new OccProp<>("OccProfile.LOCAL_QUEUE_TIME_FACTOR",         725907575970042L, cc(1.0), ICurve.class, null, OccProfileSim.<ICurve>applyCurveToOcc(Unit.ONE, (o,v)->o.localQueueTimeFactor=v), (kb,occ)->occ.localQueueTimeFactor);
    public static final OccProp<ICurve>         PROP_LOCAL_TRAVEL_TIME_FACTOR           = new OccProp<>("OccProfile.LOCAL_TRAVEL_TIME_FACTOR",        625208248450526L, cc(1.0), ICurve.class, null, OccProfileSim.<ICurve>applyCurveToOcc(Unit.ONE, (o,v)->o.localTravelTimeFactor=v), (kb,occ)->occ.localTravelTimeFactor);
    public static final OccProp<ICurve>         PROP_TAIL_TIME_FACTOR                   = new OccProp<>("OccProfile.TAIL_TIME_FACTOR",                686610875145200458L, cc(1.0), ICurve.class, null, OccProfileSim.<ICurve>applyCurveToOcc(Unit.ONE, (o,v)->o.tailTimeFactor=v), (kb,occ)->occ.tailTimeFactor);
    /**
     * The percentage becomes a fraction through the dimensionless unit and is stored inverted: 35%
     * becomes 0.35, giving currDoorFactor = 1 - 0.35 = 0.65, clamped to the range 0 to 1; the
     * reader reports 1 - 0.65 = 0.35.
     */
    public static final OccProp<ICurve>         PROP_CURR_DOOR_PREF                     = new OccProp<>("OccProfile.CURR_DOOR_PREF",                  9478288431L, cc(35.0, NonSI.PERCENT), ICurve.class, NonSI.PERCENT, OccProfileSim.<ICurve>applyCurveToOcc(Unit.ONE, (o,v)->o.currDoorFactor=Util.clampT(1.0-v,0d,1d)), (kb,occ)->new UnitDouble(1.0-occ.currDoorFactor, Unit.ONE));
    /**
     * The doubling distance is stored as a rate, ln 2 / distance: 35 m gives about 0.0198 per
     * meter. A distance of 0 maps to a factor of 0, and the reader applies the same inverse with
     * the same zero case.
     */
    public static final OccProp<ICurve>         PROP_CURRENT_ROOM_DIST_PENALTY          = new OccProp<>("OccProfile.DIST_TRAVELLED_DOUBLE_DIST",  18843351117539L, cc(35.0, SI.METER), ICurve.class, SI.METER, OccProfileSim.<ICurve>applyCurveToOcc(SI.METER, (o,distTravelledDoubleDist)->o.distTravelledFactor= (distTravelledDoubleDist == 0d) ? 0d : Math.log(2.0)/distTravelledDoubleDist), (kb,occ)->new UnitDouble((occ.distTravelledFactor == 0d) ? 0d : Math.log(2.0)/occ.distTravelledFactor, SI.METER));
    
    /**
     * The drawn boolean is stored as the integer 1 or 0, and the reader turns any nonzero value
     * back into true.
     */
    public static final OccProp<IUrn<Boolean>>          PROP_PRINT_EXTRA_OUTPUT             = new OccProp<>("OccProfile.PRINT_EXTRA_OUTPUT", 14614216L, new Urn<Boolean>(new Boolean[]{false}), IUrn.class, null, OccProfileSim.<Boolean,IUrn<Boolean>>applyDistToOcc((o,v)->{ o.outputTimeHistory = v ? 1 : 0; }), (kb,occ)->(occ.outputTimeHistory != 0), PropOption.SKIP_PARAM);
    public static final OccProp<IUrn<Boolean>>      PROP_REQUIRES_ASSISTANCE            = new OccProp<>("OccProfile.REQUIRES_ASSISTANCE", 281103528794162L, new Urn<Boolean>(new Boolean[]{false}), IUrn.class, null, OccProfileSim.<Boolean,IUrn<Boolean>>applyDistToOcc((occ,ra)->occ.requiresAssistance=ra), (kb,occ)->occ.requiresAssistance, PropOption.GEOMETRY);
    public static final Vector3d                    INIT_ORIENT_REF                     = GeomConstants.VEC3D_XPOS;
    /**
     * A uniform angle from 0 to 2π radians rotates a copy of the +x reference vector about the
     * origin; the reader recovers the angle between the reference and occ.orient measured around
     * +z, so the value round-trips.
     */
    public static final OccProp<ICurve>             PROP_INIT_ORIENT                    = new OccProp<>("OccProfile.INIT_ORIENT", 
            new UniformCurve(
                    new UnitDouble(0.0,SI.RADIAN),
                    new UnitDouble(2.0*Math.PI,SI.RADIAN)), ICurve.class,
            NonSI.DEGREE_ANGLE, OccProfileSim.<ICurve>applyCurveToOcc(SI.RADIAN, (occ, angleRad) -> {
                Vector3d orient = new Vector3d(OccProfileSim.INIT_ORIENT_REF);
                Inter.rotateTuple2D(orient, (float)angleRad, new Point3d(0.0, 0.0, 0.0));
                occ.orient = orient;
            }), (kb,occ)->new UnitDouble(Util3D.angle0To2PI(INIT_ORIENT_REF, occ.orient, GeomConstants.VEC3D_ZPOS),SI.RADIAN), PropOption.GEOMETRY);
    /**
     * Not distributed: the Float value is copied directly onto the occupant.
     */
    public static final OccProp<Float>              PROP_REAC_TIME                      = new OccProp<>("OccProfile.REAC_TIME", 0.1f, Float.class, SI.SECOND, OccProfileSim.<Float>applyDirectToOcc((o,v)->o.reacTime = v), (kb,o)->new UnitDouble(o.reacTime,SI.SECOND), PropOption.SKIP_PARAM);
    public static final OccProp<IUrn<Boolean>>      PROP_REMOVE_WHEN_FINISHED           = new OccProp<>("OccProfile.REMOVE_WHEN_FINISHED", new Urn<Boolean>(new Boolean[]{true}), IUrn.class, null, OccProfileSim.<Boolean,IUrn<Boolean>>applyDistToOcc((o,v)->o.removeWhenFinished=v), (kb,occ)->occ.removeWhenFinished, PropOption.SKIP_PARAM);
    
    /**
     * The default instance is created once and assigned by reference to every occupant that uses
     * the default, so changing it through one occupant, for example with add, changes it for all
     * of them.
     */
    public static final Prop<CompRestrictions>              PROP_RESTRICTED_COMPONENTS = new OccProp<>("OccProfile.RESTRICTED_COMPONENTS", new CompRestrictions(), CompRestrictions.class, null, OccProfileSim.<CompRestrictions>applyDirectToOcc((o,v)->o.compRestrictions = v), (kb,occ)->occ.compRestrictions, PropOption.GEOMETRY, PropOption.SKIP_PARAM);
    /**
     * Each application creates a new ElevatorWaitTime, so every occupant has its own
     * remaining-time counter starting at the drawn maximum; the default is 0 s.
     */
    public static final Prop<ICurve>        PROP_ELEVATOR_WAIT_TIME    = new OccProp<ICurve>("OccProfile.ELEVATOR_WAIT_TIME",new ConstantCurve(new UnitDouble(0.0, SI.SECOND)), ICurve.class,SI.SECOND, OccProfileSim.<ICurve>applyCurveToOcc(SI.SECOND, (o,v)->o.elevatorWaitTime=new ElevatorWaitTime(v)), (kb,occ)->new UnitDouble(occ.elevatorWaitTime.maxWaitTime, SI.SECOND));
    
    /**
     * A plain flag, not an IOccProp, so it is never written to occupants.
     */
    public static final Prop<Boolean>       PROP_NO_CHANGE         = new Prop<Boolean>("OccProfile.NO_CHANGE", false, Boolean.class, PropOption.SKIP_PARAM);

    /**
     * Placed after every property field: Java runs static initializers in textual order, so all
     * those fields are already set when the property list is gathered here.
     */
    public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(OccProfileSim.class);
    public static final Map<Object,IPropertySet.Prop<?>> PROP_TYPES_MAP = getAllPropTypesMap(ALL_PROPS);
    public static final List<IOccProp<?>> ALL_OCC_PROPS;
    private static final Random s_curveSeedGen;
    private static final int CROSSOVER_SIZE = 5;
    private static final WeakHashMap<SlopeSpeed, SlopeSpeed> s_slopeSpeedMap;
    static {
        // Keeps only the properties that can write to occupants, then sorts them so that shape
        // precedes spacing; ProfileFunctionProp and plain Prop entries drop out here.
        @SuppressWarnings("unchecked")
        Collection<IOccProp<?>> props = theUtil.map(theUtil.filter(ALL_PROPS, IOccProp.class), p -> ((IOccProp<?>)p));
        ALL_OCC_PROPS = new ArrayList<IOccProp<?>>(props);
        sortOccProps(ALL_OCC_PROPS);
        s_curveSeedGen = new Random();
        s_slopeSpeedMap = new WeakHashMap<>();
    }
    
    /**
     * Narrows a generic property to this class's Prop when it is one, so callers can reach its
     * seed and options.
     */
    public static <T> Optional<Prop<T>> toProfProp (IPropertySet.Prop<T> prop) {
        final Optional<Prop<T>> o = (prop instanceof Prop<?>) ? (Optional<Prop<T>>) Optional.of((Prop<T>)prop) : Optional.empty();
        return o;
    }
    
    /**
     * Builds a line through (0.55, 1.0) with slope m and ends it where it reaches ymin. With ymin
     * = 0.15: b = 1 - m·0.55 ≈ 1.1714 and xmin = (0.15 - 1.1714)/m ≈ 3.278, so the function has
     * the points (0.55, 1.0) and (3.278, 0.15).
     */
    public static IFunction1d getSFPEFundamentalCurve (double ymin) {
        double a = 0.266;
        double m = -0.31158486587794304;
        double b = 1.0 - m*0.55;
        
        double xmin = (ymin-b)/m;
        
        double[] x = new double[]{0.55, xmin};
        double[] y = new double[]{1.0, ymin};
        return new PiecewiseFunction1d(x,y,false);
    }
    
    /**
     * Singleton profile function that returns the profile's level PROP_FUNDAMENTAL curve; it is
     * the default for the stair and ramp speed-density wrappers.
     */
    public static class FromLevelFundamental implements IProfileFunction,Serializable {
        static final long serialVersionUID = 1L;
        
        public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();
        
        private FromLevelFundamental () {
        }
        
        @Override
        public IFunction1d apply (OccProfileSim profile) {
            return profile.getProperty(OccProfileSim.PROP_FUNDAMENTAL);
        }
        
        @Override
        public boolean equals (Object obj) {
            return obj == this;
        }
        
        /**
         * Replaces every deserialized copy with INSTANCE, which keeps the identity-based equals
         * working after serialization.
         */
        public Object readResolve () throws ObjectStreamException {
            return INSTANCE;
        }
    }
    
    /**
     * Profile function that ignores the profile and returns a fixed curve; two instances are equal
     * when their curves are equal.
     */
    public static class ConstProfileFunction implements IProfileFunction, Serializable {
        static final long serialVersionUID = 1L;

        public final IFunction1d function;
        
        public ConstProfileFunction (IFunction1d fund) {
            this.function = fund;
        }
        
        @Override
        public IFunction1d apply (OccProfileSim profile) {
            return function;
        }
        
        @Override
        public boolean equals (Object obj) {
            return obj == this || obj instanceof ConstProfileFunction && ((ConstProfileFunction)obj).function.equals(function);
        }
        
        @Override
        public int hashCode () {
            return 0x1908f3e ^ function.hashCode();
        }
    }
    
    /**
     * Reuses the wrapped function property's key, so an override for it is stored under that key
     * as an IProfileFunction rather than a curve; the default is FromLevelFundamental.
     */
    public static class ProfileFunctionProp extends IPropertySet.Prop<IProfileFunction> {
        public final Function1dProp fprop;
        
        public ProfileFunctionProp (Function1dProp fprop) {
            super(fprop.key, FromLevelFundamental.INSTANCE);
            this.fprop = fprop;
        }
    }
    
    /**
     * A curve-valued property with labels, preset curves and a four-slot bounds array; it writes
     * its curve to an occupant without sampling.
     */
    public static class Function1dProp extends IPropertySet.Prop<IFunction1d> implements IOccProp<IFunction1d> {
        public final String desc, longDesc;
        public Pair<String,IFunction1d>[] predef;
        public UnitDouble bounds[];
        public final BiConsumer<Occupant,IFunction1d> applyToOcc;
        public final Function<Occupant,IFunction1d> getFromOcc;

        public Function1dProp(Object key, IFunction1d defVal,
                BiConsumer<Occupant,IFunction1d> applyToOcc,
                Function<Occupant,IFunction1d> getFromOcc,
                String desc, String longDesc,
                Pair<String,IFunction1d>... predef) {
            // Without explicit bounds, all four slots are null.
            this(key, defVal, applyToOcc, getFromOcc, desc, longDesc, new UnitDouble[]{null, null, null, null}, predef);
        }
        
        public Function1dProp(Object key, IFunction1d defVal,
                BiConsumer<Occupant,IFunction1d> applyToOcc,
                Function<Occupant,IFunction1d> getFromOcc,
                String desc, String longDesc, UnitDouble bounds[],
                Pair<String,IFunction1d>... predef) {
            super(key, defVal);
            this.desc = desc;
            this.longDesc = longDesc;
            this.predef = predef;
            this.bounds = bounds;
            this.applyToOcc = applyToOcc;
            this.getFromOcc = getFromOcc;
        }

        /**
         * Returns a new set on each call that always holds SKIP_PARAM alone.
         */
        @Override
        public EnumSet<PropOption> getOptions () {
            return EnumSet.of(PropOption.SKIP_PARAM);
        }

        @Override
        public Unit getDisplayUnit () {
            return null;
        }
        
        @Override
        public String getName () {
            return key.toString();
        }

        /**
         * The function is written as is; rgen, seed and kb are ignored, and without a writer
         * nothing happens.
         */
        @Override
        public void apply (Occupant occ, Random rgen, long seed, IFunction1d value, KB kb) {
            if (applyToOcc != null) {
                applyToOcc.accept(occ, value);
            }
        }

        @Override
        public Object getValue (KB kb, Occupant occ) {
            if (getFromOcc != null) {
                return getFromOcc.apply(occ);
            }
            return null;
        }
    }
    
    /**
     * Speed-density factory: the presets hold only the "SFPE" curve with a 0.15 floor, and the
     * first two bounds slots are set to 0.
     */
    private static Function1dProp newFundamentalProp (String name, String desc, String longDesc, IFunction1d defVal, BiConsumer<Occupant,IFunction1d> applyToOcc, Function<Occupant,IFunction1d> getFromOcc) {
        @SuppressWarnings("unchecked")
        Pair<String,IFunction1d> predef[] = new Pair[]{
                new Pair<>("SFPE",    getSFPEFundamentalCurve(0.15))
        };
        
        Function1dProp prop = new Function1dProp(
                name,
                defVal, 
                applyToOcc, getFromOcc,
                desc, longDesc, 
                new UnitDouble[]{
                        new UnitDouble(0.0, Unit.ONE), 
                        new UnitDouble(0.0, Unit.ONE), 
                        null, null },
                predef);
        return prop;
    }
    
    /**
     * Slope-fraction factory: the default function is also the only preset, labelled "SFPE", and
     * bounds slots one and three are set to 0.
     */
    private static Function1dProp newSlopeProp (String name, String desc, String longDesc, IFunction1d defFunction, BiConsumer<Occupant,IFunction1d> applyToOcc, Function<Occupant,IFunction1d> getFromOcc) {
        @SuppressWarnings("unchecked")
        Pair<String,IFunction1d> predefs[] = new Pair[]{
                new Pair<String,IFunction1d>("SFPE", defFunction)
        };
        
        Function1dProp prop = new Function1dProp(
                name, 
                defFunction, 
                applyToOcc, getFromOcc,
                desc, longDesc, 
                new UnitDouble[]{
                        new UnitDouble(0.0, Unit.ONE), 
                        null, 
                        new UnitDouble(0.0, Unit.ONE), 
                        null },
                predefs);
        return prop;
    }
    
    /**
     * Visibility factory: same layout as the slope factory except that the preset is labelled
     * "Fridolf" and the first bound comes from SIUS.newud.
     */
    private static Function1dProp newVisibilityProp (String name, String desc, String longDesc, IFunction1d defFunction, BiConsumer<Occupant,IFunction1d> applyToOcc, Function<Occupant,IFunction1d> getFromOcc) {
        @SuppressWarnings("unchecked")
        Pair<String,IFunction1d> predefs[] = new Pair[]{
                new Pair<String,IFunction1d>("Fridolf", defFunction),
        };
        
        Function1dProp prop = new Function1dProp(
                name,
                defFunction,
                applyToOcc, getFromOcc,
                desc, longDesc,
                new UnitDouble[]{
                    SIUS.newud(0.0, 0),
                    null,
                    new UnitDouble(0.0, Unit.ONE),
                    null},
                predefs);
        return prop;
    }
    
    
    private static IFunction1d getDefaultFridolfVisibilityCurve () {
        return getNormalizedFridolfVisibilityCurve();
    }
    
    /**
     * Holds 0.2 from 0 up to the transition point, then rises linearly to 1.0 at 3.0.
     */
    private static IFunction1d getNormalizedFridolfVisibilityCurve () {
        double x_transition = 0.6470588235294117;
        double[] xvals = new double[]{ 0.0, x_transition, 3.0};
        double[] yvals = new double[]{ 0.2, 0.2, 1.0};
        return new PiecewiseFunction1d(xvals, yvals, false);
    }
    
    /**
     * Has an empty name and a null default because its value never comes from storage: getProperty
     * assembles it from the four sub-properties held here.
     */
    public static class SlopeSpeedProp extends OccProp<SlopeSpeed> {
        public final Function1dProp fracUpProp;
        public final ProfileFunctionProp fundUpProp;
        public final Function1dProp fracDownProp;
        public final ProfileFunctionProp fundDownProp;
        
        public SlopeSpeedProp (Function1dProp upFracProp, ProfileFunctionProp upFundProp, Function1dProp downFracProp, ProfileFunctionProp downFundProp, BiConsumer<Occupant,SlopeSpeed> setter, Function<Occupant,SlopeSpeed> getter) {
            super("", null, SlopeSpeed.class, null, (rgen,prop,value,occ,seed,kb) -> {
                setter.accept(occ, value);
            }, (kb,occ) -> getter.apply(occ), PropOption.SKIP_PARAM);
            this.fracUpProp = upFracProp;
            this.fundUpProp = upFundProp;
            this.fracDownProp = downFracProp;
            this.fundDownProp = downFundProp;
        }
    }
    
    /**
     * Delegates to the profile's shape generator, override or default.
     */
    public double[] getOccWidthRange (boolean forGeometry) {
        IShapeGen shape = getProperty(PROP_SHAPE);
        return shape.getWidthRange(forGeometry);
    }

    public void getAllOccWidths (boolean forGeometry, DoubleConsumer allWidths) {
        IShapeGen shape = getProperty(PROP_SHAPE);
        shape.getAllWidths(forGeometry, allWidths);
    }
    
    /**
     * Cylindrical body generator: shoulder width and height are curves sampled per occupant, and
     * an optional fixed width replaces the sampled radius for geometry.
     */
    public static class CylShapeGen implements IShapeGen,Serializable {
        static final long serialVersionUID = 1L;
        
        public final ICurve shoulderWidth;
        public final UnitDouble geomWidth;
        public final ICurve height;
        
        public CylShapeGen (ICurve shoulderWidth, UnitDouble geomWidth,  ICurve height) {
            this.shoulderWidth = shoulderWidth;
            this.height = height;
            this.geomWidth = geomWidth;
        }
        
        @Override
        public int hashCode () {
            return 0xa23be ^ Objects.hash(shoulderWidth, geomWidth, height);
        }
        
        @Override
        public boolean equals (Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof CylShapeGen)) return false;
            CylShapeGen cyl = (CylShapeGen)obj;
            // Compares the curves with equals, while geomWidth may be null on either side.
            final boolean same = shoulderWidth.equals(cyl.shoulderWidth) && Objects.equals(geomWidth, cyl.geomWidth) && height.equals(cyl.height);
            return same;
        }

        @Override
        public IAgentBodyShape generateShape (Occupant occ, Random rgen, long seed, KB kb) {
            // Uses fixed seeds rather than a property seed, each mixed with the occupant seed, so
            // width and height are drawn independently and reproducibly; the default 0.4558 m
            // width gives a radius of 0.2279 m.
            final double radius = 0.5 * ((UnitDouble)getDistVal(shoulderWidth, 70367L, rgen, seed)).get(SI.METER);
            double geomRadius = radius;
            // The geometric radius differs from the body radius only when a geometric width is set
            // and the simulation parameters enable reactive steering.
            if (geomWidth != null && kb.getParams().reactive_steering) {
                geomRadius = 0.5 * geomWidth.get(SI.METER);
            }
            final double height = ((UnitDouble)getDistVal(this.height, 4823856332702527L, rgen, seed)).get(SI.METER);
            return new CylinderShape(occ.loc, radius, geomRadius, height, occ.orient, occ.id);
        }
        
        /**
         * With a geometric width and forGeometry, the range collapses to that single width;
         * otherwise it spans the shoulder-width curve's minimum and maximum.
         */
        @Override
        public double[] getWidthRange (boolean forGeometry) {
            if (forGeometry && geomWidth != null) {
                final double width = geomWidth.get(SI.METER);
                return new double[] { width, width };
            }
            return new double[] { shoulderWidth.getMin().getValue(SI.METER), shoulderWidth.getMax().getValue(SI.METER) };
        }
        
        /**
         * Area of the circle π·r²; for the default 0.4558 m width, r = 0.2279 and the area is
         * about 0.163 m².
         */
        @Override
        public double getProjectedArea (boolean isMin, boolean forGeometry) {
            final double r;
            if (forGeometry && geomWidth != null) {
                r = 0.5 * geomWidth.get(SI.METER);
            }
            else {
                r = isMin ? (0.5 * shoulderWidth.getMin().get(SI.METER)) : (0.5 * shoulderWidth.getMax().get(SI.METER));
            }
            return Math.PI * r*r;
        }
        
        /**
         * Emits a single template cylinder at the origin using the largest shoulder width and
         * height, facing +x, with id -1.
         */
        @Override
        public void getAllShapes (Consumer<? super IAgentBodyShape> shapes) {
            final double radius = 0.5 * shoulderWidth.getMax().get(SI.METER);
            shapes.accept(new CylinderShape(new Point3d(), radius, geomWidth != null ? 0.5*geomWidth.get(SI.METER) : radius, height.getMax().get(SI.METER), new Vector3d(1.0,0.0,0.0), -1));
        }
        
        /**
         * Emits the maximum first, then the minimum and the average only when they differ from the
         * maximum; a constant curve therefore yields just one width.
         */
        @Override
        public void getAllWidths (boolean forGeometry, DoubleConsumer result) {
            if (forGeometry && geomWidth != null) {
                result.accept(geomWidth.get(SI.METER));
                return;
            }
            final double max = shoulderWidth.getMax().get(SI.METER);
            final double min = shoulderWidth.getMin().get(SI.METER);
            final double avg = shoulderWidth.getAvg().get(SI.METER);
            result.accept(max);
            if (min != max) {
                result.accept(min);
            }
            if (avg != max) {
                result.accept(avg);
            }
        }
    }
    
    /**
     * Polygonal body generator that uses a fixed vehicle body, so nothing is sampled.
     */
    public static class PolyShapeGen implements IShapeGen,Serializable {
        static final long serialVersionUID = 1L;
        
        public final VehicleBody shape;
        
        public PolyShapeGen (VehicleBody shape) {
            this.shape = shape;
        }
        
        @Override
        public int hashCode () {
            return 0x77a9f8 ^ shape.hashCode();
        }
        
        @Override
        public boolean equals (Object obj) {
            return obj == this || obj instanceof PolyShapeGen && ((PolyShapeGen)obj).shape.equals(shape);
        }
        
        @Override
        public IAgentBodyShape generateShape (Occupant occ, Random rgen, long seed, KB kb) {
            return new PolygonShape(occ.loc, occ.orient, occ.id, shape);
        }
        
        /**
         * Ignores forGeometry: the width is always twice the body's unattached radius.
         */
        @Override
        public double[] getWidthRange (boolean forGeometry) {
            final double width = shape.radiusUnattached * 2.0;
            return new double[] { width, width };
        }
        
        /**
         * Ignores both flags and returns the body's stored area.
         */
        @Override
        public double getProjectedArea (boolean isMin, boolean forGeometry) {
            return shape.area;
        }
        
        @Override
        public void getAllShapes (Consumer<? super IAgentBodyShape> shapes) {
            shapes.accept(new PolygonShape(new Point3d(), new Vector3d(1.0,0.0,0.0), -1, shape));
        }
        
        @Override
        public void getAllWidths(boolean forGeometry, DoubleConsumer result) {
            result.accept(shape.radiusUnattached*2);
        }
    }
    
    /**
     * Contract for body-shape generators: one shape per occupant, plus width ranges, areas and
     * template shapes for sizing without an occupant.
     */
    public static interface IShapeGen {
        public IAgentBodyShape generateShape (Occupant occ, Random rgen, long seed, KB kb);
        public double[] getWidthRange (boolean forGeometry);
        public double getProjectedArea (boolean isMin, boolean forGeometry);
        public void getAllShapes (Consumer<? super IAgentBodyShape> shapes);
        public void getAllWidths (boolean forGeometry, DoubleConsumer widths);
    }
    
    private static interface ComfortDistFunc {
        public UnitDouble get (UnitDouble occRadius, UnitDouble cdist);
    }
    
    /**
     * Each type converts the drawn spacing value and the occupant radius into a comfort distance
     * in meters; DENSITY takes people per square meter, and AREA takes square meters per person
     * and inverts it to a density.
     */
    public enum SpacingType {
        COMFORT_DIST("Comfort Distance", (occRadius,cdist) -> cdist),
        DENSITY("From Queue Density", (occRadius,density) -> new UnitDouble(getComfortDistanceFromDensity(density.getValue(Unit.ONE.divide(SI.METER.pow(2))),occRadius.getValue(SI.METER)), SI.METER)),
        AREA("From Queue Area", (occRadius,area) -> new UnitDouble(getComfortDistanceFromDensity(1.0 / area.getValue(SI.METER.pow(2)),occRadius.getValue(SI.METER)), SI.METER));
        
        public final String desc;
        public final ComfortDistFunc comfortDist;
        
        private SpacingType (String desc, ComfortDistFunc gcd) {
            this.desc = desc;
            this.comfortDist = gcd;
        }
    }
    
    /**
     * Computes 2/(√d·12^¼) - 2r, floored at 0. For d = 2 per m² and r = 0.2279 m: 2/(1.414·1.861)
     * ≈ 0.760, minus 0.456 gives about 0.304 m; high densities or wide bodies clamp to 0.
     */
    private static double getComfortDistanceFromDensity (double d, double r) {
        return Math.max((2.0/(Math.sqrt(d)*Math.pow(12.0,0.25))) - (2.0*r), 0.0);
    }
    
    /**
     * Pairs a spacing type with the curve its values are drawn from; equal type and equal curve
     * make two spacings equal.
     */
    public static class Spacing implements Serializable {
        static final long serialVersionUID = 1L;
        
        public final SpacingType type;
        public final ICurve val;
        
        public Spacing (SpacingType type, ICurve val) {
            this.type = type;
            this.val = val;
        }

        @Override
        public boolean equals (Object o) {
            return o == this || o instanceof Spacing && ((Spacing)o).type == this.type && ((Spacing)o).val.equals(this.val);
        }
        
        @Override
        public int hashCode () {
            return 0xa234ff3e ^ Objects.hash(type,val);
        }
        
        @Override
        public String toString () {
            final String desc = type.desc;
            return String.format("%s=%s", desc, val.toString());
        }
    }
    
    /**
     * Derives a curve from a whole profile, so a property can refer to another property's value at
     * read time.
     */
    public static interface IProfileFunction extends Function<OccProfileSim,IFunction1d> {};
    
    /**
     * Per-occupant elevator wait budget: starts full at the maximum, is counted down by elapsed
     * time, and can be refilled with reset.
     */
    public static class ElevatorWaitTime implements Serializable {
        public static long serialVersionUID = 1L;
        
        public final double maxWaitTime;
        private double remainingWaitTime; 
        
        public ElevatorWaitTime(double maxWaitTime){
            this.maxWaitTime = maxWaitTime;
            this.remainingWaitTime = maxWaitTime;
        }
        
        public void decreaseRemainingWaitTime(double dt){
            this.remainingWaitTime -= dt;
        }
        
        /**
         * Strictly positive, so a maximum of 0, the default, means the occupant cannot wait even
         * before any time passes.
         */
        public boolean canWait(){
            return remainingWaitTime > 0;
        }
        
        public void reset(){
            this.remainingWaitTime = maxWaitTime;
        }
        
        @Override
        public String toString(){
            return "[rem: " + remainingWaitTime + " s, max: " + maxWaitTime + " s]";
        }
    }
    
    /**
     * Elevator restrictions that can be added and cleared while the simulation runs; with none
     * set, every door passes.
     */
    public static class DynamicCompRestrictions implements Serializable {
        static final long serialVersionUID = 1L;
        
        private Map<IElevator,Set<WingedEdge>> tempElevatorRestrictions;
        
        /**
         * A null argument is ignored; the first call copies the map, and later calls add only
         * elevators not yet present, so an elevator keeps its first set of edges.
         */
        public void addTempElevatorRestrictions(Map<IElevator,Set<WingedEdge>> newTempElevatorRestrictions) {
            if (newTempElevatorRestrictions == null) {
                return;
            }
            if (tempElevatorRestrictions == null) {
                tempElevatorRestrictions = new LinkedHashMap<>(newTempElevatorRestrictions);
            }
            else {
                // append to existing restrictions:
                for (IElevator el : newTempElevatorRestrictions.keySet()) {
                    tempElevatorRestrictions.putIfAbsent(el, newTempElevatorRestrictions.get(el));
                }
            }
        }
        
        public void clearTempElevatorRestrictions() {
            this.tempElevatorRestrictions = null;
        }
        
        public Predicate<WingedEdge> getRestrictedDoorsFilter() {
            Predicate<WingedEdge> filter = tempElevatorRestrictions != null ? EdgeFilters.restrictElevatorUseToFloor(tempElevatorRestrictions) : Predicates.alwaysTrue();
            return filter;
        }
    }

    
    /**
     * A node set used either as a blacklist (reject true) or as a whitelist, with an option that
     * adjusts elevator handling depending on the current goal.
     */
    public static class CompRestrictions implements Serializable {
        static final long serialVersionUID = 1L;
        
        
        public Set<ANode> nodes;
        public boolean reject;
        public boolean elevatorsFromBehavior;
        
        public CompRestrictions (Set<ANode> nodes, boolean reject, boolean elevatorsFromBehavior) {
            this.nodes = nodes;
            this.reject = reject;
            this.elevatorsFromBehavior = elevatorsFromBehavior;
        }
        
        /**
         * By default an empty blacklist, so every node is allowed.
         */
        public CompRestrictions () {
            this.nodes = new HashSet<>();
            this.reject = true;
            this.elevatorsFromBehavior = false;
        }
        
        public Predicate<WingedEdge> getRestrictedDoorsFilter () {
            // The sets passed to the filters are the live node set, not a copy.
            return EdgeFilters.filterDoors(reject ? Filters.reject(nodes) : Filters.accept(nodes));
        }
        
        /**
         * When elevatorsFromBehavior is set, a blacklist still admits elevators while the goal is
         * an elevator goal, and a whitelist excludes elevators while the goal is not one.
         */
        public Predicate<Tri> getRestrictedCompsFilter (IGoal currentGoal) {
            final boolean isElevatorGoal = currentGoal instanceof ElevatorGoal; 
            if (reject) {
                return TriFilters.filterNodes(
                        isElevatorGoal && elevatorsFromBehavior ?
                                Filters.reject(nodes).or(NodeFilters.acceptElevators()) :
                                    Filters.reject(nodes));
            }
            else {
                return TriFilters.filterNodes(
                        !isElevatorGoal && elevatorsFromBehavior ? 
                                Filters.accept(nodes).and(NodeFilters.rejectElevators()) :
                                    Filters.accept(nodes));
            }
        }
        
        @Override
        public boolean equals (Object other) {
            if (!(other instanceof CompRestrictions)) {
                return false;
            }
            
            // Only the two flags and the node set are compared; the class of the other object must
            // be CompRestrictions or a subclass.
            return reject == ((CompRestrictions)other).reject && elevatorsFromBehavior == ((CompRestrictions)other).elevatorsFromBehavior && nodes.equals(((CompRestrictions)other).nodes);
        }
        
        @Override
        public int hashCode () {
            // Adds distinct offsets for the two flags to the node set's hash.
            return nodes.hashCode() + (reject ? 1 : 0) + (elevatorsFromBehavior ? 10 : 0);
        }
        
        /**
         * Merges in place. Same mode: the node sets are united. Whitelist plus blacklist: the
         * blacklisted nodes are removed from the whitelist. Blacklist plus whitelist: the other
         * whitelist minus this blacklist becomes the new whitelist; for example, reject {X} plus
         * accept {X, Y} gives accept {Y}. Mixing modes always ends in whitelist mode, and the
         * elevator flag is ORed. The set given to the constructor is modified directly.
         */
        public void add (CompRestrictions otherCompRestrictions) {
            if (otherCompRestrictions == null) return;
            if (reject == otherCompRestrictions.reject) {
                nodes.addAll(otherCompRestrictions.nodes); // keep reject as it is
            }
            else {
                if (!reject) {
                    // keep accept
                    nodes.removeAll(otherCompRestrictions.nodes);
                }
                else {
                    Set<ANode> newNodes = new HashSet<>(otherCompRestrictions.nodes);
                    newNodes.removeAll(nodes);
                    nodes = newNodes; // take the remaining nodes to accept
                }
                
                reject = false; // set accept
            }
            
            elevatorsFromBehavior |= otherCompRestrictions.elevatorsFromBehavior;
        }
    }

}
