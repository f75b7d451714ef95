package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.geom.AFDSObject}, as read from old model files. */
@Deprecated
public abstract class AFDSObject extends NamedPyroObject implements FDSObject
{
   /**
    * Must stay 1L so that old model files still deserialize into subclasses.
    */
   private static final long serialVersionUID = 1L;
}
