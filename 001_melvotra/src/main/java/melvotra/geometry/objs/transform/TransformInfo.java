package melvotra.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;

/**
 * A transform with its matrix worked out once.
 */
public class TransformInfo implements Serializable
{
    static final long serialVersionUID = 1L;

    public final ITransform xform;
    private final Matrix4d d_matrix;

    public TransformInfo()
    {
        this(TransformUtil.IDENTITY);
    }

    public TransformInfo(ITransform xform)
    {
        this.xform = xform;
        // The matrix is worked out once. getMatrix hands out copies, so callers never change the
        // stored matrix.
        d_matrix = xform.toMatrix(false);
    }

    public TransformInfo(Matrix4d matrix)
    {
        // The matrix becomes the identity, a translation or a scaling where it exactly is one, so
        // isIdentity and equals see the simpler form.
        this(new MatrixXform(matrix).optimize());
    }

    /** @return a copy of the matrix */
    public Matrix4d getMatrix()
    {
        return new Matrix4d(d_matrix);
    }

    public boolean isIdentity()
    {
        return xform.isIdentity();
    }

    /** @return this transform applied after other */
    public TransformInfo concatenate(ITransform other)
    {
        // The result is a new info whose matrix is worked out again. This info is not changed.
        return new TransformInfo(xform.concatenate(other));
    }

    public TransformInfo concatenate(TransformInfo other)
    {
        return concatenate(other.xform);
    }

    /** Adds the bounds of the geometry, transformed, to bb. @return bb */
    public AABox getBounds(IGeom geom, AABox bb)
    {
        // The geometry's own bounds are taken in a fresh box. Invalid bounds leave bb unchanged.
        final AABox local = geom.getBoundingBox(new AABox());
        if (local.isValid()) {
            // An identity transform skips transforming the box.
            bb.add(isIdentity() ? local : local.transform(d_matrix));
        }
        return bb;
    }

    public boolean isAccepted(IDOF dof)
    {
        return dof.accept(this);
    }

    /** @return true if the transform mirrors (its determinant is negative) */
    public boolean hasNegativeScale()
    {
        final Matrix3d m = new Matrix3d();
        // Only the upper 3x3 part is used, since translation does not affect orientation.
        // ScaleXform(-1, 1, 1) has determinant -1, so it mirrors.
        d_matrix.getRotationScale(m);
        return m.determinant() < 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality goes by the transform, not the matrix. Two transforms with the same matrix but
        // different forms are unequal.
        return obj instanceof TransformInfo && ((TransformInfo) obj).xform.equals(xform);
    }

    @Override
    public int hashCode()
    {
        return xform.hashCode();
    }
}
