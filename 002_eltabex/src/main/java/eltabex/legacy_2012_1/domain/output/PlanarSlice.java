/*
 * Represents a planar slice given by an int plane selector and a location with units, plus a
 * quantity.
 */
package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.output.PlanarSlice}, as read from old model files. */
@Deprecated
public class PlanarSlice extends Slice
{
   private static final long serialVersionUID = 1L;
   /**
    * This field shadows the private d_quantity in Slice; the getQuantity below overrides Slice's
    * getter and returns this field.
    */
   private IQuantity d_quantity;
   public IQuantity getQuantity() { return d_quantity; }
   private int d_plane;
   public int getPlane() { return d_plane; }
   private UnitDouble d_location;
   public UnitDouble getLocation() { return d_location; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
