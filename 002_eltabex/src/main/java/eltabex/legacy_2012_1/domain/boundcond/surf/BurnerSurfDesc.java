package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

public class BurnerSurfDesc implements ISurfDesc, Serializable
{
   private static final long serialVersionUID = 1L;
   public Object d_temperature; //?
   public Object d_partInj; //?
   public HeatRelease d_heatRelease;
}
