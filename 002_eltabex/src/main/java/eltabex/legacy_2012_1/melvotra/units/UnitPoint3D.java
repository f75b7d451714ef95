package eltabex.legacy_2012_1.melvotra.units;

import java.io.Serializable;

public class UnitPoint3D implements Serializable
{
   private static final long serialVersionUID = 1L;
}
