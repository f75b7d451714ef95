package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import java.io.Serializable;

public class GasPointMeasurer extends AMeasuringDevc
{
   private static final long serialVersionUID = 1L;
   private IQuantity d_quantity;
   public IQuantity getQuantity() { return d_quantity; }
   private FreePointLoc d_location;
   public FreePointLoc getLocation() { return d_location; }
   private Object[] d_name;
   public Object[] getName() { return d_name; }
}
