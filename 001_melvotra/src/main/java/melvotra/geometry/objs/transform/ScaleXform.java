/*
 * Per-axis scaling about the origin, kept as three factors; the matrix puts them on the diagonal
 * and the inverse uses their reciprocals.
 */
package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;

import javax.vecmath.Matrix4d;

/**
 * A scaling about the origin by (x, y, z).
 */
public final class ScaleXform implements ITransform
{
    static final long serialVersionUID = 1L;

    public final double x, y, z;

    public ScaleXform(double x, double y, double z)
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
        // The inverse matrix holds reciprocals, so a factor of 4 becomes 0.25.
        m.m00 = inverse ? 1 / x : x;
        m.m11 = inverse ? 1 / y : y;
        m.m22 = inverse ? 1 / z : z;
        return m;
    }

    @Override
    public boolean isIdentity()
    {
        return x == 1 && y == 1 && z == 1;
    }

    @Override
    public ITransform invert() throws NoninvertibleTransformException
    {
        // A zero factor flattens an axis and has no reciprocal, so inverting it throws.
        if (x == 0 || y == 0 || z == 0) {
            throw new NoninvertibleTransformException("zero scale");
        }
        return new ScaleXform(1 / x, 1 / y, 1 / z);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ScaleXform && ((ScaleXform) obj).x == x
                && ((ScaleXform) obj).y == y && ((ScaleXform) obj).z == z;
    }

    @Override
    public int hashCode()
    {
        // Each factor is weighted by a power of 31 (1, 31, 961), so the order of the axes affects
        // the hash.
        return Double.hashCode(x) + 31 * Double.hashCode(y) + 961 * Double.hashCode(z);
    }
}
