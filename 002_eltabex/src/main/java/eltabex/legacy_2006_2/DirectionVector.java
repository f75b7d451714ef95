package eltabex.legacy_2006_2;

import javax.vecmath.Vector3d;

/** The EltaBex 2006.2 direction (e.g. a sprinkler's spray direction), as read from old model files. */
@Deprecated
public class DirectionVector extends Vector3d
{
   /**
    * This value must equal the one stored in 2006.2 files, or reading them fails.
    */
   private static final long serialVersionUID = 1L;

   public DirectionVector(double x, double y, double z)
   {
      super(x, y, z);
   }
}
