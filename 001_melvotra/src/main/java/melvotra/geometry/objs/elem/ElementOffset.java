/*
 * Presents another source shifted by a start index, so primitive i here is primitive start + i of
 * the base.
 */
package melvotra.geometry.objs.elem;

/**
 * The elements of another source from one of its primitives on.
 */
class ElementOffset<T> implements IElemSource<T>
{
    static final long serialVersionUID = 1L;

    private final IElemSource<T> d_base;
    private final int d_start;

    ElementOffset(IElemSource<T> base, int start)
    {
        d_base = base;
        d_start = start;
    }

    @Override
    public T getPrimElement(int primIx)
    {
        return d_base.getPrimElement(d_start + primIx);
    }

    @Override
    public IElemSource<T> getPrimSource(int primIx)
    {
        return d_base.getPrimSource(d_start + primIx);
    }

    @Override
    public IElemSource<T> subset(int start, int count)
    {
        // Subsets go straight to the base with the combined start, so offsets do not wrap one
        // another.
        return d_base.subset(d_start + start, count);
    }
}
