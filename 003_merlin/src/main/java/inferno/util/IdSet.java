/*
 * A set backed by a `BitSet` indexed by element id. Membership depends only on `getId`, so
 * distinct objects with equal ids count as one element, and elements cannot be recovered or
 * iterated. Ids must be non-negative, since `BitSet` throws `IndexOutOfBoundsException` for
 * negative indices. Bulk operations with another `IdSet` become bitwise or, and, and andNot on the
 * two bitsets.
 */
package inferno.util;

import inferno.data2.IIdentifiable;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

public class IdSet<T extends IIdentifiable> extends AbstractSet<T> implements Serializable
{
    static final long serialVersionUID = 1L;

    private final BitSet d_set;

    public IdSet()
    {
        super();
        d_set = new BitSet();
    }

    public IdSet(int sizeHint)
    {
        super();
        d_set = new BitSet(sizeHint);
    }

    /**
     * The size only pre-sizes the bitset; `addAll` then sets one bit per element, so duplicate ids
     * collapse.
     */
    public IdSet(Collection<? extends T> objs)
    {
        this(objs.size());

        addAll(objs);
    }

    @Override
    public Iterator<T> iterator()
    {
        // only ids are stored, so the elements themselves cannot be iterated
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(Object o)
    {
        // Objects without an id are never members.
        if (o instanceof IIdentifiable)
            return d_set.get(((IIdentifiable)o).getId());
        else
            return false;
    }

    @Override
    public boolean add(T element)
    {
        int id = element.getId();
        if (!d_set.get(id))
        {
            d_set.set(id);
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean addAll(Collection<? extends T> collection)
    {
        // Another `IdSet` is merged with a single bitwise or instead of per-element adds.
        if (collection instanceof IdSet)
        {
            IdSet<?> other = (IdSet<?>)collection;
            d_set.or(other.d_set);
            return true;
        }
        else
        {
            return super.addAll(collection);
        }
    }

    @Override
    public boolean retainAll(Collection<?> collection)
    {
        if (collection instanceof IdSet)
        {
            IdSet<?> other = (IdSet<?>)collection;
            d_set.and(other.d_set);
            return true;
        }
        else
        {
            return super.retainAll(collection);
        }
    }

    @Override
    public boolean removeAll(Collection<?> collection)
    {
        if (collection instanceof IdSet)
        {
            IdSet<?> other = (IdSet<?>)collection;
            d_set.andNot(other.d_set);
            return true;
        }
        else
        {
            // Removing each argument by id avoids the inherited removeAll, which may iterate this
            // set and fail.
            boolean modified = false;
            for (Object o : collection)
                modified |= remove(o);
            return modified;
        }
    }

    @Override
    public boolean remove(Object o)
    {
        if (!(o instanceof IIdentifiable))
        {
            return false;
        }

        IIdentifiable obj = (IIdentifiable)o;
        int id = obj.getId();
        // The old bit is read before clearing so the return value reports whether the id was
        // present.
        boolean set = d_set.get(id);
        d_set.clear(id);
        return set;
    }

    @Override
    public boolean isEmpty()
    {
        return d_set.isEmpty();
    }

    @Override
    public void clear()
    {
        d_set.clear();
    }

    @Override
    public int size()
    {
        // Size is the count of set bits, computed on each call in time proportional to the
        // bitset's length.
        return d_set.cardinality();
    }
}
