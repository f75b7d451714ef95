package melvotra.geometry.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * Collects the found objects of one class that pass a filter.
 *
 * @param <B> the type of the searched objects
 * @param <T> the type collected
 */
public class CollResult<B, T> implements IResult<B>
{
    /**
     * The field is public so callers can read what was gathered. A caller may pass its own
     * collection to gather into.
     */
    public final Collection<T> coll;
    private final Class<T> d_type;
    private final Predicate<? super T> d_filter;

    public CollResult(Class<T> type)
    {
        this(new ArrayList<>(), type, null);
    }

    public CollResult(Class<T> type, Predicate<? super T> filter)
    {
        this(new ArrayList<>(), type, filter);
    }

    public CollResult(Collection<T> coll, Class<T> type)
    {
        this(coll, type, null);
    }

    public CollResult(Collection<T> coll, Class<T> type, Predicate<? super T> filter)
    {
        this.coll = coll;
        d_type = type;
        d_filter = filter;
    }

    @Override
    public void mark(B obj, Containment ctmt)
    {
        // OUTSIDE objects and objects not of type T are skipped. Both INTERSECTS and INSIDE are
        // collected.
        if (ctmt == Containment.OUTSIDE || !d_type.isInstance(obj)) {
            return;
        }
        final T tobj = d_type.cast(obj);
        // A null filter accepts every object of type T. An object marked twice is added twice to
        // an ArrayList.
        if (d_filter == null || d_filter.test(tobj)) {
            coll.add(tobj);
        }
    }
}
