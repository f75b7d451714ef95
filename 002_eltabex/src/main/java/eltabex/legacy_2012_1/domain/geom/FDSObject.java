package eltabex.legacy_2012_1.domain.geom;

import java.awt.Color;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.geom.FDSObject}, as read from old model files. */
@Deprecated
public interface FDSObject extends IModelObj
{
   /**
    * Hole, InitRegion, Obstruction, PartCloud and Vent each declare both getters.
    */
   Color[] getColors();
   EvacProps getEvac();
}
