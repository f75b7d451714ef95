package eltabex.legacy_2012_1.melvotra.geometry.objs;

import java.io.Serializable;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface IPolygon extends IFace
{
   Vector3d getNormal();
   int getNumLoops();
   int getNumPoints(int loop);
   Point3d getPoint(int loop, int ix);
}
