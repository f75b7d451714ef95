package eltabex.legacy_2012_1.domain.boundcond.mat;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class SolidPyrolysis implements IPyrolysis, Serializable
{
   private static final long serialVersionUID = 1L;
   public <R> R getReactions() { return null; } //?
   public UnitDouble d_heatOfCombustion;
}
