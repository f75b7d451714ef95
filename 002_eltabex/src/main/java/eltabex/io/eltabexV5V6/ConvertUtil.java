/*
 * Each overload maps one legacy type to its current counterpart by reading the legacy fields and
 * passing them to the new constructor. The composite forms (arrays, collections, boxes) call the
 * simpler overloads element by element.
 */
package eltabex.io.eltabexV5V6;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import eltabex.Intl;
import eltabex.unitsystem.SIUS;
import melvotra.geometry.AABox;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.objs.BGImageXform;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Warning;
import melvotra.util.WarningReport;
import org.jscience.physics.units.Unit;

/**
 * Turns the legacy 2012.1 unit-bearing values into the current unit types. A null legacy value
 * gives null.
 */
@SuppressWarnings("deprecation")
public class ConvertUtil
{
   public static UnitDouble c(eltabex.legacy_2012_1.melvotra.units.UnitDouble legacy)
   {
      if (legacy == null)
         return null;
      // Reading the value in its own unit leaves both the number and the unit unchanged.
      return new UnitDouble(legacy.getValue(legacy.getUnit()), legacy.getUnit());
   }

   public static UnitDouble[] c(eltabex.legacy_2012_1.melvotra.units.UnitDouble[] legacy)
   {
      if (legacy == null)
         return null;
      UnitDouble[] out = new UnitDouble[legacy.length];
      // Element order is kept, and null elements stay null.
      for (int i = 0; i < legacy.length; i++)
         out[i] = c(legacy[i]);
      return out;
   }

   public static Collection<UnitDouble> c(Collection<eltabex.legacy_2012_1.melvotra.units.UnitDouble> legacy)
   {
      if (legacy == null)
         return null;
      // The result is a new list in the legacy collection's iteration order.
      List<UnitDouble> out = new ArrayList<UnitDouble>(legacy.size());
      for (eltabex.legacy_2012_1.melvotra.units.UnitDouble val : legacy)
         out.add(c(val));
      return out;
   }

   public static UnitPoint3D c(eltabex.legacy_2012_1.melvotra.units.UnitPoint3D legacy)
   {
      if (legacy == null)
         return null;
      return new UnitPoint3D(legacy.getX(), legacy.getY(), legacy.getZ(), legacy.getUnit());
   }

   public static UnitAABox c(eltabex.legacy_2012_1.melvotra.units.UnitAABox legacy)
   {
      if (legacy == null)
         return null;
      // Both corners go through the point overload.
      return new UnitAABox(c(legacy.getMin()), c(legacy.getMax()));
   }

   /**
    * The legacy value in the SI unit of the given unit type. A value whose unit is not of that
    * type keeps its number, taken in the SI unit, and a warning names it by label.
    */
   public static UnitDouble c(WarningReport<Warning> warnings, String label, int unitType,
                              eltabex.legacy_2012_1.melvotra.units.UnitDouble legacy)
   {
      if (legacy == null)
         return null;
      Unit unit = SIUS.unit(unitType);
      // A compatible unit is converted: 500 mm asked for as a length becomes 0.5 m.
      if (legacy.getUnit().isCompatible(unit))
         return new UnitDouble(legacy.getValue(unit), unit);
      warnings.addWarning(new Warning(String.format(Intl.intl("%s has an unknown unit."), label),
                                      String.format(Intl.intl("Value taken in %s."), unit)));
      // An incompatible unit keeps the bare number, so 500 in an unknown unit becomes 500 in the
      // SI unit, after the warning above.
      return SIUS.newud(legacy.getValueNoUnit(), unitType);
   }

   public static BGImageXform c(eltabex.legacy_2012_1.melvotra.geometry.objs.BGImageXform legacy)
   {
      if (legacy == null)
         return null;
      return new BGImageXform(legacy.anchorImage, legacy.anchorModel, legacy.aImage, legacy.bImage,
                              legacy.distABModel, legacy.abAngle);
   }

   public static LineSeg3D c(eltabex.legacy_2012_1.melvotra.geometry.LineSeg3D legacy)
   {
      if (legacy == null)
         return null;
      // The endpoints are handed to the new segment as they are.
      return new LineSeg3D(legacy.p1, legacy.p2);
   }

   public static AABox c(eltabex.legacy_2012_1.melvotra.geometry.AABox legacy)
   {
      if (legacy == null)
         return null;
      // The corners are handed to the new box as they are.
      return new AABox(legacy.min, legacy.max);
   }
}
