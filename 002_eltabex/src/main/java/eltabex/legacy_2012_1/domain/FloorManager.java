package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public class FloorManager extends Composite<Floor>
{
   private static final long serialVersionUID = 1L;
   public <R> R getMembers() { return null; } //?
   private String d_name;
   public String getName() { return d_name; }
}
