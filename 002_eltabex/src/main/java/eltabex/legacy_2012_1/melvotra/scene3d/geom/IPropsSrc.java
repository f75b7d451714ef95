package eltabex.legacy_2012_1.melvotra.scene3d.geom;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code melvotra.scene3d.geom.IPropsSrc}, as read from old model files. */
@Deprecated
public interface IPropsSrc extends ILegacy_2012_1
{
}
