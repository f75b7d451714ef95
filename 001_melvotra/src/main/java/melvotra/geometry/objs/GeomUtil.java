/*
 * Gathers static helpers that reduce any IGeom to lists of concrete parts and convert those parts.
 * The explode family recurses through canExplode/explode until a part matches a requested class or
 * cannot be split further, and the conversion methods build on it: faces are triangulated into
 * Mesh index triples and curves are segmented into index pairs. group and flatten work in opposite
 * directions, one packing a collection into a single geometry and the other unpacking nested
 * GeomGroup children. The matrix helpers read a Matrix4d directly: getBoundsTransformer wraps an
 * AABox so that added data also lands, transformed, in a second box, and decompose splits the
 * upper 3x3 into scale and rotation.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.util.Pair;

/**
 * Helpers over geometries: exploding groups to primitives, converting faces and curves, and
 * matrices.
 */
public class GeomUtil
{
    /** (i + 1) mod 3 for i = 0, 1, 2. */
    public static final int[] PLUS1MOD3 = {1, 2, 0};

    /**
     * True only when every bit of option is set in options: with options 0b101, option 0b100 gives
     * true and option 0b110 gives false; an option of 0 always gives true.
     */
    public static boolean test(int options, int option)
    {
        return (options & option) == option;
    }

    public static boolean isEmpty(IGeom geom)
    {
        // Null, the shared empty instance and any geometry with no primitives of any kind all
        // count as empty.
        return geom == null || geom == EmptyGeom.INSTANCE || geom.getNumPrims(IGeom.PRIM_ALL) == 0;
    }

    /** @return one geometry of all: nothing, the only one, or a group */
    public static IGeom group(Collection<? extends IGeom> geoms)
    {
        final List<IGeom> list = new ArrayList<>();
        for (IGeom g : geoms) {
            // Only the EmptyGeom singleton is filtered out, so null entries and geometries that
            // merely hold no primitives are kept.
            if (g != EmptyGeom.INSTANCE) {
                list.add(g);
            }
        }
        if (list.isEmpty()) {
            return EmptyGeom.INSTANCE;
        }
        // A single survivor is returned as it is rather than wrapped, so callers cannot assume the
        // result is a GeomGroup.
        return list.size() == 1 ? list.get(0) : new GeomGroup(list);
    }

    public static IGeom group(IGeom... geoms)
    {
        return group(Arrays.asList(geoms));
    }

    /** @return the members of nested groups, groups opened all the way down */
    public static List<IGeom> flatten(IGeom geom)
    {
        final List<IGeom> result = new ArrayList<>();
        flatten(geom, result);
        return result;
    }

    private static void flatten(IGeom geom, List<IGeom> result)
    {
        // Only GeomGroup is opened here; other explodable geometries are added whole, unlike
        // explode.
        if (geom instanceof GeomGroup) {
            for (IGeom g : ((GeomGroup) geom).children) {
                flatten(g, result);
            }
        } else if (geom != EmptyGeom.INSTANCE) {
            result.add(geom);
        }
    }

    /** @return the primitives of the geometry, exploded as far as possible */
    public static List<IGeom> explode(IGeom geom)
    {
        final List<IGeom> result = new ArrayList<>();
        explodeAll(geom, result);
        return result;
    }

    private static void explodeAll(IGeom geom, List<IGeom> result)
    {
        if (geom.canExplode()) {
            // Iterates over what explode returns when given a fresh list, so no list is shared
            // between recursion levels.
            for (IGeom g : geom.explode(new ArrayList<>())) {
                // A geometry that lists itself among its own parts is taken as already primitive;
                // without this identity check the recursion would never end.
                if (g == geom) {
                    result.add(g);
                } else {
                    explodeAll(g, result);
                }
            }
        } else if (geom != EmptyGeom.INSTANCE) {
            // A part that cannot explode becomes a leaf of the result unless it is the empty
            // instance.
            result.add(geom);
        }
    }

    /**
     * @return the parts of the geometry of the type; geometry of other types is exploded further
     */
    public static <T> List<T> explode(IGeom geom, Class<T> type)
    {
        final List<T> result = new ArrayList<>();
        explodeTo(geom, new Class<?>[] {type}, result);
        return result;
    }

    public static <T> List<T> explode(Collection<? extends IGeom> geoms, Class<T> type)
    {
        final List<T> result = new ArrayList<>();
        for (IGeom g : geoms) {
            explodeTo(g, new Class<?>[] {type}, result);
        }
        return result;
    }

    /** @return the parts of the geometry of any of the types */
    @SuppressWarnings("unchecked")
    public static <T> List<T> explode(IGeom geom, Class<?>[] types)
    {
        final List<Object> result = new ArrayList<>();
        explodeTo(geom, types, result);
        // The cast is unchecked: the list can hold instances of any of the given types, and T is
        // only the caller's assumption.
        return (List<T>) result;
    }

