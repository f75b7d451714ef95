package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class Thermocouple extends AMeasuringDevc
{
   private static final long serialVersionUID = 1L;
   private FreePointLoc d_location;
   public FreePointLoc getLocation() { return d_location; }
   private UnitDouble d_beadSpecHeat;
   public UnitDouble getBeadSpecHeat() { return d_beadSpecHeat; }
   private UnitDouble d_beadDensity;
   public UnitDouble getBeadDensity() { return d_beadDensity; }
   public <R> R getEmissivity() { return null; } //?
   private UnitDouble d_beadDiameter;
   public UnitDouble getBeadDiameter() { return d_beadDiameter; }
   private String d_name;
   public String getName() { return d_name; }
}
