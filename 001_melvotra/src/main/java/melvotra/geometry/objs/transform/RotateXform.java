/*
 * Stores an axis and an angle and builds the rotation matrix on demand through AxisAngle4d; the
 * inverse is the same axis with the angle negated.
 */
package melvotra.geometry.objs.transform;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;

/**
 * A rotation by an angle (radians, counter-clockwise) about an axis through the origin.
 */
public final class RotateXform implements ITransform
{
    static final long serialVersionUID = 1L;

    private final double d_x, d_y, d_z, d_angle;

    public RotateXform(double x, double y, double z, double angle)
    {
        d_x = x;
        d_y = y;
        d_z = z;
        d_angle = angle;
    }

    public RotateXform(AxisAngle4d aa)
    {
        this(aa.x, aa.y, aa.z, aa.angle);
    }

    public AxisAngle4d getAxisAngle()
    {
        return new AxisAngle4d(d_x, d_y, d_z, d_angle);
    }

    @Override
    public Matrix4d toMatrix(boolean inverse)
    {
        final Matrix4d m = new Matrix4d();
        m.setIdentity();
        // Negating the angle reverses the rotation about the same axis, so no matrix inversion is
        // needed.
        m.set(new AxisAngle4d(d_x, d_y, d_z, inverse ? -d_angle : d_angle));
        return m;
    }

    @Override
    public boolean isIdentity()
    {
        // True only when the angle is an exact multiple of 2π, such as 0 or 2π; the axis is not
        // checked.
        return d_angle % (2 * Math.PI) == 0;
    }

    @Override
    public ITransform invert()
    {
        return new RotateXform(d_x, d_y, d_z, -d_angle);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof RotateXform)) {
            return false;
        }
        final RotateXform r = (RotateXform) obj;
        // Compares the raw fields, so angles 0 and 2π are not equal even though both are the
        // identity.
        return r.d_x == d_x && r.d_y == d_y && r.d_z == d_z && r.d_angle == d_angle;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(d_x) + 31 * Double.hashCode(d_y) + 961 * Double.hashCode(d_z)
                + 29791 * Double.hashCode(d_angle);
    }
}
