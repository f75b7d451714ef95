package inferno.vis;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import melvotra.util.Filters;
import melvotra.util.theObservable;

/**
 * Filters for displayed objects.
 * <p>
 * Filtering accounts for inheritance: e.g. <code>filterAllOfType(Object.class)</code> will filter all objects.
 */
public class DisplayFilter extends theObservable {

    /**
     * A filter which filters everything.
     */
    public static final Predicate<?> FILTER_ALL = Filters.rejectAll();

    /**
     * Holds at most one predicate per exact class or interface; lookups walk the type hierarchy
     * themselves instead of relying on the map.
     */
    private final Map<Class<?>, Predicate<?>> d_filters = new HashMap<>();

    protected void changed(Class<?> type) {
        setChanged();
        tryFireNotification(type);
    }

    /**
     * Registers a {@link Predicate} to the given type, overriding any previous filter of the same type.
     * <p>
     * The predicate returns <code>true</code> for the objects that should display, <code>false</code> for the objects that should not display.
     * <p>
     * Use the {@link #FILTER_ALL} object to filter all objects of the given type.
     * Use the {@link #removeFilter(Class)} method to remove the predicate for the given type.
     *
     * @param clazz
     * @param filter
     */
    public <T> void registerFilter(Class<T> clazz, Predicate<? extends T> filter) {
        assert filter != null : "Filter must not be null. To remove a filter, use the method, removeFilter.";
        Predicate<?> oldFilter = d_filters.put(clazz, filter);
        // Observers are only told when the predicate actually changes; putting the same filter
        // again fires no notification.
        if (!filter.equals(oldFilter)) {
            changed(clazz);
        }
    }

    /**
     * Filters all objects of type <code>type</code> or its subclasses.
     *
     * @param type
     */
    public <T> void filterAllOfType(Class<T> type) {
        this.registerFilter(type, Filters.rejectAll(type));
    }

    /**
     * Removes the filter for objects of the given type <code>clazz</code>.
     *
     * @param clazz
     */
    public void removeFilter(Class<?> clazz) {
        Predicate<?> existing = d_filters.remove(clazz);
        if (existing != null) {
            changed(clazz);
        }
    }

    /**
     * Returns <code>true</code> if and only if this filter is filtering all objects of the given <code>type</code>.
     * So if all objects are being filtered, then all subclasses of Object will return true.
     *
     * @param type
     * @return
     */
    public boolean isFilteringAllOf(Class<?> type) {
        Predicate<?> filter = d_filters.get(type);
        // This is an identity test against the shared reject-all instance, so only FILTER_ALL
        // counts here; a predicate made by filterAllOfType(type) is a separate object and is not
        // matched unless Filters returns that same instance.
        if (filter == Filters.rejectAll()) {
            return true;
        }

        Class<?> superClass = type.getSuperclass();
        if (superClass != null && isFilteringAllOf(superClass)) {
            return true;
        }

        // Interfaces are searched as well as superclasses, so a reject-all on an interface covers
        // every class that implements it.
        for (Class<?> iface : type.getInterfaces()) {
            if (isFilteringAllOf(iface)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param obj
     * @return <code>true</code> if the object should not display (should be 'filtered out'), <code>false</code> otherwise.
     */
    public boolean filter(Object obj) {
        // Passing null throws NullPointerException from getClass.
        return filter(obj, obj.getClass());
    }

    private boolean filter(Object obj, Class<?> level) {
        @SuppressWarnings("unchecked")
        Predicate<Object> filter = (Predicate<Object>) d_filters.get(level);
        if (filter != null &&
                !filter.test(obj)) {
            return true;
        }

        Class<?> superClass = level.getSuperclass();
        if (superClass != null && filter(obj, superClass)) {
            return true;
        }

        for (Class<?> iface : level.getInterfaces()) {
            if (filter(obj, iface)) {
                return true;
            }
        }

        return false;
    }
}