    @SuppressWarnings("unchecked")
    private static <T> void explodeTo(IGeom geom, Class<?>[] types, List<T> result)
    {
        // Types are tried in array order and the first match wins, and the return means a matching
        // part is never exploded further, even if its own parts would also match.
        for (Class<?> t : types) {
            if (t.isInstance(geom)) {
                result.add((T) geom);
                return;
            }
        }
        // A part that matches no type and cannot explode is dropped, unlike in explode(IGeom),
        // which keeps such leaves.
        if (geom.canExplode()) {
            for (IGeom g : geom.explode(new ArrayList<>())) {
                if (g != geom) {
                    explodeTo(g, types, result);
                }
            }
        }
    }

    /** @return the primitives of the type bits (1 faces, 2 curves, 4 points) */
    public static List<IPrimitive> explodeToTypes(IGeom geom, int types)
    {
        final List<IPrimitive> result = new ArrayList<>();
        for (IPrimitive p : explode(geom, IPrimitive.class)) {
            // The bits are handed to getNumPrims, so types 3 keeps every primitive that has faces
            // or curves.
            if (p.getNumPrims(types) > 0) {
                result.add(p);
            }
        }
        return result;
    }

    /** @return the faces of the geometries as triangles */
    public static List<Triangle> convertToTriangles(double errorTol, IGeom... geoms)
    {
        final List<Triangle> result = new ArrayList<>();
        for (IGeom geom : geoms) {
            for (IFace face : explode(geom, IFace.class)) {
                final Mesh m = face.triangulate(errorTol);
                // Mesh indices are read as consecutive triples, and the i + 2 bound drops an
                // incomplete tail: 7 indices give triangles at i = 0 and i = 3, and the loop stops
                // at i = 6.
                for (int i = 0; i + 2 < m.indices.length; i += 3) {
                    result.add(new Triangle(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]],
                            m.vertices[m.indices[i + 2]]));
                }
            }
        }
        return result;
    }

    /** @return the faces as polygons: polygons kept, other faces as triangles */
    public static List<IPolygon> getTriangles(double errorTol, IGeom... geoms)
    {
        final List<IPolygon> result = new ArrayList<>();
        for (IGeom geom : geoms) {
            for (IFace face : explode(geom, IFace.class)) {
                // Polygons are kept whole, with their holes and original vertices, and only other
                // faces go through the tolerance-based triangulation.
                if (face instanceof IPolygon) {
                    result.add((IPolygon) face);
                } else {
                    result.addAll(convertToTriangles(errorTol, face));
                }
            }
        }
        return result;
    }

    /** @return the curves of the geometries, and the edges of their faces, as segments */
    public static List<LineSeg> convertToLineSegs(double errorTol, IGeom... geoms)
    {
        final List<LineSeg> result = new ArrayList<>();
        for (IGeom geom : geoms) {
            for (IPrimitive prim : explode(geom, IPrimitive.class)) {
                final List<ICurve> curves = new ArrayList<>();
                if (prim instanceof ICurve) {
                    curves.add((ICurve) prim);
                } else if (prim instanceof IFace) {
                    ((IFace) prim).getBoundary(curves);
                }
                for (ICurve c : curves) {
                    // LineSeg instances are added as they are and not re-segmented, so errorTol
                    // has no effect on them.
                    if (c instanceof LineSeg) {
                        result.add((LineSeg) c);
                        continue;
                    }
                    final Mesh m = c.getSegments(errorTol);
                    // Indices are read in pairs, one segment per pair, and a trailing odd index is
                    // ignored.
                    for (int i = 0; i + 1 < m.indices.length; i += 2) {
                        result.add(new LineSeg(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]]));
                    }
                }
            }
        }
        return result;
    }

    public static List<LineSeg> getLineSegs(double errorTol, IGeom... geoms)
    {
        return convertToLineSegs(errorTol, geoms);
    }

    public static List<LineSeg> getLineSegs(double errorTol, Collection<? extends IGeom> geoms)
    {
        return convertToLineSegs(errorTol, geoms.toArray(new IGeom[0]));
    }

    /**
     * @return the outline curves of the faces, each with the index of its face
     */
    public static List<Pair<ICurve, Integer>> getFaceOutlines(IGeom geom)
    {
        final List<Pair<ICurve, Integer>> result = new ArrayList<>();
        // ix counts faces in the order explode returns them, so every curve of one face carries
        // the same index, and a face with no boundary still uses up an index.
        int ix = 0;
        for (IFace face : explode(geom, IFace.class)) {
            final List<ICurve> curves = new ArrayList<>();
            face.getBoundary(curves);
            for (ICurve c : curves) {
                result.add(new Pair<>(c, ix));
            }
            ix++;
        }
        return result;
    }

    /**
     * @return a box which, as points and boxes are added to it, adds them transformed to bounds
     */
    public static AABox getBoundsTransformer(TransformInfo ti, AABox bounds)
    {
        if (ti.isIdentity()) {
            // With an identity transform, bounds itself is returned, so added data goes to it
            // directly and only once.
            return bounds;
        }
        final Matrix4d m = ti.getMatrix();
        // Besides feeding bounds, the returned box grows itself with the untransformed data
        // through super.add, so it holds local bounds while bounds holds transformed ones.
        return new AABox() {
            static final long serialVersionUID = 1L;

            @Override
            public void add(Point3d p)
            {
                // The copy keeps the in-place transform from changing the caller's point.
                final Point3d q = new Point3d(p);
                m.transform(q);
                bounds.add(q);
                super.add(p);
            }

            @Override
            public void add(AABox box)
            {
                // An invalid box is not transformed into bounds, but it is still passed to
                // super.add.
                if (box.isValid()) {
                    bounds.add(box.transform(m));
                }
                super.add(box);
            }

            @Override
            public void addPoint(double x, double y, double z)
            {
                // Routing through add(Point3d) makes coordinates added this way get transformed
                // too.
                add(new Point3d(x, y, z));
            }
        };
    }

    /** @return the axis vector closest in direction to v */
    public static Vector3d getClosestAxis(Vector3d v)
    {
        // The helper returns an axis index; the result is a vector along that axis carrying the
        // sign of v's component there, and the z case maps a zero z to +1.
        switch (melvotra.geometry.Util3D.getClosestAxis(v)) {
            case 0:
                return new Vector3d(Math.signum(v.x), 0, 0);
            case 1:
                return new Vector3d(0, Math.signum(v.y), 0);
            default:
                return new Vector3d(0, 0, v.z < 0 ? -1 : 1);
        }
    }

    /**
     * @return the rotation part of the transform, or null if it has none
     */
    public static AxisAngle4d getRotation(Matrix4d xform)
    {
        final Matrix3d r = new Matrix3d();
        // Only the rotation consumer does anything; when decompose finds no valid split it never
        // calls it, and r keeps the value it was constructed with.
        decompose(xform, 1e-9, t -> {}, rot -> r.set(rot), s -> {});
        final AxisAngle4d aa = new AxisAngle4d();
        aa.set(r);
        // A near-zero angle returns null, so an identity rotation is reported as no rotation.
        return Math.abs(aa.angle) < 1e-12 ? null : aa;
    }

    /**
     * Splits a transform into scale, then rotation, then translation (M = T R S). Only the
     * parts present are given to their consumers.
     */
    public static void decompose(Matrix4d xform, double tol, Consumer<Vector3d> translation,
            Consumer<AxisAngle4d> rotation, Consumer<Vector3d> scaling)
    {
        // The columns of the upper 3x3; since a rotation has unit columns, their lengths are the
        // scale factors, e.g. diag(2, 3, 4) gives sx = 2, sy = 3 and sz = 4.
        final Vector3d c0 = new Vector3d(xform.m00, xform.m10, xform.m20);
        final Vector3d c1 = new Vector3d(xform.m01, xform.m11, xform.m21);
        final Vector3d c2 = new Vector3d(xform.m02, xform.m12, xform.m22);
        double sx = c0.length();
        final double sy = c1.length();
        final double sz = c2.length();
        final Matrix3d rs = new Matrix3d(xform.m00, xform.m01, xform.m02, xform.m10, xform.m11,
                xform.m12, xform.m20, xform.m21, xform.m22);
        // A negative determinant means a reflection, which is folded into sx so the remaining
        // matrix is a proper rotation: diag(-1, 1, 1) gives sx = -1 and r becomes the identity.
        if (rs.determinant() < 0) {
            sx = -sx;
        }
        // A zero-length column means the matrix is singular, and no consumer is called.
        if (sx == 0 || sy == 0 || sz == 0) {
            return;
        }
        // Each column is divided by its own scale factor, which undoes S in M = T R S.
        final Matrix3d r = new Matrix3d(xform.m00 / sx, xform.m01 / sy, xform.m02 / sz,
                xform.m10 / sx, xform.m11 / sy, xform.m12 / sz, xform.m20 / sx, xform.m21 / sy,
                xform.m22 / sz);
        // the rest must be a rotation: orthonormal columns
        final Matrix3d rt = new Matrix3d(r);
        rt.transpose();
        rt.mul(r);
        final Matrix3d id = new Matrix3d();
        id.setIdentity();
        // R transposed times R must equal the identity within tol, or within 1e-9 if tol is
        // smaller; a sheared matrix fails this, and then nothing is reported, so the three
        // consumers are called either together or not at all.
        if (!rt.epsilonEquals(id, Math.max(tol, 1e-9))) {
            return;
        }
        scaling.accept(new Vector3d(sx, sy, sz));
        final AxisAngle4d aa = new AxisAngle4d();
        aa.set(r);
        rotation.accept(aa);
        // The translation is the fourth column, which R and S do not touch.
        translation.accept(new Vector3d(xform.m03, xform.m13, xform.m23));
    }
}
