package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class SpeciesInjection implements Serializable
{
   private static final long serialVersionUID = 1L;
   public UnitDouble val;
   public TimeFunction func;
   public Object species; //?
}
