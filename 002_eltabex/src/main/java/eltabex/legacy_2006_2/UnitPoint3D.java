/*
 * Holds a 2006.2 point's three coordinates in the unit they were stored with, and converts each
 * one on read into whatever unit the caller asks for; equality and hashing compare positions
 * rather than stored units.
 */
package eltabex.legacy_2006_2;

import java.io.Serializable;
import org.jscience.physics.units.Converter;
import org.jscience.physics.units.Unit;

/** The EltaBex 2006.2 point with a length unit, as read from old model files. */
@Deprecated
public class UnitPoint3D implements Serializable, Cloneable
{
   private static final long serialVersionUID = 1L;
   private double d_x;
   private double d_y;
   private double d_z;
   private Unit d_unit;

   public UnitPoint3D(double x, double y, double z, Unit unit)
   {
      set(x, y, z, unit);
   }

   public void set(double x, double y, double z, Unit unit)
   {
      d_x = x;
      d_y = y;
      d_z = z;
      d_unit = unit;
   }

   /**
    * Converts the stored value from the point's unit on each call, e.g. d_x 1500 in millimetres
    * gives 1.5 when asked for metres.
    */
   public double x(Unit unit)
   {
      return d_unit.getConverterTo(unit).convert(d_x);
   }

   public double y(Unit unit)
   {
      return d_unit.getConverterTo(unit).convert(d_y);
   }

   public double z(Unit unit)
   {
      return d_unit.getConverterTo(unit).convert(d_z);
   }

   @Override
   public Object clone()
   {
      return new UnitPoint3D(d_x, d_y, d_z, d_unit);
   }

   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof UnitPoint3D))
         return false;
      UnitPoint3D p = (UnitPoint3D)obj;
      // Compares in this point's unit, so 1000 mm and 1 m match because the other's 1 m reads back
      // as 1000 mm; the doubles must match exactly.
      return d_unit.isCompatible(p.d_unit) && d_x == p.x(d_unit) && d_y == p.y(d_unit) && d_z == p.z(d_unit);
   }

   @Override
   public int hashCode()
   {
      // Hashes the coordinates in the system unit, so 1000 mm and 1 m both hash from 1.0.
      Converter c = d_unit.getConverterTo(d_unit.getSystemUnit());
      return java.util.Objects.hash(c.convert(d_x), c.convert(d_y), c.convert(d_z));
   }
}
