/*
 * Reads an old occupant-profile stream and turns it into the current
 * merlin.data.egress.agents.OccProfile. Deserialization runs readObject first, which fills any
 * missing keys with their Prop defaults, and then readResolve. readResolve reports unknown keys on
 * stderr, then copies each legacy value through the current profile's setIfNotDefault. The legacy
 * Prop definitions reuse the current Prop class, so that key strings and default values can be
 * looked up. ALL_LEG_PROPS is the one list used both for default filling and for key lookup.
 */
package merlin.legacy.v0025.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile.Prop;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.Urn;

public class OccProfile implements Serializable {
    static final long serialVersionUID = 1L;

    public static final Prop<String> PROP_NAME =
            new Prop<String>("OccProfile.NAME", "", false, Intl.intl("Name"));
    public static final Prop<String> PROP_DESC =
            new Prop<String>("OccProfile.DESC", "", false, Intl.intl("Description"));
    public static final Prop<ICurve> PROP_MAXVEL =
            new Prop<ICurve>("OccProfile.MAXVEL", 160705858904975L,
                    cc(1.19, SI.METER.divide(SI.SECOND)), false,
                    Intl.intl("Speed"));
    public static final Prop<ICurve> PROP_DIAMETER =
            new Prop<ICurve>("OccProfile.DIAMETER", 70367L, cc(0.4558, SI.METER), true,
                    Intl.intl("Shoulder Width"));
    public static final Prop<Point3f> PROP_COLOR =
            new Prop<Point3f>("OccProfile.COLOR",
                    new Point3f(0.4f, 0.4f, 1.0f), true, Intl.intl("Color"));
    public static final Prop<Urn<String>> PROP_OCCMODEL =
            new Prop<Urn<String>>("OccProfile.OCCMODEL", 59846346733L,
                    new Urn<String>(new String[]{"BMan0001", "BMan0002", "BMan0003",
                            "BWom0001", "BWom0002", "CMan0001", "CMan0002",
                            "CMan0003", "CMan0012", "CWom0001", "CWom0018",
                            "CWom0019", "CWom0001"}), true,
                    Intl.intl("3D Model"));

    public static final Prop<ICurve> PROP_INI_DELAY =
            new Prop<ICurve>("OccProfile.DELAY", 275670542901161L, cc(0.0, SI.SECOND), true,
                    Intl.intl("Initial Delay"));

    /**
     * Wraps a plain number and unit in a ConstantCurve, giving the same value for every sample.
     */
    private static final ConstantCurve cc(double val, Unit unit) {
        return new ConstantCurve(new UnitDouble(val, unit));
    }

    /**
     * Drives initAll and findProp, so a Prop left out of this list gets no default on read and is
     * reported as unknown.
     */
    public static final List<Prop<?>> ALL_LEG_PROPS = Arrays.asList(
            PROP_NAME,
            PROP_DESC,
            PROP_COLOR,
            PROP_OCCMODEL,
            PROP_DIAMETER,
            PROP_MAXVEL,
            PROP_INI_DELAY);

    /**
     * Maps each Prop key string to its value; it is filled only by deserialization.
     */
    private Map<Object, Object> d_data;

    @Override
    public boolean equals(Object obj) {
        return (obj == this ||
                obj instanceof OccProfile &&
                        d_data.equals(((OccProfile) obj).d_data));
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Runs after the default fields are read, so that keys absent from older streams take
        // their Prop default instead of staying missing.
        initAll(d_data);
    }

    private static void initAll(Map<Object, Object> data) {
        for (Prop<?> prop : ALL_LEG_PROPS) {
            // Existing keys are kept, even if their value is null, because only absent keys get
            // the default.
            if (!data.containsKey(prop.key))
                data.put(prop.key, prop.defVal);
        }
    }

    private <T> T get(Prop<T> legProp) {
        // The cast is unchecked, so a stored value of the wrong type fails later, at the caller's
        // use site.
        return (T) d_data.getOrDefault(legProp.key, legProp.defVal);
    }

    /**
     * Moves one value from a legacy Prop to its current counterpart; the shared T ties the two
     * Props to the same value type.
     */
    private <T> void copyProp(
            merlin.data.egress.agents.OccProfile profile,
            Prop<T> legProp,
            merlin.data.egress.agents.OccProfile.Prop<T> currProp
    ) {
        T value = get(legProp);
        profile.setIfNotDefault(currProp, value);
    }

    protected Object readResolve() throws ObjectStreamException {


        // Used only for its warning: each key with no match in ALL_LEG_PROPS is printed to stderr,
        // and the return value is discarded.
        d_data.keySet().stream().forEach(OccProfile::findProp);

        merlin.data.egress.agents.OccProfile prof = new merlin.data.egress.agents.OccProfile();

        copyProp(prof, PROP_NAME, merlin.data.egress.agents.OccProfile.PROP_NAME);
        copyProp(prof, PROP_DESC, merlin.data.egress.agents.OccProfile.PROP_DESC);
        copyProp(prof, PROP_COLOR, merlin.data.egress.agents.OccProfile.PROP_COLOR);
        copyProp(prof, PROP_DIAMETER, merlin.data.egress.agents.OccProfile.PROP_DIAMETER);
        copyProp(prof, PROP_MAXVEL, merlin.data.egress.agents.OccProfile.PROP_MAXVEL);
        // The model Urn is not copied as-is; it first goes through legacyConvertAvatars.
        prof.setIfNotDefault(merlin.data.egress.agents.OccProfile.PROP_OCCMODEL,
                merlin.data.egress.agents.OccProfile.legacyConvertAvatars(
                        get(PROP_OCCMODEL)));

        prof.setIfNotDefault(PROP_INI_DELAY, get(PROP_INI_DELAY));

        return prof;
    }

    /**
     * Linear search of ALL_LEG_PROPS by key. It returns the first Prop whose key equals propName,
     * or null after printing a warning.
     */
    private static <T> Prop<T> findProp(Object propName) {
        for (Prop<?> prop : ALL_LEG_PROPS) {
            if (prop.key.equals(propName)) {
                return (Prop<T>) prop;
            }
        }
        System.err.println("Could not find legacy prop " + propName);
        return null;
    }

    /**
     * Has its own serialVersionUID, so streams of this subclass are matched on that value rather
     * than on the parent's 1L.
     */
    public static class Custom extends OccProfile {
        private static final long serialVersionUID = -1345983822464480721L;
    }
}
