package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Plane x*X + y*Y + z*Z + w = 0.
 */
public class Plane3d implements Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * The normal (x, y, z) need not have unit length; the methods that assume one say so.
     */
    public double x, y, z, w;

    public Plane3d() {}

    public Plane3d(final double _x, final double _y, final double _z, final double _w)
    {
        x = _x;
        y = _y;
        z = _z;
        w = _w;
    }

    public Plane3d(final Plane3d p)
    {
        this(p.x, p.y, p.z, p.w);
    }

    public Plane3d(final Vector3d normal, final Point3d pointOnPlane)
    {
        set(normal, pointOnPlane);
    }

    public Plane3d(final Point3d a, final Point3d b, final Point3d c)
    {
        set(a, b, c);
    }

    /**
     * The plane of a polygon: unit normal by Newell's method, facing the side the points run
     * counter-clockwise about when ccw is true, through the points' centroid.
     */
    public Plane3d(final boolean ccw, final Point3d... pts)
    {
        final java.util.List<Point3d> list = java.util.Arrays.asList(pts);
        set(Util3D.simplePolygonNormal(list, ccw), Util3D.simplePolygonCentroid(list));
    }

    /**
     * Points are taken counter-clockwise as seen from the normal side.
     */
    public void set(final Point3d a, final Point3d b, final Point3d c)
    {
        // Collinear or repeated points give a zero cross product and no usable normal. Unlike
        // set(normal, point), this normalizes.
        final Vector3d edge1 = new Vector3d();
        edge1.sub(b, a);
        final Vector3d edge2 = new Vector3d();
        edge2.sub(c, a);
        final Vector3d normal = new Vector3d();
        normal.cross(edge1, edge2);
        normal.normalize();
        set(normal, a);
    }

    /**
     * The normal is stored as given without normalizing.
     */
    public void set(final Vector3d normal, final Point3d pointOnPlane)
    {
        x = normal.x;
        y = normal.y;
        z = normal.z;
        w = calcD(normal, pointOnPlane);
    }

    public void set(final Plane3d p)
    {
        x = p.x;
        y = p.y;
        z = p.z;
        w = p.w;
    }

    public Vector3d getNormal()
    {
        return new Vector3d(x, y, z);
    }

    /**
     * Example: normal (0,0,1) through (5,5,2) gives w = -2, the plane Z = 2.
     */
    public static double calcD(final Vector3d normal, final Point3d pointOnPlane)
    {
        return -normal.x * pointOnPlane.x - normal.y * pointOnPlane.y - normal.z * pointOnPlane.z;
    }

    /**
     * The point of the plane nearest the origin.
     */
    public Point3d getPointOnPlane()
    {
        // Example: (0, 0, 1, -2) gives (0, 0, 2). A zero normal divides by zero.
        final double n2 = x * x + y * y + z * z;
        return new Point3d(-x * w / n2, -y * w / n2, -z * w / n2);
    }

    /**
     * The unsigned distance between this plane and a point.
     */
    public double distance(final Point3d p)
    {
        // Dividing by the normal's length makes this hold for any nonzero normal. Example: (0, 0,
        // 2, -4) and point (0, 0, 5) give |10 - 4| / 2 = 3.
        return Math.abs(x * p.x + y * p.y + z * p.z + w) / Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Signed value xX+yY+zZ+w: the distance from the plane for a unit normal.
     */
    public double dot(final Tuple3d p)
    {
        return x * p.x + y * p.y + z * p.z + w;
    }

    /**
     * The dot product of the plane's normal and a vector.
     */
    public double dotNormal(final Tuple3d v)
    {
        return x * v.x + y * v.y + z * v.z;
    }

    public Point3d project(final Point3d p)
    {
        final Point3d result = new Point3d();
        project(result, p);
        return result;
    }

    /**
     * Assumes a unit normal. result may be the same object as p.
     */
    public void project(final Point3d result, final Point3d p)
    {
        // The dot is taken before result is written, which lets result and p be one object. With a
        // non-unit normal the point lands off the plane.
        final double dot = dot(p);
        result.set(p.x - x * dot, p.y - y * dot, p.z - z * dot);
    }

    /**
     * Projects the point along the normal onto the plane, for a normal of any length.
     */
    public Point3d projectOntoPlane(final Point3d p)
    {
        // Dividing by the squared length makes t right for any normal length. Example: (0, 0, 2,
        // -4) and (1, 1, 5) give t = 6 / 4 = 1.5 and the point (1, 1, 2).
        final double t = dot(p) / (x * x + y * y + z * z);
        return new Point3d(p.x - x * t, p.y - y * t, p.z - z * t);
    }

    /**
     * Projects the vector onto the plane (removes its part along the normal).
     */
    public Vector3d projectOntoPlane(final Vector3d v)
    {
        final double t = dotNormal(v) / (x * x + y * y + z * z);
        return new Vector3d(v.x - x * t, v.y - y * t, v.z - z * t);
    }

    /**
     * Scales the plane so its normal has unit length.
     */
    public void normalize()
    {
        final double n = Math.sqrt(x * x + y * y + z * z);
        // A zero normal is left as it is rather than divided by zero.
        if (n > 0) {
            x /= n;
            y /= n;
            z /= n;
            w /= n;
        }
    }

    /**
     * @return the same plane facing the other way
     */
    public Plane3d negate()
    {
        return new Plane3d(-x, -y, -z, -w);
    }

    public void negateEq()
    {
        x = -x;
        y = -y;
        z = -z;
        w = -w;
    }

    /**
     * @return this plane moved by the transform
     */
    public Plane3d transformBy(final Matrix4d xform)
    {
        final Point3d p = getPointOnPlane();
        final Vector3d n = getNormal();
        // The point takes the full transform, translation included.
        xform.transform(p);
        // normals transform by the inverse transpose
        final Matrix4d it = new Matrix4d(xform);
        // Matrix4d.invert throws for a singular transform. Under a non-uniform scale the plain
        // matrix would tilt the normal off perpendicular.
        it.invert();
        it.transpose();
        it.transform(n);
        n.normalize();
        return new Plane3d(n, p);
    }

    /**
     * Compares coefficients and not geometry, so scaled or negated copies of one plane are not
     * close.
     */
    public double distanceLInf(final Plane3d p)
    {
        double max = Math.abs(this.x - p.x);
        max = Math.max(max, Math.abs(this.y - p.y));
        max = Math.max(max, Math.abs(this.z - p.z));
        max = Math.max(max, Math.abs(this.w - p.w));
        return max;
    }

    public boolean epsilonEquals(final Plane3d p, final double epsilon)
    {
        // The bound is inclusive.
        return distanceLInf(p) <= epsilon;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Plane3d)) {
            return false;
        }
        final Plane3d p = (Plane3d) obj;
        return x == p.x && y == p.y && z == p.z && w == p.w;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(x) ^ 31 * Double.hashCode(y) ^ 17 * Double.hashCode(z) ^ 7 * Double.hashCode(w);
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ", " + z + ", " + w + ")";
    }
}
