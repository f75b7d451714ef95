/*
 * Supplies shared vecmath values: the six signed axis unit vectors, a zero vector, the origin
 * point and the 4x4 identity matrix.
 */
package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Shared geometric constants. The objects are shared: callers must not modify them.
 */
public class GeomConstants
{
    /**
     * The references are final, but vecmath tuples expose public mutable x, y and z fields, so any
     * write would change the value for every user.
     */
    public static final Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
    public static final Vector3d VEC3D_YPOS = new Vector3d(0, 1, 0);
    public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
    public static final Vector3d VEC3D_XNEG = new Vector3d(-1, 0, 0);
    public static final Vector3d VEC3D_YNEG = new Vector3d(0, -1, 0);
    public static final Vector3d VEC3D_ZNEG = new Vector3d(0, 0, -1);
    public static final Vector3d VEC3D_ZERO = new Vector3d(0, 0, 0);
    /**
     * Kept apart from VEC3D_ZERO because Matrix4d.transform applies translation to a Point3d but
     * not to a Vector3d.
     */
    public static final Point3d PNT3D_ORIGIN = new Point3d(0, 0, 0);
    public static final Matrix4d IDENTITY4d = new Matrix4d(
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1);
}
