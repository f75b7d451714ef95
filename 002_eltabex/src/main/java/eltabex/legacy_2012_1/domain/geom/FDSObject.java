package eltabex.legacy_2012_1.domain.geom;

import java.awt.Color;
import java.io.Serializable;

public interface FDSObject extends IModelObj
{
   Color[] getColors();
   EvacProps getEvac();
}
