package eltabex.legacy_2012_1.melvotra.units;

import java.io.Serializable;

public class UnitDouble implements Serializable
{
   private static final long serialVersionUID = 1L;
}
