package eltabex.legacy_2012_1.domain.evac;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import java.io.Serializable;

public class Door extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   public <R> R getProps() { return null; } //?
   private String d_name;
   public String getName() { return d_name; }
}
