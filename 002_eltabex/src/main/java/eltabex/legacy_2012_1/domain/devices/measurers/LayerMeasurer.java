package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class LayerMeasurer extends AMeasuringDevc
{
   private static final long serialVersionUID = 1L;
   private UnitDouble d_beam;
   public UnitDouble getBeam() { return d_beam; }
   public <R> R getLowerTempInfo() { return null; } //?
   public <R> R getUpperTempInfo() { return null; } //?
   public <R> R getHeightInfo() { return null; } //?
   private String d_name;
   public String getName() { return d_name; }
   public <R> R getNumMeasurements() { return null; } //?
   public <R> R getMsrInfo(int a0) { return null; } //?
}
