package eltabex.legacy_2012_1.melvotra.geometry.objs;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import java.io.Serializable;
import melvotra.geometry.AABox;

public interface IGeom extends ILegacy_2012_1
{
   /** @return box, set to the bounds of this geometry */
   AABox getBoundingBox(AABox box);
}
