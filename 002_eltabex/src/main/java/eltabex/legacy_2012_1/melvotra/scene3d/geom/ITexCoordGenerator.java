package eltabex.legacy_2012_1.melvotra.scene3d.geom;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IFace;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.melvotra.geometry.objs.Mesh;
import java.io.Serializable;
import java.util.List;
import javax.vecmath.Point2d;
import melvotra.geometry.objs.elem.IElemSource;

/** The EltaBex 2012.1 form of {@code melvotra.scene3d.geom.ITexCoordGenerator}, as read from old model files. */
@Deprecated
public interface ITexCoordGenerator extends ILegacy_2012_1
{
   /**
    * Narrows the result to a source of 2D texture coordinates. A generate call with a polygon and
    * no mesh picks the first overload; the mesh form takes any face.
    */
   @Override
   IElemSource<Point2d> fromLegacy(LegacyDictionary_2012_1 dict);
   /** Adds the texture coordinates of each point of face to texuv. */
   void generate(int primIx, IPolygon face, IPrimProps props, List<Point2d> texuv);
   /** Adds the texture coordinates of each vertex of tmesh to texuv. */
   void generate(int primIx, IFace face, IPrimProps props, Mesh tmesh, List<Point2d> texuv);
}
