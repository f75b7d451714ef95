package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

public class FanSurfDesc implements ISurfDesc, Serializable
{
   private static final long serialVersionUID = 1L;
   public AirFlow d_airFlow;
}
