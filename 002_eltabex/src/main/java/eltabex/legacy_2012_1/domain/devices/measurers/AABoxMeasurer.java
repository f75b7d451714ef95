/*
 * Stores a measurer over an axis-aligned box: a quantity, an AABox region and the two
 * mixture-fraction flags, plus the MsrInfo inherited from AMeasuringDevc.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.measurers.AABoxMeasurer}, as read from old model files. */
@Deprecated
public class AABoxMeasurer extends AMeasuringDevc
{
   private static final long serialVersionUID = 1L;
   private IQuantity d_quantity;
   public IQuantity getQuantity() { return d_quantity; }
   /**
    * Fully qualified so that the melvotra AABox type is used.
    */
   private eltabex.legacy_2012_1.melvotra.geometry.AABox d_box;
   public eltabex.legacy_2012_1.melvotra.geometry.AABox getBox() { return d_box; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
