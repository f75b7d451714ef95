package eltabex.legacy_2012_1.domain.geom;

import java.io.Serializable;

public class AttachedPointLoc implements Serializable
{
   private static final long serialVersionUID = 1L;
   public <R> R fromLegacy(eltabex.legacy_2012_1.LegacyDictionary_2012_1 a0) { return null; } //?
}
