package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import java.io.Serializable;

public abstract class AFDSObject extends NamedPyroObject implements FDSObject
{
   private static final long serialVersionUID = 1L;
}
