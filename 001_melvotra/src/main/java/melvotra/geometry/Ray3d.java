package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A ray of finite length: origin + t dir for t from 0 to length, dir of unit length.
 */
public class Ray3d implements Serializable
{
    static final long serialVersionUID = 1L;

    public final Point3d origin;
    public final Vector3d dir;
    public final double length;

    /**
     * dir is normalized; length is kept as given and measures distance, since dir has unit length.
     */
    public Ray3d(Point3d origin, Vector3d dir, double length)
    {
        this.origin = new Point3d(origin);
        this.dir = Util3D.normalize(dir);
        this.length = length;
    }

    public Ray3d(Point3d begin, Point3d end)
    {
        this.origin = new Point3d(begin);
        final Vector3d d = Util3D.vector(begin, end);
        this.length = d.length();
        // Equal end points leave length 0 and a zero dir, skipping a division by zero; every t
        // then gives the origin.
        if (length > 0) {
            d.scale(1 / length);
        }
        this.dir = d;
    }

    /** @return the point at distance t from the origin */
    public Point3d get(double t)
    {
        return Util3D.linePoint(origin, dir, t);
    }

    public Point3d evaluate(double t)
    {
        return get(t);
    }

    /** @return the distance from p to the nearest point of the ray */
    public double distance(Point3d p)
    {
        // t is clamped to 0..length, so a point beyond either end measures to the nearer end
        // point.
        final double t = Util.clampT(Util3D.tOnLine(origin, dir, p), 0, length);
        return get(t).distance(p);
    }

    public Point3d p1()
    {
        // A copy, so callers cannot move the ray's origin.
        return new Point3d(origin);
    }

    public Point3d p2()
    {
        return get(length);
    }

    @Override
    public String toString()
    {
        return "Ray3d[" + origin + " + t" + dir + ", t <= " + length + "]";
    }
}
