package eltabex.legacy_2012_1.domain.zones;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.zones.LeakMgr}, as read from old model files. */
@Deprecated
public class LeakMgr extends Composite<Leak>
{
   /**
    * Nothing is stored beyond the composite of leaks.
    */
   private static final long serialVersionUID = 1L;
}
