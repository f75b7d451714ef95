package melvotra.geometry.objs.elem;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The elements of a mesh of primitives with vertsPerPrim vertices each. As a list it holds the
 * element of each index position of the mesh, in order.
 */
public class ElementMesh<T> extends AbstractList<T> implements IElemSource<T>
{
    static final long serialVersionUID = 1L;

    /** How the elements map to the primitives. */
    public enum Mapping
    {
        // elements[0] for all
        ALL_SAME,
        // elements[i] for primitive i
        PER_PRIM,
        // elements[i * vertsPerPrim + v] (through indices if given) for vertex v of primitive i
        PER_PRIM_VERTEX
    }

    /** indices value: the elements are given per index position, in order. */
    public static final int[] DIRECT = new int[0];

    public final Mapping mapping;
    public final T[] elements;
    public final int vertsPerPrim;
    // for each index position, the index of its element; DIRECT when elements are per position
    public final int[] indices;

    public ElementMesh(Mapping mapping, T[] elements, int vertsPerPrim)
    {
        this(mapping, elements, DIRECT, vertsPerPrim);
    }

    public ElementMesh(Mapping mapping, T[] elements, int[] indices, int vertsPerPrim)
    {
        this.mapping = mapping;
        this.elements = elements;
        // A null index array becomes DIRECT, so callers test indices.length == 0 without a null
        // check.
        this.indices = indices == null ? DIRECT : indices;
        this.vertsPerPrim = vertsPerPrim;
    }

    @SuppressWarnings("unchecked")
    static <T> T[] array(Class<T> type, T elem)
    {
        // Built with the runtime element type so the result is a real T[] and not an Object[].
        final T[] a = (T[]) Array.newInstance(type, 1);
        a[0] = elem;
        return a;
    }

    @SuppressWarnings("unchecked")
    static <T> T[] array(Class<T> type, List<T> elems)
    {
        return elems.toArray((T[]) Array.newInstance(type, elems.size()));
    }

    /** @return the element of vertex v of primitive primIx */
    public T getPrimVertElement(int primIx, int v)
    {
        switch (mapping) {
            case ALL_SAME:
                return elements[0];
            case PER_PRIM:
                return elements[primIx];
            default:
                final int pos = primIx * vertsPerPrim + v;
                // Without indices the element is read at pos itself. For example, with
                // vertsPerPrim 3, vertex 1 of primitive 2 is position 7.
                return elements[indices.length == 0 ? pos : indices[pos]];
        }
    }

    @Override
    public T get(int pos)
    {
        // List position pos is vertex pos % vertsPerPrim of primitive pos / vertsPerPrim. With 4
        // vertices per primitive, position 9 is vertex 1 of primitive 2.
        return getPrimVertElement(pos / vertsPerPrim, pos % vertsPerPrim);
    }

    @Override
    public int size()
    {
        switch (mapping) {
            case ALL_SAME:
                // ALL_SAME lists its single element once.
                return 1;
            case PER_PRIM:
                // PER_PRIM lists each element vertsPerPrim times, once per vertex.
                return elements.length * vertsPerPrim;
            default:
                return indices.length == 0 ? elements.length : indices.length;
        }
    }

    @Override
    public T getPrimElement(int primIx)
    {
        return getPrimVertElement(primIx, 0);
    }

    @Override
    public IElemSource<T> getPrimSource(int primIx)
    {
        if (mapping != Mapping.PER_PRIM_VERTEX) {
            return new ElementUniform<>(getPrimElement(primIx));
        }
        // copyOf only gives an array of the element runtime type with length vertsPerPrim; every
        // entry is overwritten below.
        final T[] v = Arrays.copyOf(elements, vertsPerPrim);
        for (int k = 0; k < vertsPerPrim; k++) {
            v[k] = getPrimVertElement(primIx, k);
        }
        return new ElementPoly<>(v);
    }

    @Override
    public boolean isUniform()
    {
        return mapping == Mapping.ALL_SAME;
    }

    @Override
    public int getNumPrims()
    {
        switch (mapping) {
            case ALL_SAME:
                // One element covers any number of primitives, reported as Integer.MAX_VALUE to
                // match isUnbounded.
                return Integer.MAX_VALUE;
            case PER_PRIM:
                return elements.length;
            default:
                return size() / vertsPerPrim;
        }
    }

    @Override
    public boolean isUnbounded()
    {
        return mapping == Mapping.ALL_SAME;
    }

    /** @return the same elements in a simpler form: ALL_SAME when they are all equal */
    public ElementMesh<T> optimize(Class<T> type)
    {
        // Empty elements are returned as they are.
        if (mapping == Mapping.ALL_SAME || elements.length == 0) {
            return this;
        }
        for (T e : elements) {
            if (!Objects.equals(e, elements[0])) {
                return this;
            }
        }
        // All elements are equal, so the index array is no longer needed and is dropped.
        return new ElementMesh<>(Mapping.ALL_SAME, array(type, elements[0]), vertsPerPrim);
    }
}
