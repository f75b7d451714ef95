package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import java.io.Serializable;

public abstract class Slice extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private IQuantity d_quantity;
   public IQuantity getQuantity() { return d_quantity; }
   private boolean d_includeFlowVector;
   public boolean includeFlowVector() { return d_includeFlowVector; }
}
