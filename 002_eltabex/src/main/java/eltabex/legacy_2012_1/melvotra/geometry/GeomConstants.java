package eltabex.legacy_2012_1.melvotra.geometry;

import java.io.Serializable;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The EltaBex 2012.1 form of {@code melvotra.geometry.GeomConstants}, as read from old model files. */
@Deprecated
public class GeomConstants implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Static, so not stored in files; one instance of each is shared by all users.
    */
   public static final Point3d PNT3D_ORIGIN = new Point3d(0, 0, 0);
   public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
}
