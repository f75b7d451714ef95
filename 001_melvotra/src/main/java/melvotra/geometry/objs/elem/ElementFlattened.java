/*
 * Stores one element source per primitive in an array, hands each primitive query to its own
 * entry, and compares by array contents.
 */
package melvotra.geometry.objs.elem;

import java.util.Arrays;

/**
 * One source for each primitive.
 */
public class ElementFlattened<T> implements IElemSource<T>
{
    static final long serialVersionUID = 1L;

    private final IElemSource<T>[] d_prims;

    public ElementFlattened(IElemSource<T>[] prims)
    {
        d_prims = prims;
    }

    /** @return the sources of the primitives (the array itself) */
    public IElemSource<T>[] getArray()
    {
        return d_prims;
    }

    @Override
    public int getNumPrims()
    {
        return d_prims.length;
    }

    @Override
    public T getPrimElement(int primIx)
    {
        // A primitive's element is element 0 of its own source, which for a per-vertex source is
        // its first vertex.
        return d_prims[primIx].getPrimElement(0);
    }

    @Override
    public IElemSource<T> getPrimSource(int primIx)
    {
        return d_prims[primIx];
    }

    @Override
    public boolean equals(Object obj)
    {
        // Entries are compared with their own equals, so two arrays of equal sources make equal
        // flattenings.
        return obj instanceof ElementFlattened && Arrays.equals(((ElementFlattened<?>) obj).d_prims, d_prims);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(d_prims);
    }
}
