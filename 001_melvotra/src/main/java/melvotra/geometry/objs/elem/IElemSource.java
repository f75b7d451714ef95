package melvotra.geometry.objs.elem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;

/**
 * Elements (normals, creases, texture coordinates, orientation, ...) of a run of primitives.
 * getPrimElement(i) is the element of primitive i as a whole; getPrimSource(i) the elements of
 * its vertices (their getPrimElement(v) is the element of vertex v).
 *
 * @param <T> the element type
 */
public interface IElemSource<T> extends Serializable
{
    T getPrimElement(int primIx);

    IElemSource<T> getPrimSource(int primIx);

    /** @return the number of primitives given, Integer.MAX_VALUE when unbounded */
    default int getNumPrims()
    {
        // The default source gives elements for any primitive index.
        return Integer.MAX_VALUE;
    }

    /** @return true if the source gives elements for any number of primitives */
    default boolean isUnbounded()
    {
        return getNumPrims() == Integer.MAX_VALUE;
    }

    /** @return true if all primitives and vertices have the same element */
    default boolean isUniform()
    {
        return false;
    }

    /** @return the elements of the count primitives from start */
    default IElemSource<T> subset(int start, int count)
    {
        // Start 0 shifts nothing, and a uniform source gives the same element at every index, so
        // the source itself is returned.
        if (start == 0 || isUniform()) {
            return this;
        }
        return new ElementOffset<>(this, start);
    }

    /** @return the sources of the primitives, from the first on (the iterator does not end) */
    default Iterator<IElemSource<T>> getPrimIterator()
    {
        // hasNext is always true, so callers must stop on their own count, such as the number of
        // faces.
        return new Iterator<IElemSource<T>>() {
            private int d_ix;

            @Override
            public boolean hasNext()
            {
                return true;
            }

            @Override
            public IElemSource<T> next()
            {
                return getPrimSource(d_ix++);
            }
        };
    }

    /**
     * @return the elements of each vertex of each loop of the polygons, in order
     */
    default List<T> generate(Class<T> type, List<? extends IPrimitive> faces,
            IElemSource<Elements.Orient> orients, IPropsSrc props)
    {
        // ix advances for every face, polygon or not, so face k always reads primitive source k.
        // Faces that are not polygons add no elements.
        final List<T> result = new ArrayList<>();
        int ix = 0;
        for (IPrimitive face : faces) {
            final IElemSource<T> ps = getPrimSource(ix++);
            final int n = face instanceof IPolygon ? PolyUtil.getNumVerts((IPolygon) face) : 0;
            for (int v = 0; v < n; v++) {
                result.add(ps.getPrimElement(v));
            }
        }
        return result;
    }

    /**
     * These are the elements of the vertices of one face: gives them for each index of the
     * face's triangles (whose vertices are the face's loop points in order).
     */
    default ElementMesh<T> generate(Class<T> type, IPrimitive source, Elements.Orient orient,
            Mesh mesh, IPrimProps props)
    {
        if (isUniform()) {
            // A uniform source gives one element, that of primitive 0, shared by every index.
            return new ElementMesh<>(ElementMesh.Mapping.ALL_SAME, ElementMesh.array(type, getPrimElement(0)), 1);
        }
        final List<T> elems = new ArrayList<>(mesh.indices.length);
        // Here this source holds the vertices of one face, so each mesh index is read directly as
        // a vertex index.
        for (int ix : mesh.indices) {
            elems.add(getPrimElement(ix));
        }
        return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, ElementMesh.array(type, elems),
                mesh.getNumVertsPerPrim());
    }

    /**
     * @return the elements of each index of the mesh's primitives
     */
    default ElementMesh<T> generate(Class<T> type, Mesh mesh,
            IElemSource<Elements.Orient> orients, IPropsSrc props)
    {
        if (isUniform()) {
            return new ElementMesh<>(ElementMesh.Mapping.ALL_SAME, ElementMesh.array(type, getPrimElement(0)), mesh.getNumVertsPerPrim());
        }
        final int vpp = mesh.getNumVertsPerPrim();
        final List<T> elems = new ArrayList<>(mesh.indices.length);
        for (int i = 0; i < mesh.indices.length; i++) {
            // Index i belongs to primitive i / vpp and vertex i % vpp. For example, with vpp 3,
            // index 7 reads primitive 2, vertex 1.
            elems.add(getPrimSource(i / vpp).getPrimElement(i % vpp));
        }
        return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, ElementMesh.array(type, elems), vpp);
    }

    /**
     * @return the elements of each vertex of the polygons, as a mesh of vertsPerPrim vertices a
     * primitive
     */
    default ElementMesh<T> generate(Class<T> type, List<IPolygon> polys,
            IElemSource<Elements.Orient> orients, IPropsSrc props, int vertsPerPrim,
            boolean mutable)
    {
        if (isUniform()) {
            return new ElementMesh<>(ElementMesh.Mapping.ALL_SAME, ElementMesh.array(type, getPrimElement(0)), vertsPerPrim);
        }
        final List<T> elems = new ArrayList<>();
        int ix = 0;
        for (IPolygon poly : polys) {
            final IElemSource<T> ps = getPrimSource(ix++);
            // Each polygon gives exactly vertsPerPrim elements, whatever its own vertex count.
            for (int v = 0; v < vertsPerPrim; v++) {
                elems.add(ps.getPrimElement(v));
            }
        }
        return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, ElementMesh.array(type, elems), vertsPerPrim);
    }
}
