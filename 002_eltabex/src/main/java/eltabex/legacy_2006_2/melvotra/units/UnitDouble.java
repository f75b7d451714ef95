/*
 * Holds a number together with its jscience unit and converts it on demand; equality and hashing
 * both go through conversion, so one quantity held in two compatible units can compare equal.
 */
package eltabex.legacy_2006_2.melvotra.units;

import java.io.Serializable;
import org.jscience.physics.units.Unit;

/** The EltaBex 2006.2 form of {@code melvotra.units.UnitDouble}, as read from old model files. */
@Deprecated
public class UnitDouble implements Serializable, Cloneable
{
   private static final long serialVersionUID = 1L;
   private double d_value;
   private Unit d_unit;

   public UnitDouble(double value, Unit unit)
   {
      d_value = value;
      d_unit = unit;
   }

   public Unit getUnit()
   {
      return d_unit;
   }

   public double getValue(Unit unit)
   {
      return d_unit.getConverterTo(unit).convert(d_value);
   }

   @Override
   public Object clone()
   {
      return new UnitDouble(d_value, d_unit);
   }

   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof UnitDouble))
         return false;
      UnitDouble v = (UnitDouble)obj;
      // isCompatible is tested first, so the other value is only ever converted into a unit it can
      // reach.
      return d_unit.isCompatible(v.d_unit) && d_value == v.getValue(d_unit);
   }

   @Override
   public int hashCode()
   {
      // Hashes the value as converted into the unit's system unit, so compatible units hash alike.
      return Double.hashCode(getValue(d_unit.getSystemUnit()));
   }
}
