package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class InitRegion extends AFDSObject
{
   private static final long serialVersionUID = 1L;
   public <R> R getExtraSpecies() { return null; } //?
   private IGeom d_geom;
   public IGeom getGeom() { return d_geom; }
   private String d_name;
   public String getName() { return d_name; }
   private UnitDouble d_density;
   public UnitDouble getDensity() { return d_density; }
   private UnitDouble d_temperature;
   public UnitDouble getTemperature() { return d_temperature; }
}
