/*
 * Holds the per-vertex elements of a single primitive and serves as its own source for every
 * primitive index.
 */
package melvotra.geometry.objs.elem;

import java.util.Arrays;

/**
 * One element for each vertex of one primitive.
 */
public class ElementPoly<T> implements IElemSource<T>
{
    static final long serialVersionUID = 1L;

    public final T[] elements;

    public ElementPoly(T[] elements)
    {
        this.elements = elements;
    }

    @Override
    public T getPrimElement(int ix)
    {
        // Indices wrap around the array, so with 4 elements index 5 returns elements[1].
        return elements[ix % elements.length];
    }

    @Override
    public IElemSource<T> getPrimSource(int ix)
    {
        return this;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ElementPoly && Arrays.equals(((ElementPoly<?>) obj).elements, elements);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(elements);
    }
}
