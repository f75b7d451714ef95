/*
 * Holds a number with its unit as read from an old model file, gives it back in any compatible
 * unit, and turns into the current UnitDouble with the same value and unit.
 */
package eltabex.legacy_2012_1.melvotra.units;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import java.io.Serializable;
import org.jscience.physics.units.Unit;

/** The EltaBex 2012.1 form of {@code melvotra.units.UnitDouble}, as read from old model files. */
@Deprecated
public class UnitDouble implements ILegacy_2012_1, Serializable
{
   private static final long serialVersionUID = 1L;
   private double d_value;
   private Unit d_unit;
   public UnitDouble(double value, Unit unit)
   {
      d_value = value;
      d_unit  = unit;
   }
   public Unit getUnit() { return d_unit; }
   /**
    * Converts through the stored unit's converter; for example 2.5 stored in metres and asked for
    * in centimetres gives 250.
    */
   public double getValue(Unit unit) { return d_unit.getConverterTo(unit).convert(d_value); }
   public double getValueNoUnit() { return d_value; }
   @Override
   public melvotra.units.UnitDouble fromLegacy(LegacyDictionary_2012_1 dict) { return new melvotra.units.UnitDouble(d_value, d_unit); }
}
