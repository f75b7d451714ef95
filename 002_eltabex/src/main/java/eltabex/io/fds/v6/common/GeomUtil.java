package eltabex.io.fds.v6.common;

import javax.vecmath.Vector3d;

/**
 * Geometry helpers shared by the FDS 6 parsers and renderers.
 */
public class GeomUtil
{
   /**
    * Components up to this size count as zero, so (1, 1e-7, 0) is still +x.
    */
   private static final double AXIS_TOL = 1e-6;

   /**
    * The FDS orientation index of an axis-aligned direction: +1/-1 for +x/-x, +2/-2 for y, +3/-3
    * for z, and 0 when the direction is not along an axis or not given.
    */
   public static int toFDSVec(Vector3d v)
   {
      if (v == null)
         return 0;
      double[] c = { v.x, v.y, v.z };
      int axis = -1;
      for (int i = 0; i < 3; ++i)
      {
         if (Math.abs(c[i]) > AXIS_TOL)
         {
            // A second non-negligible component means the direction is not along one axis. (1, 1,
            // 0) gives 0, while (0, -2, 0) gives -2, since the length does not matter.
            if (axis >= 0)
               return 0;
            axis = i;
         }
      }
      if (axis < 0)
         return 0;
      return c[axis] > 0 ? axis + 1 : -(axis + 1);
   }

   /** The unit direction of an FDS orientation index (see {@link #toFDSVec}). */
   public static Vector3d fromFDSVec(int ior)
   {
      Vector3d v = new Vector3d();
      double s = Math.signum(ior);
      // Index 0, or one beyond ±3, gives the zero vector; fromFDSVec(-3) is (0, 0, -1).
      switch (Math.abs(ior))
      {
         case 1: v.x = s; break;
         case 2: v.y = s; break;
         case 3: v.z = s; break;
         default: break;
      }
      return v;
   }
}
