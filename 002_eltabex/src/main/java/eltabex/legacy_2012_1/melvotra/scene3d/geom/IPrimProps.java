package eltabex.legacy_2012_1.melvotra.scene3d.geom;

import java.io.Serializable;
import melvotra.scene3d.geom.IMaterial;

public interface IPrimProps extends IPropsSrc
{
   IMaterial getMaterial();
}
