/*
 * Wraps an arbitrary 4x4 matrix, copying it on the way in and again on each toMatrix call. invert
 * turns a singular matrix into NoninvertibleTransformException. optimize recognises matrices that
 * are exactly an identity, a translation or an axis scaling.
 */
package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;

import javax.vecmath.Matrix4d;
import javax.vecmath.SingularMatrixException;

import melvotra.geometry.GeomConstants;

/**
 * A transform given by a general 4x4 matrix.
 */
public final class MatrixXform implements ITransform
{
    static final long serialVersionUID = 1L;

    public final Matrix4d xform;

    public MatrixXform(Matrix4d xform)
    {
        // Copied so that later changes to the caller's matrix do not alter this transform.
        this.xform = new Matrix4d(xform);
    }

    @Override
    public Matrix4d toMatrix(boolean inverse)
    {
        final Matrix4d m = new Matrix4d(xform);
        if (inverse) {
            m.invert();
        }
        return m;
    }

    @Override
    public boolean isIdentity()
    {
        // Exact element comparison, so a matrix that is off only by rounding is not treated as the
        // identity.
        return xform.equals(GeomConstants.IDENTITY4d);
    }

    @Override
    public ITransform invert() throws NoninvertibleTransformException
    {
        try {
            final Matrix4d m = new Matrix4d(xform);
            m.invert();
            return new MatrixXform(m);
        } catch (SingularMatrixException e) {
            throw new NoninvertibleTransformException(e.getMessage());
        }
    }

    /**
     * @return the identity, or a pure translation or scaling where the matrix is one
     */
    @Override
    public ITransform optimize()
    {
        final Matrix4d m = xform;
        if (isIdentity()) {
            return TransformUtil.IDENTITY;
        }
        // A bottom row other than (0,0,0,1) can be neither a translation nor a scaling.
        if (m.m30 != 0 || m.m31 != 0 || m.m32 != 0 || m.m33 != 1) {
            return this;
        }
        final boolean diag = m.m01 == 0 && m.m02 == 0 && m.m10 == 0 && m.m12 == 0 && m.m20 == 0
                && m.m21 == 0;
        // A unit diagonal with zero off-diagonals leaves only the last column, e.g. m03 = 5 gives
        // TranslateXform(5, 0, 0).
        if (diag && m.m00 == 1 && m.m11 == 1 && m.m22 == 1) {
            return new TranslateXform(m.m03, m.m13, m.m23);
        }
        // A diagonal such as (2, 3, 4) with no translation becomes ScaleXform(2, 3, 4); a non-unit
        // diagonal with a translation stays a matrix.
        if (diag && m.m03 == 0 && m.m13 == 0 && m.m23 == 0) {
            return new ScaleXform(m.m00, m.m11, m.m22);
        }
        return this;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof MatrixXform && ((MatrixXform) obj).xform.equals(xform);
    }

    @Override
    public int hashCode()
    {
        return xform.hashCode();
    }
}
