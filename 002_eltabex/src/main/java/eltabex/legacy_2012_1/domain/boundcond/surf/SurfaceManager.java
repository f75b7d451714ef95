package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

public class SurfaceManager extends Composite<Surface>
{
   private static final long serialVersionUID = 1L;
   public <R> R get(java.lang.String a0) { return null; } //?
   public <R> R getMembers() { return null; } //?
   private String d_name;
   public String getName() { return d_name; }
}
