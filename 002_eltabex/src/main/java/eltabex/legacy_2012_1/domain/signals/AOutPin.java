package eltabex.legacy_2012_1.domain.signals;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.signals.AOutPin}, as read from old model files. */
@Deprecated
public class AOutPin implements IOutPin, Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Set only from the file; this class has no setter.
    */
   private ISignalSource d_source;
   @Override
   public ISignalSource getAttachedSource() { return d_source; }
}
