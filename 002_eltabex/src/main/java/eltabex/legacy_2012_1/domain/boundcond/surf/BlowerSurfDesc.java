package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.BlowerSurfDesc}, as read from old model files. */
@Deprecated
public class BlowerSurfDesc implements ISurfDesc, Serializable
{
   private static final long serialVersionUID = 1L;
   public ParticleInjection d_partInj;
   public AirFlow d_airFlow;
   /**
    * Field names must stay as stored. Renaming this to BurnerSurfDesc's d_temperature would lose
    * the value on read.
    */
   public TempRegulation d_tempReg;
}
