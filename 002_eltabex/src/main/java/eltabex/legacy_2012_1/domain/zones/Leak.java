package eltabex.legacy_2012_1.domain.zones;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.zones.Leak}, as read from old model files. */
@Deprecated
public class Leak extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   public UnitDouble area;
   /**
    * A zone written once is read back as one instance wherever it is referred to.
    */
   public Zone zone1;
   public Zone zone2;
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
