package eltabex.legacy_2012_1.domain;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class TimeBasedValue<T> implements Serializable
{
   private static final long serialVersionUID = 1L;
   public UnitDouble val;
   public TimeFunction func;
}
