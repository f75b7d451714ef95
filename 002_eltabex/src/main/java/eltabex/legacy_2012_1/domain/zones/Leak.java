package eltabex.legacy_2012_1.domain.zones;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class Leak extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   public UnitDouble area;
   public Object zone1; //?
   public Object zone2; //?
}
