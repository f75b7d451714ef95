package eltabex.legacy_2012_1.domain.quantity;

import eltabex.legacy_2012_1.domain.IPyroObject;
import java.io.Serializable;

public class ObjectQuantity implements IQuantity, Serializable
{
   private static final long serialVersionUID = 1L;
   public IPyroObject[] objects;
   private Quantity d_get;
   public Quantity get() { return d_get; }
   private String d_description;
   public String getDescription() { return d_description; }
}
