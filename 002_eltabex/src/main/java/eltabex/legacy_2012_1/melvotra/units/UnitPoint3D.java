/*
 * Holds a 3D point with one unit for all three coordinates, returns it converted to any compatible
 * unit, and turns into the current UnitPoint3D with the same numbers and unit. Equality and hash
 * work on the position itself rather than on the stored numbers, so points stored in different
 * units can compare equal.
 */
package eltabex.legacy_2012_1.melvotra.units;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import java.io.Serializable;
import javax.vecmath.Point3d;
import org.jscience.physics.units.Converter;
import org.jscience.physics.units.Unit;

/** The EltaBex 2012.1 form of {@code melvotra.units.UnitPoint3D}, as read from old model files. */
@Deprecated
public class UnitPoint3D implements ILegacy_2012_1, Serializable
{
   private static final long serialVersionUID = 1L;
   private double d_x;
   private double d_y;
   private double d_z;
   private Unit d_unit;
   public UnitPoint3D(double x, double y, double z, Unit unit)
   {
      d_x = x;
      d_y = y;
      d_z = z;
      d_unit = unit;
   }
   public double getX() { return d_x; }
   public double getY() { return d_y; }
   public double getZ() { return d_z; }
   public Unit getUnit() { return d_unit; }
   /** @return the point in the given unit */
   public Point3d getValue(Unit unit)
   {
      Converter conv = d_unit.getConverterTo(unit);
      return new Point3d(conv.convert(d_x), conv.convert(d_y), conv.convert(d_z));
   }
   @Override
   public melvotra.units.UnitPoint3D fromLegacy(LegacyDictionary_2012_1 dict) { return new melvotra.units.UnitPoint3D(d_x, d_y, d_z, d_unit); }
   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof UnitPoint3D))
         return false;
      UnitPoint3D p = (UnitPoint3D)obj;
      // Points in incompatible units are never equal; otherwise the other point is converted into
      // this point's unit and the coordinates are compared with exact double equality.
      return d_unit.isCompatible(p.d_unit) && getValue(d_unit).equals(p.getValue(d_unit));
   }
   @Override
   public int hashCode()
   {
      // Hashes the position in the unit's system unit, so points stored in different compatible
      // units hash from the same converted values.
      return getValue(d_unit.getSystemUnit()).hashCode();
   }
}
