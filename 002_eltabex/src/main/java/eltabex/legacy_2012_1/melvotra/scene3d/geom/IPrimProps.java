package eltabex.legacy_2012_1.melvotra.scene3d.geom;

import java.io.Serializable;
import melvotra.scene3d.geom.IMaterial;

/** The EltaBex 2012.1 form of {@code melvotra.scene3d.geom.IPrimProps}, as read from old model files. */
@Deprecated
public interface IPrimProps extends IPropsSrc
{
   /**
    * Returns the current IMaterial type, not a legacy copy.
    */
   IMaterial getMaterial();
}
