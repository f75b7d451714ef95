package eltabex.legacy_2012_1.domain.signals;

import java.io.Serializable;

public class AOutPin implements IOutPin, Serializable
{
   private static final long serialVersionUID = 1L;
   private ISignalSource d_source;
   @Override
   public ISignalSource getAttachedSource() { return d_source; }
}
