/*
 * A shift by (x, y, z), built as an identity matrix with that translation column; the inverse is
 * the negated shift, which always exists.
 */
package melvotra.geometry.objs.transform;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * A translation by (x, y, z).
 */
public final class TranslateXform implements ITransform
{
    static final long serialVersionUID = 1L;

    public final double x, y, z;

    public TranslateXform(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Matrix4d toMatrix(boolean inverse)
    {
        final Matrix4d m = new Matrix4d();
        m.setIdentity();
        // The inverse matrix sets the negated offset instead of inverting, so (1, 2, 3) becomes
        // (-1, -2, -3).
        m.setTranslation(inverse ? new Vector3d(-x, -y, -z) : new Vector3d(x, y, z));
        return m;
    }

    @Override
    public boolean isIdentity()
    {
        // Exact zero test, so only (0, 0, 0) counts as the identity.
        return x == 0 && y == 0 && z == 0;
    }

    @Override
    public ITransform invert()
    {
        return new TranslateXform(-x, -y, -z);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof TranslateXform && ((TranslateXform) obj).x == x
                && ((TranslateXform) obj).y == y && ((TranslateXform) obj).z == z;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(x) + 31 * Double.hashCode(y) + 961 * Double.hashCode(z);
    }
}
