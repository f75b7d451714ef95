package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Linear interpolation of values given at the corners of a triangle, by the barycentric
 * coordinates of points projected on its plane.
 */
public class TriInterpolator3d implements Serializable
{
    static final long serialVersionUID = 1L;

    private final Point3d d_p1;
    private final Vector3d d_e1;
    private final Vector3d d_e2;
    private final double d_d11, d_d12, d_d22, d_den;

    public TriInterpolator3d(Point3d p1, Point3d p2, Point3d p3)
    {
        d_p1 = new Point3d(p1);
        d_e1 = Util3D.vector(p1, p2);
        d_e2 = Util3D.vector(p1, p3);
        d_d11 = d_e1.dot(d_e1);
        d_d12 = d_e1.dot(d_e2);
        d_d22 = d_e2.dot(d_e2);
        // The squared area of the parallelogram on e1 and e2; it is 0 when the corners coincide or
        // are collinear.
        d_den = d_d11 * d_d22 - d_d12 * d_d12;
    }

    /**
     * @return the weights of the three corners at p (summing to 1; equal for a degenerate
     * triangle)
     */
    public double[] getParams(Point3d p)
    {
        // A degenerate triangle has no barycentric coordinates, so each corner gets an equal
        // weight.
        if (d_den == 0) {
            return new double[] {1.0 / 3, 1.0 / 3, 1.0 / 3};
        }
        final Vector3d ep = Util3D.vector(d_p1, p);
        final double dp1 = ep.dot(d_e1);
        final double dp2 = ep.dot(d_e2);
        // Solves the 2x2 normal equations, so a point off the plane gets the weights of its
        // projection. Example: p = p1 + e1 gives b = 1, c = 0.
        final double b = (d_d22 * dp1 - d_d12 * dp2) / d_den;
        final double c = (d_d11 * dp2 - d_d12 * dp1) / d_den;
        // Not clamped: a point outside the triangle gets a negative weight.
        return new double[] {1 - b - c, b, c};
    }

    public double interpolate(double[] params, double v1, double v2, double v3)
    {
        // params needs at least three entries.
        return params[0] * v1 + params[1] * v2 + params[2] * v3;
    }

    public double interpolate(Point3d p, double v1, double v2, double v3)
    {
        return interpolate(getParams(p), v1, v2, v3);
    }
}
