package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import java.io.Serializable;

public class Hole extends AFDSObject
{
   private static final long serialVersionUID = 1L;
   private String d_name;
   public String getName() { return d_name; }
   private IGeom d_geom;
   public IGeom getGeom() { return d_geom; }
}
