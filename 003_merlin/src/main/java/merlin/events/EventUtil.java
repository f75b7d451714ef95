package merlin.events;

import java.util.function.Predicate;

import melvotra.util.Filters;

/**
 * Adapters to make it easier to handle events.
 */
public class EventUtil {
    /**
     * Returns a predicate that accepts any event that modifies something, and
     * rejects other types.
     * @return Predicate.
     */
    public static Predicate<Object> acceptOnlyModifying() {
        // Events are rejected when they match any NonModifyingEvent instance, including instances
        // created later, because the shared live set is passed in.
        return Filters.reject(NonModifyingEvent.getAll());
    }
}
