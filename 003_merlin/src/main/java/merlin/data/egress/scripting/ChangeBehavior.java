/*
 * A behavior action that switches an occupant to a behavior drawn from a weighted urn held under
 * PROP_BEHAVIOR_DIST. The possible targets are the keys of the urn's weight map. They feed the
 * derived name, the clone, and a cycle-safe search for reachable terminal behaviors. Writes go
 * through set, which stores a value and fires a change event only when it differs from the current
 * one.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.Sets;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.UrnUtil;

public class ChangeBehavior extends NamedMerlinObj implements IBehaviorAction {
    private static final long serialVersionUID = 1L;

    /**
     * Property identifying the urn of behaviors
     * to change to.
     */
    public static final IPropertySet.Prop<IUrn<Behavior>> PROP_BEHAVIOR_DIST =
                    new IPropertySet.Prop<>("ChangeBehavior.BEHAVIOR_DIST", null);

    /**
     * Default property type declarations for objects
     * of this class.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(
                    new Object[]{NamedMerlinObj.NAME, PROP_BEHAVIOR_DIST});
    public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeBehavior.class);

    private PropertySet d_props;


    public ChangeBehavior(IUrn<Behavior> behaviorDistribution) {
        d_props = new PropertySet();
        // Going through setProperty means a urn that differs from the stored value raises a change
        // event even during construction.
        setProperty(PROP_BEHAVIOR_DIST, behaviorDistribution);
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
        if(!(obj instanceof ChangeBehavior)) return;
        ChangeBehavior changeBehavior = (ChangeBehavior) obj;
        pauseUpdates();
        for(IPropertySet.Prop prop : ALL_PROPS) {
            d_props.setIfNotDefault(prop, changeBehavior.d_props.get(prop));
        }
        resumeUpdates();
    }
    @Override
    public Object getRestoreObj() {
        return this.clone();
    }


    @Override
    public Object clone() {
        IUrn<Behavior> behaviors = get(PROP_BEHAVIOR_DIST);
        IUrn<Behavior> newBehaviors = null;
        if(behaviors != null) {
            // The clone gets a new urn built from the original's weights, so both point to the
            // same target behaviors.
            newBehaviors = UrnUtil.newUrn(behaviors.getWeights());
        }
        return new ChangeBehavior(newBehaviors);
    }

    @Override
    public boolean isTerminal() {
        return false;
    }


    @Override
    public String getName() {
        // One target named "Exit North" gives "Change Behavior <Exit North>"; zero or several
        // targets give the plain label.
        Set<Behavior> targetBehaviors = getAllTargetBehaviors();
        if(targetBehaviors.size() == 1) {
            return String.format(Intl.intl("Change Behavior <%s>"),
                        targetBehaviors.iterator().next().getName());
        }
        return Intl.intl("Change Behavior");
    }
    @Override
    public void setName(String name) { }


    // indirect recursive call; behaviors already visited are skipped
    public boolean isAnyTargetBehaviorTerminal() {
        // Behaviors are tracked by reference, so each target is examined at most once even in
        // cyclic chains.
        return isAnyTargetBehaviorTerminal(Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private boolean isAnyTargetBehaviorTerminal(Set<Behavior> visited) {
        // Depth-first search: a target counts if it holds a terminal action, otherwise its own
        // ChangeBehavior actions are searched with the shared visited set. For example, A changing
        // to B and B changing back to A, with neither terminal, visits each once and returns
        // false.
        for(Behavior b : getAllTargetBehaviors()) {
            if(!visited.add(b)) continue;
            if(b.isTerminal()) return true;
            for(ChangeBehavior change : b.flatten(ChangeBehavior.class)) {
                if(change.isAnyTargetBehaviorTerminal(visited)) return true;
            }
        }
        return false;
    }

    public Set<Behavior> getAllTargetBehaviors() {
        IUrn<Behavior> behaviorUrn = get(PROP_BEHAVIOR_DIST);
        // Read-only view of the urn's keys, or an empty set when no urn is set.
        return behaviorUrn != null ?
                Collections.unmodifiableSet(behaviorUrn.getWeights().keySet()) :
                    Collections.emptySet();
    }

}
