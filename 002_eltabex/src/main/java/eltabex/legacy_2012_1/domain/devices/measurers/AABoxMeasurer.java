package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.melvotra.units.UnitAABox;
import java.io.Serializable;

public class AABoxMeasurer extends AMeasuringDevc
{
   private static final long serialVersionUID = 1L;
   private IQuantity d_quantity;
   public IQuantity getQuantity() { return d_quantity; }
   private UnitAABox d_box;
   public UnitAABox getBox() { return d_box; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
