/*
 * Answers every primitive and vertex query with one element, which may be null as in the NO_NORMAL
 * and NO_UV sources of Elements, and serves as its own source for every index.
 */
package melvotra.geometry.objs.elem;

import java.util.Objects;

/**
 * The same element for every primitive and vertex.
 */
public class ElementUniform<T> implements IElemSource<T>
{
    static final long serialVersionUID = 1L;

    public final T element;

    public ElementUniform(T element)
    {
        this.element = element;
    }

    @Override
    public T getPrimElement(int primIx)
    {
        return element;
    }

    @Override
    public IElemSource<T> getPrimSource(int primIx)
    {
        return this;
    }

    @Override
    public boolean isUniform()
    {
        return true;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Objects.equals lets two sources holding null compare equal.
        return obj instanceof ElementUniform && Objects.equals(((ElementUniform<?>) obj).element, element);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(element);
    }
}
