package eltabex.legacy_2012_1.domain.controls;

import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.controls.IControl}, as read from old model files. */
@Deprecated
public interface IControl extends ISignalSink, ISignalSource
{
   /**
    * The implementing classes in this package do not declare it; they inherit it through
    * NamedPyroObject.
    */
   boolean isEnabled();
}
