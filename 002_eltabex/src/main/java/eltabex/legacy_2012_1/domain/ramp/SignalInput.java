package eltabex.legacy_2012_1.domain.ramp;

import eltabex.legacy_2012_1.domain.signals.IOutPin;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.ramp.SignalInput}, as read from old model files. */
@Deprecated
public class SignalInput implements IRampInput, Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Null when the file stored no pin.
    */
   public IOutPin input;
}
