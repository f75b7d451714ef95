package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.InFlowSurfDesc}, as read from old model files. */
@Deprecated
public class InFlowSurfDesc implements ISurfDesc, Serializable
{
   private static final long serialVersionUID = 1L;
   public AirFlow d_airFlow;
}
