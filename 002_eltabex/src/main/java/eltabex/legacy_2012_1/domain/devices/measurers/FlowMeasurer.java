/*
 * Holds the stored settings of a flow measuring device and exposes each one through a read-only
 * getter. No constructor or setter here assigns the fields, so each keeps the value it was read
 * with, or null, 0 or false.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.measurers.FlowMeasurer}, as read from old model files. */
@Deprecated
public class FlowMeasurer extends AMeasuringDevc
{
   private static final long serialVersionUID = 1L;
   private IQuantity d_quantity;
   public IQuantity getQuantity() { return d_quantity; }
   private IGeom d_rect;
   public IGeom getRect() { return d_rect; }
   /**
    * A plain int kept exactly as read; nothing in this class checks its range.
    */
   private int d_flowDir;
   public int getFlowDir() { return d_flowDir; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
