package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class Obstruction extends AFDSObject
{
   private static final long serialVersionUID = 1L;
   public <R> R getSurfaces() { return null; } //?
   private String d_name;
   public String getName() { return d_name; }
   private IGeom d_geom;
   public IGeom getGeom() { return d_geom; }
   private UnitDouble d_bulkDensity;
   public UnitDouble getBulkDensity() { return d_bulkDensity; }
   public <R> R getSetOptions() { return null; } //?
}
