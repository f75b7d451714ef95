package eltabex.legacy_2012_1.domain.quantity;

import java.io.Serializable;

public class Quantity implements Serializable
{
   private static final long serialVersionUID = 1L;
}
