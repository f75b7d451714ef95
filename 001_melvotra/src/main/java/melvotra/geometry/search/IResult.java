package melvotra.geometry.search;

/**
 * Receives the objects found by a search.
 *
 * @param <T> the type of found object
 */
public interface IResult<T>
{
    /**
     * ctmt may be OUTSIDE. Each implementation decides whether to keep such objects.
     */
    void mark(T obj, Containment ctmt);
}
