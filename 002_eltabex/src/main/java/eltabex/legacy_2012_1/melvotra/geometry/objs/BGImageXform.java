package eltabex.legacy_2012_1.melvotra.geometry.objs;

import java.io.Serializable;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/** The EltaBex 2012.1 form of {@code melvotra.geometry.objs.BGImageXform}, as read from old model files. */
@Deprecated
public class BGImageXform implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Fields are matched by name and type when read; renaming or retyping one drops its value.
    */
   public Point2d anchorImage;
   public Point3d anchorModel;
   public Point2d aImage;
   public Point2d bImage;
   public double distABModel;
   public double abAngle;
}
