package eltabex.legacy_2012_1.domain;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.TimeBasedValue}, as read from old model files. */
@Deprecated
public class TimeBasedValue<T> implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * The type parameter T appears in neither field, so it has no effect on what is stored or read.
    */
   public UnitDouble val;
   public TimeFunction func;
}
