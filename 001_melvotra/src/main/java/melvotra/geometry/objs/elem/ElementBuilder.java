package melvotra.geometry.objs.elem;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the elements of a run of primitives from the sources of its parts.
 */
public class ElementBuilder<T>
{
    private final IElemSource<T> d_defVal;
    private final List<IElemSource<T>> d_prims = new ArrayList<>();

    public ElementBuilder(IElemSource<T> defVal)
    {
        d_defVal = defVal;
    }

    /** Adds count primitives with the elements of src from its first primitive on. */
    public void add(IElemSource<T> src, int count)
    {
        for (int i = 0; i < count; i++) {
            // Takes the per-primitive sources of src from its index 0, so adding the same src
            // twice repeats its first count primitives.
            d_prims.add(src.getPrimSource(i));
        }
    }

    /** Adds one primitive with the given vertex elements. */
    public void add(IElemSource<T> primSource)
    {
        d_prims.add(primSource);
    }

    public int size()
    {
        return d_prims.size();
    }

    /** Adds default elements up to count primitives in all. */
    public void pad(int count)
    {
        while (d_prims.size() < count) {
            d_prims.add(d_defVal);
        }
    }

    /** @return the elements: the default if all primitives have it */
    @SuppressWarnings("unchecked")
    public IElemSource<T> finish()
    {
        boolean allDef = true;
        for (IElemSource<T> p : d_prims) {
            // The identity check comes before equals so the default instance itself needs no
            // equals call.
            allDef &= p == d_defVal || p.equals(d_defVal);
        }
        // An empty builder also counts as all default and returns the default source itself.
        if (allDef) {
            return d_defVal;
        }
        return new ElementFlattened<>(d_prims.toArray(new IElemSource[0]));
    }
}
