package eltabex.legacy_2012_1.domain.ramp;

import java.io.Serializable;

public class SignalInput implements IRampInput, Serializable
{
   private static final long serialVersionUID = 1L;
   public Object input; //?
}
