package melvotra.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Objects are bucketed by their exact runtime class, and each bucket uses identity or equals
 * semantics as chosen at construction. Queries by class walk every bucket and test assignability,
 * so they also match subclasses.
 */
public class SetMetrics implements Serializable, Cloneable {

    public static final long serialVersionUID = 1L;

    // --- ---------------
    // --- NESTED CLASSES
    // --- ---------------
    public static interface IFilter<T> {

        /**
         * Called once per object for each of getClazzes that the object's class is assignable to.
         */
        boolean objectPasses(T obj);

        Class<? extends T>[] getClazzes();

        /**
         * Attempt to reset the state for the upcoming application of this filter to the results of the {@link SetMetrics#filter(IFilter)} method.
         *
         * @return {@code true} if the filter indicates that it can be reset, and {@code false} otherwise.
         */
        boolean reset();
    }

    /**
     * Keeps the array passed in, not a copy.
     */
    public static abstract class AFilter<T> implements IFilter<T> {
        private final Class<? extends T>[] d_clazzes;

        public AFilter(Class<? extends T>... clazzes) {
            this.d_clazzes = clazzes;
        }

        @Override
        public Class<? extends T>[] getClazzes() {
            return d_clazzes;
        }
    }

    /**
     * Passes every object of the given classes and reports that it cannot be reset.
     */
    public static final class DefFilter<T> extends AFilter<T> {

        @SuppressWarnings("unchecked")
        public DefFilter(Class<? extends T>... clazzes) {
            super(clazzes);
        }

        @Override
        public final boolean objectPasses(T obj) {
            return true;
        }

        /**
         * @return false
         */
        @Override
        public boolean reset() {
            return false;
        }
    }


    // --- --------------
    // --- FIELDS
    // --- --------------
    private Hashtable<Class,Set<Object>> d_hash = new Hashtable<>();
    /**
     * <p>If set to true, then objects will be treated as different if
     * they don't satisfy the == operation. If it is set to false, they'll
     * be resolved using the class's equals method.
     */
    private final boolean d_identityHashes;

    // --- --------------
    // --- CTOR / DTOR
    // --- --------------

    /**
     * Constructs a SetMetrics that will use an identity-based hash. Objects in the set will
     * be considered unique if they are different instances, regardless of the result of their
     * <code>equals</code> method.
     */
    @SuppressWarnings("unchecked")
    public SetMetrics() {
        this(Collections.EMPTY_SET);
    }

    /**
     * Constructs a SetMetrics that will be seeded with the input container. By default,
     * the set will use an identity-based hash. Objects in the set will
     * be considered unique if they are different instances, regardless of the result of their
     * <code>equals</code> method.
     * @param inputSet A container of objects to add to this set. Should be class Object.
     */
    public SetMetrics(Collection inputSet) {
        this(inputSet, true);
    }

    /**
     * Constructs a SetMetrics that will use the given style hash. Objects will be considered
     * unique according to the parameter given in the <code>useIdentityHashes</code> parameter.
     * @param useIdentityHashes If true, then objects will be treated as different if they
     * don't satisfy the == operation. If it is set to false, they'll be resolved using
     * the class's equals method.
     */
    @SuppressWarnings("unchecked")
    public SetMetrics(boolean useIdentityHashes) {
        this(Collections.EMPTY_SET, useIdentityHashes);
    }

    /**
     * Constructs a SetMetrics that will use the given style hash. Objects will be considered
     * unique according to the parameter given in the <code>useIdentityHashes</code> parameter.
     * @param inputSet A container of objects to add to this set. Should be class Object.
     * @param useIdentityHashes If true, then objects will be treated as different if they
     * don't satisfy the == operation. If it is set to false, they'll be resolved using
     * the class's equals method.
     */
    public SetMetrics(Collection inputSet, boolean useIdentityHashes) {
        // Must be assigned before the seeding loop, because add creates buckets through newSet,
        // which reads this flag.
        d_identityHashes = useIdentityHashes;

        // add the objects in the given set
        for (Object o : inputSet) {
            this.add(o);
        }
    }

    // --- ------------------
    // --- HELPER METHODS
    // --- ------------------
    /** Helper method that chooses the hashing technique used inside a Set. */
    protected <T> Set<T> newSet() {
        // The same choice applies to buckets and to filter results, so both treat duplicates
        // alike.
        return d_identityHashes ? new LinkedIdentityHashSet<>() : new LinkedHashSet<>();
    }

    /** Adds a single object to the set container. */
    public boolean add(Object obj) {
        // A null object throws NullPointerException from getClass.
        return addEntry(obj.getClass(), obj);
    }

    /** Returns true if the given object is contained within this set. For performance,
     * this is not a standard linear seek. */
    public boolean contains(Object obj) {
        // Only the bucket of the object's exact class is consulted, so lookup cost does not grow
        // with the number of classes.
        Set<Object> vals = d_hash.get(obj.getClass());
        return vals != null ? vals.contains(obj) : false;
    }

