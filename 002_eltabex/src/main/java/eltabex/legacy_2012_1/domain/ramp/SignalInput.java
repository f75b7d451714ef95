package eltabex.legacy_2012_1.domain.ramp;

import eltabex.legacy_2012_1.domain.signals.IOutPin;
import java.io.Serializable;

public class SignalInput implements IRampInput, Serializable
{
   private static final long serialVersionUID = 1L;
   public IOutPin input;
}
