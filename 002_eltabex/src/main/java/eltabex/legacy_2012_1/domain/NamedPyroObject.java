package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public abstract class NamedPyroObject implements IPyroObject, Serializable
{
   private static final long serialVersionUID = 1L;
   private String d_name;
   public String getName() { return d_name; }
}
