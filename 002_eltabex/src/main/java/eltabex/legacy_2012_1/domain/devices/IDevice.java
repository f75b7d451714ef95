package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.domain.IPyroObject;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.IDevice}, as read from old model files. */
@Deprecated
public interface IDevice extends IPyroObject
{
   /**
    * Every device must supply a name; NamedPyroObject subclasses meet this by inheritance.
    */
   String getName();
}
