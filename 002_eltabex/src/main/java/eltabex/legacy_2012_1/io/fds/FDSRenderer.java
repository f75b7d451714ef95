package eltabex.legacy_2012_1.io.fds;

import java.io.Serializable;

public class FDSRenderer implements Serializable
{
   private static final long serialVersionUID = 1L;
   public static <R> R collectDependedOns(java.util.Collection<eltabex.legacy_2012_1.domain.IPyroObject> a0) { return null; } //?
}
