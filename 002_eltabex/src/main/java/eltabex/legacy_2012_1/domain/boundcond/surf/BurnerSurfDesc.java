package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.BurnerSurfDesc}, as read from old model files. */
@Deprecated
public class BurnerSurfDesc implements ISurfDesc, Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * The same type is named d_tempReg in BlowerSurfDesc and ConstantTempSurfDesc. Each name must
    * stay as stored.
    */
   public TempRegulation d_temperature;
   public ParticleInjection d_partInj;
   public HeatRelease d_heatRelease;
}
