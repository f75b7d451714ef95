package eltabex.legacy_2012_1.domain.controls;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import java.io.Serializable;

public class ControlBridge extends NamedPyroObject implements ISignalSink, ISignalSource
{
   private static final long serialVersionUID = 1L;
   private String d_name;
   public String getName() { return d_name; }
}
