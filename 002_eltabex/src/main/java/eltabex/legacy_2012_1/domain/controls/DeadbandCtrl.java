package eltabex.legacy_2012_1.domain.controls;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class DeadbandCtrl extends NamedPyroObject implements IControl
{
   private static final long serialVersionUID = 1L;
   private int d_tripDirection;
   public int getTripDirection() { return d_tripDirection; }
   private UnitDouble d_lowerBound;
   public UnitDouble getLowerBound() { return d_lowerBound; }
   private UnitDouble d_upperBound;
   public UnitDouble getUpperBound() { return d_upperBound; }
}
