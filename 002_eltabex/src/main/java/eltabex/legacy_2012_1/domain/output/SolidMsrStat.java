package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import java.io.Serializable;

public class SolidMsrStat extends NamedPyroObject implements IMeasurementStat
{
   private static final long serialVersionUID = 1L;
   public <R> R getSurfaces() { return null; } //?
   private IQuantity d_quantity;
   public IQuantity getQuantity() { return d_quantity; }
   public <R> R getStats() { return null; } //?
   private String d_name;
   public String getName() { return d_name; }
   private IGeom d_geom;
   public IGeom getGeom() { return d_geom; }
}
