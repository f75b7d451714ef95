package eltabex.legacy_2012_1.melvotra.geometry;

import java.io.Serializable;
import javax.vecmath.Point3d;

/** The EltaBex 2012.1 form of {@code melvotra.geometry.LineSeg3D}, as read from old model files. */
@Deprecated
public class LineSeg3D implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * The endpoints in the order written; neither is tied to a unit.
    */
   public Point3d p1;
   public Point3d p2;
}
