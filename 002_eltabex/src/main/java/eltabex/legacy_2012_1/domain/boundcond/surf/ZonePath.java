package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.domain.zones.Zone;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.ZonePath}, as read from old model files. */
@Deprecated
public class ZonePath implements Serializable
{
   private static final long serialVersionUID = 1L;
   private Zone[] d_zones;
   /**
    * Hands out the stored array itself; changes made by a caller change this object.
    */
   public Zone[] getZones() { return d_zones; }
}
