package merlin.events;

import java.util.Collections;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;

/**
 * Utility event that should be sent when something happens that should update
 * the user interface only, without changing any state that is saved.
 * @synchronized
 */
public class NonModifyingEvent {
    /** All instances. */
    private static final Set<Object> ALL =
        Collections.synchronizedSet(new LinkedIdentityHashSet<>());

    /** ID, or NULL to match only by reference identity. */
    private final String d_id;

    public NonModifyingEvent() {
        this(null);
    }

    /**
     * @param id ID, or NULL to match only by reference identity (same instance).
     */
    public NonModifyingEvent(String id) {
        // Every instance registers itself in the shared set when it is constructed and is never
        // removed, so the set grows with each new event.
        ALL.add(this);
        d_id = id;
    }

    @SuppressWarnings("boxing")
    @Override
    public int hashCode() {
        // Events with an ID hash and compare by that ID; events without one fall back to identity.
        return d_id != null ? d_id.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof NonModifyingEvent)) {
            return false;
        }

        NonModifyingEvent evt = (NonModifyingEvent)obj;
        // With a null ID this compares by identity only, so it never equals a different instance.
        return d_id != null ? d_id.equals(evt.d_id) : super.equals(obj);
    }

    /**
     * Gets the synchronized set of all preexisting and future instances. Match
     * events by reference (using filter utilities).
     * @return Set
     * @synchronized
     */
    public static Set<Object> getAll() {
        return ALL;
    }

    @Override
    public String toString() {
        if (d_id != null) {
            return d_id;
        }

        return super.toString();
    }
}
