package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

public class LayeredSurfDesc implements ISurfDesc, Serializable
{
   private static final long serialVersionUID = 1L;
   public Object d_surfDensity; //?
   public static Object Geometry; //?
   public Object d_geom; //?
   public Object d_burnAway; //?
   public ZonePath d_leakPath;
   public Object d_partInj; //?
   public Object d_specInj; //?
   public SurfComposition d_surfComp;
   public Object d_iReac; //?
   public Object d_slip; //?
}
