package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.FanSurfDesc}, as read from old model files. */
@Deprecated
public class FanSurfDesc implements ISurfDesc, Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Holds only the air flow, like InFlowSurfDesc.
    */
   public AirFlow d_airFlow;
}
