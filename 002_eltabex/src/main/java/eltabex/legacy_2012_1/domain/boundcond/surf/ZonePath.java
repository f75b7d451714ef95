package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

public class ZonePath implements Serializable
{
   private static final long serialVersionUID = 1L;
   public <R> R getZones() { return null; } //?
}
