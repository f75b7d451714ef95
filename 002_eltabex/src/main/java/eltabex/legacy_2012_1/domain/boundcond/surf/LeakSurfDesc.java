package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

public class LeakSurfDesc implements ISurfDesc, Serializable
{
   private static final long serialVersionUID = 1L;
   public boolean d_porous;
   public ZonePath d_leak;
}
