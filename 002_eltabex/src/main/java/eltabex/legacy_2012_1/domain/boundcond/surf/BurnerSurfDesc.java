package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

public class BurnerSurfDesc implements ISurfDesc, Serializable
{
   private static final long serialVersionUID = 1L;
   public TempRegulation d_temperature;
   public ParticleInjection d_partInj;
   public HeatRelease d_heatRelease;
}
