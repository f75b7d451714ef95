package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.IPyroObject;
import java.io.Serializable;

public interface IModelObj extends IPyroObject
{
   String getName();
   boolean isVisible();
   boolean isEnabled();
}
