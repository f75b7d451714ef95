/*
 * Holds an ordered list of transforms and acts as their matrix product, with the outermost part
 * first, so a point meets the last part first. toMatrix multiplies the part matrices starting from
 * the identity. invert reverses the list and inverts each part. optimize rebuilds a shorter equal
 * list by dropping identities and merging neighbouring translations or scalings. The constructor
 * is package-private, so instances come from this package, such as TransformUtil.concatenate and
 * this class's own invert and optimize.
 */
package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;

/**
 * A sequence of transforms: the matrix product of its parts in list order, so the last part is
 * applied first.
 */
public final class ComposedXform implements ITransform
{
    static final long serialVersionUID = 1L;

    /**
     * Copied into an array, so later changes to the caller's list do not reach this transform;
     * order is outermost part first.
     */
    private final ITransform[] d_parts;

    ComposedXform(List<ITransform> parts)
    {
        d_parts = parts.toArray(new ITransform[0]);
    }

    /** @return the parts, outermost (applied last) first */
    public List<ITransform> getParts()
    {
        // A read-only view, so callers can see the parts but cannot reorder or replace them.
        return Collections.unmodifiableList(Arrays.asList(d_parts));
    }

    @Override
    public Matrix4d toMatrix(boolean inverse)
    {
        final Matrix4d m = new Matrix4d();
        m.setIdentity();
        // Right-multiplying in list order gives P0·P1·…; for parts [T, S], a column vector is
        // scaled by S before T translates it.
        for (ITransform p : d_parts) {
            m.mul(p.toMatrix(false));
        }
        if (inverse) {
            m.invert();
        }
        return m;
    }

    @Override
    public boolean isIdentity()
    {
        for (ITransform p : d_parts) {
            if (!p.isIdentity()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ITransform invert() throws NoninvertibleTransformException
    {
        final List<ITransform> inv = new ArrayList<>();
        // Walks backwards because (A·B)⁻¹ = B⁻¹·A⁻¹; if any part cannot be inverted, it throws and
        // no result is built.
        for (int i = d_parts.length - 1; i >= 0; i--) {
            inv.add(d_parts[i].invert());
        }
        return new ComposedXform(inv);
    }

    /**
     * @return the parts without identities, merging neighbouring translations and scalings
     */
    @Override
    public ITransform optimize()
    {
        final List<ITransform> parts = new ArrayList<>();
        for (ITransform p : d_parts) {
            final ITransform op = p.optimize();
            if (op.isIdentity()) {
                continue;
            }
            // Merging only looks at the last kept part, after identities are skipped, so T(1,0,0),
            // S(1,1,1), T(2,0,0) becomes a single T(3,0,0).
            final ITransform last = parts.isEmpty() ? null : parts.get(parts.size() - 1);
            if (last instanceof TranslateXform && op instanceof TranslateXform) {
                final TranslateXform a = (TranslateXform) last;
                final TranslateXform b = (TranslateXform) op;
                parts.set(parts.size() - 1, new TranslateXform(a.x + b.x, a.y + b.y, a.z + b.z));
            } else if (last instanceof ScaleXform && op instanceof ScaleXform) {
                final ScaleXform a = (ScaleXform) last;
                final ScaleXform b = (ScaleXform) op;
                // Neighbouring scalings about the origin multiply per axis, e.g. S(2,1,1) followed
                // by S(3,1,1) gives S(6,1,1).
                parts.set(parts.size() - 1, new ScaleXform(a.x * b.x, a.y * b.y, a.z * b.z));
            } else {
                parts.add(op);
            }
        }
        if (parts.isEmpty()) {
            return TransformUtil.IDENTITY;
        }
        return parts.size() == 1 ? parts.get(0) : new ComposedXform(parts);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares the parts element by element and in order, so two products with the same matrix
        // but different parts are not equal.
        return obj instanceof ComposedXform && Arrays.equals(((ComposedXform) obj).d_parts, d_parts);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(d_parts);
    }
}
