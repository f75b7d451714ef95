package eltabex.legacy_2012_1.melvotra.geometry.objs;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import java.io.Serializable;
import melvotra.geometry.AABox;

/** The EltaBex 2012.1 form of {@code melvotra.geometry.objs.IGeom}, as read from old model files. */
@Deprecated
public interface IGeom extends ILegacy_2012_1
{
   /** @return box, set to the bounds of this geometry */
   AABox getBoundingBox(AABox box);
}
