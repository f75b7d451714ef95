/*
 * Holds a thermocouple's free point location, its bead specific heat, density and diameter with
 * units, an emissivity and two flags, each behind a read-only getter. Nothing in this class
 * assigns the fields, so unread ones stay null, 0.0 or false.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.measurers.Thermocouple}, as read from old model files. */
@Deprecated
public class Thermocouple extends AMeasuringDevc
{
   private static final long serialVersionUID = 1L;
   private FreePointLoc d_location;
   public FreePointLoc getLocation() { return d_location; }
   private UnitDouble d_beadSpecHeat;
   public UnitDouble getBeadSpecHeat() { return d_beadSpecHeat; }
   private UnitDouble d_beadDensity;
   public UnitDouble getBeadDensity() { return d_beadDensity; }
   /**
    * A bare double with no unit, unlike the bead values beside it; nothing here checks its range.
    */
   private double d_emissivity;
   public double getEmissivity() { return d_emissivity; }
   private UnitDouble d_beadDiameter;
   public UnitDouble getBeadDiameter() { return d_beadDiameter; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
