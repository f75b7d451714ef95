/*
 * Presents the stretch of another 3D curve between parameters t1 and t2 as a curve of its own over
 * [0, 1]. Each query maps its parameter through map into the underlying curve, and results are
 * mapped back where needed. Tangents are scaled by t2 - t1. Intersections and closest points are
 * mapped back into [0, 1]. The 2D forms trim the underlying curve's 2D form with the same bounds.
 */
package melvotra.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/**
 * The part of a curve between two of its parameters t1 and t2, re-parameterized to [0, 1].
 */
public class TrimmedCurve3D implements IParametric3D, Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * t1 may be greater than t2; the stretch then runs from t1 down to t2, as reverse builds it.
     */
    public final IParametric3D curve;
    public final double t1;
    public final double t2;

    public TrimmedCurve3D(IParametric3D curve, double t1, double t2)
    {
        this.curve = curve;
        this.t1 = t1;
        this.t2 = t2;
    }

    private double map(double t)
    {
        // Linear map from [0, 1] onto [t1, t2]: with t1 = 0.25 and t2 = 0.75, t = 0.5 gives 0.5
        // and t = 1 gives 0.75.
        return t1 + (t2 - t1) * t;
    }

    @Override
    public Point3d get(double t)
    {
        return curve.get(map(t));
    }

    @Override
    public Vector3d getTangent(double t)
    {
        final Vector3d v = curve.getTangent(map(t));
        // Chain rule: the derivative of map is t2 - t1, so with bounds 0.25 and 0.75 the tangent
        // is halved.
        v.scale(t2 - t1);
        return v;
    }

    @Override
    public double length()
    {
        return curve.length() * Math.abs(t2 - t1);
    }

    @Override
    public boolean isLinear()
    {
        return curve.isLinear();
    }

    @Override
    public double getClosestT(Point3d point)
    {
        // Inverse of map, clamped, so a closest point beyond the stretch snaps to parameter 0 or
        // 1.
        return Util.clampT((curve.getClosestT(point) - t1) / (t2 - t1), 0, 1);
    }

    @Override
    public double[] getIsects(Plane3d plane, double tol)
    {
        final List<Double> ts = new ArrayList<>();
        for (double t : curve.getIsects(plane, tol)) {
            // Inverse of map: with bounds 0.25 and 0.75, a hit at 0.5 becomes 0.5 and one at 0.1
            // becomes -0.3, which is dropped.
            final double u = (t - t1) / (t2 - t1);
            if (u >= -tol && u <= 1 + tol) {
                ts.add(u);
            }
        }
        return ts.stream().mapToDouble(Double::doubleValue).toArray();
    }

    @Override
    public IParametric3D transform(Matrix4d xform)
    {
        return new TrimmedCurve3D(curve.transform(xform), t1, t2);
    }

    @Override
    public IParametric2D transform2D(Matrix4d xform)
    {
        return trim2D(curve.transform2D(xform));
    }

    @Override
    public IParametric2D projectToPlane(Plane3d pln, Matrix4d wlXform)
    {
        return trim2D(curve.projectToPlane(pln, wlXform));
    }

    /** @return the part of c (this curve's underlying curve in 2D) between t1 and t2 */
    private IParametric2D trim2D(IParametric2D c)
    {
        if (isLinear()) {
            // The stretch of a straight line is just the segment between its points at t1 and t2.
            return new LineSeg2D(c.get(t1), c.get(t2));
        }
        return new AParametric2D()
        {
            static final long serialVersionUID = 1L;

            @Override
            public Point2d get(double t)
            {
                return c.get(map(t));
            }

            @Override
            public Vector2d getTangent(double t)
            {
                final Vector2d v = c.getTangent(map(t));
                v.scale(t2 - t1);
                return v;
            }

            @Override
            public IParametric2D reverse()
            {
                // Swapped bounds trim the same 2D curve c, run backwards.
                return new TrimmedCurve3D(curve, t2, t1).trim2D(c);
            }
        };
    }

    @Override
    public IParametric3D reverse()
    {
        return new TrimmedCurve3D(curve, t2, t1);
    }
}