    /** Removes a single object from the set container. */
    public boolean remove(Object obj) {
        return removeEntry(obj.getClass(), obj);
    }

    /** Clears the contents of this set. Note that the identity-based hash preference is not
     * changed. */
    public void clear() {
        // d_identityHashes is final, so later buckets keep the same semantics.
        d_hash.clear();
    }

    /** Removes an entry from this set. */
    private boolean removeEntry(Class clazz, Object obj) {
        // retrieve the correct hashset
        Set<Object> vals = d_hash.get(clazz);
        if (vals == null) {
            return false;
        }

        // remove from the hashset
        boolean removed = vals.remove(obj);
        // Empty buckets are dropped here and add never leaves one behind, so every bucket in
        // d_hash holds at least one object.
        if (vals.isEmpty()) {
            // also remove the hashset itself
            d_hash.remove(clazz);
        }
        return removed;
    }

    /** Adds an entry to this set. */
    private boolean addEntry(Class clazz, Object obj) {
        // retrieve the correct hashset
        Set<Object> objs = d_hash.get(clazz);
        if (objs == null) {
            // create a new hashset of the correct style
            objs = newSet();
            d_hash.put(clazz, objs);
        }

        // add the object
        return objs.add(obj);
    }

    /** Returns a set of all contained values with the given class. This
     * also will return subclasses.
     * @param clazzes A container of the classes to retrieve. The order of classes is irrelevant: all found objects matching any of the given
     * classes are included in the returned value.
     * @return Returns an empty set if no values were found matching one of the specified classes, otherwise a set will be returned
     * with the corresponding values.
     * @param <T> The class of the objects that should be retrieved.
     */
    public <T> Set<T> filter(Class<? extends T>... clazzes) {
        return filter(new DefFilter<>(clazzes));
    }

    /**
     * Return a set of contained values with which the given filter (including class(es)) returns true on {@link IFilter#objectPasses(Object)}.
     *
     * @return A set containing all e elements from this collection for which the given predicate returns true.
     * @param <T> The class of the objects that should be retrieved.
     */
    @SuppressWarnings("unchecked")
    public <T> Set<T> filter(IFilter<T> f) {
        // Uses the same identity or equals semantics as this set, so an object matched through
        // several of the filter's classes appears once.
        final Set<T> found = newSet();

        for(Map.Entry<Class, Set<Object>> entry : d_hash.entrySet()) {
            for(Class<? extends T> clazz : f.getClazzes()) {
                // An object whose class matches several entries of getClazzes is cast and tested
                // once per match.
                if (clazz.isAssignableFrom(entry.getKey())) {
                    for(Object o : entry.getValue()) {
                        T obj = clazz.cast(o);
                        if (f.objectPasses(obj)) {
                            found.add(obj);
                        }
                    }
                }
            }
        }

        return found;
    }

