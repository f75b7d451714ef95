package eltabex.legacy_2012_1.domain.devices.detectors;

import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import java.io.Serializable;

public class HeatDetector extends APointDetector
{
   private static final long serialVersionUID = 1L;
   private FreePointLoc d_location;
   public FreePointLoc getLocation() { return d_location; }
   private String d_name;
   public String getName() { return d_name; }
   public <R> R getModel() { return null; } //?
}
