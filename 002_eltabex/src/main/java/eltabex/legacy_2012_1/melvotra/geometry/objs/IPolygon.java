package eltabex.legacy_2012_1.melvotra.geometry.objs;

import java.io.Serializable;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The EltaBex 2012.1 form of {@code melvotra.geometry.objs.IPolygon}, as read from old model files. */
@Deprecated
public interface IPolygon extends IFace
{
   Vector3d getNormal();
   int getNumLoops();
   /**
    * Points are addressed per loop: loop picks the loop, and ix picks the point within it.
    */
   int getNumPoints(int loop);
   Point3d getPoint(int loop, int ix);
}
