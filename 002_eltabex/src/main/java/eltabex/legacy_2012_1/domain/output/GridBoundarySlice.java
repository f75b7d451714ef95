/*
 * Represents a slice on a grid boundary, kept as a grid reference, an int face and a quantity.
 */
package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.output.GridBoundarySlice}, as read from old model files. */
@Deprecated
public class GridBoundarySlice extends Slice
{
   private static final long serialVersionUID = 1L;
   /**
    * Slice declares its own private d_quantity, and serialization stores the two fields
    * separately; getQuantity here returns this one.
    */
   private IQuantity d_quantity;
   public IQuantity getQuantity() { return d_quantity; }
   private Grid d_grid;
   public Grid getGrid() { return d_grid; }
   private int d_gridFace;
   public int getGridFace() { return d_gridFace; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
