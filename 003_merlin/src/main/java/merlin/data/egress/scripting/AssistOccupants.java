/*
 * A destination action that binds one assisted evacuation team, stored under TEAM in a private
 * property set. getDestination wraps the action in an inner Destination. Two destinations compare
 * equal and hash alike when their enclosing actions hold equal teams, while the action itself only
 * equals itself. The generic getProperty and setProperty route Prop keys to the property set. NAME
 * yields a name built from the team, and any other key reports NOT_SUPPORTED. Writes through set
 * raise a change event only when the value actually differs.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;

import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.Sets;

/**
 * Destination action in which an assisted evacuation team assists occupants.
 */
public class AssistOccupants extends AMerlinObj implements IDestinationAction {
    private static final long serialVersionUID = 1L;

    /**
     * Team key, defaulting to null until the constructor stores the team.
     */
    public static final IPropertySet.Prop<AssistedEvacTeam> TEAM =
                    new IPropertySet.Prop<>("AssistOccupants.TEAM", null);

    public class Destination implements IDestination {
        @Override
        public IUnreachable getUnreachable(IEgressComp source) {
            return null;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares the teams of the two enclosing actions, so destinations made from different
            // action objects can still match.
            return (obj == this) || ((obj instanceof Destination)
                    && ((Destination) obj).getAction().get(TEAM).equals(get(TEAM)));
        }

        @Override
        public int hashCode() {
            // Mixes the team's hash with a constant, so destinations that are equal by team share
            // a hash.
            return 0xFA9832F ^ getAction().get(TEAM).hashCode();
        }


        protected AssistOccupants getAction() { return AssistOccupants.this; }


        @Override
        public Collection<? extends IEgressComp> getExitComponents() throws Exception {
            throw new Exception();
        }
    }

    /**
     * Advertised property keys: the derived name and the team.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(
                    new Object[]{NamedMerlinObj.NAME, TEAM});
    /**
     * The property list that restoreFrom walks when copying values from another instance.
     */
    public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(AssistOccupants.class);
    private PropertySet d_props;


    /**
     * The team is stored straight into the property set, so construction raises no change event.
     */
    public AssistOccupants(AssistedEvacTeam team) {
        d_props = new PropertySet();
        d_props.set(TEAM, team);
    }

    @Override
    public boolean equals(Object obj) {
        // Identity equality, unlike the inner Destination, which compares by team.
        return obj == this;
    }

    private void readObject(ObjectInputStream in)
                    throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }



    @Override
    public AssistOccupants clone() {
        AssistOccupants clone = null;
        try {
            clone = (AssistOccupants) super.clone();
            // super.clone() copied the d_props reference, so it is replaced by the set's own clone
            // rather than left shared with the original.
            clone.d_props = d_props.clone();
        } catch(Throwable tb) { throw sneaky(tb); }
        return clone;
    }

    @Override
    public AssistOccupants getRestoreObj() { return clone(); }

    @Override
    public void restoreFrom(Object obj) {
        if(!(obj instanceof AssistOccupants)) return;
        AssistOccupants ao = (AssistOccupants) obj;
        // Every declared property is copied while updates are paused.
        pauseUpdates();
        for(IPropertySet.Prop prop : ALL_PROPS) {
            d_props.setIfNotDefault(prop, ao.d_props.get(prop));
        }
        resumeUpdates();
    }
    @Override
    public boolean isTerminal() { return false; }

    @Override
    public String getName() {
        // The name always comes from the team, so a team named "Team A" gives "Assist <Team A>"
        // (after translation of the pattern).
        return String.format(Intl.intl("Assist <%s>"), get(TEAM).getName());
    }

    @Override
    public void setName(String name) { }

    @Override
    public Set<Object> getPropTypes(int options) { return PROP_TYPES; }

    @Override
    public Object getProperty(Object property) {
        if(property instanceof IPropertySet.Prop<?>) {
            return get((IPropertySet.Prop) property);
        }
        else if(property == NamedMerlinObj.NAME) return getName();
        else return ICompElement.NOT_SUPPORTED;
    }

    @Override
    public <T> void setProperty(Object property, T value) {
        if(property instanceof IPropertySet.Prop<?>) {
            set((IPropertySet.Prop<T>) property, value);
        }
        else if(property == NamedMerlinObj.NAME) setName((String) value);
    }

    public <T> T get(IPropertySet.Prop<T> prop) {
        return (T) d_props.get(prop);
    }
    public <T> void set(IPropertySet.Prop<T> prop, T value) {
        // Setting the same team twice fires only one changedEvt, because equal values are skipped.
        if(!Objects.equals(value, d_props.get(prop))) {
            d_props.setIfNotDefault(prop, value);
            changedEvt(prop);
        }
    }

    /**
     * A new Destination is built on each call; callers that compare them rely on its team-based
     * equals.
     */
    @Override
    public IDestination getDestination() { return new Destination(); }

    // rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write "throw sneaky(tb)".
        throw (T) thrown;
    }
}
