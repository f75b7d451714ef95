/*
 * Builds one of three assisted-evacuation behavior actions, chosen by TYPE, from values kept in a
 * PropertySet. Each Prop is tied to a Type, so setting one also switches TYPE to that Type.
 * isValid and create both branch on TYPE: ASSIST needs a team, and the other two are always valid.
 * Data events are observed so that a removed team is dropped from TEAM and TEAMS, after which
 * reset picks the first remaining team.
 */
package merlin.builders;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.WaitForAssistance;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.PropertySet;
import melvotra.util.RProp;
import melvotra.util.RWProp;

public class AssistedEvacActionBuilder extends ABehaviorActionBuilder implements IEventObserver {
    
    public static enum Type {
        WAIT_FOR_ASSISTANCE,
        DETACH_ASSISTANTS,
        ASSIST,
    }

    public final static RWProp<Type> TYPE = new RWProp<>("AssistedEvacActionBuilder.TYPE", Type.ASSIST);
    
    /**
     * Never stored in d_props; get computes it from isValid on every read.
     */
    public final static RProp<Boolean> VALID = new RProp<>("AssistedEvacActionBuilder.VALID", false);

    /**
     * Tied to WAIT_FOR_ASSISTANCE, so setting it switches TYPE to that value.
     */
    public final static Prop<Set<AssistedEvacTeam>> TEAMS = new Prop<>(
            Type.WAIT_FOR_ASSISTANCE,
            "AssistedEvacActionBuilder.TEAMS", Collections.<AssistedEvacTeam> emptySet());
    /**
     * Tied to ASSIST. isValid and reset treat a null value as no team chosen.
     */
    public final static Prop<AssistedEvacTeam> TEAM = new Prop<>(
            Type.ASSIST,
            "AssistedEvacActionBuilder.TEAM", AssistedEvacTeam.class);

    private PropertySet d_props = new PropertySet();

    public AssistedEvacActionBuilder(MerlinData md, Type initialType) {
        super(md);
        // Registers with the application's data events, not with those of the md argument.
        MerlinApp.getApp().getData().getEvents().addObserver(this);
        set(TYPE, initialType);
        // Runs after TYPE is set so that an ASSIST builder starts with a team whenever one exists.
        reset();
    }

    /**
     * Sets the value of this property in a thread-safe manner.
     */
    public <T> void set(RWProp<T> prop, T value) {
        if (!lock()) {
            return;
        }
        try {
            setLocked(prop, value);
        } finally {
            release();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void setLocked(RWProp<T> prop, T value) {
        pause();
        try {
            if (prop instanceof Prop) {
                Prop<T> p = (Prop<T>) prop;
                // Example: set(TEAM, t) while TYPE is WAIT_FOR_ASSISTANCE first switches TYPE to
                // ASSIST. TYPE is a plain RWProp, so the recursion goes only one level deep.
                setLocked(TYPE, p.type);
            }
            // Equal values are neither stored nor announced, though TYPE may already have changed
            // above.
            if (Objects.equals(get(prop), value)) {
                return;
            }
            d_props.setIfNotDefault(prop, value);
            firePropChanged(prop);
            // VALID and VALIDITY fire on every change because validity depends on both TYPE and
            // TEAM.
            firePropChanged(VALID);
            firePropChanged(ABehaviorActionBuilder.VALIDITY);
        } finally {
            resume();
        }
    }

    public <T> T get(RProp<T> prop) {
        // Compared by identity against the VALID constant.
        if (prop == VALID) {
            return (T) ((Boolean) isValid());
        }
        return d_props.get(prop);
    }

    @Override
    public boolean isValid() {
        switch (get(TYPE)) {
        case ASSIST:
            return get(TEAM) != null;
        case WAIT_FOR_ASSISTANCE:
            return true;
        case DETACH_ASSISTANTS:
            return true;
        default:
            return false;
        }
    }

    @Override
    protected IBehaviorAction create() {
        switch (get(TYPE)) {
        case ASSIST:
            return new AssistOccupants(get(TEAM));
        case WAIT_FOR_ASSISTANCE:
            return new WaitForAssistance(get(TEAMS));
        case DETACH_ASSISTANTS:
            return new DetachAssistants();
        default:
            return null;
        }
    }

    @Override
    public void reset() {
        // Only fills a missing TEAM for ASSIST, using the first flattened team; does nothing if
        // there are no teams.
        if (get(TYPE) == Type.ASSIST && get(TEAM) == null) {
            Collection<AssistedEvacTeam> teams = MerlinApp.getApp().getData().assistedEvacTeams
                    .flatten(AssistedEvacTeam.class);
            if (!teams.isEmpty()) {
                set(TEAM, teams.iterator().next());
            }
        }
    }

    @Override
    public void update(Events events) {
        super.update(events);
        // Removing from this set edits the stored set in place, and no change event fires for it.
        Set<AssistedEvacTeam> teams = get(TEAMS);
        for (EventChannel<? extends AssistedEvacTeam> channel : events.getAffectedChannels(AssistedEvacTeam.class)) {
            for (AssistedEvacTeam team : channel.getRemovedObjs()) {
                if (get(TEAM) == team) {
                    // Clearing TEAM through set switches TYPE to ASSIST, so the saved type is put
                    // back before reset.
                    Type type = get(TYPE);
                    set(TEAM, null);
                    set(TYPE, type);
                    reset();
                }
                teams.remove(team);
            }
        }
    }

    /**
     * A writable property that remembers which Type it belongs to; setLocked reads that Type.
     */
    public static class Prop<T> extends RWProp<T> {
        public final Type type;

        public Prop(Type type, Object key, T defVal) {
            super(key, defVal);
            this.type = type;
        }

        public Prop(Type type, Object key, Class<T> clazz) {
            super(key, clazz);
            this.type = type;
        }

    }
}
