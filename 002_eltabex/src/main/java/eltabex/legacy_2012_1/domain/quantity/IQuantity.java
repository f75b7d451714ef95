package eltabex.legacy_2012_1.domain.quantity;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.quantity.IQuantity}, as read from old model files. */
@Deprecated
public interface IQuantity extends Serializable
{
   /**
    * ObjectQuantity returns stored fields for both.
    */
   Quantity get();
   String getDescription();
}
