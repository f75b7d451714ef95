package eltabex.legacy_2012_1.domain.quantity;

import java.io.Serializable;

public class StaticQuantity implements IQuantity, Serializable
{
   private static final long serialVersionUID = 1L;
   private Quantity d_get;
   public Quantity get() { return d_get; }
   private String d_description;
   public String getDescription() { return d_description; }
}
