package eltabex.legacy_2012_1.domain.dependencies;

import java.io.Serializable;

public class DepSnapshot implements Serializable
{
   private static final long serialVersionUID = 1L;
   public <R> R getAllDependedOn() { return null; } //?
}
