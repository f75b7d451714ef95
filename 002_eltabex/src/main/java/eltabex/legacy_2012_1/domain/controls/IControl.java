package eltabex.legacy_2012_1.domain.controls;

import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import java.io.Serializable;

public interface IControl extends ISignalSink, ISignalSource
{
   boolean isEnabled();
}
