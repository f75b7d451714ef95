package eltabex.legacy_2012_1.domain.quantity;

import java.io.Serializable;

public interface IQuantity extends Serializable
{
   Quantity get();
   String getDescription();
}
