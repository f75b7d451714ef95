package melvotra.geometry;

import java.io.Serializable;

import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

/**
 * An R-tree over single precision bounds. The float bounds are held exactly in an RTree of
 * double boxes.
 *
 * @param <T> the type of stored object
 */
public class RTreef<T> implements Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * All work is forwarded to this tree of double boxes.
     */
    private final RTree<T> d_tree;

    public RTreef()
    {
        d_tree = new RTree<>();
    }

    public RTreef(int minEntries, int maxEntries)
    {
        d_tree = new RTree<>(minEntries, maxEntries);
    }

    public void insert(AABoxf bounds, T obj)
    {
        d_tree.insert(bounds.toAABox(), obj);
    }

    public boolean remove(T obj)
    {
        return d_tree.remove(obj);
    }

    public void clear()
    {
        d_tree.clear();
    }

    public int size()
    {
        return d_tree.size();
    }

    public AABoxf getBoundingBox()
    {
        return d_tree.getBoundingBox().toAABoxf();
    }

    public void find(ITest<AABoxf> test, IResult<? super T> result)
    {
        // Each double box is turned back into float bounds before the caller's test sees it, so
        // the test gets the same kind of box that was inserted.
        d_tree.find(bb -> test.test(bb.toAABoxf()), result);
    }
}
