package melvotra.util;


import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A simple class used to model an optional uniform property. The property may
 * be of a given type T or it may not exist in part due to there being no
 * uniformity in the values, or simply because there are non-supported values.
 * <p>
 * This class was created as an alternative to using {@link Optional} as
 * {@link Optional} intuitively means the property exists or it doesn't, not
 * that we have a value or we don't have the value because it (perhaps) contains
 * a non-supported value.
 *
 * @param <T>
 *            the type of the value
 */
public class Property<T> { // NB. implementations modeled on Optional*

	/**
	 * The two shared instances are compared by reference against the marker values, so there is
	 * one per state.
	 */
	/** The markers of the two states without a value. */
	private static final Object NON_UNIFORM = new Object(), NOT_SUPPORTED = new Object();

	private static final Property<?> N_SUPPORTED = new Property<Object>(NOT_SUPPORTED);
	private static final Property<?> N_UNIFORM = new Property<Object>(NON_UNIFORM);

	private final Object d_val;

	private Property(final Object val) {
		d_val = val;
	}

	/**
	 * Indicates whether some other object is "equal to" this object. Similar to
	 * {@link Optional#equals(Object)}.
	 *
	 * @param obj
	 *            the reference object with which to compare
	 * @return true if this object is the same as the obj argument; false
	 *         otherwise
	 *
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof Property<?>)) {
			return false;
		}

		final Property<?> other = (Property<?>) obj;
		// Two non-uniform properties are equal, as are two not-supported ones, since each wraps
		// the same marker.
		return Objects.equals(d_val, other.d_val);
	}

	/**
	 * Returns the hash code of the value. Similar to
	 * {@link Optional#hashCode()}.
	 *
	 * @return the hash code
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(d_val);
	}

	/**
	 * Check to see if the property is uniform. Note that uniform is not the
	 * same as present; non supported properties are not present and are also
	 * not uniform. See also: {@link #isSupported()}.
	 *
	 * @return whether the property is uniform
	 */
	public boolean isUniform() {
		// A null value counts as uniform here, since only the two markers are excluded.
		return d_val != NOT_SUPPORTED && d_val != NON_UNIFORM;
	}

	/**
	 * Check to see if the property is supported. See also.
	 * {@link #isUniform()}.
	 *
	 * @return whether the property is supported
	 */
	public boolean isSupported() {
		return d_val != NOT_SUPPORTED;
	}

	/**
	 * Returns the value of this property. Similar to
	 * {@link Optional#get()}. This method works only on the cases of a
	 * defined value.
	 *
	 * @return the value
	 * @throws NoSuchElementException
	 *             if the value does not exist
	 */
	@SuppressWarnings("unchecked")
	public T get() {
		// Only the two markers throw; a stored null is returned as null.
		if (d_val == NOT_SUPPORTED || d_val == NON_UNIFORM) {
			throw new NoSuchElementException("No value present");
		}
		return (T) d_val;
	}

	/**
	 * Return the value if present, otherwise return other.
	 *
	 * @param other
	 *            the value to be returned, if there is no defined (uniform)
	 *            value
	 * @return the value, if present, otherwise other
	 */
	@SuppressWarnings("unchecked")
	public T orElse(final T other) {
		return (d_val == NOT_SUPPORTED || d_val == NON_UNIFORM) ? other : (T) d_val;
	}

	/**
	 * Return the value if present, otherwise return the result produced by the
	 * supplying function
	 *
	 * @return the value, if present, otherwise the result of the other Supplier
	 * @throws NullPointerException
	 *             if the value is not present and other is null
	 */
	@SuppressWarnings("unchecked")
	public T orElseGet(final Supplier<T> otherSupplier) {
		// The supplier is called only when no value is present.
		return (d_val == NOT_SUPPORTED || d_val == NON_UNIFORM) ? otherSupplier.get() : (T) d_val;
	}

	/**
	 * Return the value if present, otherwise throw an exception to be created
	 * by the provided supplying function
	 *
	 * @param <X>
	 *            Type of the exception to be thrown
	 * @param exceptionSupplier
	 *            the supplying function that produces an exception to be thrown
	 * @return the value, if present, otherwise throws
	 * @throws X
	 *             if the value is not present
	 * @throws NullPointerException
	 *             if the value is not present and the exception supplying
	 *             function is null
	 */
	@SuppressWarnings("unchecked")
	public <X extends Throwable> T orElseThrow(final Supplier<X> exceptionSupplier) throws X {
		if (d_val == NOT_SUPPORTED || d_val == NON_UNIFORM) {
			throw exceptionSupplier.get();
		} else {
			return (T) d_val;
		}
	}

