/*
 * Defines a typed property store in which each Prop pairs a lookup key with the default value that
 * get must return while the property is undefined. Implementations supply only set, isDefined,
 * remove and get. The default methods build on these four: conditional setting, copying properties
 * from another set, comparing and hashing over a chosen group of properties. The static helpers
 * use reflection to collect Prop constants declared on a class, so a caller can pass that list to
 * merge, compare or hash.
 */
package melvotra.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * @implSpec it is assumed that no action is thread-safe at the implementation unless specified otherwise.
 */
public interface IPropertySet {

    /**
     * One property descriptor; key is what implementations look values up by, and defVal is what
     * get yields for an undefined property.
     */
    class Prop<T> {
        public final Object key;
        public final T defVal;

        public Prop(Object key, T defVal) {
            this.key = key;
            this.defVal = defVal;
        }
    }

    /** What a property owner answers for a property it does not have. */
    Object NOT_SUPPORTED = new Object();

    <T> void set(Prop<T> prop, T val);

    /**
     * Storing a value equal to the default is turned into a removal, so isDefined stays false and
     * get still yields defVal; a null val with a null defVal also removes.
     */
    default <T> void setIfNotDefault(Prop<T> prop, T val) {
        if (Objects.equals(prop.defVal, val)) {
            remove(prop);
        } else {
            set(prop, val);
        }
    }

    <T> boolean isDefined(Prop<T> prop);

    <T> void remove(Prop<T> prop);

    /**
     * MUST return {@code prop.defVal} if {@code !isDefined(prop)}
     */
    <T> T get(Prop<T> prop);

    default void merge(IPropertySet src, Stream<? extends Prop<?>> props) {
        props.forEach(prop -> merge(src, prop));
    }

    default void merge(IPropertySet src, Iterator<? extends Prop<?>> props) {
        while (props.hasNext())
            merge(src, props.next());
    }

    default void merge(IPropertySet src, Collection<? extends Prop<?>> props) {
        for (Prop<?> prop : props)
            merge(src, prop);
    }

    default void merge(IPropertySet src, Prop<?>... props) {
        for (Prop<?> prop : props)
            merge(src, prop);
    }

    /**
     * Copy property from {@code src} to {@code this}. If property is not defined in {@code src} remove it from {@code this}.
     */
    default <T> void merge(IPropertySet src, Prop<T> prop) {
        // An undefined property in src is removed here rather than copied as src's default, so
        // definedness mirrors src and not just the value.
        if (!src.isDefined(prop))
            remove(prop);
        else
            set(prop, src.get(prop));
    }

    /**
     * Compares through get, so a property left undefined in one set and explicitly set to its
     * default in the other counts as equal; an empty collection returns true.
     */
    default boolean compare(IPropertySet other, Collection<? extends Prop<?>> props) {
        for (Prop<?> prop : props) {
            if (!Objects.equals(get(prop), other.get(prop)))
                return false;
        }

        return true;
    }

    default boolean compare(IPropertySet other, Stream<? extends Prop<?>> props) {
        return props.allMatch(prop -> Objects.equals(get(prop), other.get(prop)));
    }

    default int hash(Collection<? extends Prop<?>> props) {
        // Summing the value hashes makes the result independent of iteration order; overflow
        // wraps, and an empty collection returns just the seed.
        int result = 0xF823AFE3;
        for (Prop<?> prop : props) {
            result += Objects.hashCode(get(prop));
        }
        return result;
    }

    public Predicate<Field> PUBLIC_STATIC = field -> Modifier.isPublic(field.getModifiers()) && Modifier.isStatic(field.getModifiers());

    public static List<Prop<?>> getAllDeclaredPublicStaticProps(Class c) {
        return getAllDeclaredProps(c, PUBLIC_STATIC);
    }

    /**
     * field.get(null) reads a static value; a field that passes ftest but is not static makes it
     * throw, which is caught, printed and skipped, and assert false makes that failure fatal when
     * assertions are enabled.
     */
    public static List<Prop<?>> getAllDeclaredProps(Class c, Predicate<Field> ftest) {
        List<Prop<?>> all = new ArrayList<>();
        for (Field field : c.getDeclaredFields()) {
            if (Prop.class.isAssignableFrom(field.getType()) && ftest.test(field)) {
                try {
                    boolean accessible = field.isAccessible();
                    // Accessibility is forced on only for the read and then restored to its
                    // previous state.
                    field.setAccessible(true);
                    all.add((Prop<?>) field.get(null));
                    field.setAccessible(accessible);
                } catch (Throwable t) {
                    assert false;
                    t.printStackTrace();
                }
            }
        }
        return all;
    }
}
