package eltabex.legacy_2012_1;

import java.io.Serializable;

public class LegacyDictionary_2012_1 implements Serializable
{
   private static final long serialVersionUID = 1L;
   public <R> R get(eltabex.legacy_2012_1.ILegacy_2012_1 a0) { return null; } //?
}
