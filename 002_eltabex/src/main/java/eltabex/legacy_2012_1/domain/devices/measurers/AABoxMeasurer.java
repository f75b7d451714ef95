package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import java.io.Serializable;

public class AABoxMeasurer extends AMeasuringDevc
{
   private static final long serialVersionUID = 1L;
   private IQuantity d_quantity;
   public IQuantity getQuantity() { return d_quantity; }
}
