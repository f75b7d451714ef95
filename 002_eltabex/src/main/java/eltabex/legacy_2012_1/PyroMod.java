package eltabex.legacy_2012_1;

import java.io.Serializable;

public class PyroMod implements Serializable
{
   private static final long serialVersionUID = 1L;
   public static <R> R getMembers(eltabex.legacy_2012_1.domain.Serialized a0, boolean a1) { return null; } //?
}
