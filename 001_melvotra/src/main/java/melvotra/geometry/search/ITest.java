package melvotra.geometry.search;

/**
 * A search region: tells how the given bounds relate to it.
 *
 * @param <T> the bounds type tested
 */
public interface ITest<T>
{
    /**
     * This returns OUTSIDE, INTERSECTS or INSIDE for the bounds.
     */
    Containment test(T bounds);
}
