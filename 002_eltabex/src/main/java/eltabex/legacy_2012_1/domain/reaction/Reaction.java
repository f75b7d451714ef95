package eltabex.legacy_2012_1.domain.reaction;

import eltabex.legacy_2012_1.domain.CustomFDSProps;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import java.io.Serializable;

public class Reaction extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private String d_name;
   public String getName() { return d_name; }
   private String d_fYI;
   public String getFYI() { return d_fYI; }
   private boolean d_active;
   public boolean isActive() { return d_active; }
   public <R> R getByproducts() { return null; } //?
   public <R> R getFuel() { return null; } //?
   public <R> R getSuppression() { return null; } //?
   public <R> R getHRR() { return null; } //?
   private CustomFDSProps d_customFDSProps;
   public CustomFDSProps getCustomFDSProps() { return d_customFDSProps; }
}
