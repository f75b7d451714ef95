package eltabex.legacy_2012_1.domain.quantity;

import eltabex.legacy_2012_1.domain.IPyroObject;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.quantity.ObjectQuantity}, as read from old model files. */
@Deprecated
public class ObjectQuantity implements IQuantity, Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Serialization keeps shared references, so within one file these resolve to the same instances
    * found elsewhere.
    */
   public IPyroObject[] objects;
   private Quantity d_quantity;
   public Quantity get() { return d_quantity; }
   private String d_description;
   public String getDescription() { return d_description; }
}