	/**
	 * If the property is uniform, applies the provided block to the value,
	 * otherwise does nothing. Similar to {@link Optional#ifPresent(Consumer)}
	 *
	 * @param consumer
	 *            block to be executed if the value is uniform
	 * @throws NullPointerException
	 *             if the value is uniform and the given block is null
	 */
	@SuppressWarnings("unchecked")
	public void ifUniform(final Consumer<T> consumer) {
		if (isUniform()) {
			consumer.accept((T) d_val);
		}
	}

	/**
	 * If a value is uniform, apply the provided mapping function to it and
	 * return a Property describing the result. Otherwise, return the same
	 * non-uniform or not-supported Property.
	 *
	 * @param <U>
	 *            Result type
	 * @param mapper
	 *            transformation to apply
	 * @return A Property describing the result of applying a mapping function
	 *         to the value of this Property, if the property is uniform,
	 *         otherwise a non-uniform or not-supported Property, matching this
	 *         one.
	 * @throws NullPointerException
	 *             if the property is uniform and the mapping function is null
	 */
	@SuppressWarnings("unchecked")
	public <U> Property<U> map(final Function<? super T, ? extends U> mapper) {
		if (d_val == NON_UNIFORM) {
			return nonUniform();
		} else if (d_val == NOT_SUPPORTED) {
			return notSupported();
		} else {
			// A null result from the mapper becomes a uniform null, not a non-uniform property,
			// because of() is used.
			return Property.<U> of(mapper.apply((T) d_val));
		}
	}

	/**
	 * If a value is uniform, apply the provided {@code Property}-bearing
	 * mapping function to it and return that result, otherwise return a
	 * non-uniform or not-supported {@code Property}, matching this one. This
	 * method is similar to {@link #map(Function)}, but the provided mapper is
	 * one whose result is already a {@code Property}, and if invoked,
	 * {@code flatMap} does not wrap it with an additional {@code Property}.
	 * Similar to {@link Optional#flatMap(Function)}.
	 *
	 * @param <U>
	 *            The type parameter to the {@code Property} returned by mapper
	 * @param mapper
	 *            the mapping function to apply to a value, if uniform
	 * @return the result of applying a {@code Property}-bearing mapping
	 *         function to the value of this {@code Property}, if the value is
	 *         uniform, otherwise a non-uniform or not-supported
	 *         {@code Property}
	 * @throws NullPointerException
	 *             if the value is uniform and the mapping function {@code mapper}
	 *             is {@code null}
	 *
	 */
	@SuppressWarnings("unchecked")
	public <U> Property<U> flatMap(final Function<? super T, Property<U>> mapper) {
		if (d_val == NON_UNIFORM) {
			return nonUniform();
		} else if (d_val == NOT_SUPPORTED) {
			return notSupported();
		} else {
			return mapper.apply((T) d_val);
		}
	}

	/**
	 * Returns a {@code Property} describing the given value. Similar to
	 * {@link Optional#of(Object)}.
	 *
	 * @param val
	 *            the value to describe
	 */
	public static <T> Property<T> of(final T val) {
		// A null is stored as a uniform value; use ofNullable to turn null into a non-uniform
		// property.
		return new Property<>(val);
	}

	/**
	 * Returns a {@code Property} describing the given value, or a non-uniform
	 * {@code Property} if the value is {@code null}. Similar to
	 * {@link Optional#ofNullable(Object)}.
	 *
	 * @param val
	 *            the value to describe, possibly {@code null}
	 */
	public static <T> Property<T> ofNullable(final T val) {
		if (val == null) {
			// A null maps to non-uniform, not to not-supported.
			return nonUniform();
		}
		return of(val);
	}

	/**
	 * Returns a {@code Property} describing a non-uniform value.
	 *
	 */
	@SuppressWarnings("unchecked")
	public static <T> Property<T> nonUniform() {
		// The shared instance is cast to the requested type; this works because it holds no value
		// of T.
		return (Property<T>) N_UNIFORM;
	}

	/**
	 * Returns a {@code Property} describing a property that is not supported.
	 *
	 */
	@SuppressWarnings("unchecked")
	public static <T> Property<T> notSupported() {
		return (Property<T>) N_SUPPORTED;
	}

}
