package eltabex.legacy_2012_1.melvotra.scene3d.geom;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import java.io.Serializable;

public interface IPropsSrc extends ILegacy_2012_1
{
}
