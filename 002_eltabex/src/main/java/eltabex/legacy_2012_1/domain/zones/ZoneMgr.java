package eltabex.legacy_2012_1.domain.zones;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.zones.ZoneMgr}, as read from old model files. */
@Deprecated
public class ZoneMgr extends Composite<Zone>
{
   private static final long serialVersionUID = 1L;
   /**
    * Runs only when a ZoneMgr is built in code; a read one takes its outer zone from the file.
    */
   private Zone d_outer = new Zone("Outside", true);
   public Zone getOuter() { return d_outer; }
}
