package melvotra.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Static helpers: clamping, unit conversion, and the basic transform matrices.
 */
public class Util
{
    public static double clampT(double t, double min, double max)
    {
        // A NaN t fails both comparisons and is returned unchanged.
        return t < min ? min : (t > max ? max : t);
    }

    /** Clamps each of the values in place. */
    public static void clampTs(double[] ts, double min, double max)
    {
        for (int i = 0; i < ts.length; i++) {
            ts[i] = clampT(ts[i], min, max);
        }
    }

    /**
     * Clamps t into [min, max] when it lies within tol of the range.
     *
     * @return the clamped t, or NaN when t is further than tol outside the range
     */
    public static double clampTIfValid(double t, double min, double max, double tol)
    {
        if (t < min - tol || t > max + tol) {
            return Double.NaN;
        }
        return clampT(t, min, max);
    }

    /**
     * Clamps each parameter of ts to [min, max] in place.
     *
     * @return false (ts left as it was) when some parameter lies outside [min, max] by more than tol
     */
    public static boolean clampTIfValid(double[] ts, double min, double max, double tol)
    {
        // All values are checked before any is changed, so ts is left as it was when one fails.
        for (double t : ts) {
            if (t < min - tol || t > max + tol) {
                return false;
            }
        }
        for (int i = 0; i < ts.length; i++) {
            ts[i] = clampT(ts[i], min, max);
        }
        return true;
    }

    /**
     * @return true if val lies in [min, max] within tol
     */
    public static boolean checkRange(double min, double max, double val, double tol)
    {
        return val >= min - tol && val <= max + tol;
    }

    /**
     * @return the two values in increasing order (the same array, sorted in place)
     */
    public static double[] rectify(double[] range)
    {
        if (range[0] > range[1]) {
            final double t = range[0];
            range[0] = range[1];
            range[1] = t;
        }
        return range;
    }

    public static double inchesToMeters(double in)
    {
        // Exact by definition: 1 in = 0.0254 m.
        return in * 0.0254;
    }

    public static double feetToMeters(double ft)
    {
        // Exact by definition: 1 ft = 12 in = 0.3048 m.
        return ft * 0.3048;
    }

    public static int getClosestAxis(Tuple3d v)
    {
        return Util3D.getClosestAxis(v);
    }

    public static Matrix4d translateMat(double x, double y, double z)
    {
        final Matrix4d m = new Matrix4d();
        m.setIdentity();
        // Sets only the translation column; the identity keeps the rotation part unchanged.
        m.setTranslation(new Vector3d(x, y, z));
        return m;
    }

    public static Matrix4d translateMat(Tuple3d v)
    {
        return translateMat(v.x, v.y, v.z);
    }

    /**
     * @return the rotation by angle (radians) about the axis (x, y, z)
     */
    public static Matrix4d rotMat(double x, double y, double z, double angle)
    {
        final Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.set(new AxisAngle4d(x, y, z, angle));
        return m;
    }

    public static Matrix4d scaleMat(double sx, double sy, double sz)
    {
        final Matrix4d m = new Matrix4d();
        m.setIdentity();
        // Overwrites the diagonal of the identity; a scale of 0 flattens that axis and leaves the
        // matrix singular.
        m.m00 = sx;
        m.m11 = sy;
        m.m22 = sz;
        return m;
    }

    /**
     * The frame of a plane: local z along the plane's normal, its origin the plane's point
     * nearest the world origin.
     *
     * @return the transform from plane-local coordinates to world
     */
    public static Matrix4d getLocalToWorldXform(Plane3d plane)
    {
        final Vector3d z = plane.getNormal();
        z.normalize();
        // local x: the world x projected on the plane, or world y for planes facing along x
        final Vector3d ref = Math.abs(z.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
        final Vector3d y = Util3D.cross(z, ref);
        y.normalize();
        // The cross product of unit perpendicular y and z is already unit length, and gives x
        // cross y = z, a right-handed frame.
        final Vector3d x = Util3D.cross(y, z);
        final Point3d o = plane.getPointOnPlane();
        // The columns are the local x, y and z axes and the origin, all in world coordinates.
        return new Matrix4d(
                x.x, y.x, z.x, o.x,
                x.y, y.y, z.y, o.y,
                x.z, y.z, z.z, o.z,
                0, 0, 0, 1);
    }

    public static Matrix4d getWorldToLocalXform(Plane3d plane)
    {
        final Matrix4d m = getLocalToWorldXform(plane);
        m.invert();
        return m;
    }

    /**
     * Fills wl with the world to local and lw with the local to world transform of the plane.
     */
    public static void getPlaneTransforms(Plane3d plane, Matrix4d wl, Matrix4d lw)
    {
        lw.set(getLocalToWorldXform(plane));
        // wl is inverted from the same lw, so the two transforms stay exact inverses of each
        // other.
        wl.invert(lw);
    }

    /**
     * @return the plane z = 0 of the local frame, in world coordinates
     */
    public static Plane3d getPlane(Matrix4d localToWorld)
    {
        final Vector3d n = new Vector3d(0, 0, 1);
        localToWorld.transform(n);
        final Matrix4d it = new Matrix4d(localToWorld);
        it.invert();
        // Normals go through the inverse transpose so they stay perpendicular to the plane under
        // non-uniform scale.
        it.transpose();
        final Vector3d nn = new Vector3d(0, 0, 1);
        it.transform(nn);
        nn.normalize();
        final Point3d o = new Point3d();
        // A Point3d takes the translation, so o is the local origin in world coordinates.
        localToWorld.transform(o);
        return new Plane3d(nn, o);
    }
}
