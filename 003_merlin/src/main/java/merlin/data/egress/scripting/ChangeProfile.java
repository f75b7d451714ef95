/*
 * A behavior action that switches an occupant to a profile drawn from a weighted urn held under
 * PROP_PROFILE_DIST. The possible profiles are the keys of the urn's weight map, and they drive
 * the derived name. Property access follows the same pattern as the other actions: Prop keys go to
 * a private property set, NAME yields the generated name, and anything else reports NOT_SUPPORTED.
 * Cloning builds a new action around a urn made from the same weights.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccProfile;

import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.Sets;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.UrnUtil;

public class ChangeProfile extends NamedMerlinObj implements IBehaviorAction {
    private static final long serialVersionUID = 1L;

    /**
     * Property identifying the urn of profiles
     * to change to.
     */
    public static final IPropertySet.Prop<IUrn<OccProfile>> PROP_PROFILE_DIST =
                    new IPropertySet.Prop<>("ChangeProfile.PROFILE_DIST", null);

    /**
     * Default property type declarations for objects
     * of this class.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(
                                    new Object[]{NamedMerlinObj.NAME, PROP_PROFILE_DIST});
    public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeProfile.class);

    private PropertySet d_props;


    public ChangeProfile(IUrn<OccProfile> profileDistribution) {
        d_props = new PropertySet();
        // Routed through setProperty, so a differing urn raises a change event even during
        // construction.
        setProperty(PROP_PROFILE_DIST, profileDistribution);
    }


    @Override
    public Set<Object> getPropTypes(int options) {
        return PROP_TYPES;
    }
    @Override
    public <T> void setProperty(Object property, T value) {
        if(property instanceof IPropertySet.Prop<?>) {
            set((IPropertySet.Prop<T>) property, value);
        }
        else if(property == NamedMerlinObj.NAME) setName((String) value);
    }
    public <T> void set(IPropertySet.Prop<T> prop, T value) {
        // Equal values are skipped, so repeated writes of the same urn fire no extra events.
        if(!Objects.equals(value, d_props.get(prop))) {
            d_props.setIfNotDefault(prop, value);
            changedEvt(prop);
        }
    }
    @Override
    public Object getProperty(Object property) {
        if(property instanceof IPropertySet.Prop<?>) {
            return get((IPropertySet.Prop) property);
        }
        else if(property == NamedMerlinObj.NAME) return getName();
        else return ICompElement.NOT_SUPPORTED;
    }
    public <T> T get(IPropertySet.Prop<T> prop) {
        return (T) d_props.get(prop);
    }

    @Override
    public void restoreFrom(Object obj) {
        if(!(obj instanceof ChangeProfile)) return;
        ChangeProfile changeProfile = (ChangeProfile) obj;
        pauseUpdates();
        for(IPropertySet.Prop prop : ALL_PROPS) {
            d_props.setIfNotDefault(prop, changeProfile.d_props.get(prop));
        }
        resumeUpdates();
    }
    @Override
    public Object getRestoreObj() {
        return this.clone();
    }


    @Override
    public Object clone() {
        IUrn<OccProfile> profiles = get(PROP_PROFILE_DIST);
        IUrn<OccProfile> newProfiles = null;
        if(profiles != null) {
            // A new urn is made from the original weights, and both actions then refer to the same
            // profiles.
            newProfiles = UrnUtil.newUrn(profiles.getWeights());
        }
        return new ChangeProfile(newProfiles);
    }

    @Override
    public boolean isTerminal() {
        return false;
    }


    @Override
    public String getName() {
        // Exactly one target profile named "Slow" gives "Change Profile <Slow>"; any other count
        // gives the plain label.
        Set<OccProfile> targetProfiles = getAllTargetProfiles();
        if(targetProfiles.size() == 1) {
            return String.format(Intl.intl("Change Profile <%s>"),
                    targetProfiles.iterator().next().getName());
        }
        return Intl.intl("Change Profile");
    }

    @Override
    public void setName(String name) { }


    public Set<OccProfile> getAllTargetProfiles() {
        IUrn<OccProfile> profileUrn = get(PROP_PROFILE_DIST);
        // Read-only view of the profile keys, or an empty set when no urn has been set.
        return profileUrn != null ?
                Collections.unmodifiableSet(profileUrn.getWeights().keySet()) :
                    Collections.emptySet();
    }
}
