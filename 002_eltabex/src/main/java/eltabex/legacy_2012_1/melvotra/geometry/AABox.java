package eltabex.legacy_2012_1.melvotra.geometry;

import java.io.Serializable;
import javax.vecmath.Point3d;

/** The EltaBex 2012.1 form of {@code melvotra.geometry.AABox}, as read from old model files. */
@Deprecated
public class AABox implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Corners as read; nothing here enforces min below max.
    */
   public Point3d min;
   public Point3d max;
}