    /**
     * Predicate test to determine whether if a list which would be produced by this SetMetrics, given a Filter, would be empty.
     *
     *
     * @return True or false, depending on whether the filter produces an empty set.
     * @param <T> The class of the objects that should be retrieved.
     */
    @SuppressWarnings("unchecked")
    public <T> boolean isEmpty(IFilter<T> f) {
        for( Map.Entry<Class, Set<Object> > entry : d_hash.entrySet() ) {
            for( Class<? extends T> clazz : f.getClazzes() ) {
                if( clazz.isAssignableFrom( entry.getKey() ) ) {
                    for( Object o : entry.getValue() ) {
                        if( f.objectPasses( clazz.cast(o) ) ) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Helper method to compute the count of elements contained by this SetMetrics object, filtered by the given filter
     * {@link IFilter#objectPasses(Object)} will be called once for each object.
     *
     * @return The count of elements or 0 if none were found.
     * @param <T> The class of the objects that should be retrieved.
     */
    @SuppressWarnings("unchecked")
    public <T> int count( IFilter<T> f ) {
        int count = 0;

        for( Map.Entry<Class, Set<Object> > entry : d_hash.entrySet() ) {
            // Counts once per matching class rather than once per object: with classes Number and
            // Integer, one Integer counts 2.
            for( Class<? extends T> clazz : f.getClazzes() ) {
                if( clazz.isAssignableFrom( entry.getKey() ) ) {
                    for( Object o : entry.getValue() ) {
                        if( f.objectPasses( clazz.cast(o) ) ) {
                            count++;
                        }
                    }
                }
            }
        }

        return count;
    }

    /**
     * Helper method to compute the number of elements of the specified types.
     *
     * @param metaType Input class
     * @return number of objects or 0 if none were found.
     */
    public int getNum(Class... metaType) {
        // The same per-class counting applies when metaType lists overlapping classes.
        return count(new DefFilter<>(metaType));
    }

    /**
     * Returns true if there are no objects contained in this set.
     */
    public boolean isEmpty() {
        for( Set<Object> set : d_hash.values() ) {
            if( !set.isEmpty() ) {
                return false;
            }
        }

        return true;
    }

    /** Helper function that checks if class is exclusive and count of elements == 1.
     *
     * @param clazz The exact class of the desired object.
     * @return Returns true if the class is found and length == 1 and exclusive, otherwise false.
     * */
    public boolean isExclusiveSingle(Class clazz) {
        // getNum includes subclasses, so this needs exactly one object assignable to clazz and no
        // object outside it.
        return isExclusive(clazz) && (getNum(clazz) == 1);
    }

    /**
     * Checks this SetMetrics object for a element matching the given type and test.
     * @param type The class type of targets.
     * @return true if this SetMetrics object contains at least one element which is of the given type
     * and passes the test, false otherwise.
     */
    public <T> boolean containsAny(Class<T> type, Predicate<? super T> test) {
        for( Map.Entry<Class, Set<Object>> entry : d_hash.entrySet() ) {
            // Stops at the first bucket containing a passing object.
            if( type.isAssignableFrom( entry.getKey() ) ) {
                if( entry.getValue().stream()
                        .map(o -> type.cast(o))
                        .filter(test)
                        .findAny()
                        .isPresent()
                )
                    return true;
            }
        }

        return false;
    }

    /**
     * Checks this SetMetrics object for only the existence of elements matching the given type,
     * and that all given objects are of one of the given classes.
     * @param type The class type of targets.
     * @return true IFF this SetMetrics object contains at least one element which is of the given class,
     * and passes the test, and no elements which are not of this given class, or do not pass the test.
     */
    public <T> boolean isExclusive( Class<T> type, Predicate<? super T> test ) {
        return isExclusive(type, Predicates.alwaysTrue(), test);
    }

    /**
     * Checks this SetMetrics object for only the existence of elements matching the given class(es),
     * and that every element is of one of the given class(es).
     * @param clazzes The class types of targets.
     * @return true if this SetMetrics object contains only elements which
     * are of the given class(es). False if at least one element is not of this given class or subclass, or
     * if there is no element that matches.
     */
    public boolean isExclusive(Class... clazzes) {
        // Accepts a bucket class if any of clazzes is that class or a superclass of it.
        Predicate<Class<?>> cfilter = c -> {
            for(Class clazz : clazzes)
                if(clazz.isAssignableFrom(c))
                    return true;

            return false;
        };

        // Object as type sends every bucket to the typeFilter check, leaving cfilter to reject
        // classes outside clazzes.
        return isExclusive(Object.class, cfilter, Predicates.alwaysTrue());
    }

    /**
     * Checks this SetMetrics object for only the existence of elements matching the given type,
     * and that all given objects are of one of the given classes.
     * @param type The class of possible targets.
     * @param typeFilter Filter on subclasses of type to consider.
     * @param test Test for elements of type which must all pass.
     * @return true IFF this SetMetrics object contains at least one element which is of the given class,
     * and passes the test, and no elements which are not of this given class, or do not pass the test.
     */
    public <T> boolean isExclusive( Class<T> type, Predicate<Class<? extends T>> typeFilter, Predicate<? super T> test ) {
        // Stays false unless a nonempty bucket of type is seen, so an empty set is never
        // exclusive.
        boolean isPresent = false;
        for( Map.Entry<Class, Set<Object>> entry : d_hash.entrySet() ) {
            if ( entry.getValue().isEmpty() )
                continue;

            Class entryType = entry.getKey();
            // Any nonempty bucket whose class is outside type makes the whole result false.
            if( type.isAssignableFrom( entryType ) ) {
                if( !typeFilter.test(entryType) )
                    return false;

                // The test applies to every object in the bucket, and one failure rejects the
                // whole set.
                if( !entry.getValue().stream()
                        .map(o -> type.cast(o) )
                        .allMatch(test) )
                {
                    return false;
                } else {
                    isPresent = true;
                }
            } else {
                return false;
            }
        }

        return isPresent;
    }

    /** Returns a container of all the objects associated with this set. The objects are NOT guaranteed
     * to be grouped or sorted in any manner. */
    public Collection<?> flatten() {
        return theUtil.flatMap(d_hash.values(), so -> so);
    }

    /** Returns a copy of this set; the contained objects themselves are not cloned. */
    @Override
    public SetMetrics clone() {
        try {
            // super.clone copies the d_hash reference, so it is replaced before re-adding. The
            // final d_identityHashes is copied as is, so the new buckets use the same semantics.
            SetMetrics copy = (SetMetrics) super.clone();
            copy.d_hash = new Hashtable<>();
            for (Map.Entry<Class,Set<Object>> kvPair : d_hash.entrySet()) {
                for (Object o : kvPair.getValue()) {
                    copy.add(o);
                }
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not reached in practice: the class implements Cloneable, so Object.clone does not
            // throw.
            return null;
        }
    }

    @Override
    public String toString() {
        return String.format("SetMetrics[d_identityHashes=%s,d_hash=%s]",
                d_identityHashes,
                d_hash.toString()
                );
    }
}
