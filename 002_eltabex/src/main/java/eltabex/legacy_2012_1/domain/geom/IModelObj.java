package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.IPyroObject;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.geom.IModelObj}, as read from old model files. */
@Deprecated
public interface IModelObj extends IPyroObject
{
   /**
    * GenericGeomSrc supplies isVisible itself; the other two come from its parent.
    */
   String getName();
   boolean isVisible();
   boolean isEnabled();
}
