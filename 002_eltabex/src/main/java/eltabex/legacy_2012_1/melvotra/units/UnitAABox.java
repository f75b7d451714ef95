package eltabex.legacy_2012_1.melvotra.units;

import java.io.Serializable;

public class UnitAABox implements Serializable
{
   private static final long serialVersionUID = 1L;
}
