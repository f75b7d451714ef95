package eltabex.legacy_2012_1.domain.devices.measurers;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.measurers.Clock}, as read from old model files. */
@Deprecated
public class Clock extends AMeasuringDevc
{
   private static final long serialVersionUID = 1L;
   /**
    * The flags are declared per subclass, because serialized fields belong to their declaring
    * class. Keep them here to read old files.
    */
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
