package eltabex.legacy_2012_1.domain;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import eltabex.legacy_2012_1.melvotra.units.UnitPoint3D;
import java.io.Serializable;

public class Grid extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private String d_name;
   public String getName() { return d_name; }
   private UnitPoint3D d_minPoint;
   public UnitPoint3D getMinPoint() { return d_minPoint; }
   private UnitPoint3D d_maxPoint;
   public UnitPoint3D getMaxPoint() { return d_maxPoint; }
   private UnitDouble[] d_xDivisions;
   public UnitDouble[] getXDivisions() { return d_xDivisions; }
   private UnitDouble[] d_yDivisions;
   public UnitDouble[] getYDivisions() { return d_yDivisions; }
   private UnitDouble[] d_zDivisions;
   public UnitDouble[] getZDivisions() { return d_zDivisions; }
   private String d_fYI;
   public String getFYI() { return d_fYI; }
   public <R> R getColor() { return null; } //?
   public <R> R syncTimeStep() { return null; } //?
   private Boolean d_evacuation;
   public Boolean getEvacuation() { return d_evacuation; }
   private Boolean d_evacHumans;
   public Boolean getEvacHumans() { return d_evacHumans; }
   private UnitDouble d_evacZOffset;
   public UnitDouble getEvacZOffset() { return d_evacZOffset; }
}
