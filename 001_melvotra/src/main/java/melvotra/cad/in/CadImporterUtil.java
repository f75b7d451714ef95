package melvotra.cad.in;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;

/**
 * Helpers for geometry read from CAD drawings.
 */
public final class CadImporterUtil
{
    private CadImporterUtil() {}

    /**
     * The transform from the object coordinates of a planar drawing entity to world coordinates:
     * the z axis is the plane's normal, the x and y axes follow the arbitrary axis rule of DXF
     * (x = world y cross z when the normal is near the world z axis, else world z cross z) and the
     * origin is the point of the plane nearest the world origin.
     */
    public static Matrix4d getLocalToWorldXform( Plane3d plane ) {
        Vector3d z = plane.getNormal();
        // The original length is kept because the plane offset w is scaled by it.
        double len = z.length();
        z.normalize();
        Vector3d x = new Vector3d();
        // 1/64 is the threshold used by the DXF arbitrary axis algorithm.
        if( Math.abs( z.x ) < 1.0 / 64 && Math.abs( z.y ) < 1.0 / 64 )
            x.cross( new Vector3d( 0, 1, 0 ), z );
        else
            x.cross( new Vector3d( 0, 0, 1 ), z );
        x.normalize();
        Vector3d y = new Vector3d();
        y.cross( z, x );
        // Dividing by the original length places the origin correctly for a normal that is not
        // unit length. Example: normal (0,0,2) with w=-6 gives d=3 and origin (0,0,3).
        double d = -plane.w / len;
        return new Matrix4d( x.x, y.x, z.x, z.x * d,
                             x.y, y.y, z.y, z.y * d,
                             x.z, y.z, z.z, z.z * d,
                             0, 0, 0, 1 );
    }
}
