package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.output.Slice}, as read from old model files. */
@Deprecated
public abstract class Slice extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   /**
    * GridBoundarySlice and PlanarSlice override getQuantity with fields of their own.
    */
   private IQuantity d_quantity;
   public IQuantity getQuantity() { return d_quantity; }
   private boolean d_includeFlowVector;
   public boolean includeFlowVector() { return d_includeFlowVector; }
}
