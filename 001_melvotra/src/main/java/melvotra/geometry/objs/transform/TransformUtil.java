/*
 * Builds the basic transform types, composes two transforms into one flat ComposedXform, and walks
 * composed transforms part by part in either order of application. IDENTITY and IDENTITY_INFO are
 * shared constants. SCALING_FILTER is a predicate of the kind findTransformLastToFirst takes, and
 * it picks out transforms that scale or mirror. concatenate splices in the parts of composed
 * arguments, which keeps the lists flat.
 */
package melvotra.geometry.objs.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;

/**
 * Factories of the basic transforms, and walking the parts of composed ones.
 */
public class TransformUtil
{
    public static final ITransform IDENTITY = IdentityXform.INSTANCE;
    public static final TransformInfo IDENTITY_INFO = new TransformInfo(IDENTITY);

    /** Accepts transforms that scale. */
    public static final Predicate<ITransform> SCALING_FILTER = xform -> {
        if (xform instanceof ScaleXform) {
            return !xform.isIdentity();
        }
        // For a general matrix, scaling shows as a column of the upper 3x3 whose length differs
        // from 1 by more than 1e-9, or as a negative determinant; a reflection from mirror has
        // unit columns but determinant -1, so it is accepted.
        if (xform instanceof MatrixXform) {
            final Matrix4d m = ((MatrixXform) xform).xform;
            final double det = new javax.vecmath.Matrix3d(
                    m.m00, m.m01, m.m02, m.m10, m.m11, m.m12, m.m20, m.m21, m.m22).determinant();
            final Vector3d cx = new Vector3d(m.m00, m.m10, m.m20);
            final Vector3d cy = new Vector3d(m.m01, m.m11, m.m21);
            final Vector3d cz = new Vector3d(m.m02, m.m12, m.m22);
            final double tol = 1e-9;
            return Math.abs(cx.length() - 1) > tol || Math.abs(cy.length() - 1) > tol
                    || Math.abs(cz.length() - 1) > tol || det < 0;
        }
        // Translations, rotations, identities and composed transforms all return false here.
        return false;
    };

    public static ITransform translate(double x, double y, double z)
    {
        return new TranslateXform(x, y, z);
    }

    public static ITransform scale(double x, double y, double z)
    {
        return new ScaleXform(x, y, z);
    }

    /** @return the rotation by angle (radians) about the axis (x, y, z) */
    public static ITransform rotate(double x, double y, double z, double angle)
    {
        return new RotateXform(x, y, z, angle);
    }

    public static ITransform rotate(AxisAngle4d aa)
    {
        return new RotateXform(aa);
    }

    /** @return the reflection in the plane */
    public static ITransform mirror(Plane3d plane)
    {
        final Vector3d n = plane.getNormal();
        final double len = n.length();
        // Makes n unit length and scales w by the same amount, e.g. normal (0, 0, 2) with w = -4
        // gives n = (0, 0, 1), d = -2 and z' = 4 - z.
        n.scale(1 / len);
        final double d = plane.w / len;
        // x' = x - 2 (n.x + d) n
        final Matrix4d m = new Matrix4d(
                1 - 2 * n.x * n.x, -2 * n.x * n.y, -2 * n.x * n.z, -2 * d * n.x,
                -2 * n.y * n.x, 1 - 2 * n.y * n.y, -2 * n.y * n.z, -2 * d * n.y,
                -2 * n.z * n.x, -2 * n.z * n.y, 1 - 2 * n.z * n.z, -2 * d * n.z,
                0, 0, 0, 1);
        return new MatrixXform(m);
    }

    /**
     * @return a applied after b
     */
    public static ITransform concatenate(ITransform a, ITransform b)
    {
        // These shortcuts avoid wrapping, so concatenating with an identity returns the other
        // argument itself.
        if (b.isIdentity()) {
            return a;
        }
        if (a.isIdentity()) {
            return b;
        }
        final List<ITransform> parts = new ArrayList<>();
        // a goes first because the list runs outermost first and a is applied last.
        addParts(parts, a);
        addParts(parts, b);
        return new ComposedXform(parts);
    }

    private static void addParts(List<ITransform> parts, ITransform x)
    {
        if (x instanceof ComposedXform) {
            // Splices a composed argument's parts in place, so one level of nesting is flattened.
            parts.addAll(((ComposedXform) x).getParts());
        } else {
            parts.add(x);
        }
    }

    /**
     * Visits the basic transforms of xform in the order they are applied.
     */
    public static void iterateFirstToLast(ITransform xform, Consumer<ITransform> visitor)
    {
        if (xform instanceof ComposedXform) {
            final List<ITransform> parts = ((ComposedXform) xform).getParts();
            // Walks backwards because the parts list starts with the last applied part; for
            // concatenate(A, B) it visits B, then A.
            for (int i = parts.size() - 1; i >= 0; i--) {
                iterateFirstToLast(parts.get(i), visitor);
            }
        } else {
            visitor.accept(xform);
        }
    }

    /**
     * @return the last applied basic transform of xform that the filter accepts, or null
     */
    public static ITransform findTransformLastToFirst(ITransform xform, Predicate<ITransform> filter)
    {
        if (xform instanceof ComposedXform) {
            // Forward order meets the last applied part first, and the first part the filter
            // accepts ends the search.
            for (ITransform p : ((ComposedXform) xform).getParts()) {
                final ITransform found = findTransformLastToFirst(p, filter);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return filter.test(xform) ? xform : null;
    }
}
